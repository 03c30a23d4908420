/*
 * In this stub getUriForFile matches only external-path entries. androidx's FileProvider also maps
 * files-path, cache-path and the other root types, so a file under getFilesDir() fails here even
 * if the paths XML had such an entry.
 */
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for androidx's FileProvider, which Maven Central does not serve: getUriForFile only,
 * for the external-path roots of the paths XML that the provider's meta-data names.
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo provider = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (provider == null) {
            throw new IllegalArgumentException("No provider with authority " + authority);
        }
        XmlResourceParser paths = provider.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        if (paths == null) {
            throw new IllegalArgumentException("No android.support.FILE_PROVIDER_PATHS meta-data for " + authority);
        }
        try {
            String path = file.getCanonicalPath();
            for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
                if (type != XmlPullParser.START_TAG || !"external-path".equals(paths.getName())) {
                    continue;
                }
                String sub = paths.getAttributeValue(null, "path");
                String root = new File(Environment.getExternalStorageDirectory(), sub == null ? "" : sub).getCanonicalPath();
                if (path.startsWith(root + "/")) {
                    String name = paths.getAttributeValue(null, "name");
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.substring(root.length() + 1), "/")).build();
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }
}
