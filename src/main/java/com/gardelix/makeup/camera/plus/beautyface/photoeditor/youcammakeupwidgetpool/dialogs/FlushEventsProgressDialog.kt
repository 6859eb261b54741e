/*
 * Shows a percentage while the analytics queue is flushed, then asks the user to confirm
 * completion. The constructor registers a flush listener. show either starts the flush or jumps
 * straight to 100 when nothing is pending, and both paths end in a dismiss delayed by 1000 ms.
 * dismiss unregisters the listener and opens the completion prompt, whose Yes button runs
 * actionDone.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.TextView
import com.cyberlink.uma.UMA
import com.cyberlink.uma.countly.Countly
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.pf.common.AppContext
import com.pf.common.utility.Log
import w.dialogs.AlertDialog
import w.dialogs.BaseDialog

class FlushEventsProgressDialog(activity: Activity, private val actionDone: Runnable) :
    BaseDialog(activity, R.layout.flush_events_progress_dialog, 0) {
    private val progressBar: ProgressBar
    private val downloadText: TextView
    /**
     * Total events counted for this flush. A value of 0 means no progress callback has arrived
     * yet.
     */
    private var sentCount = 0
    /**
     * Remaining queue size reported by the previous callback, used to detect that the queue grew.
     */
    private var progressValue = 0
    private var flushListener: Countly.FlushListener = object : Countly.FlushListener {
        // i is the remaining queue size. Example: a first call with i=4 gives sentCount 5 and 20%.
        // Then i=3 gives 40%. Then i=5 (up from 3) adds 5-3+1, so sentCount is 8 and progress is
        // (8-5)*100/8 = 37 by integer division.
        override fun onFlushProgress(i: Int) {
            if (sentCount == 0) {
                sentCount = i + 1
            } else if (i >= progressValue) {
                // the queue grew since the last callback, count the added events too
                sentCount += i - progressValue + 1
            }
            AppContext.runOnUiThread(object : Runnable {
                override fun run() {
                    Log.debug(TAG, "remainingQueueSize: $i")
                    progressBar.setProgress(((sentCount - i) * 100 / sentCount))
                    updateStatusText(progressBar.getProgress())
                }
            })
            progressValue = i
        }

        override fun onFlushDone() {
            Log.debug(TAG, "onFlushDone")
            AppContext.runOnUiThreadDelayed(object : Runnable {
                override fun run() {
                    this@FlushEventsProgressDialog.dismiss()
                }
            }, 1000L)
        }
    }

    init {
        val template = activity.getResources().getString(R.string.data_sending)
        downloadText = findViewById<TextView>(R.id.download_text)!!
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!

        downloadText.setText(String.format(template, 0))
        progressBar.setMax(100)
        // The listener stays registered until dismiss removes it.
        Countly.addFlushListener(flushListener)
    }

    override fun show() {
        super.show()
        Log.debug(TAG, "Countly.hasPendingEvents(): " + Countly.hasPendingEvents())
        if (Countly.hasPendingEvents()) {
            UMA.flush()
        } else {
            // No flush is started here, so the bar and text are set to 100 directly, followed by
            // the same 1000 ms delayed dismiss.
            progressBar.setProgress(100)
            updateStatusText(100)
            AppContext.runOnUiThreadDelayed(object : Runnable {
                override fun run() {
                    this@FlushEventsProgressDialog.dismiss()
                }
            }, 1000L)
        }
    }

    override fun dismiss() {
        super.dismiss()
        Countly.removeFlushListener(flushListener)
        // Every dismiss path, the empty-queue one included, ends with this prompt. actionDone runs
        // only when its Yes button is tapped.
        showCompletePrompt()
    }

    private fun updateStatusText(progress: Int) {
        downloadText.setText(String.format(activity.getResources().getString(R.string.data_sending), progress))
    }

    private fun showCompletePrompt() {
        AlertDialog.Builder(this.activity).withoutTitle().setMessage(R.string.flush_events_complete_prompt).setPositiveButton(
            R.string.btn_yes,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    actionDone.run()
                }
            }).show()
    }

    companion object {
        private const val TAG = "FlushEventsProgressDialog"
    }
}
