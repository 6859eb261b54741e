/*
 * Renders a list of makeup products as selectable rows. Each ProductItem picks its row layout
 * through viewType: eyeshadow rows by colour count, every other mode a single-colour layout.
 * onBindViewHolder sets the selection state and works out the highlight shape from the
 * neighbouring rows. It then hands the item, the shared colorMap and an image loader to
 * ProductViewHolder.bind, which draws the name, the tinted thumbnail and the colour swatches.
 * Lipstick rows also load a pattern mask, and holographic patterns take their tint from a palette
 * lookup cached inside each holder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.google.common.base.Function
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.makeramen.roundedimageview.RoundedImageView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter
import com.pf.common.glide.transformation.ColorTintTransformation
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData

import java.util.HashMap

import w.RoundedColorView
import w.TintableImageView

class AIProductAdapter(
    activity: Activity,
    items: List<ProductItem>,
    private val colorMap: HashMap<String, YMKPrimitiveData.ColorPrimitive>
) : ItemListAdapter<AIProductAdapter.ProductItem, AIProductAdapter.ProductViewHolder>(
    activity, ViewType.values().asList()) {

    /**
     * Items are loaded during construction, so the list is populated before the first layout pass.
     */
    init {
        replaceItems(items)
    }

    /**
     * The int returned is a ViewType ordinal, matching the order of ViewType.values() passed to
     * the base adapter.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem3(position).viewType
    }

    override fun onBindViewHolder(viewHolder: ProductViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        // Activated and selected are set to the same value, so drawable selectors keyed on either
        // state react.
        viewHolder.itemView.isActivated = isItemSelected(position)
        viewHolder.itemView.isSelected = isItemSelected(position)
        // The shape depends on the neighbours' selection too, so a row's background only changes
        // when that row itself is rebound.
        val type = getBackgroundType(position)
        viewHolder.bind(getItem3(position), type, colorMap, ActivityImageLoader.forActivity(activity))
    }

    // Picks the selection background shape from the selection state of the neighbouring items.
    private fun getBackgroundType(position: Int): BackgroundType {
        val previousIndex = position - 1
        val nextIndex = position + 1
        // Example with rows 2, 3 and 4 selected: row 2 gives LEFT, row 3 gives MIDDLE, row 4 gives
        // RIGHT. A lone selected row 6 gives SINGLE, as does any unselected row.
        return when {
            !isItemSelected(position) -> BackgroundType.SINGLE
            isItemSelected(previousIndex) && isItemSelected(nextIndex) -> BackgroundType.MIDDLE
            isItemSelected(previousIndex) && !isItemSelected(nextIndex) -> BackgroundType.RIGHT
            !isItemSelected(previousIndex) && isItemSelected(nextIndex) -> BackgroundType.LEFT
            else -> BackgroundType.SINGLE
        }
    }

    /**
     * Shapes of the joined selection highlight; bind maps each one to its own selector drawable.
     */
    enum class BackgroundType {
        SINGLE,
        LEFT,
        RIGHT,
        MIDDLE
    }

    /**
     * Each constant inflates its own layout with the parent's context and ignores the inflater
     * argument. Every layout must contain the ids that ProductViewHolder looks up with !!, or
     * creating the holder throws.
     */
    enum class ViewType : HolderTypeFactory.PaletteViewType<ProductViewHolder> {
        ONE_COLOR {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                return ProductViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.item_ai_product_color, parent, false))
            }
        },
        MULTI_COLOR_1 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                return ProductViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.item_ai_product_color_eyeshadow_1_color, parent, false))
            }
        },
        MULTI_COLOR_2 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                return ProductViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.item_ai_product_color_eyeshadow_2_color, parent, false))
            }
        },
        MULTI_COLOR_3 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                return ProductViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.item_ai_product_color_eyeshadow_3_color, parent, false))
            }
        };
    }

    /**
     * The fixed views are resolved once here. The color1 to color3 and colorItemColor views are
     * looked up on each bind, because only some layouts contain them.
     */
    class ProductViewHolder(itemView: View) : HolderTypeFactory.TriggerEvent(itemView) {

        private val seriesText: TextView = itemView.findViewById(R.id.sku_series_text)!!
        private val seriesThumbnail: ImageView = itemView.findViewById(R.id.sku_series_thumbnail_image)!!
        private val productItemView: View = itemView.findViewById(R.id.productItem)!!
        private val colorItemMask: TintableImageView = itemView.findViewById(R.id.colorItemMask)!!
        private val colorGlossMask: View = itemView.findViewById(R.id.colorGlossMask)!!
        /**
         * An unbounded cache keyed by palette id, one per holder, so the same palette can be
         * queried once by each holder that shows it.
         */
        private val paletteExtraCache: LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData> = CacheBuilder.newBuilder().build(CacheLoader.from(
            PaletteLookupFunction))

        fun bind(item: ProductItem, type: BackgroundType, colorMap: HashMap<String, YMKPrimitiveData.ColorPrimitive>, imageLoader: ActivityImageLoader) {
            when (type) {
                // The background is replaced on every bind because holders are recycled across
                // positions with different shapes.
                BackgroundType.SINGLE -> productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_1)
                BackgroundType.LEFT -> productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_2)
                BackgroundType.RIGHT -> productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_3)
                BackgroundType.MIDDLE -> productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_4)
            }
            seriesText.text = item.productName
            // The thumbnail goes through a tint transformation whose value comes from
            // getColorAlpha and is decoded as ARGB_8888.
            Glide.with(itemView).load(item.imagePath).apply(RequestOptions().transform(
                ColorTintTransformation(getColorAlpha(item))).format(DecodeFormat.PREFER_ARGB_8888))
                .into(seriesThumbnail)
            // With no colour codes, only the name and thumbnail are set and the swatch views are
            // left as they are.
            val colorNum = item.colorCodes.size
            if (colorNum <= 0) {
                return
            }
            when (item.beautyMode) {
                BeautyMode.EYE_SHADOW -> {
                    // The colour count matches the layout chosen by viewType. Counts above three
                    // fall back to the one-colour eyeshadow layout, log an error and bind no
                    // swatch.
                    when (colorNum) {
                        1 -> {
                            bindColor1(AIProductBasePanel.trimColorCode(item.colorCodes[0]), colorMap)
                        }
                        2 -> {
                            bindColor1(AIProductBasePanel.trimColorCode(item.colorCodes[0]), colorMap)
                            bindColor2(AIProductBasePanel.trimColorCode(item.colorCodes[1]), colorMap)
                        }
                        3 -> {
                            bindColor1(AIProductBasePanel.trimColorCode(item.colorCodes[0]), colorMap)
                            bindColor2(AIProductBasePanel.trimColorCode(item.colorCodes[1]), colorMap)
                            bindColor3(AIProductBasePanel.trimColorCode(item.colorCodes[2]), colorMap)
                        }
                        else -> {
                            Log.error(TAG, "color size is unexpected!")
                        }
                    }
                }
                BeautyMode.LIP_STICK -> {
                    val colorView = itemView.findViewById<View>(R.id.colorItemColor)!!
                    // Colour codes are given without a leading '#'. Color.parseColor throws
                    // IllegalArgumentException for a malformed code.
                    colorView.setBackgroundColor(Color.parseColor("#" + AIProductBasePanel.trimColorCode(item.colorCodes[0])))
                    val patternId = AIProductBasePanel.getLipstickPatternId(listOf<ProductItem>(item))
                    var resultId: String? = null
                    // An empty pattern id leaves resultId null, so no mask drawable is loaded
                    // below.
                    if (!TextUtils.isEmpty(patternId)) {
                        resultId = YMKPrimitiveData.LipstickType.fromPatternGuid(patternId).getMaskPath()
                    }
                    var bitmapDrawable: BitmapDrawable? = null
                    if (!TextUtils.isEmpty(resultId)) {
                        bitmapDrawable = imageLoader.getDrawable(resultId)
                    }
                    // The holographic path needs both a holographic pattern and a loaded mask
                    // bitmap. Otherwise the plain branch runs, even for a holographic pattern
                    // whose mask failed to load.
                    if (YMKPrimitiveData.isHolographicPattern(patternId) && bitmapDrawable != null) {
                        val holographicResult = fetchPaletteExtra(item.paletteId, paletteExtraCache)
                        // NONE is the sentinel from fetchPaletteExtra; in that case the tint falls
                        // back to the default holographic colour.
                        val colorInt = if (holographicResult != YmkDatabaseQuery.LipstickResult.NONE) holographicResult.getColor() else YMKPrimitiveData.DEFAULT_HOLOGRAPHIC_COLOR
                        colorItemMask.setImageBitmap(bitmapDrawable.bitmap)
                        colorItemMask.setColorFilter(ColorStateList.valueOf(colorInt))
                        val hologramDrawable = ActivityImageLoader.forView(colorGlossMask).getDrawable(YMKPrimitiveData.getHologramMaskPath())
                        // If the hologram mask is not loaded, hologramDrawable is null and the
                        // background is built around a null bitmap.
                        colorGlossMask.background = BitmapDrawable(colorGlossMask.context.resources,
                            hologramDrawable?.bitmap)
                        colorGlossMask.visibility = View.VISIBLE
                    } else {
                        // This branch undoes what a holographic bind may have left on this
                        // recycled holder: it hides the gloss overlay and clears the mask tint
                        // through resetTint.
                        colorGlossMask.visibility = View.GONE
                        colorItemMask.setImageDrawable(BitmapDrawable(
                            colorItemMask.context.resources, bitmapDrawable?.bitmap))
                        colorItemMask.resetTint()
                    }
                }
                else -> {
                    // Modes other than eyeshadow and lipstick show only the first colour code as a
                    // flat background.
                    val colorView = itemView.findViewById<View>(R.id.colorItemColor)!!
                    colorView.setBackgroundColor(Color.parseColor("#" + AIProductBasePanel.trimColorCode(item.colorCodes[0])))
                }
            }
        }

        /**
         * Adapts the lipstick query to a Guava Function so CacheLoader.from can use it. The query
         * always asks for the HOLOGRAPHIC lipstick type.
         */
        private object PaletteLookupFunction :Function<String, YmkDatabaseQuery.LipstickResult.LipstickData> {

            override fun apply(paletteId: String?): YmkDatabaseQuery.LipstickResult.LipstickData? {
                // The cache never passes a null key, so the !! only restates that.
                return lookupPalette(paletteId!!)
            }

            fun lookupPalette(paletteId: String): YmkDatabaseQuery.LipstickResult.LipstickData? {
                return PanelDataCenter.queryLipstickData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), paletteId)
            }
        }

        // Falls back to NONE when the palette lookup fails.
        private fun fetchPaletteExtra(paletteId: String, cache: LoadingCache<String, YmkDatabaseQuery.LipstickResult.LipstickData>): YmkDatabaseQuery.LipstickResult.LipstickData {
            // A Guava LoadingCache rejects a null result from its loader with
            // InvalidCacheLoadException and wraps loader failures in other exceptions. Catching
            // Throwable turns all of these into NONE. Failed loads are not stored, so the lookup
            // is tried again on the next bind.
            return try {
                cache.get(paletteId)
            } catch (e: Throwable) {
                YmkDatabaseQuery.LipstickResult.NONE
            }

        }

        /**
         * The returned value is the parameter passed to ColorTintTransformation for the thumbnail:
         * 0.7 for eyeshadow and 0.75 for every other mode.
         */
        private fun getColorAlpha(item: ProductItem) : Double = when (item.beautyMode) {
            BeautyMode.EYE_SHADOW -> 0.7
            else -> 0.75
        }

        /**
         * The shimmer overlay shows only when colorMap has an entry for the code and that entry
         * reports shimmer; a missing entry hides it. For example, code "A01F2C" is parsed as
         * "#A01F2C".
         */
        private fun bindColorView(code: String, color: View, colorMap: HashMap<String, YMKPrimitiveData.ColorPrimitive>) {
            val colorView = color.findViewById<RoundedColorView>(R.id.colorView)!!
            val textureShimmerImage = color.findViewById<RoundedImageView>(R.id.textureShimmerImageView)!!
            textureShimmerImage.visibility = if (colorMap[code]?.hasShimmer() == true) View.VISIBLE else View.GONE
            colorView.setColor(Color.parseColor("#" + code))
        }

        /**
         * bindColor1, bindColor2 and bindColor3 differ only in the child id they fill, so each
         * eyeshadow layout must contain as many of these ids as its colour count.
         */
        private fun bindColor1(code: String, colorMap: HashMap<String, YMKPrimitiveData.ColorPrimitive>) {
            val color1 = itemView.findViewById<View>(R.id.color1)!!
            bindColorView(code, color1, colorMap)
        }

        private fun bindColor2(code: String, colorMap: HashMap<String, YMKPrimitiveData.ColorPrimitive>) {
            val color2 = itemView.findViewById<View>(R.id.color2)!!
            bindColorView(code, color2, colorMap)
        }

        private fun bindColor3(code: String, colorMap: HashMap<String, YMKPrimitiveData.ColorPrimitive>) {
            val color3 = itemView.findViewById<View>(R.id.color3)!!
            bindColorView(code, color3, colorMap)
        }
    }

    /**
     * Plain row data. colorCodes drives both the layout choice and the swatches, and paletteId
     * keys the holographic lookup.
     */
    class ProductItem constructor(val paletteId: String, val productName: String,
                                  val imagePath: String, val colorCodes: List<String>,
                                  val beautyMode: BeautyMode) : ItemListAdapter.ListItem {
        /**
         * Computed on each read. An eyeshadow item with 2 codes gives MULTI_COLOR_2.ordinal, which
         * is 2. Eyeshadow with 0 or 4 codes gives MULTI_COLOR_1.ordinal, which is 1. Any other
         * mode gives ONE_COLOR.ordinal, which is 0.
         */
        val viewType: Int
            get() = if (beautyMode == BeautyMode.EYE_SHADOW) {
               when (colorCodes.size) {
                   1 -> ViewType.MULTI_COLOR_1.ordinal
                   2 -> ViewType.MULTI_COLOR_2.ordinal
                   3 -> ViewType.MULTI_COLOR_3.ordinal
                   else -> ViewType.MULTI_COLOR_1.ordinal
               }
            } else {
                ViewType.ONE_COLOR.ordinal
            }
    }

    companion object {
        /**
         * Log tag for the error raised when an eyeshadow item has an unexpected colour count.
         */
        private const val TAG = "AIProductAdapter"
    }
}
