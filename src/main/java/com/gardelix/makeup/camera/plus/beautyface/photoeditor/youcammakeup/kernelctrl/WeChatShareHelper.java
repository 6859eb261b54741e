/*
 * Shares images and videos to WeChat through the IWXAPI SDK, picking the timeline or chat scene
 * from a flag. shareImage builds an image message from a local file path with a decoded thumbnail
 * and sends it at once. shareVideo uploads the video, turns the returned url into ShareData with a
 * thumbnail taken from the local file, and on the main thread crops that thumbnail to a 150 by 150
 * square and, for chat, draws a play icon over it before sendMessage builds the request. A busy
 * view shows during the upload; its back action cancels the upload, and it closes when the chain
 * ends.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.VideoUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.ImageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import io.reactivex.disposables.Disposable;

/**
 * 微信分享功能的封装类
 */
public class WeChatShareHelper {

    /**
     * 发送消息到微信
     */
    private static void sendMessage(Context activity, String url, Bitmap thumb, boolean timeline) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        final IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity, ShareActionProvider.wechatAppId, true);
        // 将应用的appId注册到微信
        iwxapi.registerApp(ShareActionProvider.wechatAppId);

        WXMediaMessage.IMediaObject webpage = null;

        try
        {
            // Timeline posts the url directly as a video object; chat wraps it as an encoded query
            // value of a webpage link, which is the only branch that can throw the encoding
            // exception.
            webpage =  timeline ? buildVideoObject(url) : buildWebpageObject(url);
        }
        catch (UnsupportedEncodingException e) {
            Log.error("WeChatShareHelper", "", e);
            return;
        }

        // Forced to 150 by 150 whatever its aspect ratio, so a non-square input would be
        // stretched.
        thumb = Bitmap.createScaledBitmap(thumb, 150, 150, true);

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.thumbData = ImageUtils.toByteArray(thumb, true);
        msg.title = Globals.getAppContext().getString(R.string.create_my_look);
        msg.description = Globals.getAppContext().getString(R.string.share_wechat_video_description);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A kind prefix plus the current milliseconds gives requests sent at different times
        // different transaction ids.
        req.transaction = "video" + System.currentTimeMillis();
        req.message = msg;
        if (timeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        iwxapi.sendReq(req);
    }


    static void shareVideo(Activity activity, Uri videoUri, boolean timeline) {
        // requireNonNull makes a uri with no resolvable path throw here, before the upload starts.
        Log.debug("WeChatShareHelper", "startShareVideoToWeChat(): fileSize = " + new File(Objects.requireNonNull(FileUtils2.getPath(activity, videoUri))).length());
        // The activity must be a BaseFragmentActivity whose default session is a ViewOptions busy
        // view.
        final ViewOptions viewOptions = (ViewOptions) ((BaseFragmentActivity)activity).acquireDefaultSession();
        // map runs on whatever thread the upload emits on, so the thumbnail is read there; only
        // the result and error handlers run on the main thread. doFinally closes the busy view on
        // success, on error or on dispose.
        final Disposable disposable =  com.cyberlink.beautycircle.service.VideoUploader.upload(videoUri, activity)
                .map(result -> createVideoShareData(videoUri, result))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(viewOptions::close)
                .subscribe(shareData -> handleVideoResult(timeline, activity, shareData),e -> handleVideoError(e));
        viewOptions.setVisible(true);
        // The back handler needs the disposable, so it is set only after subscribe returns.
        viewOptions.setDialog(() -> handleBackPressed(disposable, activity));

    }
    private static WeChatShareHelper.ShareData createVideoShareData(Uri videoUri, String videoUrl) throws Exception {
        Log.verbose(new Object[]{"Result:", videoUrl});
        // A null or empty url yields a failed ShareData with no thumbnail; the thumbnail is read
        // only when the upload returned a url.
        return TextUtils.isEmpty(videoUrl) ? new WeChatShareHelper.ShareData(false, null, null, null, null) : new WeChatShareHelper.ShareData(true, null, null, videoUrl, VideoUtils.getVideoThumbnail(Globals.getAppContext(), videoUri));
    }
    private static void handleVideoResult(boolean timeline, Activity activity, WeChatShareHelper.ShareData shareData) throws Exception {
        if (shareData.success) {
            Bitmap input = shareData.thumbnail;
            Bitmap thumb;
            if (input.getWidth() == input.getHeight()) {
                thumb = Bitmap.createScaledBitmap(input, 150, 150, true);
            } else {
                // 缩放后居中裁剪为 150x150
                float ratio = Math.max((float)150 / (float)input.getWidth(), (float)150 / (float)input.getHeight());
                // Scales so the shorter side reaches 150, then crops the centre. Example: 300x200
                // gives ratio max(0.5, 0.75) = 0.75 and a 225x150 bitmap, cropped from x =
                // (225-150)/2 = 37, y = 0 to 150x150.
                Bitmap tmp = Bitmap.createScaledBitmap(input, Math.max(150, (int)((float)input.getWidth() * ratio)), Math.max(150, (int)((float)input.getHeight() * ratio)), true);
                thumb = Bitmap.createBitmap(tmp, Math.max((tmp.getWidth() - 150) / 2, 0), Math.max((tmp.getHeight() - 150) / 2, 0), 150, 150);
            }
            if(!timeline) {
                Bitmap bitmapPlay =  BitmapFactory.decodeResource(activity.getResources(), R.drawable.ico_share_video);
                Canvas canvas = new Canvas(thumb);
                // For chat shares only, the play icon is drawn at its own size at the top-left
                // corner of the thumbnail.
                canvas.drawBitmap(bitmapPlay, 0, 0, null);
            }
            sendMessage(activity, shareData.videoUrl, thumb, timeline);

        } else {
            // A failed upload result reaches the user only as this generic error toast.
            Toaster.show((CharSequence) Globals.getAppContext().getString(R.string.more_error));
        }
    }
    private static void handleVideoError(Throwable e) throws Exception {
        Log.error("WeChatShareHelper", "Error", e);
        Toaster.show((CharSequence) Globals.getAppContext().getString(R.string.more_error));
    }
    private static boolean handleBackPressed(Disposable disposable, Activity activity) {
        Log.debug("WeChatShareHelper", "OnBackPressed when busySession is showing");
        // Disposing the upload triggers doFinally, which closes the busy view before the back
        // press is forwarded.
        disposable.dispose();
        activity.onBackPressed();
        return false;
    }


    static void shareImage(Activity activity, Uri imageUri, boolean timeline) {
        final IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity, ShareActionProvider.wechatAppId, true);
        // 将应用的appId注册到微信
        iwxapi.registerApp(ShareActionProvider.wechatAppId);

        // The uri's path component is used directly as a file path, so the uri must point at a
        // local file.
        String fileImgPath = imageUri.getPath();
        //初始化一个WXImageObject对象
        WXImageObject imgObj = new WXImageObject();
        WXMediaMessage msg = new WXMediaMessage(imgObj);
        Bitmap thumb = ImageUtils.decodeThumbnail(fileImgPath, 150, 150, 2764800, false);

        // The image is passed by file path rather than as bytes.
        imgObj.setImagePath(fileImgPath);
        // decodeThumbnail may return null; the message is then sent without thumbData.
        if (thumb != null)
            msg.thumbData = ImageUtils.toByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        if (timeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        iwxapi.sendReq(req);
    }

    private static WXMediaMessage.IMediaObject buildWebpageObject(String contentUrl) throws UnsupportedEncodingException {
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        // The content url is URL-encoded as UTF-8 so that it stays a single query value.
        webpage.webpageUrl = "https://www.share-host.example/wechat/video/?app=ymk&videoUrl=" + URLEncoder.encode(contentUrl, "UTF-8");
        return webpage;
    }
    private static WXMediaMessage.IMediaObject buildVideoObject(String contentUrl) {
        // 初始化一个WXVideoObject对象
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = contentUrl;
        return video;
    }

    /**
     * Carries the upload outcome from the map step to handleVideoResult; when success is false the
     * other fields are not read there.
     */
    public static final class ShareData {
        final boolean success;
        final Uri sourceUri;
        final Uri imageUri;
        final String videoUrl;
        final Bitmap thumbnail;

        public ShareData(boolean success, Uri sourceUri, Uri imageUri, String videoUrl, Bitmap thumbnail) {
            this.sourceUri = sourceUri;
            this.imageUri = imageUri;
            this.videoUrl = videoUrl;
            this.thumbnail = thumbnail;
            this.success = success;
        }
    }
}
