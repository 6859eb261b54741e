/*
 * Moves images between files, native engine buffers and Android bitmaps. openImageSession reads a
 * file's image info, allocates an EngineImageInput of matching width, height and bytes per pixel
 * and loads the pixels into it. createBitmapFromSession copies such a session into an ARGB_8888
 * bitmap, and loadBitmap chains the two, releasing the session afterwards. saveWithNewUuid writes
 * a session's buffer under a random name, and deleteFileIfExists removes a file or schedules it
 * for removal at exit.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.NativeImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.NativeImageInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.util.UUID;

public class ImageSessionUtils
{

    /**
     * 將指定的圖片以新的 uid 儲存到指定資料夾，並回傳該 uid
     */
    public static String saveWithNewUuid(EngineImageInput session, String folder)
    {
        // Stays empty when session is null or when saving throws.
        String newUuid = "";
        if (session != null)
        {
            try
            {
                newUuid = UUID.randomUUID().toString();
                // The file name is the bare uid with no extension, so callers rebuild the path as
                // folder plus "/" plus the returned uid.
                session.getImageBuffer().saveToFile(folder + "/" + newUuid);
            }
            catch (Exception ex)
            {
                newUuid = "";
            }
        }
        return newUuid;
    }

    /**
     * 刪除指定的圖檔，無法立即刪除時於程式結束時刪除
     */
    public static void deleteFileIfExists(String fileFullPath)
    {
        if (!TextUtils.isEmpty(fileFullPath))
        {
            File file = new File(fileFullPath);
            // Only files that exist and are writable are touched; others are left silently.
            if (file.exists() && file.canWrite())
            {
                if (!file.delete())
                {
                    file.deleteOnExit();
                }
            }
        }
    }

    public static EngineImageInput openImageSession(String fileFullPath, boolean deleteAfterLoaded)
    {
        EngineImageInput session = null;
        try
        {
            if (!TextUtils.isEmpty(fileFullPath))
            {
                NativeImageInfo imageInfo = new NativeImageInfo();
                // If the image info can't be read, session stays null, yet the file is still
                // deleted when deleteAfterLoaded is set.
                if (NativeImageBuffer.readImageInfo(fileFullPath, imageInfo))
                {
                    session = new EngineImageInput();
                    // The buffer is sized from the file's own dimensions before loadFromFile fills
                    // it.
                    session.allocate(imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getBytesPerPixel());
                    session.getImageBuffer().loadFromFile(fileFullPath);
                }

                if (deleteAfterLoaded)
                {
                    deleteFileIfExists(fileFullPath);
                }
            }
        }
        catch (Exception ex)
        {
        }
        return session;
    }

    public static Bitmap createBitmapFromSession(EngineImageInput session, boolean deleteAfterLoaded)
    {
        Bitmap output = null;
        try
        {
            // A null session throws here and the method returns null. The finally block still
            // runs, so with deleteAfterLoaded the session is released whether or not the copy
            // worked.
            output = Bitmaps.createBitmap((int) session.getWidth(), (int) session.getHeight(), Bitmap.Config.ARGB_8888);
            session.copyToBitmap(output);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            if (deleteAfterLoaded && session != null)
            {
                session.release();
            }
        }
        return output;
    }

    public static Bitmap loadBitmap(String fileFullPath)
    {
        EngineImageInput session = openImageSession(fileFullPath, false);
        // Passing true releases the native session once its pixels are in the bitmap, so the
        // caller owns only the returned bitmap, which is null if the file could not be opened.
        return createBitmapFromSession(session, true);
    }
}
