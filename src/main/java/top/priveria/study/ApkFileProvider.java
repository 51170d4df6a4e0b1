/*
 * Serves APK files from cacheDir/apk to other apps as read-only content URIs. uriFor runs in the
 * app: it checks the file and builds a URI that holds only the file's base name. When a URI comes
 * back, openFile and query pass it to resolve, which checks the segments and rebuilds the File
 * under apkDir. getType answers with the APK MIME type for every URI, and all write operations
 * throw.
 */
package top.priveria.study;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * 自更新专用只读 provider：只暴露 cacheDir/apk/* 下的 APK。
 * 只接受 {@code content://<pkg>.fileprovider/apk/<basename>} 这一种形态：
 *   - pathSegments 必须严格 ["apk", filename]，二段不能多不能少；
 *   - filename 拒绝 "..", "/", "\\" 等路径穿越字符；
 *   - uriFor 校验 canonicalPath 必须严格以 apkDir().canonicalPath 为前缀
 *     （额外拼一个 File.separator 防 "apk-evil" 绕过前缀判断）；
 *   - 只读（insert/update/delete 全抛 UnsupportedOperation，openFile 写权限打开即拒绝）。
 */
public class ApkFileProvider extends ContentProvider {

    /**
     * uriFor appends this to getPackageName() to form the authority, e.g.
     * "top.priveria.study.fileprovider".
     */
    public static final String AUTHORITY_SUFFIX = ".fileprovider";
    /**
     * Serves as both the cache subdirectory name and the required first URI segment, so changing
     * it changes both sides at once.
     */
    private static final String SUB_DIR = "apk";
    private static final String MIME_APK = "application/vnd.android.package-archive";

    /** cacheDir/apk 目录。 */
    private static File apkDir(Context ctx) {
        // Only builds the path; the directory is not created here.
        return new File(ctx.getCacheDir(), SUB_DIR);
    }

    /**
     * 给一个 apk 文件生成对外可读的 URI：
     * {@code content://<pkg>.fileprovider/apk/<filename>}。
     * 调用方传入的 {@link File} 必须位于 {@link #apkDir(Context)} 内、filename 不含 ".." / 路径分隔符；
     * 否则抛 IllegalArgumentException。
     */
    public static Uri uriFor(Context ctx, File apk) {
        if (ctx == null || apk == null) throw new IllegalArgumentException("参数为空");
        File dir = apkDir(ctx);
        String name = apk.getName();
        // The check runs on the bare name, so any name containing "..", even "app..apk", is
        // rejected.
        if (name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new IllegalArgumentException("非法文件名: " + name);
        }
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = apk.getCanonicalPath();
            // Canonical paths resolve ".." and symlinks before comparing. Adding the separator
            // means "/x/cache/apkold/a.apk" fails against "/x/cache/apk", and the directory itself
            // also fails.
            if (!filePath.startsWith(dirPath + File.separator)) {
                throw new IllegalArgumentException("文件不在 apk 缓存目录内");
            }
        } catch (IOException e) {
            // Canonicalisation errors become the same unchecked exception, so callers handle a
            // single type.
            throw new IllegalArgumentException("路径解析失败");
        }
        // Only the base name goes into the URI; resolve later finds the file directly inside
        // apkDir.
        return Uri.parse("content://" + ctx.getPackageName() + AUTHORITY_SUFFIX
                + "/" + SUB_DIR + "/" + name);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because apkDir is looked up from getContext on each call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing "w" ("w", "rw", "rwt", "wa") is refused; null or "r" opens
        // read-only.
        if (mode != null && mode.contains("w")) {
            throw new FileNotFoundException("只读 provider");
        }
        // resolve reports failures as IllegalArgumentException, not FileNotFoundException.
        File f = resolve(uri);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // No resolve call here, so even URIs that match no file report the APK type.
        return MIME_APK;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Resolving first makes a missing file throw instead of returning an empty cursor.
        File f = resolve(uri);
        // With a null projection, the cursor has the two standard OpenableColumns.
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Columns other than name and size get null; size is the byte length at query time.
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    /**
     * 把 URI 解析为 cacheDir/apk 下的实体文件，并校验路径合法。
     * 任意一项不通过都抛 IllegalArgumentException。
     */
    private File resolve(Uri uri) {
        if (uri == null) throw new IllegalArgumentException("uri 为空");
        List<String> segs = uri.getPathSegments();
        // Exactly two segments are allowed: "/apk/app.apk" passes, while "/apk" and
        // "/apk/sub/app.apk" fail.
        if (segs == null || segs.size() != 2 || !SUB_DIR.equals(segs.get(0))) {
            throw new IllegalArgumentException("非法 uri: " + uri);
        }
        String filename = segs.get(1);
        // Segments arrive decoded, so an encoded separator shows up here as a literal character
        // and is rejected.
        if (filename.contains("..") || filename.contains("/") || filename.contains("\\")) {
            throw new IllegalArgumentException("非法文件名: " + filename);
        }
        Context ctx = getContext();
        // getContext is null before the provider is attached.
        if (ctx == null) throw new IllegalArgumentException("context 为空");
        File f = new File(apkDir(ctx), filename);
        if (!f.exists()) throw new IllegalArgumentException("文件不存在: " + filename);
        return f;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused outright; the provider only exposes files the app already placed in
        // apkDir.
        throw new UnsupportedOperationException("只读 provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读 provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("只读 provider");
    }
}
