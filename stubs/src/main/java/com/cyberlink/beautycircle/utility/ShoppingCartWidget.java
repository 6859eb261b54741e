// Replaces the BeautyCircle shopping-cart widget: a cart button with an item-count badge that checks the cart out.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.perfectcorp.model.network.store.CheckoutResponse;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartWidget {
    public enum SourceType {
        UNDEFINE, SHOPCART_CAM
    }

    public enum AffiliateType {
        NONE, ONE_ON_ONE_DURING_CALL
    }

    private final Activity activity;
    private final View cartView;
    private final TextView countView;
    private final FutureCallback<String> checkoutCallback;
    private final SourceType sourceType;
    private final AffiliateType affiliateType;
    private final String meetingId;
    private final CartInfo cartInfo = new CartInfo();
    private final List<String> cartItems = new ArrayList<>();
    private long callStartTime;
    private String shownProductId;

    ShoppingCartWidget(Builder builder) {
        activity = builder.activity;
        cartView = builder.cartView;
        countView = builder.countView;
        checkoutCallback = builder.checkoutCallback;
        sourceType = builder.sourceType;
        affiliateType = builder.affiliateType;
        meetingId = builder.meetingId;
        if (cartView != null) {
            View.OnClickListener listener = builder.onClickListener;
            cartView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(v);
                }
                checkout();
            });
        }
        refresh();
    }

    /** Opens a cart or checkout page in the browser. */
    public static void openCheckoutCart(Activity activity, String url, int requestCode, long cartId, String title) {
        if (activity == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }

    public void checkout() {
        Long cartId = getCartId();
        if (checkoutCallback == null) {
            return;
        }
        if (cartId == null && getCartItems().isEmpty()) {
            checkoutCallback.onFailure(new IllegalStateException("The cart is empty"));
            return;
        }
        Futures.addCallback(NetworkStore.INSTANCE.checkout(getCartItems(), cartId, AccountManager.getAccountToken(),
                        sourceType.name(), meetingId),
                new FutureCallback<CheckoutResponse>() {
                    @Override
                    public void onSuccess(CheckoutResponse result) {
                        runOnUi(() -> checkoutCallback.onSuccess(result != null ? result.targetUrl : null));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        runOnUi(() -> checkoutCallback.onFailure(t));
                    }
                }, MoreExecutors.directExecutor());
    }

    private void runOnUi(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    public synchronized Long getCartId() {
        return cartInfo.cartId;
    }

    public CartInfo getCartInfo() {
        return cartInfo;
    }

    public synchronized List<String> getCartItems() {
        return new ArrayList<>(cartItems);
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public AffiliateType getAffiliateType() {
        return affiliateType;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setCallStartTime(long time) {
        callStartTime = time;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    /** Shows the cart for the product on screen. */
    public void showProduct(String productId) {
        shownProductId = productId;
        if (cartView != null) {
            cartView.setVisibility(productId != null ? View.VISIBLE : View.GONE);
        }
    }

    public String getShownProductId() {
        return shownProductId;
    }

    /** Records a product put into the cart and shows the new count. */
    public synchronized void addToCart(String productId) {
        if (productId != null) {
            cartItems.add(productId);
            cartInfo.itemCount++;
        }
        refresh();
    }

    /** Shows the cart once a product was added. */
    public void onProductAdded(String productId) {
        if (cartView != null) {
            cartView.setVisibility(View.VISIBLE);
        }
        refresh();
    }

    /** Takes the cart id and item total the store server reported. */
    public void updateCart(String cartId, int totalQuantity) {
        synchronized (this) {
            cartInfo.cartId = cartId != null ? Long.valueOf(cartId) : null;
            cartInfo.itemCount = totalQuantity;
        }
        refresh();
    }

    public void refresh() {
        if (countView == null) {
            return;
        }
        int count = cartInfo.getItemCount();
        countView.setText(count > 99 ? "99+" : String.valueOf(count));
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void reset() {
        synchronized (this) {
            cartItems.clear();
            cartInfo.cartId = null;
            cartInfo.itemCount = 0;
            cartInfo.cookies = null;
        }
        refresh();
    }

    public static class CartInfo {
        Long cartId;
        int itemCount;
        String cookies;
        private ShoppingTabHelper.TabIds tabIds = new ShoppingTabHelper.TabIds(null, null);

        public int getItemCount() {
            return itemCount;
        }

        public String getCookies() {
            return cookies;
        }

        public void setCookies(String cookies) {
            this.cookies = cookies;
        }

        public ShoppingTabHelper.TabIds getTabIds() {
            return tabIds;
        }

        public void setTabIds(ShoppingTabHelper.TabIds tabIds) {
            this.tabIds = tabIds;
        }
    }

    public static class Builder {
        private final Activity activity;
        private final View cartView;
        private TextView countView;
        private View.OnClickListener onClickListener;
        private FutureCallback<String> checkoutCallback;
        private SourceType sourceType = SourceType.UNDEFINE;
        private AffiliateType affiliateType = AffiliateType.NONE;
        private String meetingId;

        public Builder(Activity activity, View cartView) {
            this.activity = activity;
            this.cartView = cartView;
        }

        public Builder setCountView(TextView view) {
            countView = view;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            onClickListener = listener;
            return this;
        }

        public Builder setCheckoutCallback(FutureCallback<String> callback) {
            checkoutCallback = callback;
            return this;
        }

        public Builder setSourceType(SourceType type) {
            sourceType = type;
            return this;
        }

        public Builder setAffiliateType(AffiliateType type) {
            affiliateType = type;
            return this;
        }

        public Builder setMeetingId(String id) {
            meetingId = id;
            return this;
        }

        public ShoppingCartWidget build() {
            return new ShoppingCartWidget(this);
        }
    }
}
