/*
 * Sends a feedback report as an HTML message. sendFeedback uploads each attachment in order and
 * collects the returned URLs, then builds a subject and an HTML body and fetches a NetworkRequests
 * request with them. The work runs on the io scheduler and results arrive on the main thread. The
 * progress dialog is dismissed on success and on failure alike. Success shows a dialog whose OK
 * button sets RESULT_OK and closes the screen, while failure logs the error and shows a toast.
 * Uploads are cached in attachmentUploads across resends, and sendDisposable is disposed in
 * onDestroy.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.UMAUniqueID;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import w.dialogs.AlertDialog;

public final class Y4BPreviewFeedbackActivity extends PreviewFeedbackActivity {
    /**
     * Holds the subscription made by the most recent sendFeedback call, so onDestroy can dispose
     * it.
     */
    private io.reactivex.disposables.Disposable sendDisposable;
    /**
     * Cached upload stream, so a resend after a failed mail reuses the same uploads instead of
     * uploading the files again; it is cleared when an upload fails so a resend retries it.
     */
    private Single<List<String>> attachmentUploads;

    @Override
    protected void sendFeedback(String senderEmailAddress, NetworkFeedback.FeedbackReport feedbackConfig) {
        // Upload the attachments first, then send the feedback mail with their links
        this.sendDisposable = this.uploadAttachments(feedbackConfig).flatMapCompletable((attachmentUrls) -> {
            // The mail step is reached only after every upload has succeeded. If any upload fails,
            // flatMapCompletable never runs and the error goes straight to onSendFailed, after
            // doFinally has dismissed the progress dialog.
            return createFeedbackRequest(feedbackConfig, attachmentUrls);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(this::dismissProgressDialog).subscribe(this::showSendSuccessDialog, Y4BPreviewFeedbackActivity::onSendFailed);
    }

    private static CompletableSource createFeedbackRequest(NetworkFeedback.FeedbackReport feedbackConfig, List<String> attachmentPath) throws Exception {
        // A missing sender email becomes an empty string, so the request never gets a null sender.
        String from = EmptyChecker.isEmpty(feedbackConfig.email) ? "" : feedbackConfig.email;
        Set<String> tos = Collections.singleton("feedback@mail.example");
        String subject = createFeedbackSubject();
        String content = Y4BPreviewFeedbackActivity.buildFeedbackHtml(feedbackConfig, attachmentPath);
        // ignoreElement drops the response value, so only completion or an error of the request
        // reaches sendFeedback.
        return (new NetworkRequests.SkuSearchRequest(from, tos, subject, content)).fetch().ignoreElement();
    }

    private void showSendSuccessDialog() throws Exception {
        (new AlertDialog.Builder(this)).setPositiveButton(R.string.bc_dialog_button_ok, this::onSuccessDialogOk).setTitle(R.string.bc_feedback_title_send_ok).setMessage(R.string.bc_feedback_dialog_send_ok).show();
    }

    /**
     * Runs from the dialog's OK button. It sets RESULT_OK for whichever activity started this one
     * for result, then closes the screen and reports the send to FeedbackTracker.
     */
    private void onSuccessDialogOk(DialogInterface dialog, int which) {
        this.setResult(RESULT_OK);
        this.closeActivity();
        com.perfectcorp.utility.FeedbackTracker.onFeedbackSent(com.perfectcorp.utility.ContextInfo.of(this.getApplicationContext()));
    }

    /**
     * The failure handler is static and takes only the Throwable. It logs the error with its stack
     * trace and shows the generic send-failure toast.
     */
    private static void onSendFailed(Throwable throwable) throws Exception {
        Log.error("Y4BPreviewFeedbackActivity", "send feedback failed", throwable);
        Toaster.show(R.string.bc_feedback_message_send_fail);
    }

    private Single<List<String>> uploadAttachments(NetworkFeedback.FeedbackReport feedbackConfig) {
        ArrayList<NetworkFile.AttachmentInfo> attachments = feedbackConfig.attachments;
        // With a null or empty attachment list, an empty URL list is returned at once, so the mail
        // step still runs with no links.
        if (CollectionUtils.isEmpty(attachments)) {
            return Single.just(Collections.emptyList());
        } else {
            // The upload stream is built on the first call with attachments and reused by later
            // calls while it is non-null.
            if (this.attachmentUploads == null) {
                // concatMap uploads one file at a time in list order, so URL i belongs to
                // attachment i when buildAttachmentHtml pairs them. cache() replays the finished
                // list to later subscribers without uploading again. doOnError clears the field,
                // so the next send builds a fresh stream.
                this.attachmentUploads = Observable.fromIterable(attachments).concatMap((attachment) -> {
                    return uploadAttachment(attachment);
                }).toList().doOnError((error) -> this.attachmentUploads = null).cache();
            }

            return this.attachmentUploads;
        }
    }

    private static ObservableSource uploadAttachment(NetworkFile.AttachmentInfo attachment) throws Exception {
        // requireNonNull throws NullPointerException for an attachment without a path. Inside
        // concatMap that error fails the whole upload list and so the send. Each response is
        // mapped to its file URL by BrandResponseMapper.toFileUrl.
        return (new NetworkRequests.FileDownloadRequest(new File(Objects.requireNonNull(attachment.path)), true, "UserFeedback", "Y4B_Android")).fetch().toObservable().map(BrandResponseMapper::toFileUrl);
    }

    /**
     * The body is one HTML table with one row per report field, in a fixed order.
     */
    private static String buildFeedbackHtml(NetworkFeedback.FeedbackReport feedbackConfig, List<String> attachmentPath) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\"></head>" + "<body><style type=\"text/css\"><!--" +
                ".e12{font-family:\"Arial\",\"Helvetica\",\"sans-serif\";font-size:12px;line-height:15px}" +
                ".eb12{font-family:\"Arial\",\"Helvetica\",\"sans-serif\";font-size:14px;line-height:18px;font-weight:bold}" +
                "--></style>" +
                "<div><table width=\"100%\" border=\"1\" cellspacing=\"1\" cellpadding=\"1\" class=\"e12\"><tbody>");
        // The first row holds the escaped description followed by the attachment links.
        stringBuilder.append(String.format("<tr><td class=\"e12\">Feedback</td><td style=\"word-break:break-word\">%s</td></tr>", buildAttachmentHtml(feedbackConfig, attachmentPath)));
        // When PackageUtils.isMakeupCameraPlus() is true the product cell is a fixed literal with
        // a trailing space; otherwise it is feedbackConfig.product.
        stringBuilder.append(String.format("<tr><td class=\"e12\">Product</td><td>%s</td></tr>", PackageUtils.isMakeupCameraPlus() ? "Makeup Camera Plus " : feedbackConfig.product));
        stringBuilder.append("<tr><td class=\"e12\">Version Type</td><td>for Android</td></tr>");
        stringBuilder.append(String.format("<tr><td class=\"e12\">APP Version</td><td>%s</td></tr>", Value.getAppVersion()));
        // Report fields from here on are inserted through %s without escaping, and a null field
        // prints as the text null.
        stringBuilder.append(String.format("<tr><td class=\"e12\">Time zone</td><td>%s</td></tr>", feedbackConfig.timeZone));
        stringBuilder.append("<tr><td class=\"e12\">Platform</td><td>Android</td></tr>");
        // The OS row carries the numeric API level, not the release name.
        stringBuilder.append(String.format("<tr><td class=\"e12\">OS Version</td><td>%s</td></tr>", String.valueOf(Build.VERSION.SDK_INT)));
        stringBuilder.append(String.format("<tr><td class=\"e12\">SR</td><td>%s</td></tr>", feedbackConfig.sr));
        stringBuilder.append(String.format("<tr><td class=\"e12\">Language</td><td>%s</td></tr>", feedbackConfig.language));
        stringBuilder.append(String.format("<tr><td class=\"e12\">Vendor</td><td>%s</td></tr>", feedbackConfig.vendor));
        stringBuilder.append(String.format("<tr><td class=\"e12\">Model</td><td>%s</td></tr>", feedbackConfig.model));
        stringBuilder.append(String.format("<tr><td class=\"e12\">Screen Resolution</td><td>%s</td></tr>", feedbackConfig.resolution));
        // The Uma-ID row sits inside an HTML comment, so it is not shown in the rendered mail
        stringBuilder.append("<!--").append(String.format("<tr><td class=\"e12\">Uma-ID</td><td>%s</td></tr>", feedbackConfig.umaId)).append("-->");
        stringBuilder.append(String.format("<tr><td class=\"e12\">Code Name</td><td>%s</td></tr>", feedbackConfig.codeName));
        stringBuilder.append(String.format("<tr><td class=\"e12\">Rooted</td><td>%s</td></tr>", feedbackConfig.rooted));
        stringBuilder.append("</tbody></table></div></body></html>");
        return stringBuilder.toString();
    }

    private static String buildAttachmentHtml(NetworkFeedback.FeedbackReport feedbackConfig, List<String> attachmentUrls) {
        // Only the description is escaped, for example a<b becomes a&lt;b. A null or empty
        // description starts the cell empty.
        StringBuilder stringBuilder = new StringBuilder(EmptyChecker.isEmpty(feedbackConfig.description) ? "" : TextUtils.htmlEncode(feedbackConfig.description));
        // Links are added only when the URL count equals the attachment count, so on a mismatch no
        // names are paired with links at all. With zero attachments the loop adds nothing.
        if (feedbackConfig.attachments != null && attachmentUrls.size() == feedbackConfig.attachments.size()) {
            for (int i = 0; i < attachmentUrls.size(); ++i) {
                stringBuilder.append(String.format("<br>Attach File : <a href=\"%s\" target=\"_blank\">%s</a>", encodeHtml(attachmentUrls.get(i)), encodeHtml(feedbackConfig.attachments.get(i).name)));
            }
        }

        return stringBuilder.toString();
    }

    private static String encodeHtml(String text) {
        // Null passes through unchanged, and String.format then prints it as null in the link.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private static String createFeedbackSubject() {
        // The yyyyMMdd_HHmm pattern gives eight date digits, an underscore and four time digits,
        // and Locale.US keeps those digits ASCII on any device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        // GMT makes the stamp independent of the device time zone, which is reported separately in
        // the body.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The stamp is joined to the device's unique ID, so two sends from one device in the same
        // minute get the same subject.
        return String.format("[Feedback][Y4B][Android] %s_%s", formatter.format(new Date()), UMAUniqueID.getUniqueId(AppContext.getContext()));
    }

    @Override
    protected void onDestroy() {
        // After super.onDestroy, disposing cancels any in-flight upload or mail chain, so its
        // success dialog or failure toast is not delivered to the destroyed screen.
        super.onDestroy();
        if (this.sendDisposable != null) {
            this.sendDisposable.dispose();
        }
    }
}
