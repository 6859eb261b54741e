/*
 * Hosts the calling-history fragment in its container and sets up a shopping cart widget above it.
 * A click on the cart is logged through the hosted fragment. When the checkout query succeeds, the
 * cart page opens with the returned URL; when it fails, the error is only logged. The fragment
 * takes the activity's intent extras as its arguments and is added only on a fresh start, because
 * on re-creation the fragment manager restores it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.history.CallingHistoryFragment;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;

/** Shows the history of the user's consultation calls, with a shopping cart for its products. */
public class CallingHistoryActivity extends FragmentActivity {
    private ShoppingCartWidget shoppingCartWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_history);
        shoppingCartWidget = new ShoppingCartWidget.Builder(this, findViewById(R.id.checkoutCart))
                .setCountView((TextView) findViewById(R.id.checkoutCartIndicatorText))
                .setOnClickListener(v -> ((CallingHistoryFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.historyContainer)).logCartClick())
                .setCheckoutCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String url) {
                        ShoppingCartWidget.openCheckoutCart(CallingHistoryActivity.this, url, 1, 0L,
                                getString(R.string.ycs_shopping_cart_title));
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        Log.error("CallingHistoryActivity", "shoppingCartWidget checkout cart server response error.", ex);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.values()[0]).build();
        // savedInstanceState is null only on a first start; adding the fragment again on
        // re-creation would put a second fragment over the restored one.
        if (savedInstanceState == null) {
            // The caller names whose history to show: "BAInfo" or "CustomerInfo" (URL-encoded JSON), as the
            // advisor page's recents tab (AdvisorsFragment) and the history's own call button pass them.
            CallingHistoryFragment fragment = new CallingHistoryFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.historyContainer, fragment).commit();
        }
    }

    /**
     * Null until onCreate has run.
     */
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }
}
