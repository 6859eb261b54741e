/*
 * Debug screen that takes a hex color, a distance threshold and a makeup feature, then lists
 * palette shades whose distance to that color is within the threshold. onCreate sets up the
 * inputs: the color field accepts up to six hex digits and drives a live preview, and pressing
 * Done on the threshold field runs the same path as the execute button. findShadeGroup loads the
 * selected Feature's palettes on the io scheduler and computes distances on the computation
 * scheduler. It then delivers the filtered list on the main thread. The Venus engine is acquired
 * in onCreate and released in onDestroy, and each search holds a default session that is closed
 * when the search ends.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core.ModelFile
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.palette.PaletteAdapter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils
import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode

import io.reactivex.functions.Predicate
import io.reactivex.Single

import java.util.concurrent.Callable

import kotlin.Float

import w.RoundedColorView

class ShadeGroupFinderActivity : BaseFragmentActivity() {


    /**
     * Acquired in onCreate and released in onDestroy, so those two calls must stay paired.
     */
    private val venus by lazy { ModelFile.getVenusEngine() }
    /**
     * Each view is looked up lazily with !!, so none may be touched before setContentView runs; an
     * earlier access would find null and throw.
     */
    private val colorCodeEditText by lazy { findViewById<EditText>(R.id.colorCodeEditText)!! }
    private val hexColorView by lazy { findViewById<RoundedColorView>(R.id.hexColorView)!! }
    private val distanceThresholdEditText by lazy { findViewById<EditText>(R.id.distanceThresholdEditText)!! }
    private val featureSpinner by lazy { findViewById<Spinner>(R.id.featureSpinner)!! }
    private val executeButton by lazy { findViewById<Button>(R.id.executeButton)!! }
    private val resultTextView by lazy { findViewById<TextView>(R.id.resultTextView)!! }
    private val paletteRecyclerView by lazy { findViewById<RecyclerView>(R.id.paletteRecyclerView)!! }
    private val backButton by lazy { findViewById<ImageView>(R.id.backButton)!! }


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_shade_group_finder)

        venus.acquire()

        // Accepts only hexadecimal digits, used both as input filter and key listener
        object : NumberKeyListener() {
            override fun getAcceptedChars(): CharArray {
                return "0123456789abcdefABCDEF".toCharArray()
            }

            override fun getInputType(): Int {
                return InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
        }.apply {
            // As an InputFilter the listener drops any non-hex character, including pasted text,
            // and LengthFilter caps the field at six digits.
            colorCodeEditText.filters = arrayOf(this, InputFilter.LengthFilter(6))
            // As the key listener it also limits which keys the keyboard sends.
            colorCodeEditText.keyListener = this
        }

        colorCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Parses the text as hex and forces full alpha, so "ff0000" becomes 0xFFFF0000 and
                // a short "ff" becomes 0xFF0000FF; empty text fails to parse and falls back to
                // opaque black.
                val color = sequence?.toString()?.toIntOrNull(16)?.or(0xFF000000.toInt())
                        ?: 0xFF000000.toInt()
                hexColorView.setColor(color)
            }

        })
        // Matches the preview to the field, which starts empty.
        hexColorView.setColor(0xFF000000.toInt())

        distanceThresholdEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Done hides the keyboard and reuses the button's click path, so both triggers run
                // the same search.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val inputManager = AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
                    executeButton.performClick()
                    return true
                }
                // Returning false leaves every other editor action to default handling.
                return false
            }

        })

        // The spinner holds display names, and findShadeGroup maps the selected name back through
        // fromDisplayName, so display names must stay unique.
        val adapter = ArrayAdapter(this, R.layout.item_spinner_shade_group_finder, Feature.values().map { it.displayName }.toTypedArray())
        featureSpinner.adapter = adapter

        executeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Moves focus off the edit fields before the search starts.
                paletteRecyclerView.requestFocus()
                findShadeGroup()
            }
        })

        paletteRecyclerView.addItemDecoration(PaletteAdapter.Decoration())

        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun findShadeGroup() {
        // One session per search; doFinally closes it after either success or error.
        val session = this.acquireDefaultSession()

        // Clears the previous result so a new search never shows stale rows.
        resultTextView.text = ""
        paletteRecyclerView.adapter = null

        // Unlike the preview, no alpha bits are added here: "ff0000" gives 0x00FF0000. Empty text
        // gives 0xFF000000.
        val color = colorCodeEditText.text.toString().toIntOrNull(16) ?: 0xFF000000.toInt()
        // An empty or non-numeric threshold falls back to Float.MAX_VALUE.
        val threshold = distanceThresholdEditText.text.toString().toFloatOrNull() ?: Float.MAX_VALUE
        val feature = Feature.fromDisplayName(featureSpinner.selectedItem as String)
        // Each item ID is turned into a palette on the io scheduler. Conversion to SKU items and
        // distance calculation happen on the computation scheduler. The distance results are
        // flattened so each one is tested against the threshold, and the survivors are wrapped as
        // PaletteItem. They are gathered back into one list for the main thread. With the
        // Float.MAX_VALUE fallback, every distance up to that value passes.
        val disposable = Single.fromCallable(Callable { feature.items.map { PanelDataCenter.getPalette(it) } })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .map { ShadeFinderUtils.helper.toSkuItems(it) }
                .map { ShadeFinderUtils.helper.calculateDistances(color, it) }
                .flattenAsObservable(io.reactivex.internal.functions.Functions.identity())
                .filter(Predicate { it.distance <= threshold })
                .map { PaletteAdapter.PaletteItem(it.palette, it.color, it.distance) }
                .toList()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(object : io.reactivex.functions.Consumer<List<PaletteAdapter.PaletteItem>> {
                    override fun accept(list: List<PaletteAdapter.PaletteItem>) {
                        // An empty list shows a message instead of an adapter; otherwise the count
                        // is shown next to the palette grid.
                        if (!list.isEmpty()) {
                            resultTextView.text = list.size.toString()
                            paletteRecyclerView.adapter = PaletteAdapter(this@ShadeGroupFinderActivity, list)
                        } else {
                            resultTextView.text = "No data."
                        }
                    }
                }, object : io.reactivex.functions.Consumer<Throwable> {
                    // Any failure upstream, such as loading a palette, ends here with a message
                    // and a log entry.
                    override fun accept(e1: Throwable) {
                        resultTextView.text = "Get data failed."
                        Log.error("ShadeGroupFinderActivity", "Get data failed.", e1)
                    }
                })
        // Registered with the base activity's addDisposable.
        addDisposable(disposable)
    }

    override fun onDestroy() {
        // Releases the engine before the base class tears down.
        venus.release()

        super.onDestroy()
    }

    /**
     * Each constant supplies the panel item IDs to search. items is a getter, so the IDs are
     * fetched again on each search.
     */
    enum class Feature(val displayName: String) {
        LIPSTICK("Lipstick") {
            // Lipstick searches its feature IDs for argument 1 plus all lipstick palette IDs,
            // concatenated.
            override val items: List<String> get() = PanelDataCenter.getFeatureIDs(BeautyMode.LIP_STICK, 1) + PanelDataCenter.getLipstickPaletteIds()
        },
        FOUNDATION("Foundation") {
            override val items: List<String> get() = PanelDataCenter.getFeatureIDs(BeautyMode.SKIN_TONER, 1)
        },
        BLUSH("Blush") {
            override val items: List<String> get() = PanelDataCenter.getFeatureIDs(BeautyMode.BLUSH, 1)
        },
        EYE_SHADOW("Eye shadow") {
            // Concatenates the IDs returned for arguments 1 through 5.
            override val items: List<String> get() = (1..5).flatMap { PanelDataCenter.getFeatureIDs(BeautyMode.EYE_SHADOW, it) }
        },
        EYELASHES("Eyelashes") {
            override val items: List<String> get() = PanelDataCenter.getFeatureIDs(BeautyMode.EYE_LASHES, 1)
        },
        EYELINER("Eyeliner") {
            override val items: List<String> get() = PanelDataCenter.getFeatureIDs(BeautyMode.EYE_LINES, 1)
        },
        HAIR_COLOR("Hair color") {
            // Concatenates the IDs returned for arguments 1 and 2.
            override val items: List<String> get() = (1..2).flatMap { PanelDataCenter.getFeatureIDs(BeautyMode.HAIR_DYE, it) }
        };

        abstract val items: List<String>

        companion object {
            // Linear search by display name; an unknown name throws IllegalArgumentException
            // rather than returning null.
            fun fromDisplayName(displayName: String): Feature {
                return Feature.values().firstOrNull { it.displayName == displayName }
                        ?: throw IllegalArgumentException("No enum constant for display name=$displayName.")
            }
        }
    }

    companion object

}
