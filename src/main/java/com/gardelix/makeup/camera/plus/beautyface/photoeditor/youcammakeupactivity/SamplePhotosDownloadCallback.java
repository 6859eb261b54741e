/*
 * Bridges the sample download's callbacks to the RxJava CompletableEmitter that
 * SamplePhotosLoader.subscribe passes in. On success it runs the loader's loadSamplePhotos on the
 * AsyncTask pool and only then completes, so a subscriber sees the loader's result already set.
 * The three failure paths report through tryOnError, which does nothing once the emitter is
 * disposed or already terminated; progress is ignored.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.AsyncTask;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils;
import com.pf.common.utility.Log;

import io.reactivex.CompletableEmitter;

/**
 * Completes the sample-loading emitter once the sample download finishes. Failure, cancel and
 * error signal the emitter with an error.
 */
class SamplePhotosDownloadCallback implements EditUtils.SampleDownloadCallback
{
	final SamplePhotosLoader loader;
	
	final CompletableEmitter emitter;
	
	SamplePhotosDownloadCallback(SamplePhotosLoader owner, CompletableEmitter emitter)
	{
		this.loader = owner;
		this.emitter = emitter;
	}

	@Override
	public void onComplete()
	{
		// Album queries run on the shared AsyncTask pool instead of the download callback's
		// thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(this::completeSampleLoad);
	}

	private void completeSampleLoad()
	{
		this.loader.loadSamplePhotos();
		this.emitter.onComplete();
	}

	@Override
	public void onFailure(String message)
	{
		// Logs the failure and signals the emitter with an error.
		Log.error("activity.LibraryPickerActivity", "Sample photos download failed.");
		// The callback's message is carried in the exception; the log line has a fixed text.
		this.emitter.tryOnError(new Exception("Sample photos download failed: " + message));
	}

	@Override
	public void onCancel()
	{
		this.emitter.tryOnError(new Exception("Sample photos download cancelled."));
	}

	@Override
	public void onProgress(int percent)
	{}

	@Override
	public void onError(int errorCode)
	{
		this.emitter.tryOnError(new Exception("Sample photos download error: " + errorCode));
	}
}
