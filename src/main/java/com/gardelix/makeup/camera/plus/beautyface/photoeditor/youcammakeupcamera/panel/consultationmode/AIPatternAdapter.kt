/*
 * Lists pattern primitives as thumbnail buttons using a single view type. On each bind, the item's
 * selection state is copied onto the row's activated and selected flags. The holder then hides its
 * extra icons and loads the pattern thumbnail with Glide. Asset paths are loaded through an asset
 * URI. Other paths are loaded as files, with a cache signature taken from the file's modification
 * time.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.signature.ObjectKey
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter
import com.pf.common.glide.module.GlideApp
import com.bumptech.glide.RequestBuilder
import com.pf.common.utility.AssetUtils
import com.pf.common.utility.CameraButtonsHelper
import com.pf.ymk.model.YMKPrimitiveData
import java.io.File

/**
 * All ViewType constants are passed to the base adapter as its holder factories; the initial items
 * are installed in init.
 */
internal class AIPatternAdapter(activity: Activity, items: List<AIPatternAdapter.AiPattern>) : ItemListAdapter<AIPatternAdapter.AiPattern, AIPatternAdapter.PatternViewHolder>(activity, listOf(*ViewType.values())) {

    init {
        replaceItems(items)
    }

    /**
     * PATTERN is the only ViewType constant, so every position reports it.
     */
    override fun getItemViewType(position: Int): Int {
        return ViewType.PATTERN.ordinal
    }

    override fun onBindViewHolder(holder: PatternViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Both flags take the same selection value, so the row reflects selection whichever state
        // its drawables react to.
        holder.itemView.isActivated = isItemSelected(position)
        holder.itemView.isSelected = isItemSelected(position)

        val item = getItem3(position)

        holder.bind(item)
    }

    internal enum class ViewType : HolderTypeFactory.PaletteViewType<AIPatternAdapter.PatternViewHolder> {

        PATTERN {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PatternViewHolder {
                val view = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_pattern, parent, false)
                return PatternViewHolder(view)
            }
        };
    }

    /**
     * Child views are looked up once per holder; the !! throws if the inflated layout has no
     * button container.
     */
    internal class PatternViewHolder(itemView: View) : HolderTypeFactory.TriggerEvent(itemView) {
        private val thumbnailImage: ImageView
        private val newIcon: ImageView
        private val closeIcon: ImageView
        private val buttonContainer: View

        init {
            thumbnailImage = itemView.findViewById<View>(R.id.panel_beautify_template_button_image) as ImageView
            newIcon = itemView.findViewById<View>(R.id.panel_beautify_template_new_icon) as ImageView
            closeIcon = itemView.findViewById<View>(R.id.panel_beautify_template_close_icon) as ImageView
            buttonContainer = itemView.findViewById(R.id.item_button_container)!!
        }


        fun bind(item: AiPattern) {
            // Holders are recycled, so these views are hidden again on every bind rather than
            // once.
            CameraButtonsHelper.of(
                    newIcon,
                    closeIcon,
                    buttonContainer
            ).setVisibility(View.GONE)

            val glide = GlideApp.with(itemView)
            val source = item.pattern.path

            val builder: RequestBuilder<Drawable>

            if (AssetUtils.isAssetPath(source)) {
                // template in asset
                val assetUri = Uri.parse(AssetUtils.toAssetUri(source))
                builder = glide.load(assetUri)

            } else {
                // template file on disk, keyed by its modification time
                val file = File(source)
                // Editing the file changes its modification time and therefore the cache key, so
                // Glide reloads it instead of serving a stale image; a missing file reports 0.
                val signature = ObjectKey(file.lastModified())
                builder = glide.load(file).apply(com.bumptech.glide.request.RequestOptions.signatureOf(signature))
            }
            // Glide ties the request to thumbnailImage, so a recycled holder's earlier load is
            // replaced.
            builder.into(thumbnailImage)
        }
    }

    /**
     * Wraps one pattern primitive as a list item; only its path is used to load the thumbnail.
     */
    internal class AiPattern(val pattern: YMKPrimitiveData.PatternPrimitive) : ItemListAdapter.ListItem
}
