/*
 * Binds the face-contour tool area of a FaceContourPanel. That area is a ViewFlipper whose child 0
 * shows a SKU preview image with its name, and whose children 1 and 2 hold palettes with one and
 * two colour slots; two fixed two-slot perfect brand palettes and a shimmer view sit alongside it.
 * The constructor looks up every view once and builds the palettes. bindSku shows child 0 and
 * loads the preview, while bindPalettes switches to the child matching the colour count and fills
 * the palettes. The panel is held weakly, so showShimmer does nothing once the panel has been
 * collected.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.checks.Checks;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

abstract class FaceContourViews {

    /**
     * Called on each tap of the perfect brand palette view.
     */
    abstract void onBrandClick();

    /** Height ratios passed to the palette builders. */
    private static final List<Float> HEIGHT_RATIOS = ImmutableList.of(30 / 75f, 28 / 70f, 45 / 75f, 0.7f, 64 / 80f);

    private final String featureType = BeautyMode.FACE_CONTOUR.getFeatureType().toString();

    private final ActivityImageLoader imageLoader;

    /**
     * Weak, so this helper does not keep the panel alive; showShimmer checks it before use.
     */
    private final WeakReference<EditingSessionPanel> panelRef;

    private final ViewFlipper toolViewFlipper;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final View brandNumberIndicator;
    private final TextView brandNumberText;
    private final List<ColorChooserPanel> brandPalettes;

    private final ColorChooserPanel perfectBrandPalette;
    private final View perfectBrandPaletteWithSkuView;
    private final ColorChooserPanel perfectBrandPaletteWithSku;

    private final View toolViewImage;
    private final View shimmerView;

    FaceContourViews(final FaceContourPanel panel) {
        panelRef = new WeakReference<>(panel);
        // Fails at once if the panel has no activity, since the image loader is bound to one.
        imageLoader = ActivityImageLoader.forActivity(Checks.checkNotNull(panel.getActivity()));
        toolViewFlipper = (ViewFlipper) panel.findChildView(R.id.customToolView);
        paletteImage = (ImageView) toolViewFlipper.findViewById(R.id.palette_image);
        paletteText = (TextView) toolViewFlipper.findViewById(R.id.palette_text);
        brandNumberIndicator = toolViewFlipper.findViewById(R.id.brandNumberIndicator);
        brandNumberText = (TextView) toolViewFlipper.findViewById(R.id.brandNumberIndicatorText);
        Drawable drawable = panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        ImmutableList.Builder<ColorChooserPanel> brandPaletteBuilder = ImmutableList.builder();
        int i = 0;
        // The counter is incremented before use, so the loop visits flipper children 1 and 2 and
        // gives child i exactly i colour slots; for i = 2 it takes two chooser ids and ratio
        // 28/70. brandPalettes index 0 is therefore the one-slot palette and index 1 the two-slot
        // one.
        while (i < 2) {
            ++i;
            View view = toolViewFlipper.getChildAt(i);
            brandPaletteBuilder.add(new ColorChooserPanel.ColorChooserBuilder(view)
                    .setColors(ColorChooserPanel.colorChooserIds.subList(0, i))
                    .setArrowIds(Collections.<Integer>emptyList())
                    .enableLabels()
                    .setHeightRatio(HEIGHT_RATIOS.get(i - 1))
                    .setOnDrawable(drawable)
                    .build()
            );
        }
        brandPalettes = brandPaletteBuilder.build();

        // perfect brand
        View perfectView = panel.findChildView(R.id.perfectBrandPalette);
        perfectBrandPalette = new ColorChooserPanel.ColorChooserBuilder(perfectView)
                .setColors(ColorChooserPanel.colorChooserIds.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableLabels()
                .setHeightRatio(HEIGHT_RATIOS.get(1))
                .setOnDrawable(drawable)
                .build();
        perfectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBrandClick();
            }
        });

        perfectBrandPaletteWithSkuView = panel.findChildView(R.id.perfectBrandPaletteWithSku);
        perfectBrandPaletteWithSku = new ColorChooserPanel.ColorChooserBuilder(perfectBrandPaletteWithSkuView)
                .setColors(ColorChooserPanel.colorChooserIds.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableLabels()
                .setHeightRatio(HEIGHT_RATIOS.get(1))
                .setOnDrawable(drawable)
                .build();

        toolViewImage = panel.findChildView(R.id.toolViewImage);
        shimmerView = perfectView.findViewById(R.id.shimmer_animation);
        // Stays hidden until showShimmer makes it visible.
        shimmerView.setVisibility(View.INVISIBLE);
    }

    final void bindSku(final SkuUnit unit) {
        toolViewFlipper.setDisplayedChild(0);
        final SkuMetadata metadata = unit.getSkuMetadata();
        final String guid = metadata.getGuid();
        // A palette-type unit uses the key of the template found by its guid, or an empty path
        // when there is none; any other unit uses its own type string as the path.
        String skuPath = unit.getType() == SkuUnit.Palette.PALETTE_TYPE ?
                SkuTemplateUtils.findTemplate(guid) != null ? Checks.checkNotNull(SkuTemplateUtils.findTemplate(guid)).getKey() : "" :
                unit.getType();
        String imgUrl = SkuManager2.getInstance().getPreviewUri(guid, skuPath, SkuUnit.resolveFeatureType(guid));
        // An empty preview URI is replaced by the fallback URI for the same guid, path and feature
        // type.
        if (TextUtils.isEmpty(imgUrl)) {
            imgUrl = SkuManager2.getInstance().getFallbackUri(guid, skuPath, SkuUnit.resolveFeatureType(guid));
        }
        imageLoader.displayUrl(imgUrl, paletteImage);
        paletteImage.setVisibility(View.VISIBLE);
        // An empty display name hides the label instead of showing blank text.
        setLabel(paletteText, metadata.getDisplayName());

        bindIndicator(unit);
    }

    final void bindIndicator(SkuUnit unit) {
        // brand indicator
        if (unit.isShowing()) {
            brandNumberText.setVisibility(View.VISIBLE);
            brandNumberIndicator.setVisibility(View.VISIBLE);
            brandNumberText.setText(String.valueOf(unit.getPanelMode()));
        } else {
            brandNumberText.setVisibility(View.INVISIBLE);
            brandNumberIndicator.setVisibility(View.INVISIBLE);
        }
    }

    final void bindPalettes(final List<YMKPrimitiveData.ColorPrimitive> colors) {
        final int colorCount = colors.size();
        // Palettes exist only for one or two colours; zero, or three or more, resets the tool area
        // to child 0 with the image gone and the label hidden.
        if (colors.isEmpty() || colorCount > 2) { // support 2
            paletteImage.setVisibility(View.GONE);
            toolViewFlipper.setDisplayedChild(0);
            setLabel(paletteText, "");
            return;
        }

        // The colour count doubles as the flipper index: two colours show child 2 and fill
        // brandPalettes.get(1).
        toolViewFlipper.setDisplayedChild(colorCount);
        brandPalettes.get(colorCount - 1).setColors(colors);
        // Both perfect brand palettes get the same colours as the flipper palette.
        perfectBrandPalette.setColors(colors);
        perfectBrandPaletteWithSku.setColors(colors);
    }

    private static void setLabel(@NonNull final TextView textView, final CharSequence text) {
        // INVISIBLE rather than GONE, so the label keeps its space.
        final int visibility = TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE;
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    final void setPerfectBrandVisible(boolean visible) {
        // The SKU perfect brand palette and the tool image swap visibility, so exactly one of them
        // is visible after each call.
        perfectBrandPaletteWithSkuView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        toolViewImage.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    final void showShimmer() {
        final EditingSessionPanel panel = panelRef.get();
        // Returns quietly if the panel has been collected, leaving the shimmer hidden.
        if (panel == null) {
            return;
        }

        shimmerView.setVisibility(View.VISIBLE);
        // Each call builds a new pulse animator, tied to a permission checker for the panel
        // fragment.
        new SkuPanel.PulseAnimator(shimmerView, PermissionChecker.forFragment(panel)).startPulse();
    }
}
