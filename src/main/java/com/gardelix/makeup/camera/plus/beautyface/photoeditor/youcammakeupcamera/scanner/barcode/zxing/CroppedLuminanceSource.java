/*
 * Presents a rectangular crop of a frame buffer to ZXing as luminance and can mirror that crop's
 * rows inside the buffer at construction. Rows and the matrix are read by offsetting from the
 * crop's top-left into the full-width buffer. Cropping hands off to ZXing's
 * PlanarYUVLuminanceSource over the same array. The rotation methods build a new rotated copy of
 * the frame and wrap it in a new, unmirrored instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.scanner.barcode.zxing;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

public class CroppedLuminanceSource extends LuminanceSource {
    private final byte[] data;
    private final int dataHeight;
    private final int dataWidth;
    private final int left;
    private final int top;

    public CroppedLuminanceSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height, boolean mirrored) {
        super(width, height);
        // Only the right and bottom edges are checked. The array is kept by reference, so
        // mirroring rewrites the caller's buffer.
        if (left + width <= dataWidth && top + height <= dataHeight) {
            this.data = data;
            this.dataWidth = dataWidth;
            this.dataHeight = dataHeight;
            this.left = left;
            this.top = top;
            if (mirrored) {
                reverseHorizontal(width, height);
                return;
            }
            return;
        }
        throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
    }

    private void reverseHorizontal(int width, int height) {
        int row;
        byte[] yuvData = this.data;
        int rowStart = (this.top * this.dataWidth) + this.left;
        for (row = 0; row < height; row++) {
            int middle = (width / 2) + rowStart;
            int end = (rowStart + width) - 1;
            int start = rowStart;
            // Bytes are swapped from both ends toward the middle. For width 5 the pairs are (0,4)
            // and (1,3), and the centre byte stays put.
            while (start < middle) {
                byte temp = yuvData[start];
                yuvData[start] = yuvData[end];
                yuvData[end] = temp;
                start++;
                end--;
            }
            rowStart += this.dataWidth;
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Requested row is outside the image: ").append(y);
            throw new IllegalArgumentException(stringBuilder.toString());
        }
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(this.data, ((y + this.top) * this.dataWidth) + this.left, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();
        // A crop covering the whole frame returns the backing array itself rather than a copy.
        if (width == this.dataWidth && height == this.dataHeight) {
            return this.data;
        }
        int area = width * height;
        byte[] matrix = new byte[area];
        int y = 0;
        int inputOffset = (this.top * this.dataWidth) + this.left;
        // A full-width crop is one contiguous run and is copied in a single call. Otherwise rows
        // are copied one at a time, stepping by dataWidth.
        if (width == this.dataWidth) {
            System.arraycopy(this.data, inputOffset, matrix, 0, area);
            return matrix;
        }
        byte[] yuvData = this.data;
        while (y < height) {
            System.arraycopy(yuvData, inputOffset, matrix, y * width, width);
            inputOffset += this.dataWidth;
            y++;
        }
        return matrix;
    }

    @Override
    public boolean isCropSupported() {
        return true;
    }

    @Override
    public LuminanceSource crop(int left, int top, int width, int height) {
        // Offsets are relative to this crop, so they are added to its own left and top, and no
        // mirroring is applied again.
        return new PlanarYUVLuminanceSource(this.data, this.dataWidth, this.dataHeight, this.left + left, this.top + top, width, height, false);
    }

    @Override
    public boolean isRotateSupported() {
        return true;
    }

    @Override
    public LuminanceSource rotateCounterClockwise() {
        // The whole luminance plane is turned, so width and height swap. Column left becomes row
        // dataWidth - 1 - left, which makes the new top dataWidth - left - width (640 - 96 - 448 =
        // 96), and the new left is the old top.
        return new CroppedLuminanceSource(rotateLuminanceCounterClockwise(this.data, this.dataWidth, this.dataHeight), this.dataHeight, this.dataWidth, this.top, this.dataWidth - this.left - getWidth(), getHeight(), getWidth(), false);
    }

    @Override
    public LuminanceSource rotateCounterClockwise45() {
        return new CroppedLuminanceSource(rotateYuv(this.data, this.dataWidth, this.dataHeight), this.dataWidth, this.dataHeight, this.left, this.top, getWidth(), getHeight(), false);
    }

    /**
     * Expects a Y plane followed by an interleaved chroma plane of width * height / 2 bytes, and
     * returns a new buffer in the same layout.
     */
    private static byte[] rotateYuv(byte[] data, int width, int height) {
        int frameSize = width * height;
        byte[] rotated = new byte[((frameSize * 3) / 2)];
        int lastColumn = width - 1;
        int index = 0;
        // luminance plane
        for (int x = 0; x < width; x++) {
            // Each source column becomes one output row read bottom to top, so each output row is
            // height bytes long.
            for (int y = height - 1; y >= 0; y--) {
                rotated[index] = data[(y * width) + x];
                index++;
            }
        }
        // interleaved chroma plane, filled from the end
        int chromaIndex = ((frameSize * 3) / 2) - 1;
        // Chroma is filled backwards two bytes at a time, writing x before x - 1, so each pair
        // keeps its original order in the output.
        for (int x = lastColumn; x > 0; x -= 2) {
            for (int y = 0; y < height / 2; y++) {
                int offset = (y * width) + frameSize;
                rotated[chromaIndex] = data[offset + x];
                chromaIndex--;
                rotated[chromaIndex] = data[offset + (x - 1)];
                chromaIndex--;
            }
        }
        return rotated;
    }

    private static byte[] rotateLuminanceCounterClockwise(byte[] data, int width, int height) {
        byte[] out = new byte[width * height];
        int index = 0;
        // Columns are read right to left, each from top to bottom. Only the luminance plane is
        // produced.
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                out[index++] = data[(y * width) + x];
            }
        }
        return out;
    }
}
