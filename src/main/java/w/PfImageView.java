/*
 * Chooses how to load an image by URI scheme. setImageURI sends http and https URIs to Glide,
 * which fetches the image and sets it on this view asynchronously; every other URI, null included,
 * goes to the stock ImageView handling.
 */
package w;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * ImageView that also shows web images: http(s) URIs are loaded through Glide, other URIs
 * (files, content, resources) the plain ImageView way.
 */
public class PfImageView extends ImageView {

    public PfImageView(Context context) {
        super(context);
    }

    public PfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PfImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageURI(Uri uri) {
        // The scheme check ignores case, so HTTPS URIs also go to Glide. A URI without a scheme
        // has a null getScheme, which equalsIgnoreCase rejects, so it falls to the else branch.
        if (uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            Glide.with(getContext()).load(uri).into(this);
        } else {
            super.setImageURI(uri);
        }
    }
}
