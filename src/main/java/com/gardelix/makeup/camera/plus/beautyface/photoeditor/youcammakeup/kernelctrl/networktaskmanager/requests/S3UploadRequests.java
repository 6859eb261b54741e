/*
 * Uploads a file as multipart form data and signs the upload with an MD5 hex digest of the file
 * name, a fresh nonce, the region, the ttl and a fixed key. createRequest reads the current
 * brand's requestLocation and region once, when it is called, and passes requestLocation on as the
 * ttl. The returned provider then rebuilds the form on every get(), reading the file again and
 * drawing a new nonce each time. createParser decodes the reply into a BrandResponseMapper with
 * the Gson held by GsonBaseResponse.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.pf.common.utility.ThrowableUtils;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

public final class S3UploadRequests {

    private static final String TAG = "UploadFileToS3";
    private static final String KEY_ENC_STRING = "YOUR_SIGNING_KEY";
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    private static UrlBuilder buildRequest(File file,
                                           boolean isMaskFile,
                                           Integer ttl,
                                           String region,
                                           String filterId,
                                           String secretId){
        UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getFileUploadUrl());
        url.setContentType("multipart/form-data");
        // The nonce is drawn once per build and used for both the signature and the nonce
        // parameter, so the two always match.
        String nonce = generateNonce();
        try {
            // The whole file is read into memory. A read failure goes to the catch below and is
            // rethrown from get().
            url.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.getName());

            if (!isMaskFile) {
                url.addParameter("ttl", ttl);
            }
            if(!TextUtils.isEmpty(region)) {
                url.addParameter("region", region);
            }
            // The signed ttl text has to match what is sent. A mask file sends no ttl parameter
            // and signs an empty string in its place, while the region is signed even when it is
            // empty.
            url.addParameter("signature", md5Signature(
                    file.getName(),
                    nonce,
                    region,
                    (isMaskFile)?"" : String.valueOf(ttl)
                    ));
            url.addParameter("nonce", nonce);
            if(!TextUtils.isEmpty(filterId)) {
                url.addParameter("type", filterId);
            }
            if(!TextUtils.isEmpty(secretId)){
                url.addParameter("project", secretId);
            }
        } catch (Throwable t) {
            throw Objects.requireNonNull(ThrowableUtils.propagate(t));
        }
        Log.debug(TAG, "upload to S3 url=" + url.build());
        return url;
    }

    public static UrlProvider createRequest(File file,
                                            boolean isMaskFile,
                                            String filterId,
                                            String secretId) {
        // The brand is read when the provider is created, not when it runs, so a brand change made
        // afterwards does not reach this provider.
        int requestLocation = ConsultationModeUnit.getCurrentBrand().requestLocation();
        String region = ConsultationModeUnit.getCurrentBrand().getRegion();
        return createLazyRequest(
                file,
                requestLocation,
                region,
                isMaskFile,
                filterId,
                secretId);
    }

    private static UrlProvider createLazyRequest(File file,
                                                 Integer ttl,
                                                 String region,
                                                 boolean isMakeupZipFile,
                                                 String filterId,
                                                 String secretId) {
        return () -> buildRequest(file, isMakeupZipFile, ttl, region, filterId, secretId);
    }

    public static ResponseConverter<BrandResponseMapper> createParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<BrandResponseMapper>() {
        });
    }

    // Hex MD5 digest of the request fields followed by the signing key
    static String md5Signature(String fileName,
                               String nonce,
                               String region,
                               String ttl) {
        String code = "";
        // The fields are joined with no separator. For example, name a.jpg, nonce abc, region us
        // and ttl 30 give a.jpgabcus30 followed by the key. getBytes uses the platform default
        // charset.
        String strEnc = fileName + nonce + region + ttl + KEY_ENC_STRING;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(strEnc.getBytes());
            byte b[] = md.digest();

            int i;
            StringBuilder buf = new StringBuilder();
            for (byte aB : b) {
                i = aB;
                // Java bytes are signed, so -1 becomes 255 here. Values below 16 get a leading
                // zero, so 10 is written 0a and 255 is ff, giving two hex digits per byte and 32
                // characters for the 16-byte digest.
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            code = buf.toString();
        } catch (Exception e) {
            // On any failure, code stays empty and the request goes out with an empty signature.
            Log.error(TAG, "There is a error when MD5 encryption executes");
        }
        return code;
    }

    static String generateNonce() {
        // Produces ten letters with no digits, drawn with the shared SecureRandom. Passing start
        // and end of 0 with no character set leaves the range to the library.
        return RandomStringUtils.random(10, 0, 0, true, false, null, NONCE_RANDOM);
    }
}
