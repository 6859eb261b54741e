/*
 * Lists the brand's downloaded sample photos in a three-column grid. loadSamplePaths keeps the
 * non-empty files whose names contain "s.jpg" and sorts them. createItems wraps each path in a
 * PhotoItem, and PhotoAdapter draws each one with Glide. Tapping an item passes through startScan,
 * which opens AiBaPhotoScanActivity with a flag marking a sample and a path whose "s.jpg" is
 * rewritten to ".jpg". Both that launch and the back button act only after the permission check
 * passes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter.ListItem
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.PaletteViewType
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.TriggerEvent
import com.pf.common.utility.PermissionChecker
import java.io.File
import java.io.FilenameFilter
import java.util.Arrays

class AiBaPhotoPickerActivity : BaseFragmentActivity() {
    companion object {
        private fun startScan(activity: Activity, path: String) {
            // If the check fails, nothing starts. Example: ".../img01s.jpg" is sent as
            // ".../img01.jpg". Every occurrence of "s.jpg" in the path is replaced.
            if (PermissionChecker.forActivity(activity).pass()) {
                // Drops the "s" marker from the file name before scanning.
                val intent = Intent(activity, AiBaPhotoScanActivity::class.java)
                    .putExtra("AI_BA_IMAGE_PATH", path.replace("s.jpg", ".jpg"))
                    .putExtra("AI_BA_IS_SAMPLE_PHOTO", true)
                activity.startActivity(intent)
            }
        }

        /**
         * This is evaluated once, when the companion is initialized, so it uses the brand current
         * at that moment and later brand changes do not alter it.
         */
        private val samplePhotoFolder: String =
            "${DownloadFolderHelper.getDownloadFolder()}/consultation_promotion_page/${ActionUrlHelper.getFolderName(
                ConsultationModeUnit.getCurrentBrand()
                    .getBrandId()
            )}/assets/images/aiba/"
        /**
         * Names are matched anywhere, not only at the end. For example, "img01s.jpg" passes if the
         * file has bytes, while a zero-length file or "img01.jpg" is skipped.
         */
        private val SampleFileFilter = FilenameFilter { dir, filename ->
            File(dir, filename).length() > 0 && filename.contains("s.jpg")
        }
    }

    class PhotoAdapter(activity: Activity, items: List<PhotoItem>) :
        ItemListAdapter<PhotoAdapter.PhotoItem, PhotoAdapter.PhotoViewHolder>(activity, ViewType.values().asList()) {
        init {
            replaceItems(items)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)

            // The selection state is mirrored onto both the activated and selected flags, so
            // either drawable state reflects it.
            val target = isItemSelected(position)
            holder.itemView.isActivated = target
            holder.itemView.isSelected = target
            holder.bindPhoto(getActivity(), getItem3(position))
        }

        enum class ViewType : PaletteViewType<PhotoViewHolder> {
            PHOTO {
                override fun createViewHolder(
                    inflater: LayoutInflater,
                    group: ViewGroup
                ): PhotoViewHolder {
                    return createPhotoViewHolder(inflater, group)
                }

                private fun createPhotoViewHolder(
                    inflater: LayoutInflater,
                    parent: ViewGroup
                ): PhotoViewHolder {
                    // Inflated without attaching, because the RecyclerView adds the row itself.
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_aiba_sample_photo,
                        parent,
                        false
                    )
                    return PhotoViewHolder(view)
                }
            }
        }

        open class PhotoViewHolder(itemView: View) : TriggerEvent(itemView) {
            private val samplePhoto: ImageView = itemView.findViewById(R.id.samplePhoto)!!
            open fun bindPhoto(activity: Activity, item: PhotoItem) {
                // Each photo is decoded as a full-colour bitmap, center-cropped into the cell,
                // with both the original and transformed results cached on disk.
                val requestOptions = RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(activity)
                    .asBitmap()
                    .load(item.imagePath)
                    .apply(requestOptions)
                    .into(samplePhoto)
            }
        }

        /**
         * imagePath holds the absolute path produced by loadSamplePaths.
         */
        class PhotoItem(
            val imagePath: String
        ) : ListItem
    }

    private lateinit var backButton: View
    private lateinit var photosDisplayRecyclerView: RecyclerView
    private lateinit var photoAdapter: PhotoAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_select_photo)

        // initViews must come first, because setupBackButton uses the lateinit backButton assigned
        // there.
        initViews()
        setupBackButton()
    }

    private fun initViews() {
        backButton = findViewById(R.id.btnBack)!!
        // The RecyclerView must be set before setupAdapter assigns its adapter.
        setupRecyclerView()
        setupAdapter(loadSamplePaths())
    }

    private fun setupBackButton() {
        backButton.setOnClickListener {
            if (PermissionChecker.forActivity(this).pass()) {
                finish()
            }
        }
    }

    private fun setupRecyclerView() {
        // Three columns. Clearing the item animator turns off change animations when items rebind.
        val manager = GridLayoutManager(this, 3)
        photosDisplayRecyclerView = findViewById(R.id.photosDisplayRecyclerView)!!
        photosDisplayRecyclerView.run {
            itemAnimator = null
            layoutManager = manager
        }
    }

    private fun setupAdapter(list: List<String>) {
        photoAdapter = PhotoAdapter(this, createItems(list))
        photoAdapter.setOnTriggerListener {
            // The tapped row's adapter position picks the item, and returning true marks the
            // trigger as handled.
            startScan(this, photoAdapter.getItem3(it.getAdapterPosition()).imagePath)
            return@setOnTriggerListener true
        }
        photosDisplayRecyclerView.adapter = photoAdapter
    }

    private fun createItems(list: List<String>): List<PhotoAdapter.PhotoItem> {
        // Builds one PhotoItem per path, keeping the sorted order.
        val items = mutableListOf<PhotoAdapter.PhotoItem>()
        list.forEach {
            items.add(PhotoAdapter.PhotoItem(it))
        }
        return items
    }

    private fun loadSamplePaths(): List<String> {
        val path = samplePhotoFolder
        // listFiles returns null when the folder is missing or unreadable; that lists no samples.
        val files = File(path).listFiles(SampleFileFilter) ?: emptyArray()
        // File sorts by pathname, so the grid order is lexicographic by full path. An empty or
        // missing folder yields an empty grid.
        Arrays.sort(files)
        val paths = mutableListOf<String>()
        files.forEach {
            paths.add(it.absolutePath)
        }
        return paths
    }
}
