/*
 * Exposes a Cordova plugin whose execute method sends JavaScript action names to private handlers.
 * The handlers open URIs in other apps, keep a settings string in app-private storage, report the
 * first install time, and hand files in the external cache directory to viewers or share targets.
 * Most handlers answer at once through the CallbackContext they receive. File picking instead
 * keeps its callback open and stores it in a field until onActivityResult delivers the chosen
 * content URI. Reading and writing settings use the same file name, so readSettings returns what
 * the last successful writeSettings stored.
 */
package gg.dalbetix.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class IntentLauncher extends CordovaPlugin {

    /**
     * Holds the callback of the most recent openFile call for onActivityResult to answer; a second
     * pick before the first returns replaces it.
     */
    CallbackContext pickFileCallback = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("start")) {

            String package_name = args.getString(0);
            String uri_scheme = args.getString(1);

            this.start(package_name, uri_scheme, callbackContext);
            return true;
        } else if (action.equals("writeSettings")) {
            String data = args.getString(0);
            this.writeSettings(data, callbackContext);
            return true;
        } else if (action.equals("readSettings")) {
            this.readSettings(callbackContext);
            return true;
        } else if (action.equals("getInstallTime")) {
            this.getInstallTime(callbackContext);
            return true;
        } else if (action.equals("openFile")) {
            String mime = args.getString(0);
            this.openFile(mime, callbackContext);
            return true;
        } else if (action.equals("openImage")) {
            String b64 = args.getString(0);
            this.openImage(b64, callbackContext);
            return true;
        } else if (action.equals("shareFile")) {
            String filename = args.getString(0);
            String mime = args.getString(1);
            this.shareFile(filename, mime, callbackContext);
            return true;
        }
        return false;
    }

    private void start(String package_name, String uri_scheme, CallbackContext callbackContext) throws JSONException {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_scheme));

            // An empty package name leaves the intent implicit so any app handling the URI may
            // open it; otherwise only the named package is considered.
            if (!package_name.equals("")) {
                intent.setPackage(package_name);
            }

            final Context ctx = this.cordova.getActivity().getApplicationContext();
            // Checking resolution first turns "nothing can handle this" into the error callback
            // instead of the ActivityNotFoundException startActivity would throw.
            if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                this.cordova.getActivity().startActivity(intent);
                callbackContext.success();
            } else {
                callbackContext.error("no suitable app found");
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void writeSettings(String data, CallbackContext callbackContext) throws JSONException {
        final Context ctx = this.cordova.getActivity().getApplicationContext();

        String filename = "settings.dat";
        FileOutputStream outputStream;

        try {
            // MODE_PRIVATE without append replaces the previous contents, so each write stores
            // only the latest data.
            outputStream = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                outputStream.write(data.getBytes());
            } finally {
                // The inner finally closes the stream even when write fails, and the outer catch
                // then reports the failure.
                outputStream.close();
            }
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("unable to write setting file");
        }

    }


    private void openImage(String byte64, CallbackContext callbackContext) throws JSONException {

        final Context ctx = this.cordova.getActivity().getApplicationContext();

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Opens the image previously stored in the external cache directory
            String filename = "tmp.jpg";

            // getExternalCacheDir can return null when external storage is unavailable; the
            // resulting exception lands in the catch and becomes the error callback.
            String root = ctx.getExternalCacheDir().getAbsolutePath();
            String name = root + "/" + filename;

            // The FileProvider content URI, together with the read-grant flag, lets the viewer
            // read the file; the authority is the package name plus ".provider".
            Uri photoURI = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", new File(name));
            intent.setDataAndType(photoURI, "image/jpeg");
            ctx.startActivity(intent);

            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("unable to open image: " + e.getMessage());
        }
    }

    private void readSettings(CallbackContext callbackContext) throws JSONException {
        final Context ctx = this.cordova.getActivity().getApplicationContext();

        try {
            String filename = "settings.dat";
            // When the file does not exist yet, openFileInput throws and the catch answers success
            // with an empty string rather than an error.
            FileInputStream inputStream = ctx.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators and the lines are appended with no separator, so
            // stored "a\nb" reads back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();

            callbackContext.success(sb.toString());
        } catch (Exception e) {
            callbackContext.success("");
        }

    }

    private void getInstallTime(CallbackContext callbackContext) throws JSONException {
        final Context ctx = this.cordova.getActivity().getApplicationContext();
        try {
            // firstInstallTime is in milliseconds since the epoch and is sent as a decimal string.
            long firstInstallTime = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
            callbackContext.success(String.valueOf(firstInstallTime));
        } catch (Exception e) {
            callbackContext.error("unable to get installation time");
        }
    }

    private void shareFile(String filename, String mime, CallbackContext callbackContext) throws JSONException {
        final Context ctx = this.cordova.getActivity().getApplicationContext();

        try {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String root = ctx.getExternalCacheDir().getAbsolutePath();
            String name = root + "/" + filename;

            File file = new File(name);
            String basePath = new File(root).getCanonicalPath();
            // Canonical paths collapse ".." and symlinks. With cache root /c, "a/b.png" gives
            // /c/a/b.png and passes, while "../x" resolves outside /c and is rejected. The
            // appended separator also rejects a sibling such as /c2/x and an empty filename that
            // resolves to /c itself.
            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                callbackContext.error("unable to share file: invalid file name");
                return;
            }

            Uri uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(mime);

            Intent shareIntent = Intent.createChooser(intent, "share");
            // The chooser is a new intent, so it needs NEW_TASK again to start from the
            // application context.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(shareIntent);

            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("unable to share file: " + e.getMessage());
        }
    }




    protected boolean openFile(String mime, CallbackContext callbackContext) {

        Intent chooseFile = new Intent();
        chooseFile.setType(mime);

        chooseFile.setAction(Intent.ACTION_GET_CONTENT);

        // Keep the callback open until the chosen file arrives in onActivityResult
        PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
        // NO_RESULT with keepCallback tells Cordova the call is still pending, so the stored
        // callback can answer later.
        res.setKeepCallback(true);
        callbackContext.sendPluginResult(res);
        pickFileCallback = callbackContext;


        // Registers this plugin to receive the result; the same request code is matched in
        // onActivityResult.
        cordova.setActivityResultCallback(this);
        cordova.startActivityForResult(this, Intent.createChooser(chooseFile, "Select a file"), 1237709);

        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with this request code and RESULT_OK is answered, and the picked content
        // URI is returned as a string.
        if (requestCode == 1237709 && Activity.RESULT_OK == resultCode) {
            Uri uri = data.getData();

            pickFileCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, uri.toString()));
        }
    }

}
