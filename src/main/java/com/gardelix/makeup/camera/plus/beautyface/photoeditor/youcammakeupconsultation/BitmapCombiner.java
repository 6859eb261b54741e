/*
 * Composes the consultation share or print picture from a Builder's bitmaps and settings. draw
 * stacks the photo and the scaled look detail on a white canvas, puts the logo on top, then passes
 * the result to toPrintSize when both print dimensions are positive. toPrintSize turns the print
 * ratio to match the content's orientation and pads or crops it to that ratio. combine wraps the
 * whole draw in a Single that runs on the computation scheduler.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Puts together the picture a consultation shares or prints: the collage photo, the look detail
 * next to it (below in portrait, at the right in landscape) and the brand logo in the top corner.
 * With a print size ("4x6") the picture gets the print's proportions; the print option "fill"
 * crops to them, anything else fits the picture inside with white margins.
 */
public final class BitmapCombiner {

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    private static final String PRINT_FILL = "fill";
    private static final float LOGO_WIDTH_RATIO = 0.2F;

    private final Builder builder;

    private BitmapCombiner(Builder builder) {
        this.builder = builder;
    }

    /** Draws the picture off the main thread. */
    public Single<Bitmap> combine() {
        // Every subscription draws the picture again; a missing photo reaches the subscriber as an
        // error.
        return Single.fromCallable(this::draw).subscribeOn(Schedulers.computation());
    }

    private Bitmap draw() {
        Bitmap photo = builder.photo;
        if (photo == null) {
            throw new IllegalArgumentException("no photo to combine");
        }
        Bitmap detail = builder.lookDetail;
        boolean portrait = builder.orientation == Orientation.PORTRAIT;
        int width = photo.getWidth();
        int height = photo.getHeight();
        Rect detailRect = null;
        if (detail != null) {
            if (portrait) {
                // Portrait: the detail is scaled to the photo's width and placed below it. A
                // 1000x1500 photo with a 500x200 detail gives a 1000x400 detail and a 1000x1900
                // canvas.
                int detailHeight = Math.round(detail.getHeight() * (width / (float) detail.getWidth()));
                detailRect = new Rect(0, height, width, height + detailHeight);
                height += detailHeight;
            } else {
                // Landscape: the detail is scaled to the photo's height and placed at its right,
                // widening the canvas.
                int detailWidth = Math.round(detail.getWidth() * (height / (float) detail.getHeight()));
                detailRect = new Rect(width, 0, width + detailWidth, height);
                width += detailWidth;
            }
        }

        Bitmap content = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(content);
        // White shows wherever the photo and detail do not cover, and in the padding of
        // toPrintSize.
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(photo, 0, 0, paint);
        if (detail != null) {
            canvas.drawBitmap(detail, null, detailRect, paint);
        }
        if (builder.logo != null) {
            // The logo is 20% of the final width, with a margin of 10% of the logo width: a
            // 1000-wide canvas gets a 200-wide logo at 20,20, its height keeping the logo's
            // proportions.
            int logoWidth = Math.round(width * LOGO_WIDTH_RATIO);
            int logoHeight = Math.round(builder.logo.getHeight() * (logoWidth / (float) builder.logo.getWidth()));
            int margin = Math.round(logoWidth * 0.1F);
            canvas.drawBitmap(builder.logo, null, new Rect(margin, margin, margin + logoWidth, margin + logoHeight), paint);
        }
        return builder.printWidth > 0 && builder.printHeight > 0 ? toPrintSize(content) : content;
    }

    private Bitmap toPrintSize(Bitmap content) {
        float printRatio = builder.printWidth / (float) builder.printHeight;
        boolean contentLandscape = content.getWidth() > content.getHeight();
        // The print ratio is inverted to match the content: a 4x6 print gives 0.667, which becomes
        // 1.5 for landscape content.
        if (contentLandscape != (printRatio > 1F)) {
            printRatio = 1F / printRatio;
        }
        boolean fill = PRINT_FILL.equalsIgnoreCase(builder.printOption);
        float contentRatio = content.getWidth() / (float) content.getHeight();
        int outWidth = content.getWidth();
        int outHeight = Math.round(outWidth / printRatio);
        // Fit keeps the content's longer relative side and pads the other; fill keeps the shorter
        // one and crops. For 1000x1900 content (0.526) at 0.667, fit gives 1267x1900 and fill
        // gives 1000x1500.
        if ((contentRatio > printRatio) == fill) {
            outHeight = content.getHeight();
            outWidth = Math.round(outHeight * printRatio);
        }
        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        // The content is centred; when filling, these offsets are negative and the overflow is cut
        // off, as in 1000x1500 where top is -200.
        float left = (outWidth - content.getWidth()) / 2F;
        float top = (outHeight - content.getHeight()) / 2F;
        canvas.drawBitmap(content, null, new RectF(left, top, left + content.getWidth(), top + content.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    public static final class Builder {
        private final Bitmap photo;
        private final int printWidth;
        private final int printHeight;
        /**
         * Portrait unless set, so the look detail goes below the photo by default.
         */
        private Orientation orientation = Orientation.PORTRAIT;
        /**
         * Matched to "fill" ignoring case; null or any other value fits the picture inside the
         * print with white margins.
         */
        private String printOption;
        private Bitmap logo;
        private Bitmap lookDetail;

        public Builder(Bitmap photo) {
            // A print size of 0 by 0 means the picture keeps its composed size.
            this(photo, 0, 0);
        }

        /** printWidth x printHeight is the print size (in any unit, only the proportion counts). */
        public Builder(Bitmap photo, int printWidth, int printHeight) {
            this.photo = photo;
            this.printWidth = printWidth;
            this.printHeight = printHeight;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setPrintOption(String printOption) {
            this.printOption = printOption;
            return this;
        }

        public Builder setLogo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public Builder setLookDetail(Bitmap lookDetail) {
            this.lookDetail = lookDetail;
            return this;
        }

        public BitmapCombiner build() {
            return new BitmapCombiner(this);
        }
    }
}
