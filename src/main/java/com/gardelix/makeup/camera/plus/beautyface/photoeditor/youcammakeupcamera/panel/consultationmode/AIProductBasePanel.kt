/*
 * Shows the AI-recommended products for one beauty mode, lets the user switch between those
 * products and a "perfect color" state, and picks a pattern for that mode. When the activity is
 * created, a color map is built from the products' palettes on the database scheduler. The product
 * adapter, the product info unit and the initial selection are then set up on the main thread,
 * after which the pattern list is loaded and wired to an animated show/hide button. The shared
 * appliedProducts list of palette ids drives the initial selection and both click handlers. The
 * companion object turns the recommendation response into colors and patterns and writes them into
 * the effect manager for each requested beauty mode.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.common.collect.Collections2
import com.google.common.collect.Lists
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AiRecommendResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.MultiProductItemInfoUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuWhiteList
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraViewCallbacks
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.EffectManager
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.Callable

/**
 * Subclasses change behaviour through the open hooks and getBeautyMode. This base class reports
 * UNDEFINED as its mode, so its product filter keeps only recommended products whose mode resolved
 * to UNDEFINED.
 */
open class AIProductBasePanel : LiveMakeupPanel() {
    private var animBarrierView: View? = null
    protected var productAdapter: AIProductAdapter? = null
    internal var patternAdapter: AIPatternAdapter? = null
    /**
     * Holds palette ids that count as applied. It is lateinit and is assigned in onActivityCreated
     * from the perfect-color response's appliedIds, so it must not be read before that call.
     */
    protected lateinit var appliedProducts: MutableList<String>
        private set
    /**
     * Keys are the lowercased last six characters of a color code. It is assigned inside the
     * loading chain before the product adapter is built, and applyProducts reads it, so applying
     * before loading finishes hits an uninitialized lateinit.
     */
    protected lateinit var  colorMap:HashMap<String, YMKPrimitiveData.ColorPrimitive>
    private var productRecyclerView: RecyclerView? = null
    private var patternRecyclerView: RecyclerView? = null
    protected var rootView: View? = null
        private set
    private var perfectColorView: View? = null
    private var  thumbnailView: ImageView? = null
    private var patternButton: View? = null
    private lateinit var multiProductItemInfo: MultiProductItemInfoUnit

    /**
     * Filters the full recommendation list down to this panel's mode and returns a new mutable
     * list. It runs on the query scheduler inside cycleAllPanelColor and on the main thread when
     * the adapter is built, and it rebuilds the list from the response each time.
     */
    open fun getProductItems(): List<AIProductAdapter.ProductItem> {
        return Lists.newArrayList(Collections2.filter(Companion.getRecommendProducts()) {
            it?.beautyMode == beautyMode
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.panel_ai_product_base, container, false)
        return rootView
    }

    override fun isReady(): Boolean {
        return true
    }

    open fun onReset() {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        perfectColorView = rootView?.findViewById(R.id.perfectColorView)
        thumbnailView= rootView?.findViewById(R.id.perfectColorThumbnail)
        // The thumbnail shows the photo at the perfect-color response's download URL.
        if (thumbnailView != null) {
            Glide.with(this).load(getPhotoDownloadUrl()).into(thumbnailView!!)
        }
        // In UNDEFINED mode a tap reverts every supported mode to its original colors and empties
        // appliedProducts. For a concrete mode it removes only the palette ids of the currently
        // selected products, so entries from other modes stay. In both cases the selection is then
        // cleared, perfect color is marked selected and the info unit is hidden.
        perfectColorView?.setOnClickListener {
                if (!::multiProductItemInfo.isInitialized) {
                    return@setOnClickListener
                }
                if (beautyMode == BeautyMode.UNDEFINED) {
                      applyProducts(false)
                      appliedProducts.clear()
                } else {
                    updateColorIconState(false)
                    // This removal has to run before clearSelection below, because it reads the
                    // selected positions.
                    for (position in productAdapter?.getSelectedPositions() ?: emptyList()) {
                        val item = productAdapter?.getItem3(position)
                        val productId = item?.paletteId ?: ""
                        appliedProducts.remove(productId)
                    }
                }
                productAdapter?.clearSelection()
                setPerfectColorSelected(true)
                multiProductItemInfo.hide()
            }
        appliedProducts = ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().appliedIds
        // Perfect color starts selected exactly when no palette id is recorded as applied.
        setPerfectColorSelected(CollectionUtils.isEmpty(appliedProducts))
        productRecyclerView = rootView?.findViewById(R.id.productMenuRecyclerView)
        // Scheduler hops: loadColorMap runs on the query scheduler, then adapter and info setup
        // run on the main thread, then getPatternItems runs back on the query scheduler, and
        // finally the pattern UI is built on the main thread. A failure at any step lands in the
        // single error handler and skips all later steps.
        addDisposable(loadColorMap()
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { result ->
                colorMap = result
                val products = getProductItems()
                productAdapter = AIProductAdapter(
                    Objects.requireNonNull<FragmentActivity>(activity) as Activity,
                    products,
                    colorMap
                )
                productRecyclerView!!.adapter = productAdapter
                val hostActivity = Objects.requireNonNull<FragmentActivity>(activity) as Activity
                // multiProductItemInfo is lateinit and is assigned only here. The click listener
                // above ignores taps until then, and the triggers call it.
                multiProductItemInfo = MultiProductItemInfoUnit(hostActivity, beautyMode, rootView, getPaletteIds(products), false)
                initProductTrigger()
                // Needs both the adapter and multiProductItemInfo, so it must stay after both
                // assignments.
                selectAppliedProducts()
                Single.just(true)
            }
            .observeOn(YmkDatabase.queryScheduler)
            .flatMap { getPatternItems() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ patterns ->
                patternRecyclerView = rootView?.findViewById(R.id.subMenuRecyclerView)
                // Setting the item animator to null turns off item change animations when the
                // selected pattern changes.
                patternRecyclerView?.itemAnimator = null
                patternAdapter = AIPatternAdapter(activity!!, patterns)
                patternRecyclerView!!.adapter = patternAdapter
                patternButton = rootView?.findViewById(R.id.liveCamShowPatternButton)
                initPatternTrigger()
                val currentPattern = EffectManager.getInstance().getPatternGuid(beautyMode)
                if(patternAdapter != null){
                    // With no pattern stored for this mode, the first entry is selected. Otherwise
                    // the stored pattern's index is used, which also falls back to 0 when the
                    // pattern is not found.
                    val index = if (TextUtils.isEmpty(currentPattern)) 0 else findPatternPosition(currentPattern)
                    patternAdapter!!.setSelectedPosition(index)
                }
                animBarrierView = rootView?.findViewById(R.id.showAnimBarrierView)
                patternButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Despite its name, this flag is true when the pattern list is currently
                        // visible. The list is hidden only when the button is activated and the
                        // list is visible; in every other case the show animator runs.
                        val shouldShowPattern = patternRecyclerView != null &&
                                patternRecyclerView!!.visibility == View.VISIBLE
                        // Both the start and end callbacks pass !shouldShowPattern, which is true
                        // exactly when the list was not visible at the tap. That value sets
                        // capture enabled at the start and grid visibility at the end.
                        var animator: Animator
                        if (v!!.isActivated && shouldShowPattern) {
                            animator = OneBrandPanelBase.AnimationHelper.hidePanelAnimator(patternRecyclerView, patternButton, null)
                        } else {
                            animator = OneBrandPanelBase.AnimationHelper.showPanelAnimator(patternRecyclerView, patternButton, null)
                        }
                        animator.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator) {
                                showAnimBarrier()
                                notifyPatternAnimationStart(!shouldShowPattern)
                                // The button stays disabled and the barrier view stays visible for
                                // the whole animation, so a second tap cannot start an overlapping
                                // animator.
                                v.isEnabled = false
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                notifyPatternAnimationEnd(!shouldShowPattern)
                                hideAnimBarrier()
                                v.isEnabled = true
                            }
                        })
                        animator.start()
                        // Activated is flipped right after start(), not when the animation ends.
                        v.isActivated = !v.isActivated
                    }
                })
                patternButton!!.visibility = if (!isPatternButtonVisible()) View.GONE else View.VISIBLE
            }, { e ->
                Log.error(TAG, "getPatterns error.", e)
            }))
    }

    open fun isPatternButtonVisible():Boolean {
        return true
    }

    /**
     * Linear search over the pattern adapter. It is only called after patternAdapter is assigned.
     * A missing pattern returns 0, so it cannot be told apart from a match at index 0.
     */
    private fun findPatternPosition(currentPattern: String): Int {
        for (j in 0 until patternAdapter?.itemCount!!) {
            val pattern = patternAdapter?.getItem3(j)
            val patternId = pattern?.pattern?.guid ?: ""
            if (Objects.equals(patternId, currentPattern)) {
                return j
            }
        }
        return 0
    }

    /**
     * Returns the palette ids in the same order as the products, one per product, duplicates
     * included.
     */
    private fun getPaletteIds(products: List<AIProductAdapter.ProductItem>):List<String>{
        val productsId = ArrayList<String>()
        for(product in products){
            productsId.add(product.paletteId)
        }
        return productsId
    }
    /**
     * Maps each pattern id from getPatterns to an AiPattern through PanelDataCenter.getPattern,
     * keeping the order. In the loading chain this runs on the query scheduler.
     */
    private fun getPatternItems(): Single<List<AIPatternAdapter.AiPattern>> {
        return Companion.getPatterns(beautyMode).flatMap { patternIds ->
            val patterns = ArrayList<AIPatternAdapter.AiPattern>()
            for (patternId in patternIds) {
                patterns.add(AIPatternAdapter.AiPattern(PanelDataCenter.getPattern(patternId)))
            }
            Single.just<List<AIPatternAdapter.AiPattern>>(patterns)
        }
    }

    open fun initProductTrigger() {
        productAdapter?.setOnTriggerListener(ItemTrigger())
    }

    /**
     * Tapping any product treats the whole set as one. Every non-empty palette id not yet present
     * is added to appliedProducts. If nothing was selected yet, all positions are selected, the
     * icon state is set to in use, perfect color is deselected and the info unit is shown.
     * Example: with 3 unselected products, one tap yields positions [0,1,2] and 3 ids. If
     * something was already selected, only appliedProducts changes.
     */
    private inner class ItemTrigger : HolderTypeFactory.OnTriggerListener {
        override fun onTrigger(holder: HolderTypeFactory.TriggerEvent): Boolean {
            val selectedPos = ArrayList<Int>()
            for (j in 0 until productAdapter!!.itemCount) {
                selectedPos.add(j)
                val productId = productAdapter?.getItem3(j)?.paletteId ?: ""
                if (!TextUtils.isEmpty(productId) && !appliedProducts.contains(productId)) {
                    appliedProducts.add(productId)
                }
            }
            if (CollectionUtils.isEmpty(productAdapter!!.getSelectedPositions())) {
                productAdapter!!.setSelectedPositions(selectedPos)
                updateColorIconState(true)
                setPerfectColorSelected(false)
                multiProductItemInfo.show()
            }

            return true
        }
    }

    /**
     * Wraps cycleAllPanelColor in a Single that is subscribed on the query scheduler, so the
     * palette reads stay off the main thread.
     */
    private fun loadColorMap(): Single<HashMap<String, YMKPrimitiveData.ColorPrimitive>> {
        return Single.fromCallable(
            Callable<HashMap<String, YMKPrimitiveData.ColorPrimitive>>
            { cycleAllPanelColor() }
        )
            .subscribeOn(YmkDatabase.queryScheduler)
    }

    /**
     * For each product of this mode, it reads all colors of the product's palette and keeps those
     * whose trimmed code equals one of the product's short codes, ignoring case. Each kept color
     * is stored under the lowercased code. Example: a product code "ab12cd34ef" gives "cd34ef",
     * and a palette color trimming to "CD34EF" is stored under "cd34ef". A later product with the
     * same code overwrites the earlier entry. Palettes that return no colors are skipped.
     */
    private fun cycleAllPanelColor(): HashMap<String, YMKPrimitiveData.ColorPrimitive> {
        val productsColorMap = HashMap<String, YMKPrimitiveData.ColorPrimitive>()
        for (product in getProductItems()) {
            val allPanelColors = PanelDataCenter.getColors<YMKPrimitiveData.ColorPrimitive>(
                PanelDataCenter.getPalette(
                    product.paletteId
                )
            )
            if (allPanelColors == null){
                continue
            }
            for (panelColor in allPanelColors) {
                val productIdColor = panelColor.colorCode
                val productId = Companion.trimColorCode(productIdColor)
                if (getShortColorCodes(product).map { it.lowercase() }.contains(productId.lowercase())) {
                    // Eye shadow colors get the default intensity for this panel's mode. Lipstick
                    // colors get the first intensity listed for the first lipstick pattern and
                    // this palette, or the default when none is listed. Other modes keep the
                    // palette's own intensity.
                    if (product.beautyMode == BeautyMode.EYE_SHADOW) {
                       panelColor.setIntensity(Companion.getDefaultIntensity(beautyMode))
                    } else if (product.beautyMode == BeautyMode.LIP_STICK) {
                        val lipStickMetaDatas = PanelDataCenter.getIntensities(
                            Companion.getAiRecommendPerfectColorMisc().lipstickPatterns[0] as String,
                            product.paletteId
                        )

                        val lipStickType = if (CollectionUtils.isEmpty(lipStickMetaDatas))Companion.getDefaultIntensity(product.beautyMode) else lipStickMetaDatas[0] as Int
                        panelColor.setIntensity(lipStickType)
                    }

                    productsColorMap[productId.lowercase()] = panelColor
                }
            }
        }
        return productsColorMap
    }

    /**
     * Keeps the last six characters of each color code. A shorter code is reported through
     * Log.report and kept whole rather than rejected, the same rule trimColorCode applies.
     */
    private fun getShortColorCodes(item: AIProductAdapter.ProductItem): List<String> {
        val productsId = ArrayList<String>()
        for (colorId in item.colorCodes) {
            if (colorId.length < 6) {
                Log.report(
                    Companion.TAG,
                    IllegalArgumentException("Color code has less than 6 characters!")
                )
                productsId.add(colorId)
            } else {
                productsId.add(colorId.substring(colorId.length - 6))
            }
        }
        return productsId
    }

    /**
     * Only toggles the view's selected state; it changes no effect and no applied list.
     */
    fun setPerfectColorSelected(s: Boolean) {
        perfectColorView?.setSelected(s)
    }

    /**
     * Selects every product whose palette id is in appliedProducts. If any are selected, the info
     * unit is shown; if none are, perfect color is selected and the info unit is hidden. This does
     * not deselect perfect color, which relies on the earlier setPerfectColorSelected call at
     * setup.
     */
    private fun selectAppliedProducts() {
        val selected = ArrayList<Int>()
        for (j in 0 until productAdapter?.itemCount!!) {
            val productId = productAdapter?.getItem3(j)?.paletteId ?: ""
            if (appliedProducts.contains(productId)) {
                selected.add(j)
            }
        }
        if (!CollectionUtils.isEmpty(selected)) {
            productAdapter?.setSelectedPositions(selected)
            multiProductItemInfo.show()
        } else {
            setPerfectColorSelected(true)
            multiProductItemInfo.hide()
        }
    }

    fun initPatternTrigger() {
        patternAdapter?.setOnTriggerListener(PatternTrigger())
    }

    /**
     * Marks the tapped pattern as selected, then reports the icon as in use only when at least one
     * product is selected.
     */
    private inner class PatternTrigger : HolderTypeFactory.OnTriggerListener {
        override fun onTrigger(holder: HolderTypeFactory.TriggerEvent): Boolean {
            patternAdapter?.setSelectedPosition(holder.adapterPosition)
            val selected = productAdapter?.selectedPositions!!.size > 0
            updateColorIconState(selected)
            return true
        }
    }

    /**
     * Writes colors and patterns for all supported modes into the effect manager: the recommended
     * colors when isApply is true, the originals otherwise. It then builds one effect task for all
     * those modes and hands it to the camera.
     */
    fun applyProducts(isApply:Boolean) {
        val beautyModes = ArrayList(ConsultationModeUnit.AiRecommendHelper.SUPPORTED_BEAUTY_MODES)
         Companion.applyEffects(
            isApply,
            beautyModes,
            colorMap
        )
        val effectTask = makeupCamera.applyEffectCtrl.createEffectTask(beautyModes)
        makeupCamera.applyEffect(effectTask)
    }

    /**
     * The perfect-color click handler treats UNDEFINED as "revert every supported mode".
     */
    override fun getBeautyMode(): BeautyMode {
        return BeautyMode.UNDEFINED
    }

    private fun getPhotoDownloadUrl(): String {
       return ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().photoDownloadUrl
    }


    private fun showAnimBarrier() {
        if (animBarrierView != null){
            animBarrierView!!.visibility = View.VISIBLE
        }
    }

    private fun hideAnimBarrier() {
        if (animBarrierView != null){
            animBarrierView!!.visibility = View.GONE
        }
    }

    open fun getHeaderView(): View? {
        return null
    }

    open fun getPanelTitle(): String? {
        return null
    }

    override fun onFling(direction: FlingGestureListener.Direction) {

    }

    /**
     * 设置当前色号图标状态
     *
     * @param select true 代表使用中
     */

    open fun updateColorIconState(select: Boolean) {

    }

    /**
     * Only has an effect when the camera implements CameraViewCallbacks; otherwise the animation
     * runs without touching capture or the grid.
     */
    protected fun notifyPatternAnimationStart(anims: Boolean) {
        if (makeupCamera is CameraViewCallbacks){
            (makeupCamera as CameraViewCallbacks).setCaptureEnabled(anims)
        }
    }
    protected fun notifyPatternAnimationEnd(anims: Boolean) {
        if (makeupCamera is CameraViewCallbacks){
            (makeupCamera as CameraViewCallbacks).setGridVisible(anims)
        }
    }

    companion object {
        private val TAG = "AIProductBasePanel"

        /** The palette of the first recommended product of this mode, null when there is none. */
        @JvmStatic
        fun paletteOf(beautyMode: BeautyMode): YMKPrimitiveData.PalettePrimitive? =
            getRecommendProducts().firstOrNull { it.beautyMode == beautyMode }
                ?.let { PanelDataCenter.getPalette(it.paletteId) }

        /**
         * Blush uses the effect manager's default converted to Int. Every other mode returns 80.
         */
        fun getDefaultIntensity(beautyMode: BeautyMode) :Int{
            return if (beautyMode == BeautyMode.BLUSH) EffectManager.getDefaultIntensity(beautyMode).toInt() else  80
        }

        /**
         * 为指定的妆容类型应用推荐色号或原始色号
         * @param isApply true 使用推荐色号，false 使用原始色号
         * @param effects 需要应用的妆容类型
         */
        fun applyEffects(
            isApply: Boolean,
            effects: List<BeautyMode>,
            productColors: HashMap<String, YMKPrimitiveData.ColorPrimitive>
        ) {
            // For each mode, in order: choose the color codes, build the color primitives, set the
            // source and the colors, resolve a pattern, send the mode-specific request, select the
            // pattern and enable the mode. A mode with no pattern at all stops after its colors
            // are set and is never enabled.
            val effectManager = EffectManager.getInstance()
            for (beautyMode in effects) {
                val productIds = ArrayList<YMKPrimitiveData.ColorPrimitive>()
                val colorIds :List<String>
                if(isApply){
                     colorIds = getRecommendColorCodes(beautyMode)
                }else{
                     colorIds = getOriginalColorCodes(beautyMode)
                }
                for (productId in colorIds) {
                    val id = trimColorCode(productId)
                    val colorPrimitive:YMKPrimitiveData.ColorPrimitive
                    // A color from the map is reused, keeping the intensity set in
                    // cycleAllPanelColor, except for blush, which always gets a fresh primitive at
                    // the default intensity. The lookup uses the trimmed code as it is, while the
                    // map's keys are lowercased, so a match needs the code to be lowercase
                    // already.
                    if (productColors.keys.contains(id) && beautyMode != BeautyMode.BLUSH) {
                        colorPrimitive = productColors[id]!!
                    }else{
                        colorPrimitive = createColor(beautyMode, productId)
                        colorPrimitive.setIntensity(getDefaultIntensity(beautyMode))
                    }

                    productIds.add(colorPrimitive)
                }

                effectManager.setSource(beautyMode, "ai_product")
                effectManager.setColors(beautyMode, productIds)

                // When reverting, the product list is empty, so getLipstickPatternId falls back to
                // the first lipstick pattern in the misc block.
                var productItems = if(isApply) getRecommendProducts() else listOf()
                var currentPatternId = if (beautyMode == BeautyMode.LIP_STICK) {
                    getLipstickPatternId(productItems)
                } else {
                    effectManager.getPatternGuid(beautyMode)
                }
                // blockingGet runs getPatterns on the calling thread; for eye shadow, the size
                // filter runs there too.
                if (TextUtils.isEmpty(currentPatternId)) {
                    val patternIds = getPatterns(beautyMode).blockingGet()
                    if (CollectionUtils.isEmpty(patternIds)) {
                        continue
                    }
                    currentPatternId = patternIds[0]
                }

                when (beautyMode) {
                    BeautyMode.EYE_SHADOW -> {
                        effectManager.setPatternGuid(beautyMode, currentPatternId)
                        effectManager.setEffect(
                            beautyMode,
                            AiEyeShadowPanel.createRequest(currentPatternId, "ai_product", productIds)
                        )
                    }
                    // Blush only records the pattern guid and sends no separate effect request
                    // here.
                    BeautyMode.BLUSH -> effectManager.setPatternGuid(beautyMode, currentPatternId)
                    BeautyMode.LIP_STICK -> {
                        val request = ApplyEffectCtrl.Builder()
                            .setBeautyMode(beautyMode)
                            .setSource("ai_product")
                            .setPatternGuid(currentPatternId)
                            .build()
                        effectManager.setPatternGuid(beautyMode, currentPatternId)
                        effectManager.setEffect(beautyMode, PanelDataCenter.getSettings(request))
                    }
                    else -> Log.error(TAG, "ai product doesn't support this beauty mode:" + beautyMode)
                }

                // Runs for every mode that found a pattern, including modes that took the
                // unsupported branch and only logged an error.
                PanelDataCenter.selectPattern(beautyMode, currentPatternId)
                effectManager.enableMode(beautyMode)

            }
        }

        /**
         * Returns the pattern of the first lipstick product's palette, read with a blocking call.
         * When no lipstick product exists, it returns the first lipstick pattern id from the misc
         * block.
         */
        fun getLipstickPatternId(products: List<AIProductAdapter.ProductItem>): String {

            if (!CollectionUtils.isEmpty(products)) {
                for (product in products) {
                    if (product.beautyMode == BeautyMode.LIP_STICK) {
                        val data = PanelDataCenter.getPatternByPalette(product.paletteId).blockingGet() as YMKPrimitiveData.PatternPrimitive
                        return data.guid
                    }
                }
            }
            return getAiRecommendPerfectColorMisc().lipstickPatterns[0]
        }

        /**
         * Rebuilds the product items from the response on every call. The mode comes from the
         * product id. Eye shadow keeps the response's color code, while every other mode asks the
         * SKU data handler for it, using the sku guid and its whitelist flag.
         */
        fun getRecommendProducts(): List<AIProductAdapter.ProductItem> {

            val products = ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().recommendProducts
            val productItemList = ArrayList<AIProductAdapter.ProductItem>()
            for (product in products) {
                val productId = product.productId
                val colorName = product.colorName
                val colorCode = product.colorCode
                val skuGuid = product.skuGuid
                val categoryName = product.categoryName
                val colors=product.colors
                val beautyMode = SkuTemplateUtils.getBeautyMode(productId)
                val productItem = AIProductAdapter.ProductItem(
                    categoryName,
                    if (beautyMode == BeautyMode.EYE_SHADOW) colorCode else SkuManager.getDataHandler().getProductColorCode(
                        skuGuid,
                        SkuWhiteList.isInWhiteList(skuGuid)
                    ),
                    colorName,
                    colors,
                    beautyMode
                )
                productItemList.add(productItem)
            }
            return productItemList
        }


        /**
         * Keeps the last six characters, so "ab12cd34ef" becomes "cd34ef". A shorter code is
         * reported and returned unchanged, and the exception is never thrown.
         */
        fun trimColorCode(colorCode: String): String {
            var colorCode = colorCode
            if (colorCode.length < 6) {
                Log.report(TAG, IllegalArgumentException("Color code has less than 6 characters!"))
            } else {
                colorCode = colorCode.substring(colorCode.length - 6)
            }
            return colorCode

        }

        /**
         * For eye shadow, each index takes the recommended code when it is non-null and the
         * original code at the same index otherwise. Example: recommended [null, "x"] and original
         * ["a", "b"] give ["a", "x"]. Blush and lipstick return the whole recommended list unless
         * it is empty or starts with null, in which case they return the originals. All other
         * modes get an empty list.
         */
        fun getRecommendColorCodes(beautyMode: BeautyMode): List<String> {
            when (beautyMode) {
                BeautyMode.EYE_SHADOW -> {
                    val eyeShadowProHd  = getAiRecommendPerfectColorMisc().eyeShadowRecommendColors
                    val eyeShadow  = getAiRecommendPerfectColorMisc().eyeShadowColors
                    val products = ArrayList<String>()
                    for (j in eyeShadowProHd.indices) {
                        if (eyeShadowProHd[j] != null) {
                            products.add(eyeShadowProHd[j])
                        } else {
                            products.add(eyeShadow[j])
                        }
                    }
                    return products
                }
                BeautyMode.BLUSH -> {
                    var blus = getAiRecommendPerfectColorMisc().blushRecommendColors
                    if (CollectionUtils.isEmpty(blus) || blus[0] == null) {
                        blus = getAiRecommendPerfectColorMisc().blushColors
                    }
                    return blus
                }
                BeautyMode.LIP_STICK -> {
                    var lipSticks = getAiRecommendPerfectColorMisc().lipstickRecommendColors
                    if (CollectionUtils.isEmpty(lipSticks) || lipSticks[0] == null) {
                        lipSticks = getAiRecommendPerfectColorMisc().lipstickColors
                    }
                    return lipSticks
                }
                else -> return emptyList()
            }
        }

        /**
         * Lipstick codes longer than six characters carry two hex bytes up front. Example:
         * "3C1E00FF8040" gives matte 60, gloss 30 and color "#FF8040", because the color is read
         * from index 6 and characters 4 and 5 are not read. For other modes, a code longer than
         * six loses only its first two characters, so "80FF8040" becomes "#FF8040".
         * Color.parseColor throws IllegalArgumentException when the result is not a valid color.
         */
        fun createColor(beautyMode: BeautyMode, colorCode: String): YMKPrimitiveData.ColorPrimitive {
            var colorId = colorCode
            val colorPrimitive: YMKPrimitiveData.ColorPrimitive
            when (beautyMode) {
                BeautyMode.LIP_STICK -> {

                    if (colorId.length > 6) {
                        val colorHex = colorId.substring(6)
                        val mattePercent = Integer.parseInt(colorId.substring(0, 2), 16)
                        val glossPercent = Integer.parseInt(colorId.substring(2, 4), 16)
                        return YMKPrimitiveData.ColorPrimitive(
                            Color.parseColor("#$colorHex"),
                            getDefaultIntensity(beautyMode),
                            "",
                            mattePercent,
                            glossPercent,
                            false,
                            0,
                            YMKPrimitiveData.ColorPrimitive.Extra.parse(""),
                            0,
                            ""
                        )
                    }
                    colorPrimitive = YMKPrimitiveData.ColorPrimitive(
                        Color.parseColor("#$colorId"),
                        getDefaultIntensity(beautyMode),
                        null,
                        -1,
                        -1,
                        false,
                        0,
                        null,
                        0,
                        null
                    )
                    colorPrimitive.setIntensity(getDefaultIntensity(beautyMode))
                    return colorPrimitive
                }
                else -> {
                    if (colorId.length > 6) {
                        colorId = colorId.substring(2)
                    }
                    colorPrimitive = YMKPrimitiveData.ColorPrimitive(
                        Color.parseColor("#$colorId"),
                        getDefaultIntensity(beautyMode),
                        null,
                        -1,
                        -1,
                        false,
                        0,
                        null,
                        0,
                        null
                    )
                    colorPrimitive.setIntensity(getDefaultIntensity(beautyMode))
                    return colorPrimitive
                }
            }
        }

        /**
         * 返回产品原始的色号
         */
        fun getOriginalColorCodes(beautyMode: BeautyMode): List<String> {
            return when (beautyMode) {
                BeautyMode.EYE_SHADOW -> getAiRecommendPerfectColorMisc().eyeShadowColors
                BeautyMode.BLUSH -> getAiRecommendPerfectColorMisc().blushColors
                BeautyMode.LIP_STICK -> getAiRecommendPerfectColorMisc().lipstickColors
                else -> emptyList()
            }
        }

        /**
         * Reads the misc block from the perfect-color response on every call; nothing is cached.
         */
        fun getAiRecommendPerfectColorMisc(): AiRecommendResponse.MiscRecommend {
            val helper = ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse()
            return helper.recommendProductMisc
        }




        /**
         * Gathers the guid lists of the brand's AI patterns whose sku type maps to this mode. Eye
         * shadow keeps only the ids that pass the color-count filter, and blush returns all of
         * them. Lipstick ignores the gathered ids and returns the misc block's lipstick patterns,
         * and every other mode gets an empty list. Every branch returns a Single, but the values
         * are computed when getPatterns is called.
         */
        fun getPatterns(beautyMode: BeautyMode): Single<List<String>> {
            val patternIds = ArrayList<String>()
            val products =
                ConsultationModeUnit.getBrandSetting().aiRecommend.patterns
            for (product in products) {
                val productId = product.skuType
                if (SkuTemplateUtils.getBeautyMode(productId) == beautyMode) {
                    patternIds.addAll(product.guidList)
                }
            }
            when (beautyMode) {
                BeautyMode.EYE_SHADOW -> return Observable.fromIterable(patternIds)
                    .filter(PatternSizeMatcher(beautyMode))
                    .toList()
                BeautyMode.BLUSH -> return Single.just<List<String>>(
                    patternIds
                )
                BeautyMode.LIP_STICK -> return Single.just<List<String>>(getAiRecommendPerfectColorMisc().lipstickPatterns)
                else -> return Single.just(
                    emptyList<String>()
                )
            }
        }

        // 只保留颜色数量与原始色号数量一致的样式
        private class PatternSizeMatcher(private val mBeautyMode: BeautyMode) : Predicate<String> {

            /**
             * Example: with three original eye shadow colors, only patterns that have exactly
             * three colors pass.
             */
            override fun test(patternId: String): Boolean {
                return PanelDataCenter.getPatternColors(patternId).size == getOriginalColorCodes(mBeautyMode).size
            }
        }
    }

}
