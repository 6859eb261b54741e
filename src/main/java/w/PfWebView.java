/*
 * Turns on JavaScript and DOM storage in both constructors through setup, so every instance starts
 * with them on, whether built in code or inflated from XML.
 */
package w;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** WebView set up for the app's pages: JavaScript and DOM storage on. */
public class PfWebView extends WebView {

    public PfWebView(Context context) {
        super(context);
        setup();
    }

    public PfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * The annotation silences the lint check that flags enabling JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setup() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
