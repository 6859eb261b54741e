/*
 * Exports the current look for sharing through a chain of futures that run in order. The stages
 * are: record the unlock state, render the styled image, write a preview JPEG plus optional
 * product and detail JPEGs, then, for user-made looks only, have the beautifier engine produce a
 * sample that is saved as a thumbnail. A final stage builds a template on a background pool. One
 * ExportResult is filled in field by field as the stages run, and that same object completes the
 * returned future. The product and detail images come from inflating a layout, adding adapter item
 * views and drawing the layout to a bitmap.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.BeautifierData;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook.DetailAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook.DetailAdapter.ViewType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter.LookType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.BcContestUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.BitmapRotator;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.ymk.engine.DetectedFace;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public class LookExporter {
    public static class ExportResult {
        public boolean purchased;
        public String purchaseId;
        public String previewUri;
        public String templatePath;
        public String lookDetailsPath;
        public String productDetailsPath;

        /**
         * Both conditions must hold, so a purchased flag with a null or empty collection id still
         * reports locked.
         */
        public boolean isUnlocked() {
            return purchased && !TextUtils.isEmpty(purchaseId);
        }
    }

    /**
     * lookPath serves as the base file name inside the share-look directory, as the path helpers
     * at the end show. A failure in any stage fails the returned future, and the later stages do
     * not run.
     */
    public static ListenableFuture<ExportResult> exportLook(final String lookPath, final LookType lookType, final Activity activity, final DataEditCenter dataEditCenter) {
        final ExportResult result = new ExportResult();
        // Created once per call because the sample stage needs the same path twice: the engine
        // writes the sample there, and face detection reads it back.
        final String tempPath = EditUtils.createTempPath();
        // The promotion check only runs when the IAP info reports a purchase; otherwise the chain
        // starts from NOT_UNLOCKED without any lookup.
        return FluentFuture2.from(
                IAPInfo.getInstance().isPurchased() ?
                        IapUtils.checkPromotionUnlocked(dataEditCenter) :
                        Futures.immediateFuture(IapUtils.NOT_UNLOCKED))
                .transform(new Function<IapUtils.UnlockResult, IapUtils.UnlockResult>() {
                    @Override
                    public IapUtils.UnlockResult apply(final IapUtils.UnlockResult input) {
                        // Only copies two fields, so CallingThread.ANY lets it run on whatever
                        // thread completed the previous future.
                        return copyUnlockState(result, input);
                    }
                }, CallingThread.ANY)
                .transformAsync(new AsyncFunction<IapUtils.UnlockResult, Object>() {
                    @Override
                    public ListenableFuture<Object> apply(final IapUtils.UnlockResult input) throws Exception {
                        // The value of this future must be a Bitmap, because the next stage casts
                        // it; any other value makes that cast throw and fail the chain.
                        return applyStyle(activity, input);
                    }
                })
                .transformAsync(new AsyncFunction<Object, String>() {
                    @Override
                    public ListenableFuture<String> apply(final Object pLastFuture) throws Exception {
                        return process((Bitmap) pLastFuture);
                    }
                    ListenableFuture<String> process(final Bitmap bitmap) throws Exception {
                        // Called before any image of this export is written.
                        ShareLookTemplates.clearShareLooks();

                        // The adapter is built from the current edit result and decides which of
                        // the two detail images are produced.
                        final DetailAdapter adapter = new DetailAdapter(activity, KernelAccess.currentEditResult());

                        // saveImage recycles the bitmap, so nothing after this line may use it.
                        result.previewUri = saveImage(bitmap);
                        // Left null when the adapter has no product section, so callers must check
                        // for null.
                        result.productDetailsPath = adapter.hasProductSection() ? saveProductsImage(adapter) : null;
                        result.lookDetailsPath = adapter.hasDetailSection() ? saveDetailsImage(adapter) : null;

                        // The String this stage returns becomes the templatePath input of the next
                        // stage. It is null for default looks and for any look that is not
                        // user-made; only user-made looks get a thumbnail path from exportSample.
                        if (BcContestUnit.isDefaultLook(lookPath)) {
                            return Futures.immediateFuture(null);
                        } else if (lookType != LookType.USERMADE) {
                            return Futures.immediateFuture(null);
                        } else {
                            return exportSample();
                        }
                    }

                    ListenableFuture<String> exportSample() {
                        // The SettableFuture turns the engine's listener callback into a future
                        // that the chain can wait on.
                        final SettableFuture<String> future = SettableFuture.create();
                        BeautifierManager.getInstance().exportSampleImage(BeautifierEditCenter.getInstance().getCurrentData(), tempPath, new BeautifierManager.BeautifierListener() {
                            @Override
                            public void onBeautifierTaskDone(BeautifierTaskInfo pBeautifierTaskInfo) {
                                // Put the editing state of the current image back after the export.
                                ImageStateInfo imageStateInfo = KernelAccess.currentImageState();
                                // The edit state is restored before the result buffer is checked,
                                // so it is put back even when the export fails. Without an effect
                                // config, the data is cleared instead.
                                if (imageStateInfo != null && imageStateInfo.getApplyEffectConfig() != null) {
                                    BeautifierEditCenter.getInstance().setSource(imageStateInfo.getApplyEffectConfig().getDataEditCenter());
                                } else {
                                    BeautifierEditCenter.getInstance().setData((BeautifierData) null, false);
                                }
                                // A null buffer fails the future, and therefore the whole chain,
                                // with a Throwable.
                                if (pBeautifierTaskInfo.getResultBuffer() != null) {
                                    future.set(ShareLookTemplates.saveThumbnail(lookPath, renderSample(pBeautifierTaskInfo.getResultBuffer())));
                                } else {
                                    future.setException(new Throwable("exportSampleImage getResultBuffer is null"));
                                }
                            }
                        });
                        return future;
                    }

                    Bitmap renderSample(final EngineImageInput res) {
                        // Copies the engine buffer into a new ARGB bitmap. The buffer is released
                        // only after the copy, since the copy reads from it.
                        Bitmap bitmap = Bitmaps.createBitmap((int) res.getWidth(), (int) res.getHeight(), Bitmap.Config.ARGB_8888);
                        res.copyToBitmap(bitmap);
                        res.release();

                        // Faces are detected in the sample file at tempPath. If none is found, an
                        // empty Rect goes to getFaceImage with no rotation.
                        DetectedFace face = EditUtils.findFace(tempPath, 1.0f, true);
                        Optional<Rect> realRect = null != face ? Optional.of(new Rect(face.getFaceRect().getLeft(), face.getFaceRect().getTop(), face.getFaceRect().getRight(), face.getFaceRect().getBottom())) : Optional.<Rect>absent();
                        Rect faceRect = realRect.or(new Rect());

                        return BitmapRotator.getFaceImage(bitmap, faceRect, UIImageOrientation.ImageRotate0, true, false);
                    }

                    String saveImage(final Bitmap image) throws java.io.IOException {
                        File saveTo = new File(imagePath(lookPath));
                        Bitmaps.Writer.JPEG.write(image, saveTo);
                        image.recycle();
                        return "file://" + saveTo.getAbsolutePath();
                    }

                    // The rendered product bitmap is written but not recycled here. The returned
                    // value is a plain absolute path.
                    String saveProductsImage(final DetailAdapter adapter) throws java.io.IOException {
                        final File saveTo = new File(productDetailsPath(lookPath));
                        Bitmaps.Writer.JPEG.write(renderProductsBitmap(activity, adapter), saveTo);

                        return saveTo.getAbsolutePath();
                    }

                    String saveDetailsImage(final DetailAdapter adapter) throws java.io.IOException {
                        File saveTo = new File(lookDetailsPath(lookPath));

                        Bitmaps.Writer.JPEG.write(renderDetailsBitmap(activity, adapter), saveTo);

                        return saveTo.getAbsolutePath();
                    }
                })
                .transformAsync(new AsyncFunction<String, ExportResult>() {
                    @Override
                    public ListenableFuture<ExportResult> apply(final String templatePath) throws Exception {
                        return loadTemplate(templatePath);
                    }

                    // Default looks end here: the result is returned as is, and templatePath stays
                    // null.
                    ListenableFuture<ExportResult> loadTemplate(final String templatePath) throws Exception {
                        if (BcContestUnit.isDefaultLook(lookPath)) {
                            return Futures.immediateFuture(result);
                        }

                        // Wrapped in a ListenableFutureTask and run on AsyncTask's thread pool, so
                        // createTemplate does not run on the thread that completed the previous
                        // stage.
                        ListenableFutureTask<ExportResult> future = ListenableFutureTask.create(new Callable<ExportResult>() {
                            @Override
                            public ExportResult call() throws Exception {
                                return buildResult();
                            }

                            public ExportResult buildResult() throws Exception {
                                // User-made looks get the EDIT support mode and any other type
                                // gets null. The templatePath passed in is null unless a sample
                                // thumbnail was saved.
                                result.templatePath = TemplateUtils.createTemplate(KernelAccess.currentEditResult(),
                                        lookType == LookType.USERMADE ? PanelDataCenter.SupportMode.EDIT : null,
                                        templatePath);
                                return result;
                            }
                        });
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
                        return future;
                    }
                });
    }

    /**
     * A null input throws NullPointerException and fails the chain. The input is passed on
     * unchanged.
     */
    private static IapUtils.UnlockResult copyUnlockState(final ExportResult result, final IapUtils.UnlockResult input) {
        result.purchased = Objects.requireNonNull(input).unlocked;
        result.purchaseId = input.collectionGuid;
        return input;
    }

    /**
     * The unlock result is accepted but not read; the render depends only on the activity's
     * permission checker.
     */
    private static ListenableFuture applyStyle(final Activity activity, final IapUtils.UnlockResult unlockResult) throws Exception {
        return Stylist.getInstance().render(PermissionChecker.forActivity(activity), false);
    }

    private static Bitmap renderDetailsBitmap(final Activity activity, final DetailAdapter adapter) {
        final ViewGroup parentView = inflateDetailsLayout(activity);
        addDetailSectionViews(adapter, parentView);

        return drawViewToBitmap(activity, parentView);
    }

    public static Bitmap renderProductsBitmap(final Activity activity, final DetailAdapter adapter) {
        final ViewGroup parentView = inflateDetailsLayout(activity);
        addProductViews(adapter, parentView);

        return drawViewToBitmap(activity, parentView);
    }

    private static ViewGroup inflateDetailsLayout(final Activity activity) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.unit_look_details, null, false);
    }

    /**
     * The width is fixed at the screen width and the height is left unspecified, so the view takes
     * its full content height. layout() then sets the getWidth and getHeight values used below.
     */
    private static Bitmap drawViewToBitmap(final Activity activity, View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmaps.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Scale the rendered view to a width of 1080 pixels.
        float scale = 1080f / view.getWidth();
        // For example, a 720 px screen that gives a 720x1500 view produces a scale of 1.5 and an
        // output of 1080x2250, so the aspect ratio is kept.
        return Bitmap.createScaledBitmap(bitmap, (int) (view.getWidth() * scale), (int) (view.getHeight() * scale), true);
    }

    /**
     * Disables the item and hides its purchase and more-info buttons, so the exported image shows
     * no interactive controls.
     */
    private static void hideActionButtons(final DetailAdapter.DetailViewHolder holder) {
        holder.itemView.setEnabled(false);
        CameraButtonsHelper.of(holder.itemView, R.id.details_purchase, R.id.details_more_info).setVisibility(View.GONE);
    }

    /**
     * Walks every adapter item in adapter order. Each item whose type is included gets a fresh
     * view holder, is bound at its index and is appended, so the output order follows the adapter,
     * not includeTypes.
     */
    private static void addViewsOfTypes(final DetailAdapter adapter, final ViewGroup parentView, final Collection<ViewType> includeTypes) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewType viewType = ((DetailAdapter.AdapterItem) adapter.getItem3(i)).viewType;

            if (includeTypes.contains(viewType)) {
                DetailAdapter.DetailViewHolder holder = (DetailAdapter.DetailViewHolder) adapter.onCreateViewHolder(parentView, adapter.getItemViewType(i));
                adapter.onBindViewHolder(holder, i);
                hideActionButtons(holder);
                parentView.addView(holder.itemView);
            }
        }
    }

    private static void addProductViews(final DetailAdapter adapter, final ViewGroup parentView) {
        final List<ViewType> includeTypes = Arrays.asList(
                ViewType.SECTION_PRODUCT,
                ViewType.PRODUCT,
                ViewType.PRODUCTS
        );

        addViewsOfTypes(adapter, parentView, includeTypes);
    }

    private static void addDetailSectionViews(final DetailAdapter adapter, final ViewGroup parentView) {
        // The included types are the SECTION_DETAIL header plus the adapter's main view types.
        final Collection<ViewType> detailSections = CollectionUtils.concat(Collections.singletonList(ViewType.SECTION_DETAIL), DetailAdapter.mainViewTypes);

        addViewsOfTypes(adapter, parentView, detailSections);
    }

    /**
     * Products are added first, then the detail sections, all into the same parent.
     */
    public static void addAllViews(final DetailAdapter adapter, final ViewGroup parentView) {
        addProductViews(adapter, parentView);
        addDetailSectionViews(adapter, parentView);
    }

    /**
     * All three names derive from lookPath in the share-look directory. For example, lookPath
     * "abc" gives abc_product_details.jpg, abc_look_details.jpg and abc.jpg.
     */
    static String productDetailsPath(final String lookPath) {
        return new File(ShareLookTemplates.getShareLookDir(), lookPath + "_product_details.jpg").getPath();
    }

    static String lookDetailsPath(final String lookPath) {
        return new File(ShareLookTemplates.getShareLookDir(), lookPath + "_look_details.jpg").getPath();
    }

    static String imagePath(final String lookPath) {
        return new File(ShareLookTemplates.getShareLookDir(), lookPath + ".jpg").getPath();
    }
}
