package com.evtavel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evtavel.util.CordovaMethod;
import com.evtavel.util.ReflectiveCordovaPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EvtavelRoutingPlugin — file:// URL remapping for V3 Evtavel apps.
 *
 * <p>Overrides remapUri so that HTML paths under the current app's data directory
 * which do not exist on disk are served from a prebuilt SPA fallback page. The
 * fallback is a copy of the app's <em>startingPageId</em> HTML with a
 * {@code <base href>} tag pointing at the app directory.
 */
public class EvtavelRoutingPlugin extends ReflectiveCordovaPlugin {

    /** Plugin semantic version reported by getCapabilities. */
    private static final String VERSION = "1.0.0";

    private static final String TAG = "EvtavelRoutingPlugin";

    /** SharedPreferences file holding the current app metadata JSON. */
    private static final String NATIVE_STORAGE_PREFS = "NativeStorage";

    /** Gated debug logging. */
    private static final boolean DEBUG = BuildConfig.DEBUG;

    /** True when the current app uses V3 "SPA-fallback" strategy (engine=v3). */
    private volatile boolean isV3App = false;

    /** Absolute path to the app's data directory (with trailing /). */
    private volatile String appBasePath = "";

    /** Absolute path to the source HTML page (startingPageId.html) for SPA fallback build. */
    private volatile String spaPageHtmlPath = "";

    /** Absolute path to the prebuilt SPA fallback HTML (.evtavel-spa-fallback-*.html). */
    private volatile String spaFallbackHtmlPath = "";

    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void pluginInitialize() {
        // Logging is gated on BuildConfig.DEBUG, which is true in this build, so raw preference
        // JSON and file paths reach logcat.
        if (DEBUG) Log.d(TAG, "pluginInitialize()");

        // This is the same "NativeStorage" file that MainActivity writes fl_current_app_id into.
        // It must be assigned before refreshFromPrefs, because the pooled task reads prefs.
        prefs = cordova.getActivity()
                .getApplicationContext()
                .getSharedPreferences(NATIVE_STORAGE_PREFS, Context.MODE_PRIVATE);

        // Seed the cache once (on the Cordova thread pool) from the current value.
        refreshFromPrefs("pluginInitialize");

        // Whenever fl_current_app_id is rewritten, refresh the cache so subsequent
        // remapUri calls reflect the new appId/startingPageId.
        //
        // SharedPreferences holds listeners weakly, so the listener is kept in a field.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                if (MainActivity.EVTAVEL_CURRENT_APPID.equals(key)) {
                    // Preference listeners are called on the main thread. The refresh is moved to
                    // the thread pool because it parses JSON and may write the fallback file.
                    refreshFromPrefs("onSharedPreferenceChanged");
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        if (DEBUG) Log.d(TAG, "Registered SharedPreferences listener for key " + MainActivity.EVTAVEL_CURRENT_APPID);
    }

    /**
     * Unregister the SharedPreferences listener when the plugin is torn down.
     */
    @Override
    public void onDestroy() {
        // prefs is null if pluginInitialize never ran. Clearing the field makes a second onDestroy
        // a no-op.
        if (prefs != null && prefsListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefsListener = null;
        }
        super.onDestroy();
    }

    /**
     * Parses fl_current_app_id on Cordova's thread pool and publishes the
     * results into the cached fields that remapUri reads.
     */
    private void refreshFromPrefs(final String source) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                refreshFromPrefsBlocking(source);
            }
        });
    }

    /**
     * Synchronous implementation of refreshFromPrefs. Reads SharedPreferences,
     * parses the JSON and may build the SPA fallback file. Refreshes run one at a
     * time, so the last one to run reads and publishes the newest value.
     */
    private synchronized void refreshFromPrefsBlocking(String source) {
        // An absent key returns "", which takes the cache-clearing branch below.
        String raw = prefs.getString(MainActivity.EVTAVEL_CURRENT_APPID, "");
        if (DEBUG) Log.d(TAG, "refreshFromPrefs(" + source + ") raw=" + raw);

        if (TextUtils.isEmpty(raw)) {
            // No app loaded yet — clear everything so remapUri bails out.
            isV3App = false;
            appBasePath = "";
            spaPageHtmlPath = "";
            spaFallbackHtmlPath = "";
            if (DEBUG) Log.d(TAG, "  → cache cleared: no fl_current_app_id value yet");
            return;
        }

        try {
            JSONObject json = new JSONObject(raw);
            String engineValue = json.optString("engine", "");
            // Only "v3" matches, in any letter case. A missing engine, or any other value, keeps
            // remapping off.
            boolean v3 = "v3".equalsIgnoreCase(engineValue);
            // appId may be a JSON number or a string. String.valueOf turns 123 into "123".
            String appId = json.has("appId") ? String.valueOf(json.get("appId")) : "";
            String startingPageId = json.has("startingPageId")
                    ? String.valueOf(json.get("startingPageId"))
                    : "";

            // With appId 123 and startingPageId 456 this gives ".../files/EvtavelDataDir/123/",
            // ".../123/456.html" and ".../123/.evtavel-spa-fallback-456.html".
            String evtavelDataDir = cordova.getActivity().getFilesDir().getPath()
                    + "/" + MainActivity.EVTAVEL_LOCAL_DIRECTORY + "/";

            String newAppBasePath = "";
            if (!appId.isEmpty()) {
                newAppBasePath = evtavelDataDir + appId + "/";
            }

            String newSpaPageHtmlPath = "";
            if (!appId.isEmpty() && !startingPageId.isEmpty()) {
                newSpaPageHtmlPath = evtavelDataDir + appId + "/" + startingPageId + ".html";
            }

            String newSpaFallbackHtmlPath = "";
            if (!appId.isEmpty() && !startingPageId.isEmpty()) {
                newSpaFallbackHtmlPath = evtavelDataDir + appId + "/.evtavel-spa-fallback-" + startingPageId + ".html";
            }

            // Build the SPA fallback HTML ahead of time for V3 apps.
            if (v3 && !newSpaFallbackHtmlPath.isEmpty()) {
                // The build runs before the new paths are published, so remapUri usually finds the
                // file ready. A failed build is ignored here and retried lazily in remapUri.
                buildSpaFallbackHtml(newSpaPageHtmlPath, newAppBasePath, newSpaFallbackHtmlPath);
            }

            // Publish the new state through the volatile fields.
            isV3App = v3;
            appBasePath = newAppBasePath;
            spaPageHtmlPath = newSpaPageHtmlPath;
            spaFallbackHtmlPath = newSpaFallbackHtmlPath;

            if (DEBUG) Log.d(TAG, "  → isV3App=" + isV3App
                    + " appBasePath=" + appBasePath
                    + " spaPageHtmlPath=" + spaPageHtmlPath
                    + " spaFallbackHtmlPath=" + spaFallbackHtmlPath);

            if (!isV3App && DEBUG) {
                Log.d(TAG, "  V3 SPA fallback INACTIVE — engine field missing or not 'v3' (got '"
                        + (engineValue.isEmpty() ? "<empty>" : engineValue) + "'). "
                        + "If this is a V3 app, check that the downloaded app JSON "
                        + "(default.js / API app-metadata response) "
                        + "includes an 'engine' field; maintenance.js reads it at "
                        + "install/update time.");
            }
        } catch (JSONException e) {
            // Nothing is cleared on a parse error, so remapUri keeps using the last good app.
            Log.w(TAG, "  refreshFromPrefs: JSON parse error, keeping previous cache: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // JS API
    // -------------------------------------------------------------------------

    /**
     * Return plugin capabilities so the JS layer can detect the plugin is installed.
     *
     * Response includes:
     * <ul>
     *   <li>{@code version} — the plugin {@link #VERSION}.</li>
     *   <li>{@code features} — list of capability flags.</li>
     * </ul>
     */
    @CordovaMethod
    private void getCapabilities(final CallbackContext callbackContext) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("version", VERSION);
        JSONArray features = new JSONArray();
        features.put("v3-spa-fallback");
        result.put("features", features);
        callbackContext.success(result);
    }

    // -------------------------------------------------------------------------
    // URL remapping interceptor
    // -------------------------------------------------------------------------

    /**
     * Redirects file:// requests for V3 app HTML pages that are missing on disk
     * to the prebuilt SPA fallback page. Returns null to leave the URI unchanged.
     */
    @Override
    public Uri remapUri(Uri uri) {
        // Returning null leaves the request to Cordova's normal loading.
        if (uri == null || !"file".equals(uri.getScheme())) {
            return null; // Let Cordova handle all non-file URIs.
        }

        // Non-V3 apps are never remapped.
        if (!isV3App) {
            return null;
        }

        // The cache is filled asynchronously; until it is complete, let Cordova's
        // normal file load proceed.
        if (appBasePath.isEmpty() || spaPageHtmlPath.isEmpty()) {
            // This also covers engine=v3 with a missing appId or startingPageId, which leaves
            // these paths empty.
            if (DEBUG) Log.d(TAG, "  → null: cache is incomplete (appBasePath="
                    + appBasePath + " spaPageHtmlPath=" + spaPageHtmlPath + ")");
            return null;
        }

        String path = uri.getPath();
        if (path == null) {
            if (DEBUG) Log.d(TAG, "  → null: uri.getPath() returned null");
            return null;
        }

        // Only remap paths under the app's data directory.
        if (!path.startsWith(appBasePath)) {
            if (DEBUG) Log.d(TAG, "  → null: path not under appBasePath (path=" + path + ")");
            return null;
        }

        // Only touch HTML file requests (or paths without an extension).
        int slashIdx = path.lastIndexOf('/');
        String last = (slashIdx >= 0) ? path.substring(slashIdx + 1) : path;
        int dotIdx = last.lastIndexOf('.');
        if (dotIdx >= 0) {
            String ext = last.substring(dotIdx + 1).toLowerCase();
            if (!"html".equals(ext) && !"htm".equals(ext)) {
                if (DEBUG) Log.d(TAG, "  → null: non-HTML extension '" + ext + "' (last=" + last + ")");
                return null;
            }
        }

        // Real files are served as they are.
        File f = new File(path);
        // isFile is false for directories, so a directory path falls through to the fallback.
        if (f.isFile()) {
            if (DEBUG) Log.d(TAG, "  → null: real file exists on disk");
            return null;
        }

        // Make sure the fallback page exists, building it on demand if needed.
        File fallbackFile = new File(spaFallbackHtmlPath);
        // This covers an earlier failed build or a deleted fallback. It does file I/O on whatever
        // thread calls remapUri.
        if (!fallbackFile.isFile()) {
            if (DEBUG) Log.d(TAG, "  fallback missing on disk, rebuilding lazily...");
            // If the build fails, leave the original URL unchanged.
            if (!buildSpaFallbackHtml(spaPageHtmlPath, appBasePath, spaFallbackHtmlPath)) {
                if (DEBUG) Log.d(TAG, "  → null: SPA fallback build failed (source=" + spaPageHtmlPath + ")");
                return null;
            }
        }

        // Remap the request to the fallback page.
        Uri remapped = Uri.fromFile(fallbackFile);
        if (DEBUG) Log.d(TAG, "  → REMAP to " + remapped + " (path='" + path + "', isDir=" + f.isDirectory() + ")");
        return remapped;
    }

    // -------------------------------------------------------------------------
    // SPA fallback builder
    // -------------------------------------------------------------------------

    /**
     * Builds the SPA fallback HTML from the {@code startingPageId} page by injecting
     * a {@code <base href>} tag pointing at the app data dir right after the opening
     * {@code <head>} tag. The output is written atomically (tmp + move). Builds run
     * one at a time, as they share the tmp file.
     */
    private synchronized boolean buildSpaFallbackHtml(String sourcePath, String baseHrefPath, String targetPath) {
        try {
            byte[] sourceBytes = Files.readAllBytes(Paths.get(sourcePath));
            String html = new String(sourceBytes, StandardCharsets.UTF_8);

            // Find insertion point: after the opening <head> tag
            int headStart = indexOfIgnoreCase(html, "<head");
            if (headStart < 0) {
                Log.w(TAG, "  buildSpaFallbackHtml: no <head> tag in " + sourcePath);
                return false;
            }
            // Insert after the '>' that closes the tag, so the tag's attributes stay intact.
            int headEnd = html.indexOf('>', headStart);
            if (headEnd < 0) {
                Log.w(TAG, "  buildSpaFallbackHtml: <head> tag not closed in " + sourcePath);
                return false;
            }

            String baseTag = "<base href=\"file://" + baseHrefPath + "\">";
            String injected = html.substring(0, headEnd + 1)
                    + baseTag
                    + html.substring(headEnd + 1);

            Path target = Paths.get(targetPath);
            // Atomic write: tmp + move
            Path tmp = Paths.get(targetPath + ".tmp");
            Files.write(tmp, injected.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, target,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);

            if (DEBUG) Log.d(TAG, "  buildSpaFallbackHtml: wrote " + targetPath
                    + " (" + injected.length() + " bytes, base=" + baseTag + ")");
            return true;
        } catch (IOException e) {
            Log.w(TAG, "  buildSpaFallbackHtml: IO error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns -1 when the needle is longer than the haystack, because max is then negative.
     * Example: "<HTML><HEAD>" with "<head" gives 6.
     */
    private static int indexOfIgnoreCase(String haystack, String needle) {
        int max = haystack.length() - needle.length();
        for (int i = 0; i <= max; i++) {
            if (haystack.regionMatches(true, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }
}
