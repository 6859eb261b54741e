// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Reads image metadata with the platform decoder and writes buffers as JPEG or PNG. */
public class ImageCodec {
    public interface ImageCodecOutputFactory {
        OutputStream createOutputStream(String fileName) throws FileNotFoundException;
    }

    private ImageCodecOutputFactory outputStreamFactory;

    public void setOutputStreamFactory(ImageCodecOutputFactory factory) {
        this.outputStreamFactory = factory;
    }

    /** Fills in size and orientation of an image file; false when it is not a readable image. */
    public boolean getMetadataFromFile(String path, ImportImageMetadata metadata) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        metadata.getImageMetadata().set(options.outWidth, options.outHeight, readOrientation(path));
        return true;
    }

    /** Reads the EXIF thumbnail orientation; false when the file has no EXIF thumbnail. */
    public boolean getExifFromFile(String path, ExifMetadata metadata) {
        try {
            ExifInterface exif = new ExifInterface(path);
            if (!exif.hasThumbnail()) {
                return false;
            }
            metadata.getThumbnails().add(new ExifThumbnail(readOrientation(path)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the buffer's image to path; the EXIF argument is not written by this stand-in. */
    public UIImageCodecErrorCode encodeToFile(String path, NativeImageBuffer buffer, ImageSaveOptions options, Object exif) {
        Bitmap bitmap = buffer == null ? null : buffer.getBitmap();
        if (bitmap == null) {
            return UIImageCodecErrorCode.UIIMGCODEC_ENCODE_FAILED;
        }
        Bitmap.CompressFormat format = options.getFormat() == UIImageFormat.FORMAT_PNG
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = outputStreamFactory != null ? outputStreamFactory.createOutputStream(path) : new FileOutputStream(path)) {
            return bitmap.compress(format, options.getQuality(), out)
                    ? UIImageCodecErrorCode.UIIMGCODEC_NOERROR : UIImageCodecErrorCode.UIIMGCODEC_ENCODE_FAILED;
        } catch (FileNotFoundException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        } catch (IOException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        }
    }

    private static UIImageOrientation readOrientation(String path) {
        try {
            int value = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return UIImageOrientation.swigToEnum(value);
        } catch (IOException e) {
            return UIImageOrientation.ImageRotate0;
        }
    }
}
