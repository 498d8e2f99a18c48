// Stand-in for AndroidX Core's FileProvider (not served here): a ContentProvider that shares files
// under the paths its <paths> XML (meta-data android.support.FILE_PROVIDER_PATHS) names, as
// content://<authority>/<path name>/<relative path>; only the members the app calls.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        // Takes the first matching root in XML order; AndroidX picks the longest one.
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String base = canonical(root.getValue());
            if (path.startsWith(base + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(path.substring(base.length() + 1), "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    // name -> directory, from the provider's paths XML (cache-path and files-path).
    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), META_DATA);
        if (xml == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
        try {
            for (int type = xml.next(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
                if (type != XmlResourceParser.START_TAG) continue;
                // Only cache-path and files-path are read; AndroidX also maps root-path and the
                // external-storage tags.
                File dir = "cache-path".equals(xml.getName()) ? context.getCacheDir()
                        : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
                if (dir == null) continue;
                String sub = xml.getAttributeValue(null, "path");
                roots.put(xml.getAttributeValue(null, "name"), sub == null ? dir : new File(dir, sub));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        } finally {
            xml.close();
        }
        return roots;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Every URI gets octet-stream here, unlike AndroidX, which derives the type from the file
     * extension.
     */
    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    /**
     * Gives null, unlike AndroidX, which returns the file's display name and size.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("No external updates"); }
}
