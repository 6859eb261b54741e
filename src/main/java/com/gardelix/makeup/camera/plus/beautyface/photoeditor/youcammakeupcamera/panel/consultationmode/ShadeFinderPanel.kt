/*
 * Live-camera shade finder panel that splits a SKU's palettes into a matched shade menu and the
 * remaining palette list, then applies the chosen shade as a live makeup effect. initPanel binds
 * views and tabs. onApplyStateChanged clears state, rebuilds both adapters and starts
 * loadRecommendedProducts, whose Single runs RecommendedProductsCallable, ShadeMatchMapper and
 * ProductListMapper off the main thread. Its doFinally step fills shadeMenuPaletteAdapter with
 * matched palettes and adapter with the rest, installs trigger listeners and runs a callback that
 * restores selection. The tab index picks which adapter drives selection: index 0 means the shade
 * menu, any other index means the main adapter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.cyberlink.clgpuimage.CLMakeupLiveFilter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKShadeFinderMatchedEvent
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder.ShadeMatchProduct
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel
import com.pf.common.AppContext
import com.pf.common.glide.transformation.ScaleTransformation
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ShadeFinderPanel : SkinTonerConsultationPanel() {
    private lateinit var skuSeriesImage: ImageView
    private lateinit var userSkinToneContainer: View
    private lateinit var whiteLiner: View
    private lateinit var userSkinToneView: View
    private lateinit var categoryFlipper: ViewFlipper
    private lateinit var shadeFinderTab: ShadeFinderTab
    private lateinit var shadeMenuRecyclerView: RecyclerView
    private lateinit var shadeMenuPaletteAdapter: ColorAdapter<*, *>
    private lateinit var itemActionUnit: SkuItemBinder
    /**
     * Filled lazily by readHexColor; an empty value means it has not been built yet.
     */
    private var cachedHexColor = ""

    /**
     * Returns the live filter only after the effect for the selected palette colour has been
     * applied. It returns null when there is no live filter, no colour item is selected in either
     * adapter, no colour primitive is found (the effect is then cleared first), or applying
     * throws.
     */
    override fun createMakeupFilter(): CLMakeupLiveFilter? {
        val clMakeupLiveFilter = makeupCamera.liveMakeupCtrl.liveFilter
        if (clMakeupLiveFilter != null && isCurrentSkuSelected()) {
            val paletteId = skuController.brandPalette.id
            val colorItem = LiveMakeupPanel.findColorPrimitive(
                skuController, getBeautyMode(), findPaletteAdapter(paletteId)
            )
            if (colorItem == null) {
                CameraBasePanel.clearEffect(makeupCamera, getBeautyMode())
                return null
            }
            val applyMakeupReq = makeupCamera.getApplyEffectCtrl()
                    .newBuilder(getBeautyMode())
                    .setPatternGuid("")
                    .setPaletteGuid(paletteId)
                    .setColors(listOf(colorItem))
            // The params are saved before the request is built and applied, so they are stored
            // even when applyEffect below throws.
            PanelDataCenter.saveEffectParams(getBeautyMode(), applyMakeupReq.getEffectParam(0))
            val request = applyMakeupReq.build()
            try {
                // get() blocks the calling thread until the effect future completes; any failure
                // is logged and turned into a null result.
                makeupCamera.applyEffect(request).get()
                return clMakeupLiveFilter
            } catch (e: Throwable) {
                Log.error("OneBrandShadeFinderPanel", "", e)
                return null
            }
        }
        return null
    }

    /**
     * Picks the shade menu adapter when its selected item is a colour item whose palette guid
     * equals the given id, otherwise the main adapter. LiveMakeupPanel.findColorPrimitive then
     * reads the colour from the adapter returned here.
     */
    private fun findPaletteAdapter(skuGuid: String): ColorAdapter<*, *> {
        if (shadeMenuPaletteAdapter.isColorItem(shadeMenuPaletteAdapter.selectedPosition)) {
            val color = (shadeMenuPaletteAdapter.selectedItem as ColorAdapter.ColorItem).palette
            if (color.getPaletteGuid() == skuGuid) {
                return shadeMenuPaletteAdapter
            }
        }
        return adapter
    }

    /**
     * True when the selected position of either adapter holds a colour item.
     */
    override fun isCurrentSkuSelected(): Boolean =
            shadeMenuPaletteAdapter.isColorItem(shadeMenuPaletteAdapter.selectedPosition)
                    || adapter.isColorItem(adapter.selectedPosition)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.panel_live_cam_onebrand_shade_finder, container, false)
        return rootView
    }

    /**
     * shadeMenuRecyclerView and shadeMenuPaletteAdapter are lateinit and are first set through
     * initSkuFromIntent, so this must run before onApplyStateChanged, which touches the adapter in
     * clearAdapterItems.
     */
    override fun initPanel() {
        bindSkuSeriesImage()
        bindSkinToneViews()
        setupCategoryTabs()
        initSkuFromIntent()
    }

    /**
     * Hides the item info and product image, selects the matched tab, then rebuilds both adapters
     * asynchronously. Selection, pattern and filter work waits for the callback.
     */
    override fun onApplyStateChanged(wantApplyMakeup: Boolean) {
        clearSkuState()
        setTab(shadeFinderTab.matchedColorTab)
        // Runs from doFinally only after the asynchronous load, so tab visibility and selection
        // are restored once both adapters hold their new items.
        initItemActions(Runnable {
            updateTabVisibility()
            syncSelectionState()
            // This local shadows the panel's adapter field; tab index 0 means the shade menu.
            val adapter = if (shadeFinderTab.getSelectedIndex() == 0) shadeMenuPaletteAdapter else adapter
            if (adapter.selectedPosition != RecyclerView.NO_POSITION) {
                // Position 0 is the entry that resetSelection returns to, so a pattern and product
                // image are applied only above it. The filter load still starts for position 0
                // when wantApplyMakeup is true.
                if (adapter.selectedPosition > 0) {
                    applyPatternChange((adapter.selectedItem as ColorAdapter.ColorItem).palette)
                    loadProductImage()
                }
                if (wantApplyMakeup) {
                    startFilterLoad()
                }
            }
        })
    }

    /**
     * Runs again on every initItemActions call, so each apply-state change gets a fresh shade menu
     * adapter that the new SkuItemBinder then binds.
     */
    override fun initSkuFromIntent() {
        super.initSkuFromIntent()
        shadeMenuRecyclerView = findView<View>(R.id.shadeMenuRecyclerView) as RecyclerView
        shadeMenuPaletteAdapter = OneBrandPaletteAdapter.ShadeFinderPaletteAdapter(activity)
    }

    /**
     * The order is required: the old items are emptied, a new shade menu adapter is created, both
     * adapters are bound to a new SkuItemBinder, and only then does the async load fill them.
     */
    private fun initItemActions(onPaletteAdapterUpdated: Runnable) {
        clearAdapterItems()
        initSkuFromIntent()
        itemActionUnit = SkuItemBinder(skuController.getPanel()).apply {
            bindPanel(adapter)
            bindPanel(shadeMenuPaletteAdapter)
        }
        loadRecommendedProducts(onPaletteAdapterUpdated)
    }

    private fun clearAdapterItems() {
        adapter.setItems(emptyList())
        shadeMenuPaletteAdapter.setItems(emptyList())
    }

    /**
     * Called from doFinally after the new items are set. It adds the shade menu's listeners on top
     * of the base class work: a tap on a colour item applies that shade, and a tap on the NONE
     * type selects it and resets the panel.
     */
    override fun submitFilterTask() {
        super.submitFilterTask()
        shadeMenuPaletteAdapter.setOnTriggerListener(
                OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.COLOR.ordinal,
                object : HolderTypeFactory.OnTriggerListener {
                    override fun onTrigger(event: HolderTypeFactory.TriggerEvent?): Boolean {
                        LiveMakeupPanel.onItemTriggered()
                        event?.let { applySelectedShade(it.adapterPosition) }
                        return true
                    }
                })
        shadeMenuPaletteAdapter.setOnTriggerListener(
                OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.NONE.ordinal,
                object : HolderTypeFactory.OnTriggerListener {
                    override fun onTrigger(event: HolderTypeFactory.TriggerEvent?): Boolean {
                        LiveMakeupPanel.onItemTriggered()
                        event?.let { shadeMenuPaletteAdapter.setSelectedPosition(it.adapterPosition) }
                        resetState()
                        return true
                    }
                })
    }

    /**
     * Besides the base reset, it moves both adapters back to position 0 and hides the product
     * image.
     */
    override fun resetState() {
        super.resetState()
        resetSelection()
        hideProductImage()
    }

    private fun resetSelection() {
        if (shadeMenuPaletteAdapter.selectedPosition != 0) {
            shadeMenuPaletteAdapter.setSelectedPosition(0)
        }
        if (adapter.selectedPosition != 0) {
            adapter.setSelectedPosition(0)
        }
    }

    private fun bindSkuSeriesImage() {
        skuSeriesImage = findView<View>(R.id.skuSeriesImage) as ImageView
    }

    /**
     * The container, liner and tone swatch become visible only when the brand's shade finder
     * setting enables live skin tone detection; otherwise they keep the visibility set by the
     * layout.
     */
    private fun bindSkinToneViews() {
        userSkinToneContainer = findView(R.id.userSkinToneContainer)
        whiteLiner = findView(R.id.whiteLiner)
        userSkinToneView = findView(R.id.userSkinToneView)
        if (ConsultationModeUnit.getBrandSetting().getShadeFinderSetting().isEnableDetectSkinToneInLiveCam) {
            userSkinToneContainer.visibility = View.VISIBLE
            whiteLiner.visibility = View.VISIBLE
            userSkinToneView.setBackgroundColor(getPantoneColor())
        }
    }

    /**
     * Reads the detected colour from the activity intent; it is -1 when there is no activity, no
     * intent or no such extra.
     */
    private fun getPantoneColor(): Int =
            activity?.intent?.getIntExtra("SHADE_FINDER_PANTONE_COLOR", -1) ?: -1

    /**
     * Keeps only the low 24 bits, dropping alpha, and Integer.toHexString adds no leading zeros.
     * For example, 0xFF00A0B0 gives "#a0b0", and the -1 default gives "#ffffff". The value is
     * cached after the first build, so later intent changes are not seen.
     */
    private fun readHexColor(): String {
        if (TextUtils.isEmpty(cachedHexColor)) {
            cachedHexColor = "#" + Integer.toHexString(getPantoneColor() and 0xFFFFFF)
        }
        return cachedHexColor
    }

    /**
     * Each tab callback shows the flipper child at the index it receives. getTabs lists the
     * matched tab first and the more-shades tab second, so the flipper's children are read in that
     * order.
     */
    private fun setupCategoryTabs() {
        categoryFlipper = findView<View>(R.id.categoryFlipper) as ViewFlipper
        shadeFinderTab = object : ShadeFinderTab(view) {
            override fun onTabSelected(tabView: View, index: Int, hasColorList: Boolean) {
                categoryFlipper.displayedChild = index
                productItemInfo.showItemInfo()
            }

            override fun onTabChanged(tabView: View, label: Int, hasColorList: Boolean) {
                categoryFlipper.displayedChild = label
                productItemInfo.showItemInfo()
            }
        }
        shadeFinderTab.setupTabs()
        shadeFinderTab.setTabViewVisibility(View.VISIBLE)
        setTab(shadeFinderTab.matchedColorTab)
    }

    private fun clearSkuState() {
        productItemInfo.hideItemInfo()
        hideProductImage()
    }

    private fun setTab(descriptor: FeatureTabUnit.TabDescriptor) {
        shadeFinderTab.selectTab(descriptor)
    }

    private fun setTabVisible(visible: Boolean) {
        shadeFinderTab.setTabViewVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * With more than one shade menu item the tab bar stays visible. With 0 or 1 items, the
     * more-shades tab is selected and the bar is hidden, leaving the user on the main list.
     */
    private fun updateTabVisibility() {
        if (shadeMenuPaletteAdapter.getItemCount() > 1) {
            setTabVisible(true)
        } else {
            setTab(shadeFinderTab.moreShadesColorTab)
            setTabVisible(false)
        }
    }

    /**
     * Applies findSelectedSeriesIndex to whichever adapter the current tab uses and scrolls that
     * tab's list there. If the selected item is a colour item, its palette becomes the
     * controller's brand palette.
     */
    private fun syncSelectionState() {
        val adapter = if (shadeFinderTab.getSelectedIndex() == 0) shadeMenuPaletteAdapter
        else adapter ?: return

        val tone = findSelectedSeriesIndex()
        if (tone > RecyclerView.NO_POSITION) {
            adapter.setSelectedPosition(tone)
        } else {
            adapter.clearSelection()
        }

        val recyclerView = if (shadeFinderTab.getSelectedIndex() == 0) shadeMenuRecyclerView
        else recyclerView

        RecyclerViewScrollHelper.scrollToPosition(recyclerView, tone)
        if (adapter.isColorItem(adapter.selectedPosition)) {
            skuController.setBrandPalette((adapter.selectedItem as ColorAdapter.ColorItem).palette)
        }
    }

    /**
     * Loads the series image for the controller's current metadata and feature mode with the
     * application context, scaled by 0.75 and decoded as ARGB_8888. Nothing happens when the panel
     * has no activity.
     */
    private fun loadProductImage() {
        Log.debug("OneBrandShadeFinderPanel", "[showProductImage] activity: $activity")
        if (activity != null) {
            val glideRequest = Glide.with(AppContext.getContext()).asBitmap()
                    .load(ShadeFinderUtils.helper.getSkuSeriesImagePath(skuController.skuMetadata, skuController.featureMode))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Log.error("OneBrandShadeFinderPanel", "onLoadFailed: ", e)
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            Log.debug("OneBrandShadeFinderPanel", "onResourceReady")
                            // The view is shown only once a bitmap is ready, so a failed load
                            // leaves it hidden from earlier hideProductImage calls. Returning
                            // false from both callbacks lets Glide finish its normal handling of
                            // the target.
                            skuSeriesImage.visibility = View.VISIBLE
                            return false
                        }
                    })
                    .apply(RequestOptions().transform(ScaleTransformation(0.75)).format(DecodeFormat.PREFER_ARGB_8888))
            glideRequest.into(skuSeriesImage)
        }
    }

    private fun hideProductImage() {
        skuSeriesImage.visibility = View.GONE
    }

    /**
     * Looks up the best-match label first, then the controller's brand palette if the label is
     * empty or not found. Index 3 returns 3. Index -1 or 0 returns 1 when position 1 is a colour
     * item; otherwise -1 or 0 is returned unchanged.
     */
    override fun findSelectedSeriesIndex(): Int {
        val adapter = if (shadeFinderTab.getSelectedIndex() == 0) shadeMenuPaletteAdapter
        else adapter

        val bestMatchLabel = ShadeFinderUtils.helper
                .getItemLabel(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH)
        var index = -1
        if (adapter != null) {
            if (!TextUtils.isEmpty(bestMatchLabel)) {
                index = adapter.indexOf(bestMatchLabel)
                if (index == RecyclerView.NO_POSITION) {
                    index = adapter.indexOf(skuController.brandPalette)
                }
            } else {
                index = adapter.indexOf(skuController.brandPalette)
            }
        }
        // Fall back to the first color item when nothing past the first position matched
        return if (index > 0 || !adapter.isColorItem(1)) index
        else 1
    }

    /**
     * Selecting in the main list clears the shade menu selection, so only one adapter holds a
     * selected colour. The palette's patterns, product image and brand palette are all set before
     * startFilterLoad.
     */
    override fun scrollToPattern(position: Int) {
        adapter.setSelectedPosition(position)
        RecyclerViewScrollHelper.scrollAndCenterPosition(recyclerView, position)
        shadeMenuPaletteAdapter.clearSelection()
        // The position must hold a colour item; any other item fails this cast.
        val item = (adapter.selectedItem as ColorAdapter.ColorItem).palette
        applyPatternChange(item)
        showPatterns(item.getPatterns())
        loadProductImage()
        skuController.setBrandPalette(item)
        startFilterLoad()
    }

    /**
     * Mirror of scrollToPattern for the shade menu: the main adapter's selection is cleared, and
     * the brand palette is set before startFilterLoad. The cast requires a colour item at the
     * position.
     */
    private fun applySelectedShade(position: Int) {
        shadeMenuPaletteAdapter.setSelectedPosition(position)
        RecyclerViewScrollHelper.scrollAndCenterPosition(shadeMenuRecyclerView, position)
        adapter.clearSelection()
        val item = (shadeMenuPaletteAdapter.selectedItem as ColorAdapter.ColorItem).palette
        applyPatternChange(item)
        showPatterns(item.getPatterns())
        loadProductImage()
        skuController.setBrandPalette(item)
        startFilterLoad()
    }

    /**
     * Collects the primitive palette of every holder, clears earlier matched results and
     * subscribes with the detected colour. doFinally runs after the subscriber's onSuccess or
     * onError, so filteredProducts is complete when it is used. On error it stays empty, every
     * holder goes to the main adapter, and the shade menu is emptied.
     */
    private fun loadRecommendedProducts(onComplete: Runnable) {
        val paletteHolders = skuController.getPaletteHolders()
        val filteredProducts: MutableList<SkuUnit.Palette> = ArrayList()
        val ymkSkuItems = ArrayList<YMKPrimitiveData.PalettePrimitive>()
        for (item in paletteHolders) {
            // Every holder's primitive palette must be a PalettePrimitive, or this cast throws
            // before anything is subscribed.
            ymkSkuItems.add(item.getPrimitivePalette() as YMKPrimitiveData.PalettePrimitive)
        }
        ShadeFinderUtils.helper.clearMatchedResults()
        val detectedPantoneColor = getPantoneColor()
        val metadata = skuController.skuMetadata
        // doFinally also runs when the subscription is disposed before it finishes, so the
        // adapters are still filled and the callback still runs.
        addDisposable(fetchRecommendedProducts(detectedPantoneColor, metadata, ymkSkuItems)
                .doFinally(Action {
                    // Matched palettes go to the shade menu, the rest stay in the main palette list
                    paletteHolders.removeAll(filteredProducts)
                    shadeMenuPaletteAdapter.setItems(filteredProducts)
                    adapter.setItems(paletteHolders)
                    // The adapters are reassigned to the recycler views here because
                    // initSkuFromIntent created a new shade menu adapter for this load.
                    shadeMenuRecyclerView.adapter = shadeMenuPaletteAdapter
                    recyclerView.adapter = adapter
                    submitFilterTask()
                    onComplete.run()
                })
                .subscribe(Consumer<List<ShadeMatchProduct>> { products ->
                    Log.debug("OneBrandShadeFinderPanel",
                            "[getRecommendedProducts] onSuccess. products#size()=" + products.size)
                    // An empty result list sends NO_MATCHED_SHOW with a matched count of 0; three
                    // products send MATCHED_SHOW with a count of 3.
                    val event = YMKShadeFinderMatchedEvent.Builder(
                            if (CollectionUtils.isEmpty(products))
                                YMKShadeFinderMatchedEvent.Operation.NO_MATCHED_SHOW
                            else
                                YMKShadeFinderMatchedEvent.Operation.MATCHED_SHOW)
                    event.setShadeMatchedNum(products.size)
                    event.setSkintoneColorCode(readHexColor())
                    for (match in products) {
                        YMKShadeFinderMatchedEvent.Companion.addMatchedProduct(event, match.getSkuGuid(), match.getItemGuid())
                        ShadeFinderUtils.helper.putMatchedResult(match.getItemGuid(), match.getSkuGuid())
                        // A match with no holder of that item guid is still added to the event and
                        // the helper, but it is left out of the menu. A holder matched twice is
                        // added once, so the menu follows the order in which holders are first
                        // matched.
                        val matched = paletteHolders
                                .firstOrNull { it.skuItem.getGuid() == match.getItemGuid() }
                                ?: continue
                        if (!filteredProducts.contains(matched)) {
                            filteredProducts.add(matched)
                        }
                    }
                    // When the first product's label is not empty, the helper stores it as a
                    // matched result against the current SKU guid.
                    val label = if (CollectionUtils.isEmpty(products)) ""
                    else products[0].getLabel()

                    if (!TextUtils.isEmpty(label)) {
                        ShadeFinderUtils.helper.putMatchedResult(label, ShadeFinderUtils.helper.getCurrentSkuGuid())
                    }
                    event.send()
                }, FailureLogger))
    }

    /**
     * Flattening runs on an io thread, colour matching and best-match selection run on a
     * computation thread, and results arrive on the main thread, where the subscriber and
     * doFinally update views and adapters.
     */
    private fun fetchRecommendedProducts(detectedPantoneColor: Int,
                                         metadata: SkuMetadata,
                                         items: List<YMKPrimitiveData.PalettePrimitive>):
            Single<List<ShadeMatchProduct>> {
        Log.debug("OneBrandShadeFinderPanel",
                "[getRecommendedProducts] start, detectedPantoneColor: $detectedPantoneColor")
        return Single.fromCallable(RecommendedProductsCallable(metadata, items))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(ShadeMatchMapper(detectedPantoneColor))
                .map(ProductListMapper)
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Holds two tabs, matched colour first and more shades second. Clicks on the matched tab go to
     * onTabSelected, and clicks on the more-shades tab go to onTabChanged. The !! makes
     * construction throw when the view is null or has no selectedTab child.
     */
    private abstract class ShadeFinderTab(activity: View?) : FeatureTabUnit(activity) {
        private val selectedTabView: View = activity?.findViewById<View>(R.id.selectedTab)!!
        val matchedColorTab: MatchedColorTab
        val moreShadesColorTab: MoreShadesColorTab
        private val tabs: List<FeatureTabUnit.TabDescriptor>

        init {
            matchedColorTab = object : MatchedColorTab() {
                override fun onTabClick(view: View, index: Int, hasColorList: Boolean) {
                    this@ShadeFinderTab.onTabSelected(view, index, hasColorList)
                }
            }
            moreShadesColorTab = object : MoreShadesColorTab() {
                override fun onTabClick(view: View, index: Int, hasColorList: Boolean) {
                    this@ShadeFinderTab.onTabChanged(view, index, hasColorList)
                }
            }
            tabs = listOf<FeatureTabUnit.TabDescriptor>(matchedColorTab, moreShadesColorTab)
        }

        override fun getTabs(): List<FeatureTabUnit.TabDescriptor> = tabs

        abstract fun onTabSelected(tabView: View, index: Int, hasColorList: Boolean)

        abstract fun onTabChanged(tabView: View, index: Int, hasColorList: Boolean)

        fun setTabViewVisibility(visibility: Int) {
            selectedTabView.visibility = visibility
        }

        abstract class MatchedColorTab : FeatureTabUnit.TabDescriptor(R.id.room_tab_matched_color) {
            override fun getTabKey(): String = "matched"

            override fun getTitle(): String =
                    ResourceUtils.getString(R.string.shade_finder_color_tab_matched)
        }

        abstract class MoreShadesColorTab : FeatureTabUnit.TabDescriptor(R.id.room_tab_more_shades_color) {
            override fun getTabKey(): String = "more_shades"
            override fun getTitle(): String =
                    ResourceUtils.getString(R.string.shade_finder_color_tab_discover_more_shades)
        }
    }

    companion object
}

/** Position of the item of this palette guid, -1 when none. */
private fun ColorAdapter<*, *>.indexOf(paletteGuid: String): Int =
        (0 until itemCount).firstOrNull { getItem3(it).paletteGuid == paletteGuid } ?: -1
