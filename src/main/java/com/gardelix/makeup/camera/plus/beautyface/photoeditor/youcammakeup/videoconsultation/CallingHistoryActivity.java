package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.history.CallingHistoryFragment;

/** Shows the history of the user's consultation calls, with a shopping cart for its products. */
public class CallingHistoryActivity extends FragmentActivity {
    private ShoppingCartWidget shoppingCartWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        View cartView = new View(this);
        shoppingCartWidget = new ShoppingCartWidget.Builder(this, cartView).setSourceType(ShoppingCartWidget.SourceType.values()[0]).build();
        if (savedInstanceState == null) {
            // The caller names whose history to show: "BAInfo" or "CustomerInfo" (URL-encoded JSON), as the
            // advisor page's recents tab (AdvisorsFragment) and the history's own call button pass them.
            CallingHistoryFragment fragment = new CallingHistoryFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
        }
    }

    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }
}
