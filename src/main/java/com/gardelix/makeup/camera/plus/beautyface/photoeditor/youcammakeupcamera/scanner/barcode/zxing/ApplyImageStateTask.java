/*
 * Decodes barcodes in a raw frame with ZXing by cropping a centred rectangle sized as a fraction
 * of each side. A nested builder collects the allowed formats and that fraction, and the
 * constructor turns them into hints set once on a single reused MultiFormatReader. Decoding tries
 * the same crop twice, with a different luminance source each time, and returns the first text
 * found.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.scanner.barcode.zxing;

import com.google.common.collect.ImmutableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.scanner.barcode.CloudAlbumExporter;
import com.pf.common.utility.CollectionUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

public class ApplyImageStateTask implements CloudAlbumExporter {
    private static final Map<String, BarcodeFormat> FORMATS_BY_NAME;
    protected Map<DecodeHintType, Object> hints = new EnumMap(DecodeHintType.class);
    private MultiFormatReader reader = new MultiFormatReader();
    private double scanAreaPercent = 0.7d;

    public static class Builder {
        private final double initialScanAreaPercent = 0.7d;
        private EnumSet<BarcodeFormat> formats = EnumSet.allOf(BarcodeFormat.class);
        private double scanAreaPercent = 0.7d;

        public Builder setScanAreaPercent(double percent) {
            // Bounds are inclusive, so 0.1 and 1.0 pass while 0.05 or 1.5 throw.
            if (percent < 0.1d || percent > 1.0d) {
                throw new IllegalArgumentException("Scan area percent must be between 0.1 (10%) to 1.0 (100%). Specified value was " + percent);
            }
            this.scanAreaPercent = percent;
            return this;
        }

        public Builder setFormats(EnumSet<BarcodeFormat> enumSet) {
            this.formats = enumSet;
            return this;
        }

        public ApplyImageStateTask build() {
            return new ApplyImageStateTask(this);
        }
    }

    static {
        ImmutableMap.Builder<String, BarcodeFormat> builder = ImmutableMap.builder();
        builder.put("UPC-A", BarcodeFormat.UPC_A).put("UPC-E", BarcodeFormat.UPC_E).put("EAN-8", BarcodeFormat.EAN_8).put("EAN-13", BarcodeFormat.EAN_13).put("CODE 39", BarcodeFormat.CODE_39).put("CODE 93", BarcodeFormat.CODE_93).put("CODE 128", BarcodeFormat.CODE_128).put("CODABAR", BarcodeFormat.CODABAR).put("ITF", BarcodeFormat.ITF).put("RSS-14", BarcodeFormat.RSS_14).put("RSS-EXPANDED", BarcodeFormat.RSS_EXPANDED).put("QR CODE", BarcodeFormat.QR_CODE).put("DATA MATRIX", BarcodeFormat.DATA_MATRIX).put("AZTEC", BarcodeFormat.AZTEC).put("PDF 417", BarcodeFormat.PDF_417).put("MAXICODE", BarcodeFormat.MAXICODE);
        FORMATS_BY_NAME = builder.build();
    }

    private ApplyImageStateTask(Builder builder) {
        // Hints go in before setHints, which configures the reader with the format set, UTF-8 text
        // and ZXing's more thorough search.
        this.hints.put(DecodeHintType.POSSIBLE_FORMATS, builder.formats);
        this.hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        this.hints.put(DecodeHintType.TRY_HARDER, Boolean.valueOf(true));
        this.reader.setHints(this.hints);
        this.scanAreaPercent = builder.scanAreaPercent;
    }

    @Override
    public String decode(byte[] data, int width, int height) {
        double percent = this.scanAreaPercent;
        // Scan size is rounded down to an even number so it halves exactly. Width 641 at 0.7 gives
        // 448.7 / 2 = 224.35, which truncates to 224 and doubles to 448. With centerX 320 the crop
        // then starts at left 96.
        int scanWidth = ((int) ((percent * ((double) width)) / 2.0d)) * 2;
        int centerX = width / 2;
        int left = centerX - (scanWidth / 2);
        int right = centerX + (scanWidth / 2);
        percent = this.scanAreaPercent;
        // The height uses the same even rounding: 480 at 0.7 gives 336 rows starting at top 72.
        int scanHeight = ((int) ((percent * ((double) height)) / 2.0d)) * 2;
        int centerY = height / 2;
        int top = centerY - (scanHeight / 2);
        int bottom = centerY + (scanHeight / 2);
        Result result;
        try {
            // The true flag asks ZXing to mirror the crop. A decode failure throws and is
            // swallowed, so the second attempt still runs.
            PlanarYUVLuminanceSource planarYUVLuminanceSource = new PlanarYUVLuminanceSource(data, width, height, left, top, scanWidth, scanHeight, true);
            result = this.reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(planarYUVLuminanceSource)));
            if (result != null) {
                return result.getText();
            }
        } catch (Throwable th) {
        } finally {
            // Reset runs after each attempt, on success or failure, and clears state that
            // decodeWithState keeps.
            this.reader.reset();
        }
        // second attempt on a horizontally mirrored source
        try {
            // CroppedLuminanceSource mirrors the crop rows of data in place. This attempt reads
            // the shared buffer as the first attempt left it, and it also leaves the caller's
            // buffer changed.
            CroppedLuminanceSource croppedLuminanceSource = new CroppedLuminanceSource(data, width, height, left, top, scanWidth, scanHeight, true);
            Result result2 = this.reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(croppedLuminanceSource)));
            if (result2 == null) {
                return null;
            }
            return result2.getText();
        } catch (Throwable th) {
            // Any failure here, including a crop that does not fit, returns null.
            return null;
        } finally {
            this.reader.reset();
        }
    }

    public static EnumSet<BarcodeFormat> parseFormats(Iterable<String> iterable) {
        EnumSet formats = EnumSet.noneOf(BarcodeFormat.class);
        for (String name : iterable) {
            // Upper-casing with Locale.US makes lookups case-insensitive whatever the device
            // locale, so "qr code" matches. Unknown names are skipped.
            BarcodeFormat barcodeFormat = (BarcodeFormat) FORMATS_BY_NAME.get(name.toUpperCase(Locale.US));
            if (barcodeFormat != null) {
                formats.add(barcodeFormat);
            }
        }
        // If no name is recognised, including an empty input, the result falls back to four
        // product codes. For example, ["foo"] yields UPC-A, EAN-13, EAN-8 and UPC-E, while
        // ["aztec", "foo"] yields only AZTEC.
        return CollectionUtils.isEmpty(formats) ? EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_E) : formats;
    }
}
