/*
 * Fills a RecyclerView from the given root view with one row per palette id, showing the brand,
 * product and item names of the matching SKU. The adapter creates one Item per id, each starting
 * with the shared empty ProductInfo. Binding a row that still holds that empty instance hides the
 * row and loads its info on an IO thread through createProductInfo. When the load finishes, the
 * info is stored in the Item and that position is rebound, which now shows the filled row. show
 * and hide only change the list's visibility.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.PaletteInfoDao
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.PatternInfoDao
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter
import com.pf.common.rx.RxCallbacks
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MultiProductItemInfoUnit(activity: Activity, beautyMode: BeautyMode, root: View?, paletteIds: List<String>, showBrandName: Boolean) {

    class ProductInfo(private val metadata: SkuMetadata, val itemName: String, val productName: String, val brandName: String, private val featureType: String) {

        companion object {
            /**
             * ProductInfo is a plain class with no equals override, so == in bindItem compares
             * identity. Only this exact instance means "not loaded yet". A loaded ProductInfo
             * whose strings are all empty still counts as loaded.
             */
            private val EMPTY = ProductInfo(
                SkuManager2.PERFECT_METADATA,
                "",
                "",
                "",
                ""
            )

            fun getEmpty(): ProductInfo {
                return EMPTY
            }
        }
    }

    /**
     * This is null when the root layout has no productItemsInfo view. In that case no adapter is
     * set, and show and hide do nothing.
     */
    private val productItemsInfo: RecyclerView?

    init {

        // root must be non-null here, because a null root throws a NullPointerException before any
        // lookup.
        productItemsInfo = root!!.findViewById(R.id.productItemsInfo)

        if (productItemsInfo != null) {
            productItemsInfo.setAdapter(MultiProductItemInfoAdapter(
                activity,
                beautyMode,
                paletteIds,
                showBrandName
            ))
        }
    }

    fun show() {
        productItemsInfo?.setVisibility(View.VISIBLE)
    }

    fun hide() {
        // INVISIBLE keeps the list's layout space, unlike GONE, so surrounding views do not shift
        // when it is hidden.
        productItemsInfo?.setVisibility(View.INVISIBLE)
    }

    class MultiProductItemInfoAdapter
    constructor(
        activity: Activity,
        private val mBeautyMode: BeautyMode,
        paletteIds: Collection<String>,
        private val showBrandName: Boolean
    ) : ItemListAdapter<MultiProductItemInfoAdapter.Item, MultiProductItemInfoAdapter.ViewHolder>(activity, listOf(*ViewType.values())) {

        enum class ViewType : HolderTypeFactory.PaletteViewType<ViewHolder> {

            PRODUCT_ITEM {

                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): MultiProductItemInfoAdapter.ViewHolder {
                    return createItemViewHolder(inflater, parent)
                }

                fun createItemViewHolder(
                    inflater: LayoutInflater,
                    parent: ViewGroup
                ): MultiProductItemInfoAdapter.ViewHolder {

                    // The view is inflated with the parent's context and attachToRoot false,
                    // because RecyclerView attaches the row itself. The inflater parameter is not
                    // used.
                    val v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.unit_multi_product_item_info,
                        parent,
                        false
                    )

                    return ViewHolder(v)
                }
            }
        }

        class Item(val paletteId: String, val beautyMode: BeautyMode) : ItemListAdapter.ListItem {
            /**
             * This is a var because the main-thread callback in bindItem replaces the empty marker
             * with the loaded info. Later binds then reuse the loaded info instead of loading
             * again.
             */
            var productInfo: ProductInfo = ProductInfo.getEmpty()

        }

        class ViewHolder(itemView: View) : HolderTypeFactory.TriggerEvent(itemView, false) {

            /**
             * Each view is looked up once per holder and reused on every rebind of a recycled row.
             */
            val brandNameView: TextView = findView(R.id.productBrandName)
            val productNameView: TextView = findView(R.id.productName)
            val itemNameView: TextView = findView(R.id.productItemName)
        }

        init {
            this.setItems(paletteIds)
        }

        // An empty collection gives an empty list. Duplicate ids give duplicate rows, and each row
        // loads its info separately.
        private fun setItems(paletteIds: Collection<String>) {

            val items = ArrayList<Item>()

            if (!CollectionUtils.isEmpty(paletteIds)) {
                for (paletteId in paletteIds) {
                    items.add(Item(paletteId, mBeautyMode))
                }
            }

            replaceItems(items)

        }

        override fun onBindViewHolder(holder: MultiProductItemInfoAdapter.ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // Binding happens after the base class's own binding, using the Item at this adapter
            // position.
            val item = getItem3(position)
            bindItem(holder, item, position)
        }

        fun bindItem(holder: ViewHolder, item: Item, position: Int) {

            val productInfo = item.productInfo

            if (productInfo == ProductInfo.getEmpty()) {

                // The activity must be a BaseFragmentActivity, or this cast throws. The session is
                // closed in doFinally, so it is released on both success and error.
                val busySession = (activity as BaseFragmentActivity).acquireDefaultSession()
                // The row stays hidden until its info arrives, so no blank or recycled texts are
                // shown meanwhile.
                holder.itemView.visibility = View.INVISIBLE
                // Load the product info off the main thread, then rebind this row
                Single.fromCallable { createProductInfo(item.beautyMode, item.paletteId) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { busySession.close() }
                    .subscribe(RxCallbacks.onSuccess { valProductInfo ->
                        item.productInfo = valProductInfo
                        // This uses the position captured at bind time. On the rebind,
                        // item.productInfo is no longer the empty marker, so the else branch shows
                        // the row.
                        notifyItemChanged(position)
                    })
            } else {
                holder.itemView.visibility = View.VISIBLE
                bindProductInfo(holder, productInfo)
            }
        }

        private fun bindProductInfo(holder: ViewHolder, productInfo: ProductInfo) {
            // The brand is shown only when showBrandName is set and the brand is non-empty. GONE
            // removes its space, so the lines below move up.
            if (showBrandName && !TextUtils.isEmpty(productInfo!!.brandName)) {
                holder.brandNameView.setText(productInfo!!.brandName)
                holder.brandNameView.visibility = View.VISIBLE
            } else {
                holder.brandNameView.visibility = View.GONE


            }

            if (!TextUtils.isEmpty(productInfo!!.productName)) {
                holder.productNameView.setText(productInfo!!.productName)
                holder.productNameView.visibility = View.VISIBLE
            } else {
                holder.productNameView.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(productInfo!!.itemName)) {

                holder.itemNameView.setText(productInfo!!.itemName)
                holder.itemNameView.visibility = View.VISIBLE
            } else {
                holder.itemNameView.visibility = View.GONE
            }
        }

        override fun getItemViewType(position: Int): Int {
            return ViewType.PRODUCT_ITEM.ordinal
        }

    }

    companion object {

        /**
         * This runs on the IO scheduler from bindItem. If skuGuid is "Perfect" or empty, or itemId
         * is empty, it returns a new ProductInfo with all strings empty. That instance is not the
         * empty marker, so the row becomes visible with all three TextViews GONE.
         */
        private fun createProductInfo(mode: BeautyMode, itemId: String): ProductInfo {
            var featureType = ""
            var productName = ""
            var brandName = ""
            var itemName = ""
            val metadata = SkuManager2.getDataHandle()
                .findSkuMetadata(mode.featureType.toString(), itemId, SkuUnit.getWhiteList())

            val skuID = metadata.skuGuid

            if ("Perfect" != skuID && !TextUtils.isEmpty(skuID) && !TextUtils.isEmpty(itemId)) {
                featureType = mode.featureType.toString()
                // The SKU's local name is preferred. Only when it is empty does resolveSkuName
                // pick a name based on the beauty mode.
                itemName = SkuManager2.getDataHandle().getSkuLocalName(skuID, itemId, SkuUnit.isSkuInWhiteList(skuID))
                if (TextUtils.isEmpty(itemName)) {

                    itemName = resolveSkuName(mode, skuID, itemId)
                }
                productName = getSkuDisplayName(metadata)
                // The brand name comes from the metadata vendor. bindProductInfo hides it when
                // showBrandName is false.
                brandName = metadata.vendor

            }

            return ProductInfo(
                metadata,
                itemName,
                productName,
                brandName,
                featureType
            )
        }

        /**
         * Blush, brow, lipstick, hair dye, toner, eye lines and lashes use the palette color
         * number. Wigs and accessories use the pattern's localized name. Every other mode,
         * including face contour, eye shadow and eye contact, uses the SKU color name. For
         * example, LIP_STICK with an itemId that has no palette row yields "".
         */
        private fun resolveSkuName(mode: BeautyMode, skuGUID: String, itemId: String): String {

            var colorName = ""

            when (mode) {
                BeautyMode.BLUSH, BeautyMode.EYE_BROW, BeautyMode.LIP_STICK, BeautyMode.HAIR_DYE -> {
                    colorName = getColorNumber(itemId)
                }

                BeautyMode.SKIN_TONER, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES -> {
                    colorName = getColorNumber(itemId)
                }

                BeautyMode.FACE_CONTOUR, BeautyMode.EYE_SHADOW -> colorName = SkuManager2.getDataHandle().getSkuColorName(skuGUID, itemId, SkuUnit.isSkuInWhiteList(skuGUID))
                BeautyMode.EYE_CONTACT -> {
                    colorName = SkuManager2.getDataHandle().getSkuColorName(skuGUID, itemId, SkuUnit.isSkuInWhiteList(skuGUID))
                }

                BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT -> {
                    colorName = getLocalizedName(itemId)
                }

                else -> colorName = SkuManager2.getDataHandle().getSkuColorName(skuGUID, itemId, SkuUnit.isSkuInWhiteList(skuGUID))
            }

            return colorName
        }

        /**
         * If longName is empty, name is used instead. For example, longName "" and name "Matte"
         * give "Matte".
         */
        private fun getSkuDisplayName(metadata: SkuMetadata): String {
            var longName: String = metadata.longName
            if (TextUtils.isEmpty(longName)) {
                longName = metadata.name
            }
            return longName
        }

        /*
      * 取得 MakeupItemInfo.colorNumber.
      * */
        private fun getColorNumber(itemId: String): String {
            // A missing palette row gives "", which leaves the item name empty, so the item line
            // is hidden.
            val paletteInfo = PaletteInfoDao.getPaletteInfo(YmkDatabase.readableDatabase(), itemId)
            return if (paletteInfo == null) {
                ""
            } else paletteInfo.colorNumber

        }

        private fun getLocalizedName(itemId: String): String {
            val patternInfo = PatternInfoDao.getPatternInfo(YmkDatabase.readableDatabase(), itemId)
            // The pattern's stored name goes through LocalizedText to get the text for the current
            // locale. A missing pattern gives "".
            return if (patternInfo != null) PanelDataCenter.LocalizedText(patternInfo.name).localeText else ""
        }
    }

}
