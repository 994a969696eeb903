// Stand-in for the support library's FileProvider, which Maven Central does not serve; only the
// getUriForFile call that IntentLauncher makes.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    /** Returns content://authority/path for the file, or throws when no provider declares the authority. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        // Unlike the library, this uses the absolute path and ignores configured roots.
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
