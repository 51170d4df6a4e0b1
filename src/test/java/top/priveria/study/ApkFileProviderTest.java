/*
 * Checks that the app's file provider gives content URIs only for existing files placed directly
 * in the cache's apk directory. Such a URI serves that file read-only, with its bytes, display
 * name, size and the package-archive MIME type. Each test writes small files under the activity's
 * cache through apk(), asks ApkFileProvider.uriFor for a URI, then drives the provider through the
 * activity's ContentResolver, as another app would. The second test covers the rejected shapes:
 * write modes, row changes, nested or sibling folders, missing files and paths outside apk.
 */
package top.priveria.study;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class ApkFileProviderTest extends AppHarness {

    private static final String BASE = "content://top.priveria.study.fileprovider/";

    /**
     * Creates dir under the cache directory, making parent folders as needed so nested paths like
     * apk/a work, and always writes the same five bytes so later content and size checks can
     * expect exactly 5.
     */
    private File apk(String dir, String name) throws Exception {
        File f = new File(new File(activity.getCacheDir(), dir), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4, 5});
        return f;
    }

    @Test
    public void servesTheCachedApkReadOnly() throws Exception {
        Uri uri = ApkFileProvider.uriFor(activity, apk("apk", "new.apk"));
        // The URI path mirrors the file's place under the cache, the folder apk and then the file
        // name, appended to the provider authority.
        assertEquals(BASE + "apk/new.apk", uri.toString());
        ContentResolver cr = activity.getContentResolver();
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, in.readAllBytes());
        }
        // Even with a null projection the query must return one row holding the display name and
        // the byte size.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("new.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", cr.getType(uri));
    }

    @Test
    public void refusesWritesBadUrisAndFilesOutsideTheApkDir() throws Exception {
        ContentResolver cr = activity.getContentResolver();
        Uri uri = ApkFileProvider.uriFor(activity, apk("apk", "new.apk"));
        // Both modes that include w fail with FileNotFoundException, so content opened through
        // this provider can only be read.
        assertThrows(FileNotFoundException.class, () -> cr.openFileDescriptor(uri, "w"));
        assertThrows(FileNotFoundException.class, () -> cr.openFileDescriptor(uri, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> cr.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> cr.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> cr.delete(uri, null, null));

        // These files do exist on disk, so the failures below come from where they sit, a
        // subfolder of apk and a sibling folder, while the third path names no file at all.
        apk("apk/a", "b.apk");
        apk("other", "new.apk");
        for (String bad : new String[]{"apk/a/b.apk", "other/new.apk", "apk/missing.apk"}) {
            assertThrows(bad, IllegalArgumentException.class,
                    () -> cr.query(Uri.parse(BASE + bad), null, null, null, null));
        }
        // uriFor itself refuses a folder whose name only starts with apk, the cache root reached
        // through ".", and a name containing two dots even inside apk.
        for (String[] outside : new String[][]{{"apk-evil", "x.apk"}, {".", "x.apk"}, {"apk", "a..b.apk"}}) {
            File f = apk(outside[0], outside[1]);
            assertThrows(f.getPath(), IllegalArgumentException.class, () -> ApkFileProvider.uriFor(activity, f));
        }
    }
}
