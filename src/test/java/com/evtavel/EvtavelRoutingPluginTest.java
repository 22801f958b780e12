/*
 * Tests the routing plugin that sends requests for missing pages of the current v3 app to a
 * generated fallback page. Each test launches MainActivity and writes app 123's start page
 * 456.html, which has a head element. It then changes the current-app preference. setCurrentApp
 * waits for the refresh that this triggers on Cordova's thread pool. The assertions then pass file
 * URIs through the web view's resource API and compare what remapUri returns.
 */
package com.evtavel;

import static com.evtavel.MainActivityTest.appView;
import static com.evtavel.MainActivityTest.dataDir;
import static com.evtavel.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvtavelRoutingPluginTest {

    /**
     * appId picks the 123 directory under the data directory, startingPageId picks 456.html as the
     * fallback's template, and engine "v3" enables remapping.
     */
    private static final String V3_APP = "{\"appId\":123,\"startingPageId\":456,\"engine\":\"v3\"}";

    private MainActivity activity;
    private File appDir;
    private File fallback;

    @Before
    public void startAppWithStartPage() throws Exception {
        activity = MainActivityTest.launch();
        appDir = new File(dataDir(), "123");
        appDir.mkdirs();
        // The head tag is written in capitals and carries an attribute; the expected fallback
        // shows the base tag placed right after this opening tag.
        Files.writeString(new File(appDir, "456.html").toPath(), "<html><HEAD lang=\"en\"><title>App</title></head></html>");
        // The fallback's file name carries the starting page id, so each start page has its own
        // fallback.
        fallback = new File(appDir, ".evtavel-spa-fallback-456.html");
    }

    /** Stores fl_current_app_id, then lets the refresh that the plugin runs on the thread pool finish. */
    private void setCurrentApp(String value) throws InterruptedException {
        // Cordova's page-load timeout keeps one task of the pool busy, so only the new tasks are awaited.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) activity.getThreadPool();
        long submitted = pool.getTaskCount();
        long completed = pool.getCompletedTaskCount();
        prefs().edit().putString(MainActivity.EVTAVEL_CURRENT_APPID, value).apply();
        // Idling the main looper lets the preference change be delivered, which submits the
        // refresh task before the task count is read again.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the tasks added since the snapshot are awaited. For example, 5 submitted and 4
        // completed, with one new task, gives target 4 + 6 - 5 = 5.
        long target = completed + pool.getTaskCount() - submitted;
        // Polls for at most 500 × 10 ms = 5 s and does not fail on timeout; a refresh that is
        // still running shows up as a failed assertion instead.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < target; i++) {
            Thread.sleep(10);
        }
    }

    private static Uri remap(Uri uri) {
        return appView().getResourceApi().remapUri(uri);
    }

    private Uri page(String path) {
        return Uri.fromFile(new File(appDir, path));
    }

    private void assertUnmapped(Uri uri) {
        assertEquals(uri, remap(uri));
    }

    @Test
    public void missingV3PagesAreRemappedToBuiltFallback() throws Exception {
        setCurrentApp(V3_APP);

        // The base href points at the app directory with a trailing slash, so relative links in
        // the fallback resolve inside the app folder.
        assertEquals("<html><HEAD lang=\"en\"><base href=\"file://" + appDir.getPath() + "/\"><title>App</title></head></html>",
                Files.readString(fallback.toPath()));
        assertEquals(Uri.fromFile(fallback), remap(page("missing.html")));
        // Extensionless paths are remapped as well as .html ones.
        assertEquals(Uri.fromFile(fallback), remap(page("route/deep")));
    }

    @Test
    public void existingNonHtmlOutsideAndNonFileRequestsStayUnmapped() throws Exception {
        setCurrentApp(V3_APP);

        assertUnmapped(page("456.html"));
        assertUnmapped(page("missing.js"));
        // Missing pages of another app's directory (999) are left alone.
        assertUnmapped(Uri.fromFile(new File(dataDir(), "999/missing.html")));
        assertUnmapped(Uri.parse("https://localhost/123/missing.html"));
    }

    @Test
    public void nonV3AppsAndStartPagesWithoutHeadStayUnmapped() throws Exception {
        // With engine v2 nothing is remapped.
        setCurrentApp("{\"appId\":123,\"startingPageId\":456,\"engine\":\"v2\"}");
        assertUnmapped(page("missing.html"));

        Files.writeString(new File(appDir, "789.html").toPath(), "<html><body>No head</body></html>");
        // A start page with no head element gets no remap, and no fallback file is written for it.
        setCurrentApp("{\"appId\":123,\"startingPageId\":789,\"engine\":\"V3\"}");
        assertUnmapped(page("missing.html"));
        assertFalse(new File(appDir, ".evtavel-spa-fallback-789.html").exists());
    }

    @Test
    public void currentAppChangesArePickedUpLive() throws Exception {
        setCurrentApp(V3_APP);
        // Invalid JSON leaves the previous app's remapping in effect.
        setCurrentApp("not json");
        assertEquals(Uri.fromFile(fallback), remap(page("missing.html")));

        // An empty value turns remapping off.
        setCurrentApp("");
        assertUnmapped(page("missing.html"));

        setCurrentApp(V3_APP);
        // Deleting the fallback does not break remapping: the next remap writes the file again.
        assertTrue(fallback.delete());
        assertEquals(Uri.fromFile(fallback), remap(page("missing.html")));
        assertTrue(fallback.isFile());
    }

    @Test
    public void getCapabilitiesAnswersVersionAndFeatures_unknownActionIsNotHandled() throws Exception {
        CordovaPlugin plugin = appView().getPluginManager().getPlugin("EvtavelRoutingPlugin");
        final List<PluginResult> results = new ArrayList<>();
        // This callback keeps each PluginResult in the list instead of delivering it to the web
        // page.
        CallbackContext callback = new CallbackContext("EvtavelRoutingPlugin1", appView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };

        assertTrue(plugin.execute("getCapabilities", new JSONArray(), callback));
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        assertEquals("{\"version\":\"1.0.0\",\"features\":[\"v3-spa-fallback\"]}", results.get(0).getMessage());

        // remapUri is not an action, so execute returns false and sends no result.
        assertFalse(plugin.execute("remapUri", new JSONArray(), callback));
        assertEquals(1, results.size());
    }

    @Test
    public void destroyedPluginNoLongerFollowsCurrentApp() throws Exception {
        // After onDestroy, a later current-app change no longer turns remapping on.
        appView().getPluginManager().getPlugin("EvtavelRoutingPlugin").onDestroy();
        setCurrentApp(V3_APP);
        assertUnmapped(page("missing.html"));
    }
}
