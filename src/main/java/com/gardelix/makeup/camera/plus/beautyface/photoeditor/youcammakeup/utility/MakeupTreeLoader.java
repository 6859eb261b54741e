/*
 * Fetches makeup content through the network-cache request classes and shows makeup pictures with
 * Glide. The tutorial list arrives as an Rx Single, is turned into a map keyed by lower-case id
 * and is handed to callers as a Guava future. The item tree is requested for a display type with
 * ALL_BRANDS and FULL_TREE. Images fall back from a preview image to the thumbnail to a
 * placeholder resource.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.tutorial.TutorialInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;

import java.util.List;

import io.reactivex.Single;

/**
 * Loads the makeup item tree (through the network cache) so the pages that show makeup items
 * have it.
 */
public final class MakeupTreeLoader {

    /** No brand: the tree of all brands. */
    private static final String ALL_BRANDS = "";
    /** No local tree yet: the whole tree is asked for. */
    private static final long FULL_TREE = 0L;

    private MakeupTreeLoader() {
    }

    /** The makeup tutorials by look guid (in lower case), from the server's tutorial list. */
    public static com.google.common.util.concurrent.ListenableFuture<java.util.Map<String, TutorialInfo>> loadTutorials() {
        // Bridges Rx to Guava: a successful list becomes the future's map through byLookGuid, and
        // any error becomes the future's exception.
        final com.google.common.util.concurrent.SettableFuture<java.util.Map<String, TutorialInfo>> future =
                com.google.common.util.concurrent.SettableFuture.create();
        new TutorialListRequest().fetch()
                .map(MakeupTreeLoader::byLookGuid)
                .subscribe(future::set, future::setException);
        return future;
    }

    private static java.util.Map<String, TutorialInfo> byLookGuid(List<TutorialInfo> tutorials) {
        // A null list gives an empty map; null entries and entries with an empty id are skipped,
        // and when two tutorials share an id the later one in the list wins.
        java.util.Map<String, TutorialInfo> map = new java.util.HashMap<>();
        if (tutorials != null) {
            for (TutorialInfo tutorial : tutorials) {
                if (tutorial != null && !TextUtils.isEmpty(tutorial.id)) {
                    // Locale.US keeps the lower-casing fixed whatever the device language: "AB-I9"
                    // becomes "ab-i9", whereas a Turkish locale would turn "I" into a dotless i.
                    map.put(tutorial.id.toLowerCase(java.util.Locale.US), tutorial);
                }
            }
        }
        return map;
    }

    /** The tutorial list of the app's language; always asked from the network. */
    private static final class TutorialListRequest extends NetworkRequests.RequestObservable<List<TutorialInfo>> {
        @Override
        public Single<List<TutorialInfo>> fetch() {
            // The parsed list goes through a pass-through handler, so callers get it as Gson built
            // it.
            return strategy.apply(
                    new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.DataHandlers.PassThroughHandler<List<TutorialInfo>>(),
                    executeRequest(NetworkRequests.newTask(
                            () -> {
                                // Common parameters are added first, then the app language as
                                // "lang", so the list comes in the app's language.
                                com.pf.common.utility.UrlBuilder url = new com.pf.common.utility.UrlBuilder(YMKNetworkAPI.getTutorialListUrl());
                                YMKNetworkAPI.addCommonParameters(url);
                                url.addParameter("lang", Value.getLanguage());
                                return url;
                            },
                            new com.pf.common.network.ResponseConverter.GsonConverter<List<TutorialInfo>>(
                                    com.pf.common.gson.GsonHolder.GSON, new com.google.gson.reflect.TypeToken<List<TutorialInfo>>() {
                            }))));
        }
    }

    /** The tree for the display type, from the cache while it is current, else from the server. */
    public static Single<GetTreeResponse> load(MakeupItemTreeManager.DisplayMakeupType type) {
        // Every call asks for the whole tree of all brands; whether the cache or the server
        // answers is decided by ContentRequest.
        return new NetworkRequests.ContentRequest(ALL_BRANDS, FULL_TREE, type).fetch();
    }

    /** Shows the picture at the URL; the placeholder stays when there is none or loading fails. */
    public static void loadFromUrl(String url, ImageView imageView, @DrawableRes int placeholderRes) {
        // TextUtils.isEmpty covers null as well as an empty string, so both show the placeholder
        // at once without starting Glide.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholderRes);
            return;
        }
        // Glide ties the request to the view: the placeholder shows while loading and again if
        // loading fails.
        Glide.with(imageView)
                .load(Uri.parse(url))
                .apply(new RequestOptions().placeholder(placeholderRes).error(placeholderRes))
                .into(imageView);
    }

    /**
     * Shows the item's image: its thumbnail, or for INPLACE its first preview image (the thumbnail
     * when it has none). The placeholder stays when there is no image or loading fails.
     */
    public static void loadImage(MakeupItemMetadata metadata, ImageView imageView, PanelDataCenter.ImageType type, @DrawableRes int placeholderRes) {
        Uri uri = null;
        // Only INPLACE looks at preview images; every other type goes straight to the thumbnail.
        // getImageUris must not return null here, since isEmpty is called on it.
        if (type == PanelDataCenter.ImageType.INPLACE) {
            List<Uri> images = metadata.getImageUris();
            if (!images.isEmpty()) {
                uri = images.get(0);
            }
        }
        // Fallback traced: INPLACE with no preview images but a thumbnail URL uses the thumbnail;
        // with neither, uri stays null and the placeholder is shown below.
        if (uri == null && !TextUtils.isEmpty(metadata.getThumbnailUrl())) {
            uri = Uri.parse(metadata.getThumbnailUrl());
        }
        if (uri == null) {
            imageView.setImageResource(placeholderRes);
            return;
        }
        Glide.with(imageView)
                .load(uri)
                .apply(new RequestOptions().placeholder(placeholderRes).error(placeholderRes))
                .into(imageView);
    }
}
