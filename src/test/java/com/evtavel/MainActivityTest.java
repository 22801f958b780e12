/*
 * Robolectric tests of MainActivity's start-up and runtime behaviour. The static helpers here are
 * also used by the routing-plugin and screen tests. Each launch drives a fresh activity through
 * its whole start-up. Tests observe the NativeStorage shared preferences, the www copy under the
 * files directory, and the URL last loaded into the engine's web view. When a test launches more
 * than once, its later launches see the preferences and files left by the earlier ones.
 */
package com.evtavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the lifecycle from create through resume and makes the activity visible,
        // with the same launcher intent a home-screen tap sends.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static SharedPreferences prefs() {
        // NativeStorage is the preferences file the activity reads and writes its evtavel keys in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
    }

    static File dataDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), MainActivity.EVTAVEL_LOCAL_DIRECTORY);
    }

    static CordovaWebView appView() {
        // The engine is reached statically, so this reflects the most recently launched activity.
        return MainActivity.getEngine().getCordovaWebView();
    }

    static String loadedUrl() {
        return ((WebView) MainActivity.getEngine().getView()).getUrl();
    }

    static String asset(String name) throws Exception {
        // Reads the bundled asset as it ships, to compare with installed or injected copies.
        return new String(RuntimeEnvironment.getApplication().getAssets().open("www/" + name).readAllBytes(), "UTF-8");
    }

    @Test
    public void startInstallsWwwAndLoadsMaintenancePageFromDataDirectory() {
        launch();

        // The maintenance page is loaded from the installed copy in the data directory, not from
        // android_asset.
        assertEquals("file://" + dataDir().getPath() + "/maintenance.html", loadedUrl());
        assertTrue(new File(dataDir(), "maintenance.html").isFile());
        assertTrue(new File(dataDir(), "default.js").isFile());
    }

    @Test
    public void firstStartAndVersionChangeReinstallAndReset_sameVersionKeepsAll() throws Exception {
        launch();
        SharedPreferences prefs = prefs();
        assertEquals("1.0.0", prefs.getString(MainActivity.EVTAVEL_APP_PV, null));
        // A first start seeds the launch page and default app id as empty strings.
        assertEquals("", prefs.getString(MainActivity.EVTAVEL_LAUNCH_PAGE, null));
        assertEquals("", prefs.getString(MainActivity.EVTAVEL_DEFAULT_APPID, null));
        assertEquals("{\"version\": false}", prefs.getString(MainActivity.EVTAVEL_FRAMEWORK_VERSION, null));

        File page = new File(dataDir(), "maintenance.html");
        Files.writeString(page.toPath(), "changed");
        prefs.edit().putString(MainActivity.EVTAVEL_DEFAULT_APPID, "7").apply();
        launch();
        // A launch with the same stored version keeps edited files and preference values.
        assertEquals("changed", Files.readString(page.toPath()));
        assertEquals("7", prefs.getString(MainActivity.EVTAVEL_DEFAULT_APPID, null));

        // A stored version that differs from the app's own triggers a reinstall: asset files are
        // copied over again, the default app id is reset, and the current version is stored.
        prefs.edit().putString(MainActivity.EVTAVEL_APP_PV, "0.9.0").apply();
        launch();
        assertEquals(asset("maintenance.html"), Files.readString(page.toPath()));
        assertEquals("", prefs.getString(MainActivity.EVTAVEL_DEFAULT_APPID, null));
        assertEquals("1.0.0", prefs.getString(MainActivity.EVTAVEL_APP_PV, null));
    }

    @Test
    public void everyStartStoresUserOfDefaultJs() {
        prefs().edit().putString(MainActivity.EVTAVEL_USER_DETAILS, "stale").apply();
        launch();
        // Each launch overwrites any stored user details with the empty user.
        assertEquals("{\"id\":\"\",\"name\":\"\"}", prefs().getString(MainActivity.EVTAVEL_USER_DETAILS, null));
    }

    @Test
    public void startWritesCurrentAppOnlyWithDefaultAppId() {
        launch();
        // With an empty default app id, no current-app value is written.
        assertFalse(prefs().contains(MainActivity.EVTAVEL_CURRENT_APPID));

        prefs().edit().putString(MainActivity.EVTAVEL_DEFAULT_APPID, "12")
                .putString(MainActivity.EVTAVEL_LAUNCH_PAGE, "34").apply();
        launch();
        // With a default app id, the current-app value carries appId as a number, legacy 1 and the
        // launch page as startingPageId.
        assertEquals("{\"appId\" : 12,\"legacy\": 1,\"startingPageId\": 34}",
                prefs().getString(MainActivity.EVTAVEL_CURRENT_APPID, null));
    }

    @Test
    public void startAppliesStoredLocale() {
        prefs().edit().putString("appLocale", "fr").apply();
        MainActivity activity = launch();
        assertEquals("fr", Locale.getDefault().getLanguage());
        // Both the JVM default locale and the activity's resource configuration take the stored
        // language.
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void resumeReadsStoredData_emptyWithoutFile() {
        // Without a stored data file, getStoredData returns an empty map.
        assertEquals(new HashMap<String, String>(), launch().getStoredData());

        HashMap<String, String> data = new HashMap<>();
        data.put("token", "abc");
        // write stores the map, and the next launch reads it back on resume.
        MainActivity.write(RuntimeEnvironment.getApplication(), data);
        assertEquals(data, launch().getStoredData());
    }

    @Test
    public void receiverIsRegisteredExportedAndGetsBroadcast() {
        MainActivity activity = launch();
        final List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        activity.registerReceiver(receiver, new IntentFilter("com.evtavel.PING"));
        activity.sendBroadcast(new Intent("com.evtavel.PING"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.evtavel.PING"), received);
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == receiver) {
                // Only the test's own receiver is checked, and its flags must include
                // RECEIVER_EXPORTED.
                assertEquals(Context.RECEIVER_EXPORTED, wrapper.flags & Context.RECEIVER_EXPORTED);
            }
        }
    }

    @Test
    public void systemBarsAreHiddenAgainWhenFullscreenDrops() {
        View decorView = launch().getWindow().getDecorView();
        // Visibility 0 stands for the system bars coming back; the activity must set all six
        // immersive flags again.
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                decorView.getSystemUiVisibility());
    }

    @Test
    public void finishedPageGetsScriptOfItsKind() throws Exception {
        launch();
        String defaultScript = "javascript:document.addEventListener('deviceready',function(){window.plugins.nativepagetransitions.executePendingTransition(function(){},function(){});});";
        // The script's javascript: URL is loaded into the web view, so loadedUrl shows which
        // script the page got. With no current app, page_12 gets the default transition script.
        appView().getPluginManager().postMessage("onPageFinished", "file:///app/page_12.html");
        assertEquals(defaultScript, loadedUrl());

        prefs().edit().putString(MainActivity.EVTAVEL_CURRENT_APPID, "{\"appId\": 12}")
                .putString(MainActivity.EVTAVEL_TRIGGER_ALERT, "true").apply();
        // Once app 12 is current, its own page_12 gets link_override.js.
        appView().getPluginManager().postMessage("onPageFinished", "file:///app/page_12.html");
        // Newlines are removed because the script is loaded as a single-line javascript: URL.
        assertEquals("javascript:" + asset("link_override.js").replace("\n", ""), loadedUrl());
        appView().getPluginManager().postMessage("onPageFinished", "file:///app/index.html");
        // index.html with the alert trigger set gets update_notifications.js, and the trigger is
        // reset to "false".
        assertEquals("javascript:" + asset("update_notifications.js").replace("\n", ""), loadedUrl());
        assertEquals("false", prefs().getString(MainActivity.EVTAVEL_TRIGGER_ALERT, null));
        appView().getPluginManager().postMessage("onPageFinished", "file:///app/index.html");
        // With the trigger reset, index.html falls back to the default script.
        assertEquals(defaultScript, loadedUrl());
    }

    /** Robolectric's web view keeps no frame: this one records the frame that layout gives it. */
    @Implements(WebView.class)
    public static class ShadowLaidOutWebView extends ShadowWebView {
        /**
         * Holds the last frame passed to setFrame, so a test can read the web view's laid-out
         * bounds.
         */
        final Rect frame = new Rect();

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            frame.set(left, top, right, bottom);
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowLaidOutWebView.class)
    public void keyboardRelaysOutWebViewToVisibleHeight() {
        launch();
        appView().getPluginManager().postMessage("onPageFinished", "file:///app/index.html");
        View root = appView().getView().getRootView();
        ShadowLaidOutWebView webView = Shadow.extract(appView().getView());

        // Robolectric's visible display frame is the display's size: the keyboard takes 200 px of it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() - 200);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // With the keyboard up, the web view's frame ends 200 px above the root's bottom.
        assertEquals(new Rect(0, 0, root.getWidth(), root.getHeight() - 200), webView.frame);

        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight());
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // Once the keyboard is gone, the frame covers the full root again.
        assertEquals(new Rect(0, 0, root.getWidth(), root.getHeight()), webView.frame);
    }

    @Test
    public void exitMessageFinishesActivity() {
        MainActivity activity = launch();
        appView().getPluginManager().postMessage("exit", null);
        // The "exit" plugin message finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadUrlCurrentWebViewLoadsIntoRunningWebView() {
        launch().loadURLCurrentWebView("file:///android_asset/www/maintenance.html");
        assertEquals("file:///android_asset/www/maintenance.html", loadedUrl());
    }
}
