/*
 * Finds foundation shades for a face by matching SKU palette colours through the Venus engine, and
 * keeps the results in process-wide maps. loadShadeFinderResults runs SkuLoader on the io
 * scheduler to query skin toner SKUs, then SkuShadeMatcher flattens each SKU's palettes into
 * PaletteSkuItem candidates. For each SKU, sortPaletteDatas ranks the candidates,
 * getBestMatchAndNeighbors labels them, and putSkuCategories stores the result. The per-item map
 * is filled separately through addCategory and read by getCategories, getLabel and
 * findItemByCategory. Both engine helpers lock on the shared engine object while they use it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility

import android.text.TextUtils
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core.ModelFile
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder.PaletteSkuItem
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder.ShadeMatchProduct
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuFilterSetting
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.common.AppContext
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.ymk.engine.ShadeNeighborResult
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.SkuBeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class ShadeFinderUtils {

    /**
     * Each category pairs a display string resource with the name used when reporting events. The
     * declaration order matches the order in which getBestMatchAndNeighbors adds its products.
     */
    enum class ShadeFinderCategory(val stringRes: Int, val eventName: String) {
        COOLER(R.string.shade_finder_category_cooler, "cooler"),
        LIGHTER(R.string.shade_finder_category_lighter, "lighter"),
        BEST_MATCH(R.string.shade_finder_category_best_match, "recommended"),
        DARKER(R.string.shade_finder_category_darker, "darker"),
        WARMER(R.string.shade_finder_category_warmer, "warmer"),
        /**
         * The getters return this as a one-element placeholder list when no categories are
         * recorded for an item.
         */
        NONE(0, "");

        val eventValue: String
            get() = eventName
    }

    companion object {
        private const val TAG = "ShadeFinderUtils"
        /**
         * A match is kept only when its delta E is at most this value: a neighbour at 2.5 is kept,
         * and one at 3.2 is dropped.
         */
        private const val BEST_MATCH_MAX_DELTA_E = 3f

        /**
         * Maps an item guid to its categories in the order they were added. addCategory fills it,
         * clear and reset empty it, and getCategoriesByItemGuid hands it out as is.
         */
        private val categoriesByItemGuid = mutableMapOf<String, MutableList<ShadeFinderCategory>>()
        /**
         * Maps a SKU guid to a map from palette id to categories, as built by SkuShadeMatcher.
         * SkuLoader empties it at the start of every load, and reset empties it too.
         */
        private val categoriesBySkuGuid = mutableMapOf<String, Map<String, List<ShadeFinderCategory>>>()

        /**
         * Returns the live mutable map rather than a copy, so any change a caller makes is seen by
         * every getter here.
         */
        fun getCategoriesByItemGuid() = categoriesByItemGuid

        /**
         * The first map stored for a SKU wins, and later ones are ignored until a load or reset
         * clears the map.
         */
        fun putSkuCategories(skuGuid: String, shadeFinderMap: Map<String, List<ShadeFinderCategory>>) {
            if (categoriesBySkuGuid.containsKey(skuGuid)) return

            categoriesBySkuGuid[skuGuid] = shadeFinderMap
        }

        @JvmStatic
        fun getCategories(skuItemGuid: String): List<ShadeFinderCategory> {
            // For an unknown item, or one whose list is empty, the result is [NONE], so callers
            // never receive an empty list.
            if (!categoriesByItemGuid.containsKey(skuItemGuid)) return listOf(ShadeFinderCategory.NONE)


            val category = categoriesByItemGuid[skuItemGuid]
            // toList returns a new list, so callers cannot change the stored list through the
            // result.
            return if (!CollectionUtils.isEmpty(category)) category!!.toList() else listOf(ShadeFinderCategory.NONE)
        }

        /** Categories of an item of the given beauty mode; only foundation items are ever matched. */
        @JvmStatic
        fun getCategories(beautyModeKey: String, skuItemGuid: String): List<ShadeFinderCategory> = getCategories(skuItemGuid)

        /**
         * hasData looks at the per-SKU results from loading, while hasCategoryData looks at the
         * per-item map. They are filled separately, so one can be true while the other is false.
         */
        @JvmStatic
        fun hasData(): Boolean = !CollectionUtils.isEmpty(categoriesBySkuGuid)

        @JvmStatic
        fun hasCategoryData(): Boolean = categoriesByItemGuid.isNotEmpty()

        @JvmStatic
        fun getSkuCategories(skuGuid: String, skuItemGuid: String): List<ShadeFinderCategory> {
            // Each missing level falls back to [NONE]: an unknown SKU, an empty item map, an
            // unknown item, or an empty category list.
            if (categoriesBySkuGuid.containsKey(skuGuid)) {
                val itemMap: Map<String, List<ShadeFinderCategory>>? = categoriesBySkuGuid[skuGuid]
                if (!CollectionUtils.isEmpty(itemMap)) {
                    if (itemMap!!.containsKey(skuItemGuid)) {
                        val category: List<ShadeFinderCategory>? = itemMap[skuItemGuid]
                        return if (!CollectionUtils.isEmpty(category)) category!!.toList() else listOf(ShadeFinderCategory.NONE)
                    }
                }
            }

            return listOf(ShadeFinderCategory.NONE)
        }

        /**
         * The paired labels are tested in a fixed order, so [DARKER, COOLER, WARMER] gets the
         * darker-cooler text because that branch comes first. Otherwise the first recorded
         * category's string is used, so [BEST_MATCH] gives the best-match text. An unknown item or
         * an empty list gives "".
         */
        @JvmStatic
        fun getLabel(skuItemGuid: String): String {
            if (categoriesByItemGuid.containsKey(skuItemGuid)) {
                val category = categoriesByItemGuid[skuItemGuid]
                if (!CollectionUtils.isEmpty(category)) {
                    return when {
                        category!!.containsAll(listOf(
                            ShadeFinderCategory.DARKER, ShadeFinderCategory.COOLER)) -> {
                            AppContext.getContext().getString(R.string.shade_finder_category_darker_cooler)
                        }
                        category.containsAll(listOf(
                            ShadeFinderCategory.DARKER, ShadeFinderCategory.WARMER)) -> {
                            AppContext.getContext().getString(R.string.shade_finder_category_darker_warmer)
                        }
                        category.containsAll(listOf(
                            ShadeFinderCategory.LIGHTER, ShadeFinderCategory.COOLER)) -> {
                            AppContext.getContext().getString(R.string.shade_finder_category_lighter_cooler)
                        }
                        category.containsAll(listOf(
                            ShadeFinderCategory.LIGHTER, ShadeFinderCategory.WARMER)) -> {
                            AppContext.getContext().getString(R.string.shade_finder_category_lighter_warmer)
                        }
                        else -> {
                            AppContext.getContext().getString(category[0].stringRes)
                        }
                    }
                }
            }

            return ""
        }

        /**
         * Clears both result maps and also returns the consultation camera mode to DEFAULT.
         */
        @JvmStatic
        fun reset() {
            categoriesByItemGuid.clear()
            categoriesBySkuGuid.clear()
            ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT)
        }

        /**
         * Unlike reset, this empties only the per-item map and leaves the per-SKU results and the
         * camera mode as they are.
         */
        fun clear() {
            categoriesByItemGuid.clear()
        }

        /**
         * Creates the list on the first category and appends after that. Duplicates are not
         * filtered, so adding COOLER twice stores it twice. A stored empty list is replaced by a
         * new one.
         */
        fun addCategory(skuItemGuid: String, shadeCategory: ShadeFinderCategory) {
            val categories = categoriesByItemGuid[skuItemGuid]
            when {
                CollectionUtils.isEmpty(categories) -> {
                    categoriesByItemGuid[skuItemGuid] = mutableListOf(shadeCategory)
                }
                else -> {
                    categories?.add(shadeCategory)
                }
            }
        }

        /**
         * mutableMapOf keeps insertion order, so the first item that was added with this category
         * is returned. The result is "" when no item has it.
         */
        fun findItemByCategory(shadeCategory: ShadeFinderCategory): String {
            for ((key, value) in categoriesByItemGuid) {
                if (value.contains(shadeCategory)) return key
            }
            return ""
        }

        /**
         * Subscribing clears the per-SKU results, queries the SKUs and matches them on the io
         * scheduler. The emitted pair is the SKU guid and palette id of the first SKU with a best
         * match, or ("", "") when there is none. A failure in the engine calls reaches the
         * subscriber as an error.
         */
        fun loadShadeFinderResults(paletteLimit: Int): Single<Pair<String, String>> {
            return Single.fromCallable(SkuLoader)
                    .map(SkuShadeMatcher(paletteLimit))
                    .subscribeOn(Schedulers.io())
        }

        /**
         * Returns the key, which is a palette id in SkuShadeMatcher's maps, of the first entry
         * that carries BEST_MATCH, or "" if none does.
         */
        private fun findBestMatchSku(categoriesByItemGuid: Map<String, List<ShadeFinderCategory>>): String {
            for ((key, value) in categoriesByItemGuid) {
                if (value.contains(ShadeFinderCategory.BEST_MATCH)) return key
            }
            return ""
        }

        /**
         * Collects the entries that carry BEST_MATCH only to test whether there are any. The
         * result is true when at least one entry has it.
         */
        private fun hasBestMatch(categoriesByItemGuid: Map<String, List<ShadeFinderCategory>>): Boolean {
            val bestMatchCategories = mutableMapOf<String, List<ShadeFinderCategory>>()
            categoriesByItemGuid.forEach { (itemGuid, categories) ->
                if (categories.contains(ShadeFinderCategory.BEST_MATCH)) {
                    bestMatchCategories[itemGuid] = categories
                }
            }

            return !CollectionUtils.isEmpty(bestMatchCategories)
        }

        /**
         * Clears the per-SKU results before querying. putSkuCategories ignores SKUs it already
         * holds, so fresh results for a SKU would otherwise be dropped. prepareSkuQuery runs
         * before the whitelist settings are read into the query.
         */
        private object SkuLoader : Callable<List<SkuMetadata>> {
            override fun call(): List<SkuMetadata> {
                categoriesBySkuGuid.clear()
                SkuUnit.prepareSkuQuery()
                return SkuManager2.getDefaultSkuManager()
                        .getSkusWithFilter(SkuFilterSetting.SkuQueryBuilder()
                                .setType(BeautyMode.SKIN_TONER.featureType.toString())
                                .setSupportedModes(SupportedMode.ALL_MODES)
                                .setWhiteList(SkuUnit.getWhiteList()).setIncludeNonDeletedSkus(SkuUnit.shouldShowNonDeleted()).setUseOnlyWhiteListSkus(SkuUnit.isQuickLaunchWhiteListActive())
                                .build()
                        )
            }

        }

        /**
         * For each SKU, this gathers the palette ids that are not excluded and turns each palette
         * into one candidate. The engine then ranks the candidates and labels the neighbours, and
         * the categories are grouped by palette id. Only SKUs with a best match are stored and
         * registered with SkuUnit.
         */
        private class SkuShadeMatcher(private val paletteLimit: Int): Function<List<SkuMetadata>, Pair<String, String>> {
            override fun apply(skus: List<SkuMetadata>): Pair<String, String> {
                var bestMatchSku = ""
                var bestMatchItem = ""
                var foundBestMatch = false

                if (!CollectionUtils.isEmpty(skus)) {
                    for (sku in skus) {
                        val colors = mutableListOf<String>()

                        // A perfect SKU takes its colours from the SKIN_TONER feature ids, while
                        // other SKUs take them from their own palette ids.
                        if (!SkuManager2.isPerfect(sku)) {
                            val skuColors = PanelDataCenter.getPaletteIdsForSku(sku.skuGuid)
                            colors.addAll(skuColors)
                        } else {
                            val perfectColors = PanelDataCenter.getFeatureIDs(BeautyMode.SKIN_TONER, 1)
                            colors.addAll(perfectColors)
                        }

                        val palettes = mutableListOf<YMKPrimitiveData.PalettePrimitive>()
                        colors.forEach {
                            // Exclusion depends on whether the SKU is perfect, so each palette id
                            // is checked with that flag.
                            if (!SkuUnit.isPaletteExcluded(it, SkuManager2.isPerfect(sku))) {
                                val palette = PanelDataCenter.getPalette(it)
                                palettes.add(palette)
                            }
                        }

                        val skuItemList = flattenSkuItems(sku, palettes)
                        // The engine is given these same item objects. The order by index, and the
                        // deltaE later read from element 0, come from values held on them.
                        val skuDatas = sortPaletteDatas(paletteLimit, skuItemList)

                        val categoriesMap = mutableMapOf<String, MutableList<ShadeFinderCategory>>()
                        val products = getBestMatchAndNeighbors(skuDatas)
                        products.forEach {
                            // One palette can collect several categories. For example, it gets
                            // both BEST_MATCH and LIGHTER when it is element 0 and also the
                            // lighter neighbour.
                            val categories = categoriesMap.get(it.paletteId)
                            when {
                                CollectionUtils.isEmpty(categories) -> {
                                    categoriesMap[it.paletteId] = mutableListOf(it.category)
                                }
                                else -> {
                                    categories?.add(it.category)
                                }
                            }
                        }

                        // The products are built only from this SKU's candidates, so the first one
                        // gives the SKU guid. It is empty when no product passed the delta E
                        // limit, and then the SKU is skipped.
                        val skuGuid = if (!CollectionUtils.isEmpty(products)) products[0].skuGuid else ""

                        if (!TextUtils.isEmpty(skuGuid)) {
                            if (hasBestMatch(categoriesMap)) {
                                // Only the first best-match SKU in query order sets the returned
                                // pair, but every later one is still stored and registered.
                                if (!foundBestMatch) {
                                    bestMatchSku = skuGuid
                                    bestMatchItem = findBestMatchSku(categoriesMap)
                                    foundBestMatch = true
                                }

                                putSkuCategories(skuGuid, categoriesMap)

                                SkuUnit.addShadeFinderSku(skuGuid)
                            }
                        }
                    }
                }

                return Pair(bestMatchSku, bestMatchItem)
            }
        }

        /**
         * A perfect SKU uses the perfect-room image for the mode. Any other SKU uses its own image
         * path, with its whitelist state passed along.
         */
        fun getSkuPaletteImagePath(sku: SkuMetadata, mode: SkuBeautyMode.FeatureMode): String {
            Log.debug(TAG, "[getSkuSeriesImagePath] sku: $sku")

            return if (SkuManager2.isPerfect(sku)) {
                SkuTemplateUtils.getPerfectRoomImage(mode)
            } else {
                SkuManager2.getInstance().getSkuImagePath(sku.skuGuid, SkuUnit.isWhiteListed(sku.skuGuid))
            }
        }

        /** The shade finder's helper functions, as the debug screens and panels reach them. */
        val helper get() = this

        /**
         * This is insertion-ordered, and writing to an existing key keeps that key's original
         * position. So after putting a→s1, b→s2 and then a→s3, the last value is still s2.
         */
        private val matchedResults = LinkedHashMap<String, String>()

        /**
         * Delegates to getSkuPaletteImagePath with the same arguments.
         */
        fun getSkuSeriesImagePath(sku: SkuMetadata, mode: SkuBeautyMode.FeatureMode): String =
            getSkuPaletteImagePath(sku, mode)

        /**
         * After clearing, getCurrentSkuGuid returns "" until a new result is put.
         */
        fun clearMatchedResults() {
            matchedResults.clear()
        }

        /** Records a matched item (or label) with the SKU it belongs to. */
        fun putMatchedResult(key: String, skuGuid: String) {
            // Writing an existing key updates its SKU but does not move the key to the end.
            matchedResults[key] = skuGuid
        }

        /** The SKU of the latest matched result, "" when nothing matched. */
        fun getCurrentSkuGuid(): String = matchedResults.values.lastOrNull() ?: ""

        /**
         * Same result as getCategories(skuItemGuid), including the [NONE] fallback.
         */
        @JvmStatic
        fun getItemCategories(skuItemGuid: String): List<ShadeFinderCategory> = getCategories(skuItemGuid)

        /**
         * Same result as getLabel, which is "" for unknown items.
         */
        @JvmStatic
        fun getItemLabel(skuItemGuid: String): String = getLabel(skuItemGuid)

        /** The item carrying this category, "" when none does. */
        fun getItemLabel(category: ShadeFinderCategory): String = findItemByCategory(category)

        /** Every colour of the palettes as a candidate; missing palettes are skipped. */
        fun toSkuItems(palettes: List<YMKPrimitiveData.PalettePrimitive?>): List<PaletteSkuItem> =
            flattenPalettes(palettes.filterNotNull())

        /** The candidates with their RGB distance to the colour. */
        fun calculateDistances(color: Int, items: List<PaletteSkuItem>): List<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.palette.PaletteAdapter.PaletteItem> =
            items.map { com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.palette.PaletteAdapter.PaletteItem(it.palette, it.color, Math.sqrt(rgbDistance(color, it.color).toDouble()).toFloat()) }

        /**
         * Makes one candidate per colour of every palette, with k being the colour's position
         * within its palette. All candidates are tagged with PERFECT_METADATA, and palettes
         * without colours are logged and skipped.
         */
        fun flattenPalettes(palettes: List<YMKPrimitiveData.PalettePrimitive>): List<PaletteSkuItem> {
            Log.debug(TAG, "[flattenPalettes] Flatten all palettes. palettes#size()=${palettes.size}")

            val skuDatas = mutableListOf<PaletteSkuItem>()

            palettes.forEach { palette ->
                val colors = PanelDataCenter.getColors<YMKPrimitiveData.ColorPrimitive>(palette)
                if (CollectionUtils.isEmpty(colors)) {
                    Log.debug(TAG, "[flattenPalettes] Skip palette=\"${palette.id}\" since it has no color.")
                } else {
                    for (k in colors.indices) {
                        skuDatas.add(PaletteSkuItem(SkuManager2.PERFECT_METADATA, palette, k, colors[k].color))
                    }
                }
            }

            Log.debug(TAG, "[flattenPalettes] All palettes are flattened. palettes#size()=${skuDatas.size}")
            return skuDatas
        }

        /**
         * Makes at most one candidate per palette, at index 0, using the colour that the SKU
         * metadata lists for that palette id. Palettes with no entry are skipped.
         */
        fun flattenSkuItems(skuMetadata: SkuMetadata, palettes: List<YMKPrimitiveData.PalettePrimitive>): List<PaletteSkuItem> {
            Log.debug(TAG, "[flattenSkuItems] Flatten all palettes. palettes#size()=${palettes.size}")

            val skuDatas = mutableListOf<PaletteSkuItem>()

            palettes.forEach { palette ->
                val value = skuMetadata.paletteColors[palette.id]
                if (value != null) {
                    // The value is parsed as hex, so "C08070" becomes 0xC08070. An unparsable
                    // value, or an eight-digit one above 7FFFFFFF that does not fit an Int, gives
                    // null and the palette is skipped.
                    val color = value.toIntOrNull(16)
                    if (color != null) {
                        skuDatas.add(PaletteSkuItem(skuMetadata, palette, 0, color))
                    }
                }
            }
            return skuDatas
        }

        /**
         * Orders the candidates by their RGB distance to the detected color, nearest first; -1
         * (no color detected) leaves the order as it is.
         */
        fun matchPantoneColor(detectedColor: Int, candidates: List<PaletteSkuItem>): List<PaletteSkuItem> {
            if (detectedColor == -1) {
                return candidates
            }
            // sortedBy is stable, so candidates at equal distance keep their input order. The
            // squared distance is enough for ordering, so no square root is taken.
            return candidates.sortedBy { rgbDistance(detectedColor, it.color) }
        }

        /**
         * Squared RGB distance that ignores the top byte: 0x102030 against 0x112233 gives 1 + 4 +
         * 9 = 14. calculateDistances takes the square root of this, about 3.74. The largest value,
         * 3 × 255², still fits an Int.
         */
        private fun rgbDistance(a: Int, b: Int): Int {
            val dr = (a shr 16 and 0xFF) - (b shr 16 and 0xFF)
            val dg = (a shr 8 and 0xFF) - (b shr 8 and 0xFF)
            val db = (a and 0xFF) - (b and 0xFF)
            return dr * dr + dg * dg + db * db
        }

        /**
         * Runs the shade finder matching on the palette colors and sorts the items by index
         */
        fun sortPaletteDatas(paletteLimit: Int, paletteDatas: List<PaletteSkuItem>):
                List<PaletteSkuItem> {
            // An empty input returns at once without calling the engine.
            if (paletteDatas.isEmpty()) {
                Log.debug(TAG, "[sortPaletteDatas] paletteDatas is empty")
                return emptyList()
            }

            Log.debug(TAG, "[sortPaletteDatas] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}")
            // The colour array lines up index by index with the item array passed alongside it.
            val inputColors = paletteDatas.map { it.color }.toIntArray()

            Log.debug(TAG, "[sortPaletteDatas] Get matching results.")
            runShadeFinderMatch(paletteLimit, inputColors, paletteDatas.toTypedArray())

            Log.debug(TAG, "[sortPaletteDatas] paletteDatas=$paletteDatas")

            Log.debug(TAG, "[sortPaletteDatas] Sort data by order.")
            // sortedWith returns a new list ordered by ascending index and leaves the input list
            // in its original order.
            val sortedDatas = paletteDatas.sortedWith(PaletteDataComparator())

            Log.debug(TAG, "[sortPaletteDatas] sortedPaletteDatas=$sortedDatas")

            Log.debug(TAG, "[sortPaletteDatas] Return result.")
            return sortedDatas
        }

        fun getBestMatchAndNeighbors(paletteDatas: List<PaletteSkuItem>): List<ShadeMatchProduct> {
            if (paletteDatas.isEmpty()) {
                Log.debug(TAG, "[getBestMatchAndNeighbors] skuDatas is empty")
                return emptyList()
            }

            Log.debug(TAG, "[getBestMatchAndNeighbors] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}")
            // The colours line up with paletteDatas, so the indexes in the engine result point
            // back into that list.
            val inputColors = IntArray(paletteDatas.size)
            for (i in inputColors.indices) {
                inputColors[i] = paletteDatas[i].color
            }

            Log.debug(TAG, "[getBestMatchAndNeighbors] Get neighbor shade result.")
            // Unlike runShadeFinderMatch, this does not set an engine mode, so it runs with
            // whatever mode the engine was last given.
            val result = findNeighborShades(inputColors, 0)

            Log.debug(TAG, "[getBestMatchAndNeighbors] result=$result")

            val products = mutableListOf<ShadeMatchProduct>()

            // A neighbour is kept only if its index is not negative and its delta E is within the
            // limit. When kept, its delta E is written onto the item. Products are added in the
            // order cooler, lighter, best match, darker, warmer.
            if (result.cooler_item_index >= 0 && result.cooler_item_delta_e <= BEST_MATCH_MAX_DELTA_E) {
                val match = paletteDatas[result.cooler_item_index]
                match.deltaE = result.cooler_item_delta_e
                products.add(ShadeMatchProduct(match.skuGuid, match.paletteId, ShadeFinderCategory.COOLER))
            }

            if (result.lighter_item_index >= 0 && result.lighter_item_delta_e <= BEST_MATCH_MAX_DELTA_E) {
                val match = paletteDatas[result.lighter_item_index]
                match.deltaE = result.lighter_item_delta_e
                products.add(ShadeMatchProduct(match.skuGuid, match.paletteId, ShadeFinderCategory.LIGHTER))
            }

            // The best match is element 0, judged on the deltaE already on that item. The cooler
            // and lighter steps run first, so if the lighter neighbour is element 0 with delta E
            // 2.0, that value is what gets tested here.
            if (paletteDatas[0].deltaE <= BEST_MATCH_MAX_DELTA_E) {
                val match = paletteDatas[0]
                products.add(ShadeMatchProduct(match.skuGuid, match.paletteId, ShadeFinderCategory.BEST_MATCH))
            }

            if (result.darker_item_index >= 0 && result.darker_item_delta_e <= BEST_MATCH_MAX_DELTA_E) {
                val match = paletteDatas[result.darker_item_index]
                match.deltaE = result.darker_item_delta_e
                products.add(ShadeMatchProduct(match.skuGuid, match.paletteId, ShadeFinderCategory.DARKER))
            }

            if (result.warmer_item_index >= 0 && result.warmer_item_delta_e <= BEST_MATCH_MAX_DELTA_E) {
                val match = paletteDatas[result.warmer_item_index]
                match.deltaE = result.warmer_item_delta_e
                products.add(ShadeMatchProduct(match.skuGuid, match.paletteId, ShadeFinderCategory.WARMER))
            }

            Log.debug(TAG, "[getBestMatchAndNeighbors] Return result. products=$products")

            return products
        }

        /**
         * Throws a RuntimeException after logging when the engine reports failure, and through the
         * Single this reaches the subscriber as an error.
         */
        private fun runShadeFinderMatch(paletteLimit: Int,
                                        inputColors: IntArray,
                                        paletteDatas: Array<PaletteSkuItem>) {
            val engine = ModelFile.getVenusEngine()
            synchronized(engine) {
                // The mode is engine state, so it is set inside the lock, right before the match
                // call that depends on it.
                engine.setMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
                val success = engine.findShadeMatches(paletteLimit, inputColors, paletteDatas)
                if (!success) {
                    val errorMessage = "Get shade finder matching result failed."
                    Log.error(TAG, errorMessage)
                    throw RuntimeException("Can't get shade finder matching result.")
                }
            }
        }

        /**
         * Creates a fresh result object for the engine to fill while the lock is held. A failure
         * is logged and rethrown as a RuntimeException.
         */
        private fun findNeighborShades(
            inputColors: IntArray,
            leftWidthExtension: Int
        ): ShadeNeighborResult {
            val engine = ModelFile.getVenusEngine()
            val result: ShadeNeighborResult
            synchronized(engine) {
                result = ShadeNeighborResult()
                val success = engine.findNeighborShades(inputColors, leftWidthExtension, result)
                if (!success) {
                    val errorMessage = "Get shade finder neighbor shade result failed."
                    Log.error(TAG, errorMessage)
                    throw RuntimeException("Can't get shade finder neighbor shade result.")
                }
            }
            return result
        }

        /**
         * Orders candidates by ascending index, which sortPaletteDatas uses to bring element 0 to
         * the front.
         */
        class PaletteDataComparator : Comparator<PaletteSkuItem> {
            override fun compare(a: PaletteSkuItem,
                                 b: PaletteSkuItem): Int {
                return compareValues(a.index, b.index)
            }
        }
    }
}
