/*
 * Checks each IntentLauncher action end to end through a fresh IntentLauncherExample host. The
 * tests call exec and compare status ordinals and string messages. They also pop the intents the
 * shadow activity recorded to see what the plugin started. Within a test, results and callback ids
 * pile up in the host's lists, so later indexes count every earlier call.
 */
package gg.dalbetix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class IntentLauncherTest {

    /**
     * JUnit makes a new instance per test method, so each test gets its own host, activity and
     * result lists.
     */
    final IntentLauncherExample host = new IntentLauncherExample();

    static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // PluginResult keeps its status as an int, hence the ordinal comparison.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    Intent nextStarted() {
        // Each call pops one recorded intent; null means nothing further was started.
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void startOpensTheUriInAnAppThatHandlesIt() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=a")).setPackage("com.store");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.store";
        app.activityInfo.name = "Main";
        // The resolve info matches only this exact intent, including its package.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(market, app);

        assertResult(PluginResult.Status.OK, "OK", host.exec("start", "com.store", "market://details?id=a"));
        // filterEquals compares action, data, type, package, component and categories, and ignores
        // extras.
        assertTrue(market.filterEquals(nextStarted()));

        // With an empty package the intent no longer matches the registered app, so an error is
        // expected and nothing is started.
        assertResult(PluginResult.Status.ERROR, "no suitable app found", host.exec("start", "", "market://details?id=a"));
        assertNull(nextStarted());
    }

    @Test
    public void readSettingsGivesBackTheLastWrittenDataOnOneLine() {
        // Before any write, settings read back as an empty string.
        assertResult(PluginResult.Status.OK, "", host.exec("readSettings"));
        host.exec("writeSettings", "a=1\nb=2");
        // The newline is dropped: "a=1\nb=2" reads back as "a=1b=2".
        assertResult(PluginResult.Status.OK, "a=1b=2", host.exec("readSettings"));
        assertResult(PluginResult.Status.OK, "OK", host.exec("writeSettings", "c=3"));
        // The second write replaces the first rather than appending to it.
        assertResult(PluginResult.Status.OK, "c=3", host.exec("readSettings"));
    }

    @Test
    public void getInstallTimeGivesTheFirstInstallTime() {
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName())
                .firstInstallTime = 1700000000123L;
        assertResult(PluginResult.Status.OK, "1700000000123", host.exec("getInstallTime"));
    }

    @Test
    public void openFileKeepsTheCallbackUntilAFileIsPicked() {
        PluginResult pending = host.exec("openFile", "application/pdf");
        // NO_RESULT with keepCallback leaves the JavaScript callback registered for the later
        // answer.
        assertResult(PluginResult.Status.NO_RESULT, "No result", pending);
        assertTrue(pending.getKeepCallback());
        IntentForResult chooser = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(1237709, chooser.requestCode);
        // The started activity is a chooser that wraps the ACTION_GET_CONTENT intent in
        // EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());

        host.cordova.onActivityResult(1237709, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        // Index 1 because index 0 holds the pending result; the id matches the first call, so the
        // answer reaches that call's callback.
        assertResult(PluginResult.Status.OK, "content://docs/7", host.results.get(1));
        assertEquals("IntentLauncher1", host.callbackIds.get(1));

        host.exec("openFile", "*/*");
        host.cordova.onActivityResult(1237709, Activity.RESULT_CANCELED, null);
        // The three results are pending, picked and the second pending one, so a cancel with null
        // data sends nothing.
        assertEquals(3, host.results.size());
    }

    @Test
    public void openImageViewsTmpJpgThroughTheProvider() {
        assertResult(PluginResult.Status.OK, "OK", host.exec("openImage", ""));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals(host.provider.authority, view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/tmp.jpg"));

        // Without the provider, resolveContentProvider finds nothing and getUriForFile throws,
        // which the plugin reports as an error.
        shadowOf(host.activity.getPackageManager()).removeProvider(new ComponentName(host.provider.packageName, host.provider.name));
        assertTrue(host.exec("openImage", "").getStrMessage().startsWith("unable to open image: "));
    }

    @Test
    public void shareFileSendsACacheFileAndRefusesNamesOutsideTheCache() {
        assertResult(PluginResult.Status.OK, "OK", host.exec("shareFile", "report.pdf", "application/pdf"));
        // The started intent is a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the file.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(host.provider.authority, stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/report.pdf"));

        // "../x" would leave the cache directory, so it is refused before any activity starts.
        assertResult(PluginResult.Status.ERROR, "unable to share file: invalid file name", host.exec("shareFile", "../x", "text/plain"));
        assertNull(nextStarted());
    }

    @Test
    public void unknownActionIsInvalid() {
        // "launch" is not an action the plugin handles, and the expected answer is INVALID_ACTION
        // with the message "Invalid action".
        assertResult(PluginResult.Status.INVALID_ACTION, "Invalid action", host.exec("launch"));
    }
}
