/*
 * Read-only content provider that serves exported template files to other apps by content URI.
 * buildUri builds a URI from the authority, a FileType path prefix and a file name. UriConfig
 * registers one matcher pattern per FileType, using the constant's ordinal as its match code.
 * openFile checks the file name, maps the match code back to a FileType and resolves it to a local
 * path. Every other provider operation throws.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class TemplateProvider extends ContentProvider {
    public static Uri buildUri(FileType type, String fileName) {
        return Uri.parse("content://" + UriConfig.getAuthority() + "/" + type.path + fileName);
    }

    private static String getFilePath(Uri uri) {
        String fileName = uri.getLastPathSegment();
        // Match codes are ordinals, so values()[code] reverses the registration. Reordering the
        // enum constants changes which code maps to which type.
        FileType fileType = FileType.values()[UriConfig.matcher.match(uri)];

        switch (fileType) {
            case CONTENT_ZIP:
                return ShareLookTemplates.getLookFilePath(fileName);
            case SOURCE_IMAGE:
                return LookExporter.imagePath(fileName);
            case DETAILS_IMAGE:
                return LookExporter.lookDetailsPath(fileName);

            default:
                // All three constants have a case above, so this branch is reached only if a
                // FileType is added without one.
                throw new AssertionError("Dead code");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // This runs before any path is built, so a name that File would read as a path never
        // reaches the helpers.
        if (!isPlainFileName(uri.getLastPathSegment())) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode argument is ignored; every file opens read-only.
        return ParcelFileDescriptor.open(new File(getFilePath(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * getName returns the last path component, so any separator breaks the equality: "x/b.zip"
     * gives "b.zip" and is rejected. "." and ".." are checked separately because getName returns
     * them unchanged.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null
                && !fileName.isEmpty()
                && !".".equals(fileName)
                && !"..".equals(fileName)
                && new File(fileName).getName().equals(fileName);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only file access is served here: query, getType, insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up here; UriConfig loads on first use.
        return true;
    }

    public enum FileType {
        /**
         * Locale.US makes the lowercase result the same on every device, giving
         * "uri_content_zip/".
         */
        CONTENT_ZIP("URI_CONTENT_ZIP".toLowerCase(Locale.US) + "/"),
        DETAILS_IMAGE("URI_DETAILS".toLowerCase(Locale.US) + "/"),
        SOURCE_IMAGE("URI_USER_PHOTO".toLowerCase(Locale.US) + "/");

        private final String path;

        FileType(String path) {
            this.path = path;
        }

        /**
         * The authority comes from UriConfig, so registration reads the authority field that was
         * set just before the matcher.
         */
        void registerUri(UriMatcher matcher) {
            matcher.addURI(UriConfig.getAuthority(), path + "*", ordinal());
        }
    }

    private static final class UriConfig {
        /**
         * This is read from a string resource when the class initializes, so the app context from
         * Globals must exist before any URI is built or matched.
         */
        private static final String authority = Globals.getAppContext().getString(R.string.template_provider_authorities);
        private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Each file type is registered with its ordinal as the match code.
        static {
            // Static initializers run in textual order, so authority and matcher are both set
            // before this loop registers anything.
            for (FileType fileType : FileType.values()) {
                fileType.registerUri(matcher);
            }
        }

        static String getAuthority() {
            return authority;
        }
    }
}
