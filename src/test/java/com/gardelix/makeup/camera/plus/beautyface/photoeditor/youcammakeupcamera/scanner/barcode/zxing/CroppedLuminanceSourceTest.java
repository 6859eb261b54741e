/*
 * Checks crop arithmetic over a 4-wide, 3-high frame whose bytes equal their index. Each expected
 * byte is therefore row*4+column of the source: a 2x2 crop at (1,1) reads 5,6 then 9,10, and a
 * mirrored 3x2 crop at the origin reverses each row to 2,1,0 and 6,5,4.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.scanner.barcode.zxing;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CroppedLuminanceSourceTest {
    private static byte[] frame() {
        byte[] data = new byte[4 * 3];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    public void cropReadsRowsAndMatrixInsideTheFrame() {
        CroppedLuminanceSource source = new CroppedLuminanceSource(frame(), 4, 3, 1, 1, 2, 2, false);
        assertArrayEquals(new byte[]{5, 6}, source.getRow(0, null));
        assertArrayEquals(new byte[]{5, 6, 9, 10}, source.getMatrix());
    }

    @Test
    public void mirroredCropFlipsEachRow() {
        CroppedLuminanceSource source = new CroppedLuminanceSource(frame(), 4, 3, 0, 0, 3, 2, true);
        assertArrayEquals(new byte[]{2, 1, 0, 6, 5, 4}, source.getMatrix());
    }

    @Test(expected = IllegalArgumentException.class)
    public void cropPastTheFrameIsRefused() {
        // Starting at column 2 with width 3 ends at column 5, past the frame's width of 4, so the
        // constructor must throw.
        new CroppedLuminanceSource(frame(), 4, 3, 2, 0, 3, 1, false);
    }
}
