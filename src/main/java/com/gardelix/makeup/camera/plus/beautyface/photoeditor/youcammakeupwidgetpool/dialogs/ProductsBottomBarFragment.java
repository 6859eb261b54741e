/*
 * Shows a scrolling list of products built from JSON in the fragment arguments, optionally led by
 * a single "shop the look" row, and reports which products the user has scrolled into view.
 * onActivityCreated parses either a look or a SKU list, then fills a FlexibleAdapter with sticky
 * header sections and ProductItem rows. On every scroll state change, on pause and when the panel
 * hides, sendProductShowEvents asks ScrollPositionTracker how far the shown rows reach and passes
 * each newly seen product id to the consultation. Rows open a product web page on tap and add the
 * product to the shopping cart widget from their button. The cart widget and the add-to-cart
 * setting are copied into each row when it is built, so setConsultation or setShoppingCartWidget
 * has to be called before onActivityCreated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.base.Objects;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultBaseUI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;
import ycl.livecore.widget.divider.DrawableDivider;

import java.util.ArrayList;
import java.util.List;

public class ProductsBottomBarFragment extends Fragment {
    /**
     * Starts empty; sections and rows are added only in onActivityCreated.
     */
    private final FlexibleAdapter<AbstractFlexibleItem> adapter = new FlexibleAdapter<>(new ArrayList());
    /**
     * Optional; when set, it receives session-start, product-shown and product-selected callbacks.
     */
    private VideoConsultBaseUI consultation;
    /**
     * Read from KEY_IS_BA; when true, add-to-cart is enabled only while the consultation's remote
     * video is on.
     */
    private boolean isBeautyAdvisor;
    /**
     * Set only when KEY_LOOK_INFO parses; it feeds the shop-the-look row and the look id in
     * add-to-cart events.
     */
    private QueryProductByLookResponse look;
    /**
     * Never null, so the span range in onActivityCreated is always valid.
     */
    private String lookName = "";
    private List<QueryProductBySkuResponse> productList;
    private ShoppingCartWidget shoppingCartWidget;
    /**
     * Read from KEY_SHOW_LOOK_SECTION, default false; the look row also needs a parsed look.
     */
    private boolean showLookSection;

    /**
     * Stays null until onActivityCreated finishes; until then sendProductShowEvents does nothing.
     */
    private ScrollPositionTracker scrollTracker;
    /**
     * Highest adapter position whose product id has been reported, or -1 for none. It only moves
     * forward, so each position is reported at most once.
     */
    private int lastShownPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unit_products_bottom_bar, container, false);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the consultation is told the session started each time the
        // fragment returns to the foreground.
        super.onResume();
        if (this.consultation != null) {
            this.consultation.onSessionStarted();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the products seen so far before the fragment leaves the foreground.
        this.sendProductShowEvents();
    }

    public void setShoppingCartWidget(ShoppingCartWidget shoppingCartWidget) {
        this.shoppingCartWidget = shoppingCartWidget;
    }

    /**
     * The consultation is dereferenced, so it must not be null; its cart widget replaces any
     * widget set earlier through setShoppingCartWidget.
     */
    public void setConsultation(VideoConsultBaseUI consultation) {
        this.consultation = consultation;
        this.setShoppingCartWidget(consultation.getShoppingCartWidget());
    }

    /** The consultation that handles the purchases of the listed products. */
    public void setPurchaseHandler(VideoConsultBaseUI consultation) {
        setConsultation(consultation);
    }

    /** The panel starts to hide: the products shown so far are reported. */
    public void onPanelHiding() {
        sendProductShowEvents();
    }

    private boolean isAddToCartEnabled() {
        // && binds before ||, so non-advisors always get add-to-cart; advisors get it only with a
        // consultation whose remote video is on. Example: isBeautyAdvisor true and consultation
        // null gives false.
        return this.consultation != null && this.consultation.isRemoteVideoOn() || !this.isBeautyAdvisor;
    }

    private void setLook(QueryProductByLookResponse look) {
        this.look = look;
        // The look's own productName becomes the section heading name and its productRefs become
        // the product list.
        this.setProductInfo(look.productName, look.productRefs);
    }

    private void setProductInfo(String lookName, List<QueryProductBySkuResponse> productList) {
        // A null or empty name is stored as "".
        this.lookName = TextUtils.isEmpty(lookName) ? "" : lookName;
        this.productList = productList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returning here or at the recycler check leaves the tracker null, so no show events are
        // ever sent.
        if (this.getView() == null) {
            return;
        }
        final RecyclerView recyclerView = (RecyclerView) this.getView().findViewById(R.id.recyclerView);
        if (recyclerView == null) {
            return;
        }
        if (this.getArguments() != null) {
            String serializedProductsInfo;
            // KEY_LOOK_INFO wins: when it is present, the SKU-list keys are ignored.
            if (this.getArguments().containsKey("KEY_LOOK_INFO")) {
                serializedProductsInfo = this.getArguments().getString("KEY_LOOK_INFO");
                QueryProductByLookResponse look = Model.fromJson(QueryProductByLookResponse.class, serializedProductsInfo);
                // A null parse result leaves look unset; the check below logs it.
                if (look != null) {
                    this.setLook(look);
                }
            } else {
                // With neither key, setup stops before the adapter is attached.
                if (!this.getArguments().containsKey("KEY_SKU_PRODUCT_INFO_LIST")) {
                    Log.error("ProductsBottomBarFragment", "", new IllegalArgumentException("need put KEY_LOOK_PRODUCT_INFO or KEY_SKU_PRODUCT_INFO_LIST to bundle as parameter"));
                    return;
                }
                // KEY_LOOK_NAME may be absent; setProductInfo turns null into "".
                String lookName = this.getArguments().getString("KEY_LOOK_NAME");
                serializedProductsInfo = this.getArguments().getString("KEY_SKU_PRODUCT_INFO_LIST");
                List<QueryProductBySkuResponse> productList = Model.parseList(QueryProductBySkuResponse.class, serializedProductsInfo);
                this.setProductInfo(lookName, productList);
            }

            // A parse failure is only logged. Setup continues, and lookName stays empty if setLook
            // was never reached.
            if (this.look == null && this.productList == null) {
                Log.error("ProductsBottomBarFragment", "", new IllegalArgumentException("wrong parameter format"));
            }

            // Both flags are read only when arguments exist; without arguments they stay false and
            // the list has no rows, since look and productList are both null.
            this.isBeautyAdvisor = this.getArguments().getBoolean("KEY_IS_BA");
            this.showLookSection = this.getArguments().getBoolean("KEY_SHOW_LOOK_SECTION", false);
        }

        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(Checks.checkNotNull(this.getActivity())));
        recyclerView.addItemDecoration(new DrawableDivider(this.getActivity(), R.drawable.divider_shopping_list_item));
        // Headers are shown from the start and stay pinned at the top while their rows scroll
        // under them.
        this.adapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true);
        String lookNameStr = this.getString(R.string.products_in_this_look) + ": " + this.lookName;
        SpannableStringBuilder lookNameSpannableStr = new SpannableStringBuilder(lookNameStr);
        // Style 1 is bold and 34 is SPAN_INCLUSIVE_INCLUSIVE. The range covers only the trailing
        // look name: if the label plus ": " is 20 characters and the name is "Glam", the span runs
        // from 20 to 24. An empty name gives an empty range.
        lookNameSpannableStr.setSpan(new StyleSpan(1), lookNameStr.length() - this.lookName.length(), lookNameStr.length(), 34);
        ProductsBottomBarFragment.ProductItem lookItem;
        // The look section holds a single row: the look itself, shown in shop-look mode, so it has
        // a "shop" button and no prices.
        if (this.showLookSection && this.look != null) {
            ProductsBottomBarFragment.ProductHeaderItem lookSection = new ProductsBottomBarFragment.ProductHeaderItem(this.getString(R.string.shop_the_look), R.color.recycler_view_decorator);
            this.adapter.addSection(lookSection);
            lookItem = new ProductsBottomBarFragment.ProductItem(this.look, true, this.isAddToCartEnabled(), this.shoppingCartWidget);
            // Rows keep a link to their header, as ISectionable requires.
            lookItem.setHeader(lookSection);
            this.adapter.addItemToSection(lookItem, lookSection, 0);
        }

        // The product section is added only for a non-empty list, under the look-name heading.
        if (!CollectionUtils.isEmpty(this.productList)) {
            ProductsBottomBarFragment.ProductHeaderItem header = new ProductsBottomBarFragment.ProductHeaderItem(lookNameSpannableStr.toString(), R.color.white);
            this.adapter.addSection(header);

            for (int i = 0; i < this.productList.size(); i++) {
                lookItem = new ProductsBottomBarFragment.ProductItem(this.productList.get(i), false, this.isAddToCartEnabled(), this.shoppingCartWidget);
                lookItem.setHeader(header);
                // Using i as the index inside the section keeps the rows in list order.
                this.adapter.addItemToSection(lookItem, header, i);
            }
        }

        recyclerView.setAdapter(this.adapter);
        // Each scroll state change triggers a report. Repeated calls add little work because the
        // tracker and lastShownPosition only move forward.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                ProductsBottomBarFragment.this.sendProductShowEvents();
            }
        });

        // Created last, after the adapter is attached, so the tracker always sees a populated
        // adapter.
        this.scrollTracker = new ScrollPositionTracker(recyclerView);
    }

    /**
     * Moves the tracker forward, then walks the positions after the last reported one up to the
     * last shown one. Example: lastShownPosition -1, the tracker reaches 3, and a header sits at
     * 0. Position 0 fails the cast, positions 1 to 3 are reported, and the next call starts at 4.
     */
    public void sendProductShowEvents() {
        if (this.scrollTracker == null) {
            return;
        }
        this.scrollTracker.updateLastVisiblePosition();

        for(int i = this.lastShownPosition + 1; i <= this.scrollTracker.getLastVisiblePosition(); ++i) {
            // Header rows fail the cast and are skipped
            try {
                String productId = null;
                ProductItem item = (ProductItem)this.adapter.getItem(i);
                if (item != null) {
                    productId = item.getProduct().productId;
                }

                if (!TextUtils.isEmpty(productId)) {
                    Log.debug("ProductsBottomBarFragment", "Send ProductShowEvent, Position = " + i + " ProductId = " + productId);
                    // Any exception in this body, not only the header cast, is caught below, and
                    // the loop moves on to the next position.
                    this.consultation.onLookUpdated(productId);
                    // Rows without a product id do not move this forward, so they are checked
                    // again on the next call.
                    this.lastShownPosition = i;
                }
            } catch (Throwable ignored) {
            }
        }

    }

    /**
     * One list row for a product, or for the look in shop-look mode. Its flags, cart widget and
     * listeners are fixed at construction, so later changes to the consultation or video state do
     * not reach rows already built.
     */
    class ProductItem extends AbstractFlexibleItem<ProductsBottomBarFragment.ProductItem.ProductViewHolder> implements ISectionable<ProductsBottomBarFragment.ProductItem.ProductViewHolder, ProductsBottomBarFragment.ProductHeaderItem> {
        private final View.OnClickListener addToCartListener ;
        private final QueryProductBySkuResponse product;
        private final boolean isShopLook;
        private final boolean showAddToCartButton;
        private final ShoppingCartWidget shoppingCartWidget;
        private ProductsBottomBarFragment.ProductHeaderItem header;
        /**
         * Reads the product from the view tag that bindViewHolder sets, not from this item.
         */
        private final View.OnClickListener itemClickListener = view -> this.onProductClicked(view);

        public ProductViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new ProductViewHolder(view, adapter);
        }

        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ProductsBottomBarFragment.ProductItem.ProductViewHolder holder, int position, List<Object> payloads) {
            // With no product, the holder is left untouched and keeps whatever a previous row
            // bound into it.
            if (this.product == null) {
                return;
            }

            holder.productImage.setImageURI(Uri.parse(this.product.imageUrl));
            holder.brandName.setText(this.product.brandName);
            holder.productName.setText(this.product.productName);
            // Shop-look rows hide both prices and label the button "shop".
            if (this.isShopLook) {
                holder.originalPrice.setVisibility(View.GONE);
                holder.sellingPrice.setVisibility(View.GONE);
                holder.addToCartText.setText(R.string.shop);
            } else {
                // The original price appears only for discounted products; the selling price is
                // always shown.
                if (this.product.hasDiscount()) {
                    holder.originalPrice.setVisibility(View.VISIBLE);
                    holder.originalPrice.setText(this.product.formattedOriginalPrice);
                } else {
                    holder.originalPrice.setVisibility(View.GONE);
                }

                holder.sellingPrice.setVisibility(View.VISIBLE);
                holder.sellingPrice.setText(this.product.formattedSellingPrice);
                holder.addToCartText.setText(R.string.livecore_shopping_list_add_to_cart);
            }

            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned either
            // way.
            holder.addToCartContainer.setVisibility(this.showAddToCartButton ? View.VISIBLE : View.INVISIBLE);
            holder.addToCartContainer.setOnClickListener(this.addToCartListener);
            // These tags are how both click listeners find the product they act on.
            holder.addToCartContainer.setTag(this.product);
            // Only a sold-out product changes the button: its text is replaced and disabled.
            holder.updateSoldOutState(this.product);
            holder.itemView.setTag(this.product);
            holder.itemView.setOnClickListener(this.itemClickListener);
        }

        private void onProductClicked(View view) {
            QueryProductBySkuResponse product = (QueryProductBySkuResponse) view.getTag();
            // Opens the page only for a non-empty ycsUrl and only if the permission check passes
            // for the activity. The sourceType query parameter is forwarded, and hideTryItBtn=true
            // is appended to the URL.
            if (!TextUtils.isEmpty(product.ycsUrl) && PermissionChecker.forActivity(ProductsBottomBarFragment.this.getActivity()).pass()) {
                String sourceType = Uri.parse(product.ycsUrl).getQueryParameter("sourceType");
                if (product.ycsUrl != null) {
                    Intents.openWebPage(ProductsBottomBarFragment.this.getActivity(),ActionUrlHelper.appendQuery(product.ycsUrl, "hideTryItBtn=true"), sourceType);
                }
            }

        }

        ProductItem(QueryProductBySkuResponse product, boolean isShopLook, boolean showAddToCartButton, ShoppingCartWidget shoppingCartWidget) {
            // Does nothing but log without a cart widget. The product must be in stock, buyable
            // and addable to the cart. The event is logged before the id check, and the
            // consultation is told even when the id is empty; only a non-empty id reaches the
            // cart.
            this.addToCartListener = (View view) -> {
                if (ProductItem.this.shoppingCartWidget != null) {
                    QueryProductBySkuResponse clickedProduct = (QueryProductBySkuResponse) view.getTag();
                    if (!clickedProduct.isSoldOut && clickedProduct.isBuyable && clickedProduct.isAbleToAddToCart) {
                        this.logAddToCartEvent(clickedProduct);
                        if (!EmptyChecker.isEmpty(clickedProduct.productId)) {
                            ProductItem.this.shoppingCartWidget.addToCart(clickedProduct.productId);
                            ProductItem.this.shoppingCartWidget.onProductAdded(clickedProduct.productId);
                        }

                        if (ProductsBottomBarFragment.this.consultation != null) {
                            ProductsBottomBarFragment.this.consultation.onLookSelected(clickedProduct.productId);
                        }
                    }
                } else {
                    Log.error("ProductsBottomBarFragment", "onAddToCartButtonClickListener shoppingCartWidget is null");
                }

            };
            this.product = product;
            this.isShopLook = isShopLook;
            this.showAddToCartButton = showAddToCartButton;
            this.shoppingCartWidget = shoppingCartWidget;
        }

        QueryProductBySkuResponse getProduct() {
            return this.product;
        }

        @Override
        public int hashCode() {
            // equals is identity, so two rows with the same fields stay distinct to the adapter;
            // the hash stays consistent because equal objects are always the same instance.
            return Objects.hashCode(new Object[]{this.product, this.isShopLook, this.showAddToCartButton, this.shoppingCartWidget});
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        public ProductsBottomBarFragment.ProductHeaderItem getHeader() {
            return this.header;
        }

        public void setHeader(ProductsBottomBarFragment.ProductHeaderItem header) {
            this.header = header;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.products_list_item;
        }

        private void logAddToCartEvent(QueryProductBySkuResponse product) {
            // Sends an event only when KEY_IS_SHOP_LOOK_CAM is true, a mode is stored under
            // KEY_SHOP_LOOK_CAM_EVENT_MODE and a look was parsed. The look id goes to EventHelper
            // before the event is built.
            Bundle arguments = ProductsBottomBarFragment.this.getArguments();
            if (arguments != null) {
                boolean isShopLookCam = arguments.getBoolean("KEY_IS_SHOP_LOOK_CAM");
                YMKLiveCamEvent.Mode shopLookCamMode = (YMKLiveCamEvent.Mode)arguments.getSerializable("KEY_SHOP_LOOK_CAM_EVENT_MODE");
                if (isShopLookCam && shopLookCamMode != null && ProductsBottomBarFragment.this.look != null) {
                    EventHelper.setLookId(ProductsBottomBarFragment.this.look.lookGuid);
                    (new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART, shopLookCamMode, LiveCategoryCtrl.TabCategory.NONE)).setSkuInfo(BeautyMode.valueOfDeepLinkType(product.skuType).getEventFeature(), product.skuGuid, product.skuItemGuid).fillLookInfo().send();
                }

            }
        }

        class ProductViewHolder extends FlexibleViewHolder {
            private final ImageView productImage;
            private final TextView brandName;
            private final TextView productName;
            private final TextView originalPrice;
            private final TextView sellingPrice;
            private final View addToCartContainer;
            private final TextView addToCartText;

            /**
             * Looks each child view up once, so binding does no view searches.
             */
            ProductViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
                super(view, adapter);
                this.productImage = (ImageView)view.findViewById(R.id.shopping_thumb);
                this.brandName = (TextView)view.findViewById(R.id.shopping_title);
                this.productName = (TextView)view.findViewById(R.id.shopping_description);
                this.originalPrice = (TextView)view.findViewById(R.id.shopping_price_strikethrough);
                this.sellingPrice = (TextView)view.findViewById(R.id.shopping_price);
                this.addToCartContainer = view.findViewById(R.id.shopping_cart_container);
                this.addToCartText = (TextView)view.findViewById(R.id.shopping_cart_text);
            }

            void updateSoldOutState(QueryProductBySkuResponse product) {
                if (product.isSoldOut) {
                    this.showSoldOut();
                }

            }

            private void showSoldOut() {
                this.addToCartText.setText(R.string.ycs_sold_out);
                this.addToCartText.setEnabled(false);
            }
        }
    }

    /**
     * A sticky section header that shows a title on the given background resource. Like
     * ProductItem, it compares by identity.
     */
    static class ProductHeaderItem extends AbstractFlexibleItem<ProductsBottomBarFragment.ProductHeaderItem.HeaderViewHolder> implements IHeader<ProductsBottomBarFragment.ProductHeaderItem.HeaderViewHolder> {
        private final String title;
        private final int backgroundRes;

        public HeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new HeaderViewHolder(view, adapter);
        }

        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ProductsBottomBarFragment.ProductHeaderItem.HeaderViewHolder holder, int position, List<Object> payloads) {
            holder.headerText.setText(this.title);
            holder.headerBackground.setBackgroundResource(this.backgroundRes);
        }

        ProductHeaderItem(String title, int backgroundRes) {
            this.title = title;
            this.backgroundRes = backgroundRes;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(new Object[]{this.title, this.backgroundRes});
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.consultation_product_list_header;
        }

        static class HeaderViewHolder extends FlexibleViewHolder {
            private final TextView headerText;
            private final ConstraintLayout headerBackground;

            HeaderViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
                // true marks this holder as a sticky header, which setStickyHeaders in
                // onActivityCreated relies on.
                super(view, adapter, true);
                this.headerText = (TextView)view.findViewById(R.id.header);
                this.headerBackground = (ConstraintLayout)view.findViewById(R.id.background);
            }
        }
    }

    /**
     * Tracks the furthest position that is shown without a gap, counting up from 0.
     */
    private static class ScrollPositionTracker {
        private final RecyclerView recyclerView;
        private int lastVisiblePosition = -1;

        ScrollPositionTracker(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        final void updateLastVisiblePosition() {
            // With no adapter, the position stays unchanged.
            if (this.recyclerView.getAdapter() == null) {
                return;
            }
            int adapterCount = this.recyclerView.getAdapter().getItemCount();

            // Scans forward from the last known position and stops at the first position not
            // shown, so the value only grows. Example: last 2, positions 3 and 4 shown, 5 not
            // shown gives 4.
            for (int position = this.lastVisiblePosition + 1; position < adapterCount; ++position) {
                if (!RecyclerViewScrollHelper.isPositionShown(this.recyclerView, position)) {
                    return;
                }
                this.lastVisiblePosition = position;
            }

        }

        int getLastVisiblePosition() {
            return this.lastVisiblePosition;
        }
    }


}
