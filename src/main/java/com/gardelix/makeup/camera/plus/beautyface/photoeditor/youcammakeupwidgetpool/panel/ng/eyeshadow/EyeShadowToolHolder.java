/*
 * Drives the eye-shadow tool area, a ViewFlipper whose child 0 shows a palette image with a label
 * and whose children 1 to 5 each hold a color chooser with that many swatches. The constructor
 * builds the five choosers once, and all of them share one shine drawable. showColors picks the
 * chooser that matches the color count, or shows child 0 cleared when no chooser fits. showSku
 * always shows child 0, loads the SKU's palette image through SkuManager2 with a fallback path,
 * and sets the display name as the label.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.checks.Checks;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class EyeShadowToolHolder {
   /**
    * Indexed by chooser position, each value becomes that chooser's height ratio: index 0 (one
    * color) gets 0.4 and index 4 (five colors) gets 0.8. The list has five entries, matching the
    * loop bound and the largest count showColors accepts.
    */
   private static final List<Float> alphaSteps = ImmutableList.of(Float.valueOf(0.4F), Float.valueOf(0.4F), Float.valueOf(0.6F), Float.valueOf(0.7F), Float.valueOf(0.8F));
   private final String featureType;
   private final ActivityImageLoader imageKernel;
   private final List<ColorChooserPanel> chooserItems;
   private final ViewFlipper flipper;
   private final TextView text;
   private final ImageView image;

   EyeShadowToolHolder(EyeShadowPanel panel) {
      this.featureType = BeautyMode.EYE_SHADOW.getFeatureType().toString();
      this.imageKernel = ActivityImageLoader.forActivity(Checks.checkNotNull(panel.getActivity()));
      this.flipper = (ViewFlipper)panel.findChildView(R.id.customToolView);
      this.image = (ImageView)this.flipper.findViewById(R.id.palette_image);
      this.text = (TextView)this.flipper.findViewById(R.id.palette_text);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // A sample size of 2 decodes the bitmap at half width and height, a quarter of the pixels,
      // and the one resulting drawable is shared by all five choosers.
      options.inSampleSize = 2;
      Bitmap bitmap = BitmapFactory.decodeResource(panel.getResources(), R.drawable.colorbtn_eyeshadow_color_shine, options);
      BitmapDrawable drawable = new BitmapDrawable(panel.getResources(), bitmap);
      ImmutableList.Builder<ColorChooserPanel> builder = ImmutableList.builder();

      // Child 0 shows the palette image; child n holds a chooser with n colors.
      for(int index = 0; index < 5; ++index) {
         int colorCount = index + 1;
         // subList(0, colorCount) gives each chooser exactly as many swatch ids as it has colors;
         // for example, index 2 builds on child 3 with the first three ids.
         builder.add((new ColorChooserPanel.ColorChooserBuilder(this.flipper.getChildAt(colorCount))).setChooserIds(ColorChooserPanel.colorChooserIds.subList(0, colorCount)).setArrowIds(Collections.<Integer>emptyList()).enableLabels().setHeightRatio(((Float)alphaSteps.get(index)).floatValue()).setOnDrawable(drawable).build());
      }

      this.chooserItems = builder.build();
   }

   /**
    * Walks the palettes in order and returns the first non-empty guid, or "" when the list is
    * empty or no palette has a guid.
    */
   private String findFirstPaletteGuid(SkuUnit sku) {
      Iterator iterator = sku.getPalettes().iterator();

      String guid;
      do {
         if(!iterator.hasNext()) {
            guid = "";
            return guid;
         }

         SkuUnit.Palette palette = (SkuUnit.Palette)iterator.next();
         guid = palette.getGuid();
      } while(TextUtils.isEmpty(guid));

      return guid;
   }

   private static void setTextOrHide(TextView view, CharSequence content) {
      byte visibility;
      if(TextUtils.isEmpty(content)) {
         // Empty content is INVISIBLE rather than GONE, so a hidden label still keeps its space
         // in the layout.
         visibility = View.INVISIBLE;
      } else {
         visibility = View.VISIBLE;
      }

      view.setVisibility(visibility);
      view.setText(content);
   }

   public final void showColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
      int count = colors.size();
      // A count of zero or above five has no matching chooser, so the image page is shown with its
      // image and label cleared.
      if(colors.isEmpty() || count > 5) {
         this.flipper.setDisplayedChild(0);
         this.image.setImageDrawable(null);
         setTextOrHide(this.text, "");
      } else {
         // The count maps directly to a flipper child, while chooserItems is zero-based, so three
         // colors show child 3 and fill chooserItems[2].
         this.flipper.setDisplayedChild(count);
         List<ColorChooserPanel> choosers = this.chooserItems;
         int chooserIndex = count - 1;
         ((ColorChooserPanel)choosers.get(chooserIndex)).setColors(colors);
      }
   }

   public final void showSku(SkuUnit sku) {
      this.flipper.setDisplayedChild(0);
      SkuMetadata metadata = sku.getSkuMetadata();
      String skuGuid = metadata.getSkuGuid();
      String paletteGuid = sku.getSelectedPalette().getGuid();
      // When the selected palette has no guid, the first palette that has one is used so the image
      // lookup still has a palette key.
      if(TextUtils.isEmpty(paletteGuid)) {
         paletteGuid = this.findFirstPaletteGuid(sku);
      }

      String imagePath = SkuManager2.getInstance().findImagePath(skuGuid, paletteGuid, SkuUnit.getSubType(skuGuid));
      // An empty primary path falls back to findFallbackImagePath with the same SKU guid, palette
      // guid and subtype.
      if(TextUtils.isEmpty(imagePath)) {
         imagePath = SkuManager2.getInstance().findFallbackImagePath(skuGuid, paletteGuid, SkuUnit.getSubType(skuGuid));
      }

      this.imageKernel.displayUrl(imagePath, this.image);
      // An empty display name hides the label but keeps its space in the layout.
      setTextOrHide(this.text, metadata.getDisplayName());
   }
}
