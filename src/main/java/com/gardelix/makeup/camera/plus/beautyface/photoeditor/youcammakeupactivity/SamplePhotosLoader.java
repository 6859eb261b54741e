/*
 * Implements the subscribe step of an RxJava Completable that fills PhotoChooser's sample list and
 * writes one photo id into an AtomicReference owned by the caller. subscribe takes one of two
 * paths: when a download is needed it waits for sample initialisation and starts the download with
 * a SamplePhotosDownloadCallback, which calls back into loadSamplePhotos; otherwise it loads
 * straight away on the AsyncTask pool. Either way the emitter completes only after
 * loadSamplePhotos has run, so a subscriber can read result once it completes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Album;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.LegacyDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.PhotoChooser;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads the sample photos, with a download first when one is needed, and publishes the first
 * sample's id into result.
 */
final class SamplePhotosLoader implements CompletableOnSubscribe
{
	/**
	 * Shared with the subscriber and written from a pool thread, so it is held in an
	 * AtomicReference; at most one write per load.
	 */
	final AtomicReference<Long> result;

	SamplePhotosLoader(AtomicReference<Long> result)
	{
		this.result = result;
	}

	@Override
	public void subscribe(CompletableEmitter emitter) throws Exception
	{
		if (EditUtils.isSampleDownloadNeeded())
		{
			// Blocks, ignoring interrupts, until sample initialisation has finished, because the
			// download depends on it.
			Uninterruptibles.getUninterruptibly(EditUtils.getSampleInitFuture());
			EditUtils.downloadSamples(new SamplePhotosDownloadCallback(this, emitter));
		}
		else
		{
			// Without a download the load still leaves the subscribing thread, so on success
			// completion is always signalled from a pool thread.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> loadSampleAndComplete(emitter));
		}

	}

    private void loadSampleAndComplete(CompletableEmitter emitter)
    {
        loadSamplePhotos();
        emitter.onComplete();
    }

	/**
	 * Package-private so the download callback can call it; the sample list is pushed into
	 * PhotoChooser before result is written, so a reader of result after completion finds the list
	 * already set.
	 */
	final void loadSamplePhotos()
	{
		Optional<Album> sampleAlbum = findSampleAlbum();
		if (sampleAlbum.isPresent())
		{
			List<PhotoChooser.PhotoChoice> choosers = this.buildSampleChoosers(sampleAlbum.get().getId());
			PhotoChooser.setSamplePhotos(choosers);
			// The result holds null when the album has no usable photos. When no sample album
			// exists, result is left untouched.
			result.set(choosers.isEmpty() ? null : choosers.get(0).getId());
		}
	}

	private Optional<Album> findSampleAlbum()
	{
		// The album name is compared case-insensitively and must match exactly, including the
		// double space.
		for (Album album : MediaHelper.getAlbumDao().getAlbums(false))
			if (album.getName().equalsIgnoreCase("Makeup Camera Plus  Sample"))
				return Optional.of(album);
		return Optional.absent();
	}

	/**
	 * Photos whose record or source album is missing are skipped. The photo whose path contains
	 * the default sample name is moved to index 0; if several match, the last one wins.
	 */
	private List<PhotoChooser.PhotoChoice> buildSampleChoosers(long albumId)
	{
		// Example: photo ids [5, 7, 9] where 7 has no photo record and 9's entry path contains the
		// default sample name give the choices [9, 5].
		long[] photoIds = MediaHelper.getAlbumDao().getPhotoIds(albumId);
		LegacyDao legacyDao = MediaHelper.getLegacyDao();
		AlbumEntryDao settingsDao = MediaHelper.getSettingsDao();
		List<PhotoChooser.PhotoChoice> choosers = new ArrayList<>();
		PhotoChooser.PhotoChoice defaultPhoto = null;
		for (long photoId : photoIds)
		{

			Photo photo = legacyDao.getPhoto(photoId);
			if (photo == null)
				continue;
			AlbumEntry album = settingsDao.getAlbumById(photo.getFileId());
			if (album == null)
				continue;
			// A substring test on the entry path, so any path that contains the default name
			// counts as the default photo.
			if (album.getPath().contains(EditUtils.getDefaultSampleName()))
			{
				defaultPhoto = new PhotoChooser.PhotoChoice(photo, album, true);
				continue;
			}
			choosers.add(new PhotoChooser.PhotoChoice(photo, album, true));
		}

		if (defaultPhoto != null)
			choosers.add(0, defaultPhoto);
		return choosers;
	}
}
