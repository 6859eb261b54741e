/*
 * Contract for turning a raw image frame of given dimensions into text.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.scanner.barcode;

public interface CloudAlbumExporter {
    String decode(byte[] data, int width, int height);
}
