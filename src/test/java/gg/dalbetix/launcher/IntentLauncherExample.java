/*
 * Runs IntentLauncher in a Robolectric activity the way a Cordova app hosts it: a PluginManager
 * with the plugin registered, a proxy web view that records every result sent back, and a
 * FileProvider authority registered with the package manager. Calls go out through send, which
 * numbers each callback id, and their results land in the parallel results and callbackIds lists.
 * run reads the calls to make from a system property. For each call it sends it, drains the
 * activities that were started, answers pending requests with the picked URI when one is given,
 * and prints only the results that call produced.
 */
package gg.dalbetix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Example host: does the Cordova app's part for IntentLauncher and runs the calls given as
 * -Dcalls='[["action", args...], ...]' through PluginManager.exec, as the JavaScript bridge does.
 * -Dpicked=URI answers a pending openFile with that URI as the picker's RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentLauncherExample {

    /**
     * Field initializers run before the constructor body, so results and callbackIds already exist
     * when the proxy lambda captures them.
     */
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    final List<String> callbackIds = new ArrayList<>();
    final List<PluginResult> results = new ArrayList<>();
    final PluginManager pluginManager;
    final ProviderInfo provider = new ProviderInfo();
    /**
     * Pre-incremented in send, so the first call's callback id is "IntentLauncher1".
     */
    int calls = 0;

    public IntentLauncherExample() {
        // The web view's only part here is to take what the plugin sends back to JavaScript.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        // Both lists grow together, so index r in results matches index r in
                        // callbackIds.
                        results.add((PluginResult) args[0]);
                        callbackIds.add((String) args[1]);
                    }
                    return null;
                });
        List<PluginEntry> entries = new ArrayList<>();
        // The false onload flag leaves the plugin to be created on its first exec rather than at
        // init.
        entries.add(new PluginEntry("IntentLauncher", "gg.dalbetix.launcher.IntentLauncher", false));
        pluginManager = new PluginManager(webView, cordova, entries);
        // Must follow the PluginManager's construction, since the interface is handed that manager
        // here.
        cordova.onCordovaInit(pluginManager);
        // The provider that plugin.xml adds to the app's merged manifest.
        provider.packageName = activity.getPackageName();
        provider.name = "android.support.v4.content.FileProvider";
        // For package "gg.x" this gives authority "gg.x.provider", which the tests compare against
        // content URIs.
        provider.authority = provider.packageName + ".provider";
        // Registering the provider lets resolveContentProvider find the authority; the tests
        // remove it to make URI building fail.
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
    }

    /** Runs one call as cordova.exec(..., "IntentLauncher", action, args) does and returns the last result. */
    PluginResult exec(String action, Object... args) {
        // List.of rejects null elements, so callers cannot pass null arguments.
        send(action, new JSONArray(List.of(args)));
        // If the call sent nothing, this returns an earlier result, or throws when no result
        // exists yet.
        return results.get(results.size() - 1);
    }

    void send(String action, JSONArray args) {
        pluginManager.exec("IntentLauncher", action, "IntentLauncher" + ++calls, args.toString());
    }

    @Test
    public void run() throws Exception {
        JSONArray given = new JSONArray(System.getProperty("calls", "[]"));
        String picked = System.getProperty("picked");
        for (int c = 0; c < given.length(); c++) {
            JSONArray call = given.getJSONArray(c);
            int seen = results.size();
            // Removing element 0 leaves only the arguments in call; the action must be a string or
            // the cast fails.
            send((String) call.remove(0), call);
            IntentForResult started;
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                System.out.println("started " + describe(started.intent) + " request=" + started.requestCode);
                // Plain startActivity is recorded with request code -1, so those intents are
                // printed but not answered.
                if (picked != null && started.requestCode >= 0) {
                    cordova.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
                }
            }
            for (int r = seen; r < results.size(); r++) {
                PluginResult result = results.get(r);
                // getStatus returns the enum ordinal, which values() maps back to a status name.
                System.out.println(callbackIds.get(r) + " " + PluginResult.Status.values()[result.getStatus()]
                        + " " + result.getMessage() + " keepCallback=" + result.getKeepCallback());
            }
        }
    }

    static String describe(Intent intent) {
        // Recursing into EXTRA_INTENT prints a chooser's wrapped intent inside braces after the
        // chooser's own fields.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        return intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                + " package=" + intent.getPackage() + (stream == null ? "" : " stream=" + stream)
                + (inner == null ? "" : " {" + describe(inner) + "}");
    }
}
