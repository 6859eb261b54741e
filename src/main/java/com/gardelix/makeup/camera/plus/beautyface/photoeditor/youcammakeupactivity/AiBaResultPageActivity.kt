/*
 * Shows the result of an AI analysis: the user's photo from a file path in the intent, a branded
 * or default watermark, and a three-column grid of recommended looks. The grid's items are built
 * on an IO thread from the current response held by AiBaUtils. They are then handed to the main
 * thread, where the adapter is created and bound and position 1 is selected. initRecyclerView runs
 * before the data arrives, because bindAdapter sets the adapter on the view it finds. Tapping a
 * look at any position except 0 opens AiBaTryLookCameraActivity with that look's id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.adapter.AiResultPageAdapter
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Callable
import w.PfImageView

class AiBaResultPageActivity : BaseFragmentActivity() {
    companion object {}

    /**
     * Logs an error from the data preparation stream; the value is cast to Throwable, which is
     * what the error path of a Single delivers.
     */
    private class ErrorConsumer : Consumer<Any> {
        override fun accept(t: Any) {
            logError(t as Throwable)
        }

        private fun logError(throwable: Throwable) {
            Log.error("AiBAResultPageActivity", "prepare data error: ", throwable)
        }
    }

    /**
     * Runs on the IO scheduler through Single.fromCallable, so the list it returns is built off
     * the main thread.
     */
    private class PrepareCallable : Callable<List<AiResultPageAdapter.Item>> {
        override fun call(): List<AiResultPageAdapter.Item> {
            return buildItems()
        }

        private fun buildItems(): List<AiResultPageAdapter.Item> {
            val items = mutableListOf<AiResultPageAdapter.Item>()
            val utils = AiBaUtils
            // When the current response equals the default one, no items are added and an empty
            // list is returned; otherwise each recommendation becomes one item, in the response's
            // order.
            if (utils.getCurrentResponse() != utils.getDefaultResponse()) {
                val response = utils.getCurrentResponse()

                val basePath = response.basePath
                for (item in response.recommendations) {
                    // Similarity is scaled to a whole percentage by truncation, e.g. 0.876 gives
                    // 87.6 and then 87; the thumbnail URL is basePath with smallThumbnail appended
                    // directly, with no separator added.
                    items.add(AiResultPageAdapter.Item(AiResultPageAdapter.ItemData(item.id.toString(), (item.similarity.toFloat() * 100).toInt(), "$basePath${item.smallThumbnail}", item.postId)))
                }
            }
            return items
        }
    }

    private lateinit var backButton: View
    private lateinit var userPhoto: PfImageView
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var similarResultRecyclerView: RecyclerView
    private lateinit var aiResultPageAdapter: AiResultPageAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_result_page)

        initViews()
        initListeners()
    }

    private fun initViews() {
        backButton = findViewById(R.id.btnBack)!!
        userPhoto = findViewById(R.id.userPhoto)!!
        defaultWatermark = findViewById(R.id.consultation_watermark)!!
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)!!

        loadAvatar()
        loadWatermark()

        initRecyclerView()
        // The subscription is passed to addDisposable; a null list is skipped, so in that case
        // neither the adapter nor the default selection is set.
        prepareData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({o ->
                    val data = o as List<AiResultPageAdapter.Item>?
                    Log.debug("AiBAResultPageActivity", "prepare data success: $data")
                    if (data != null) {
                        bindAdapter(data)
                        selectDefaultItem()
                    }
                }, ErrorConsumer())
                .let(this::addDisposable)
    }

    private fun initListeners() {
        backButton.setOnClickListener {
            // The activity closes only when the permission check passes; otherwise the tap does
            // nothing here.
            if (PermissionChecker.forActivity(this).pass()) {
                finish()
            }
        }
    }

    private fun loadAvatar() {
        // The photo is set only when the intent carries a non-empty AI_BA_AVATAR_IMAGE_PATH naming
        // a file that exists; otherwise userPhoto keeps what the layout gives it.
        if (intent != null) {
            val avatarPath = intent.getStringExtra("AI_BA_AVATAR_IMAGE_PATH")
            if (!TextUtils.isEmpty(avatarPath)){
                val file = File(avatarPath)
                if (file.exists()) {
                    userPhoto.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }

    /**
     * Exactly one of the two watermarks ends up visible: the branded one when a brand watermark
     * URI is stored, the default one otherwise.
     */
    private fun loadWatermark() {
        val settingsPath = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandWatermarkUri()
        if (!TextUtils.isEmpty(settingsPath)) {
            brandWatermark.setImageURI(Uri.parse(settingsPath))
            brandWatermark.visibility = View.VISIBLE
            defaultWatermark.visibility = View.GONE
        } else {
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.VISIBLE
        }
    }

    private fun initRecyclerView() {
        val layoutManager = GridLayoutManager(this, 3)
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            // Items of type SIMILAR_LOOK take one of the three columns, so three fit per row;
            // every other type spans all 3. The lookup reads aiResultPageAdapter, which is only
            // assigned in bindAdapter.
            override fun getSpanSize(i: Int): Int {
                return if (aiResultPageAdapter.getItemViewType(i) == AiResultPageAdapter.ViewType.SIMILAR_LOOK.ordinal) 1 else 3
            }

        })
        similarResultRecyclerView = findViewById(R.id.similarResultRecyclerView)!!
        similarResultRecyclerView.itemAnimator = null
        similarResultRecyclerView.layoutManager = layoutManager
    }

    private fun bindAdapter(data: List<AiResultPageAdapter.Item>) {
        aiResultPageAdapter = AiResultPageAdapter(this, data)
        // A tap on position 0 does nothing. A tap on any other position marks that position
        // selected and launches the try-look camera with the item's id, which is stored as a
        // string. The listener returns true in every case.
        aiResultPageAdapter.setOnTriggerListener { sender ->
            if (sender.position != 0) {
                aiResultPageAdapter.setSelectedPosition(sender.position)
                // The picked look opens in the try-look camera.
                startActivity(Intent(this, AiBaTryLookCameraActivity::class.java)
                        .putExtra("AI_BA_TRY_LOOK_ID", aiResultPageAdapter.getItem(sender.position).data.id))
            }
            true
        }
        similarResultRecyclerView.adapter = aiResultPageAdapter
    }

    private fun selectDefaultItem() {
        // Position 1 is the first position that a tap can select, since the trigger listener skips
        // position 0.
        aiResultPageAdapter.setSelectedPosition(1)
    }

    private fun prepareData(): Single<List<AiResultPageAdapter.Item>> {
        return Single.fromCallable(PrepareCallable())
    }
}
