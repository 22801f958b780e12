/*
 * Prepares the app's data directory and shared preferences, then starts the web view on the local
 * maintenance.html page. onCreate reads the NativeStorage preferences and refreshes user details
 * from the bundled default.js. On a first run or a version change it recopies the www assets into
 * EvtavelDataDir and resets the launch keys. It rebuilds fl_current_app_id from the default app
 * id, which EvtavelRoutingPlugin listens to, and applies any saved locale before loading the page.
 * After each page load, onMessage injects a script and a keyboard layout listener, and onResume
 * reloads a serialized map that the static write method stores in the files directory.
 */
package com.evtavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evtavel.enums.DeviceClassification;
import com.ravindu1024.utils.KeyboardUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On every create this may recopy www into EvtavelDataDir, rebuild fl_current_app_id, and then
 * load maintenance.html from the data directory.
 */
public class MainActivity extends CordovaActivity {

    // Define System prefs
    public static final String EVTAVEL_CURRENT_APPID    = "fl_current_app_id";
    /**
     * Overwritten on every onCreate with the "user" object from the bundled default.js asset.
     */
    public static final String EVTAVEL_USER_DETAILS     = "fl_user_details";
    /**
     * Stored as the string "true" or "false"; the first non-legacy page load reads it and resets
     * it to "false".
     */
    public static final String EVTAVEL_TRIGGER_ALERT    = "fl_trigger_alert";
    /**
     * Combined with fl_launch_page into fl_current_app_id; both are reset to "" when the installed
     * version differs from the stored one.
     */
    public static final String EVTAVEL_DEFAULT_APPID    = "fl_default_app_id";
    public static final String EVTAVEL_LAUNCH_PAGE      = "fl_launch_page";

    /**
     * Reset to the JSON string {"version": false} whenever the core files are recopied.
     */
    public static final String EVTAVEL_FRAMEWORK_VERSION = "fl_framework_version";

    /**
     * Folder name under getFilesDir(); EvtavelRoutingPlugin builds its per-app paths under the
     * same folder.
     */
    public static final String EVTAVEL_LOCAL_DIRECTORY = "EvtavelDataDir";
    /**
     * Holds the versionName from the last onCreate; an empty value means a first run.
     */
    public static final String EVTAVEL_APP_PV = "FLT_AppVersion";

    private JSONObject defaultJS;
    private HashMap<String, String> storedData;
    /**
     * Static, and set only at the end of onCreate, so getEngine returns null until the first
     * activity has loaded its page.
     */
    private static SystemWebViewEngine engine;
    private ExecutorService threadPool;
    /**
     * Widths at or above this count as tablets: 640 gives DEVICE_TABLET, while 639.5 gives
     * DEVICE_PHONE.
     */
    private static final int MINIMUM_TABLET_WIDTH_DP = 640;

    // Main handler
    private static Handler mainHandler;

    /**
     * Stays null until setApplicationMode is called.
     */
    private String applicationMode = null;

    private boolean wasOpened;

    private boolean wipCommandsProcessingFlag = false;

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 14 and later, apps targeting API 34 must pass an export flag when registering
        // a receiver for non-system broadcasts, so both checks must hold before the three-argument
        // overload is used.
        if (Build.VERSION.SDK_INT >= 34 && getApplicationInfo().targetSdkVersion >= 34) {
            return super.registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, because CordovaActivity creates cordovaInterface there.
        threadPool = cordovaInterface.getThreadPool();

        // EvtavelRoutingPlugin reads and listens to this same preferences file.
        SharedPreferences prefs = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        String currentVersionNumber;
        String storedVersionNumber = prefs.getString(EVTAVEL_APP_PV,"");
        // Reads from the APK's assets rather than the data directory, so it works even before
        // copyCoreFiles has run.
        setupUserDetails(prefs);
        UiChangeListener();

        String EVTAVEL_DATA_DIRECTORY   = getFilesDir().getPath()+"/"+EVTAVEL_LOCAL_DIRECTORY+"/";
        String launchPage               = EVTAVEL_DATA_DIRECTORY + "maintenance.html";

        PackageManager pm = this.getPackageManager();
        SharedPreferences.Editor editor = prefs.edit();

        if(pm != null) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                // Compared as a plain string, so any change in versionName, whether upgrade or
                // downgrade, triggers a recopy.
                currentVersionNumber = packageInfo.versionName;

                // If the app has been updated to a new version (or it's the first open), clear any previous app IDs
                if (storedVersionNumber.equals("") || !currentVersionNumber.equals(storedVersionNumber)) {
                    // Copy the core files and reset launch page, default app id and framework version
                    copyCoreFiles();
                    editor.putString(EVTAVEL_LAUNCH_PAGE, "");
                    editor.putString(EVTAVEL_DEFAULT_APPID, "");
                    editor.putString(EVTAVEL_FRAMEWORK_VERSION, "{\"version\": false}");
                }

                // The version is written on every launch, but apply() persists it in the
                // background.
                editor.putString(EVTAVEL_APP_PV, currentVersionNumber);
                editor.apply();
            } catch (PackageManager.NameNotFoundException e) {
                // When the package lookup fails, nothing is copied, the stored version stays as it
                // was, and the log shows "null".
                currentVersionNumber = null;
            }

            Log.i("Evtavel", "Version Name = " + currentVersionNumber);
        }

        // Set up default app id if its present
        String defaultAppId = prefs.getString(EVTAVEL_DEFAULT_APPID,"");

        // Set up fl_current_app_id to store the latest
        if (!defaultAppId.equals("")) {
            // Right after a version change both keys read back as "", since apply() updates the
            // in-memory preferences at once, so this block is skipped until the JS layer stores
            // new values.
            String evtavelLaunchPage = prefs.getString(EVTAVEL_LAUNCH_PAGE,"");
            // The values are inserted unquoted: a default id of 123 and a launch page of 456 give
            // {"appId" : 123,"legacy": 1,"startingPageId": 456}. These are JSON numbers, which the
            // routing plugin turns back into strings, and with no "engine" field the routing
            // plugin treats the app as non-V3.
            String currentAppPvValue = "{\"appId\" : " + defaultAppId + ",\"legacy\": 1,\"startingPageId\": "+evtavelLaunchPage+"}";
            // Rewriting this key fires EvtavelRoutingPlugin's preference listener, which then
            // re-reads the app paths.
            editor.putString(EVTAVEL_CURRENT_APPID, currentAppPvValue);
            editor.apply();
        }

        // Check for locale and update it if it exists
        String appLocale = prefs.getString("appLocale", "");

        // The saved value is used as a language code; it is applied to the default locale and the
        // resource configuration before the page is loaded.
        if (!appLocale.equals("")) {
            Locale locale = new Locale(appLocale);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        loadUrl(launchPage);
        // appView exists once super.onCreate has run, so the engine can be cached after the load
        // has started.
        MainActivity.engine = (SystemWebViewEngine) appView.getEngine();
    }

    // added this method to ensure that the system bars stay hidden
    public void UiChangeListener()
    {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Runs when the fullscreen flag is cleared, for example after a swipe
                        // reveals the bars, and puts back the immersive flags that hide both the
                        // status bar and the navigation bar.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new Handler is created on each resume; onResume runs on the main thread, so it is
        // bound to the main looper.
        MainActivity.mainHandler = new Handler();

        // read returns null when the file is missing or unreadable, and the empty map below stands
        // in; any map set earlier through setStoredData is replaced.
        this.storedData = read(this);

        if (this.storedData == null) {
            this.storedData = new HashMap<String, String>();
        }
    }

    @Override
    public void loadUrl(String url) {
        Log.d("Loading URL", "file://"+url);
        super.loadUrl("file://"+url);
    }

    /**
     * Unlike loadUrl, the URL is used exactly as given, with no scheme added.
     */
    public void loadURLCurrentWebView(String url) {
        appView.loadUrl(url);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // For this message, data is treated as the finished page's URL string.
        if (id.equals("onPageFinished")) {
            // The default script, used when no app is set or no other script applies, runs any
            // pending native page transition once deviceready fires.
            String javascript = "javascript:document.addEventListener('deviceready',function(){window.plugins.nativepagetransitions.executePendingTransition(function(){},function(){});});";

            SharedPreferences prefs = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            String jsonString = prefs.getString(EVTAVEL_CURRENT_APPID, "");

            Log.e("EVTAVEL", jsonString);

            if (!TextUtils.isEmpty(jsonString)) {

                // Attach link override only to legacy pages
                boolean isLegacy = ((String) data).matches(".*(page_).*(.html)");

                if (isLegacy) {
                    javascript = "javascript:" + linkOverride();
                } else {
                    // Check if we need to add the notification reciever callback
                    boolean triggerAlert = prefs.getString(EVTAVEL_TRIGGER_ALERT, "false").equals("true");

                    // The flag is cleared on every non-legacy page load, whether or not it was
                    // set, so the notification script is injected at most once per trigger.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(EVTAVEL_TRIGGER_ALERT, "false");
                    editor.apply();

                    if (triggerAlert) {
                        // If the asset cannot be read, this becomes a bare "javascript:" URL.
                        javascript = "javascript:" + readNotificationFile();
                    }
                }
            }

            // Layout bugfix. The listener added on the previous page load is removed first.
            KeyboardUtils.removeAllKeyboardToggleListeners();
            // addKeyboardToggleListener re-sizes the web view whenever the soft keyboard appears
            // or disappears.
            KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
                @Override
                public void onToggleSoftKeyboard(boolean isVisible) {
                    Log.d("keyboard", "keyboard visible: " + isVisible);

                    Rect r = new Rect();

                    //r will be populated with the coordinates of your view that area still visible.
                    appView.getView().getWindowVisibleDisplayFrame(r);

                    // This is the keyboard's height: a 2000px view with a visible frame 1200px
                    // tall gives 800, so customHeight becomes 1200 while the keyboard is shown.
                    // When it is hidden, customHeight is the full root height.
                    int heightDiff = appView.getView().getHeight() - (r.bottom - r.top);

                    // Get the size of the available screen.
                    int customHeight = isVisible ? appView.getView().getHeight() - heightDiff
                            : appView.getView().getRootView().getHeight();

                    // Setup the layout
                    appView.getView().layout(0, 0, appView.getView().getRootView().getWidth(),
                            customHeight);
                }
            });

            // The injected script runs only after the keyboard listener has been set up.
            appView.loadUrl(javascript);

            LOG.d("CordovaTest", "id = " + id + "data = " + data);
        }

        // The JS side can close the activity by sending the "exit" message.
        if ("exit".equals(id)) {
            finish();
        }
        return null;
    }

    /**
     * This function will copy the www folder from the assets
     * to the evtavel directory when the app is first opened or updated.
     */
    public void copyCoreFiles() {
        AssetManager assetManager = getAssets();
        String assetDir                 = "www";
        String EVTAVEL_DATA_DIRECTORY   = getFilesDir().getPath()+"/"+EVTAVEL_LOCAL_DIRECTORY;

        // The target path here has no trailing slash, unlike the one built in onCreate.
        EvtavelHelper.copyAssetFolder(assetManager, assetDir,EVTAVEL_DATA_DIRECTORY);
    }

    /**
     * This function will read the www/update_notifications.js asset
     * and return its contents.
     */
    public String readNotificationFile() {
        // get the text from the trigger file
        StringBuilder txt = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("www/update_notifications.js")));
            String mLine;
            // Lines are joined with no separators, so the script must work when written on a
            // single line.
            while ((mLine = reader.readLine()) != null)
            {
                txt.append(mLine);
            }
            reader.close();
        }
        //log the exception
        catch (IOException e) {
            // On a read error, any text collected so far is still returned.
            Log.e("ERROR file not found", "no update_notifications file");
        }

        //return the contents or a blank string
        return (txt.length() > 0 ? txt.toString() : "");
    }

    /**
     * This function reads the www/link_override.js asset, which is injected
     * into legacy pages, and returns its contents.
     */
    public String linkOverride() {
        // get the text from the link override file
        StringBuilder txt = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("www/link_override.js")));
            String mLine;
            while ((mLine = reader.readLine()) != null)
            {
                txt.append(mLine);
            }
            reader.close();
        }
        //log the exception
        catch (IOException e) {
            Log.e("ERROR file not found", "no update_notifications file");
        }
        //return the contents or a blank string
        return (txt.length() > 0 ? txt.toString() : "");
    }

    /**
     * Parses default.js as JSON and stores the "user" value in compact string form. A parse error,
     * or a missing "user" key that makes get() throw JSONException, is printed and leaves the
     * stored value as it was.
     */
    public void setupUserDetails(SharedPreferences prefs) {
        String json = loadJSONFromAsset("default");
        JSONObject defaultData;
        try {
            defaultData = new JSONObject(json);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(EVTAVEL_USER_DETAILS, defaultData.get("user").toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public static SystemWebViewEngine getEngine() {
        return MainActivity.engine;
    }

    public void setApplicationMode(String mode) {
        this.applicationMode = mode;
    }

    // function to load our default data from the assets folder
    public String loadJSONFromAsset(String assetFile) {
        String json = null;

        try {
            InputStream is = getAssets().open("www/"+assetFile+".js");

            // The buffer is sized by available(), filled with a single read call, and decoded as
            // UTF-8; any IOException is printed and returns null.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    public void setWipCommandsProcessingFlag(boolean wipCommandsProcessingFlag) {
        this.wipCommandsProcessingFlag = wipCommandsProcessingFlag;
    }

    public ExecutorService getThreadPool() {
        return this.threadPool;
    }

    public String getApplicationMode() { return applicationMode; }

    public JSONObject getDefaultJS() { return defaultJS; }

    public void setDefaultJS(JSONObject defaultJS) {
        this.defaultJS = defaultJS;
    }

    /**
     * Only the given width is checked; the caller decides its unit, which is compared against the
     * dp threshold.
     */
    public DeviceClassification getDeviceClassification(float screenWidth) {

        DeviceClassification dc = DeviceClassification.DEVICE_PHONE;

        if (screenWidth >= MINIMUM_TABLET_WIDTH_DP) {
            dc = DeviceClassification.DEVICE_TABLET;
        }

        return dc;
    }

    public HashMap<String, String> getStoredData() {
        return this.storedData;
    }

    public void setStoredData(HashMap<String, String> storedData) {
        this.storedData = storedData;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void setMainHandler(Handler mainHandler) {
        MainActivity.mainHandler = mainHandler;
    }

    // This function reads the stored local data and deserializes it into a HashMap
    private static HashMap<String, String> read(Context context) {
        HashMap<String, String> storedData = null;

        // Reads files/serlization/StoredData.srl. A missing file, a corrupt stream or an unknown
        // class is printed and returns null, which onResume replaces with an empty map.
        String filename = "StoredData.srl";
        File directory = new File(context.getFilesDir().getAbsolutePath() +  File.separator + "serlization");
        try (FileInputStream file = new FileInputStream(directory + File.separator + filename);
             ObjectInputStream input = new ObjectInputStream(file)) {
            // The cast is unchecked: the entries' types are not verified at this point.
            storedData = (HashMap) input.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return storedData;
    }

    // This function writes the given object serialized to the app's files directory
    public static void write(Context context, Object data) {

        File directory = new File(context.getFilesDir().getAbsolutePath() + File.separator + "serlization");
        // mkdirs() creates the folder on the first save; later writes overwrite the whole file.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String filename = "StoredData.srl";
        try (FileOutputStream file = new FileOutputStream(directory + File.separator + filename);
             ObjectOutput out = new ObjectOutputStream(file)) {
            // Objects that are not Serializable throw NotSerializableException, an IOException,
            // which is only printed, so the caller gets no failure signal.
            out.writeObject(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
