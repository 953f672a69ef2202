/*
 * Every open, whatever URI or mode is asked for, yields a read-only descriptor on
 * checked-update.apk in the app cache. This lets an install intent carry the content URI CHECKED
 * rather than a file path; checked(context) names that same file for the rest of the package.
 */
package club.obriro.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the installer, read-only, the one copy that UpdateSupport has checked; it serves no other file. */
public final class VerifiedUpdateProvider extends ContentProvider {

    static final Uri CHECKED = Uri.parse("content://club.obriro.demo.update/checked-update.apk");

    static File checked(Context context) {
        return new File(context.getCacheDir(), "checked-update.apk");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // ParcelFileDescriptor.open throws FileNotFoundException while the cached copy does not
        // exist, so a reader gets an error rather than an empty stream.
        return ParcelFileDescriptor.open(checked(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Nothing can be listed, added, removed or changed through this provider: these calls return
     * null or zero.
     */
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
