/*
 * Draws a brand title and a wrapped subtitle near the bottom of the canvas, centred on its left or
 * right quarter line. Positions and text sizes are scaled by the ratio of the drawable's bounds to
 * the canvas size. draw recomputes the scale factors and text sizes only when the bounds change.
 * drawSubtitle builds its StaticLayout once and reuses it on later draws.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.ResourceUtils;

public class BrandNameDrawable extends Drawable {
  /**
   * Unscaled distances up from the canvas bottom: the first gives the title baseline, the second
   * gives the top of the subtitle layout.
   */
  private static final int topOffset1 = ResourceUtils.getDimensionPixelSize(R.dimen.t182dp);
  private static final int topOffset2 = ResourceUtils.getDimensionPixelSize(R.dimen.t160dp);
  private static final int titleTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.t30dp);
  private static final int subtitleTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.t13dp);
  private final String title;
  private final String subtitle;
  private final boolean isRightSide;
  private final Paint titlePaint;
  private final TextPaint subtitlePaint;
  /**
   * These start at 0, so the first draw with non-empty bounds computes the scales. Empty bounds
   * leave both scales at 0, which collapses every offset to 0.
   */
  private int lastWidth;
  private int lastHeight;
  private float scaleX;
  private float scaleY;
  private StaticLayout layout;

  BrandNameDrawable(String title, String subTitle, boolean isRightSide) {
    this.title = title;
    this.subtitle = subTitle;
    this.isRightSide = isRightSide;
    titlePaint = new Paint();
    titlePaint.setColor(Color.parseColor("#8de3ff"));
    titlePaint.setAntiAlias(true);
    titlePaint.setFakeBoldText(true);
    titlePaint.setShadowLayer(
        ResourceUtils.getDimensionPixelSize(R.dimen.t1dp),
        0,
        ResourceUtils.getDimensionPixelSize(R.dimen.t1dp),
        Color.parseColor("#b3000000"));
    titlePaint.setStyle(Paint.Style.FILL);
    titlePaint.setTextAlign(Paint.Align.CENTER);

    subtitlePaint = new TextPaint();
    subtitlePaint.setColor(Color.WHITE);
    subtitlePaint.setAntiAlias(true);
    subtitlePaint.setShadowLayer(
        ResourceUtils.getDimensionPixelSize(R.dimen.t1dp),
        0,
        ResourceUtils.getDimensionPixelSize(R.dimen.t1dp),
        Color.parseColor("#b3000000"));
    subtitlePaint.setStyle(Paint.Style.FILL);
    subtitlePaint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  public void draw(Canvas canvas) {
    int totalWidth = canvas.getWidth();
    int totalHeight = canvas.getHeight();
    // Scales and text sizes are recomputed only when the bounds size changes, not on every frame.
    if (lastWidth != getBounds().width() || lastHeight != getBounds().height()) {
      lastWidth = getBounds().width();
      lastHeight = getBounds().height();
      // For example, bounds 540 wide on a 1080-wide canvas give scaleX 0.5, so the title is drawn
      // at half of titleTextSize.
      scaleX = (float) getBounds().width() / totalWidth;
      scaleY = (float) getBounds().height() / totalHeight;
      titlePaint.setTextSize(titleTextSize * scaleX);
      subtitlePaint.setTextSize(subtitleTextSize * scaleX);
    }
    // With canvas height 2000, an offset of 400 and scaleY 1, the title baseline lands at y=1600.
    int topOffset1 = Math.round((totalHeight - BrandNameDrawable.topOffset1) * scaleY);
    int topOffset2 = Math.round((totalHeight - BrandNameDrawable.topOffset2) * scaleY);
    if (isRightSide) {
      // Rounds the quarter width first and then triples it. With width 1080 and scaleX 1 this
      // gives 270*3=810, the three-quarter line.
      int textStartX = Math.round(totalWidth / 4.0f * scaleX) * 3;

      canvas.drawText(title, textStartX, topOffset1, titlePaint);

      drawSubtitle(canvas, textStartX, topOffset2);

    } else {
      // The left side uses the quarter line itself, for example x=270 on a 1080-wide canvas with
      // scaleX 1.
      int textStartX = Math.round(totalWidth / 4.0f * scaleX);

      canvas.drawText(title, textStartX, topOffset1, titlePaint);
      drawSubtitle(canvas, textStartX, topOffset2);
    }
  }

  /**
   * Only Arabic and Farsi locales count as right-to-left here.
   */
  private static boolean isRtl() {
    return IdParser.getLocale().getLanguage().equals("ar")
        || IdParser.getLocale().getLanguage().equals("fa");
  }

  private void drawSubtitle(Canvas canvas, int textStartX, int topOffset) {
    // The layout is built on the first draw using the scaleX in effect at that moment. Later
    // bounds changes resize the paint but do not rewrap the text. The wrap width is half the
    // canvas minus a margin, then scaled.
    if (layout == null) {
      int maxWidth =
          (int) Math.round((canvas.getWidth() * 0.5 - ResourceUtils.getDimensionPixelSize(R.dimen.f45dp)) * scaleX);
      layout =
          new StaticLayout(
              subtitle,
              subtitlePaint,
              maxWidth,
              isRtl() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL,
              1,
              0,
              false);
    }
    // save and restore keep the translation from leaking into later drawing on the same canvas.
    canvas.save();
    // RTL subtitles are shifted back by a start margin
    final int offset = isRtl() ? ResourceUtils.getDimensionPixelSize(R.dimen.f15dp) : 0;
    canvas.translate(textStartX - offset, topOffset);
    layout.draw(canvas);
    canvas.restore();
  }

  /**
   * Alpha and the colour filter are applied to the title paint only; the subtitle paint is left
   * unchanged.
   */
  @Override
  public void setAlpha(int alpha) {
    titlePaint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    titlePaint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return titlePaint.getAlpha();
  }
}
