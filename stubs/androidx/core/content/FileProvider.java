/*
 * Stand-in for androidx.core's FileProvider (Google's repository is not reachable here). It reads
 * the <paths> resource named by the provider's android.support.FILE_PROVIDER_PATHS meta-data, maps
 * files under those roots to content://authority/name/relative-path and serves them back.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";
    private static final Map<String, Map<String, File>> ROOTS = new HashMap<>();

    private String authority;

    @Override
    public boolean onCreate() { return true; }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Unlike androidx's FileProvider, which throws a SecurityException here when the provider
        // is exported or does not grant URI permissions, this stub checks neither flag.
        super.attachInfo(context, info);
        authority = info.authority.split(";")[0];
        rootsFor(context, authority);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        for (Map.Entry<String, File> root : rootsFor(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (path.equals(rootPath) || path.startsWith(rootPath + File.separator)) {
                String relative = path.substring(rootPath.length()).replaceFirst("^/", "");
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(relative, "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private static synchronized Map<String, File> rootsFor(Context context, String authority) {
        Map<String, File> roots = ROOTS.get(authority);
        if (roots != null) return roots;
        roots = new LinkedHashMap<>();
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA)) {
            if (parser == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
            int type;
            while ((type = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (type != XmlResourceParser.START_TAG) continue;
                File base = baseFor(context, parser.getName());
                if (base == null) continue;
                String name = parser.getAttributeValue(null, "name");
                String path = parser.getAttributeValue(null, "path");
                File root = path == null ? base : new File(base, path);
                roots.put(name, root.getCanonicalFile());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        }
        ROOTS.put(authority, roots);
        return roots;
    }

    private static File baseFor(Context context, String tag) {
        switch (tag) {
            case "root-path": return new File("/");
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            case "external-path": return android.os.Environment.getExternalStorageDirectory();
            case "external-files-path": return context.getExternalFilesDir(null);
            case "external-cache-path": return context.getExternalCacheDir();
            default: return null;
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String encoded = uri.getEncodedPath();
        int split = encoded.indexOf('/', 1);
        String name = Uri.decode(encoded.substring(1, split));
        File root = rootsFor(getContext(), authority).get(name);
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        try {
            File file = new File(root, Uri.decode(encoded.substring(split + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator)) throw new SecurityException("Resolved path jumped beyond configured root");
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The projection argument is ignored, and both columns are always returned. androidx's
        // FileProvider returns only the requested columns when a projection is given.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return mime == null ? "application/octet-stream" : mime;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external updates"); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return fileFor(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
