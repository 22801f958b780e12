package com.evtavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startInstallsWwwAndLoadsMaintenancePageFromDataDirectory() {
        MainActivity activity = launch();

        File dataDir = new File(activity.getFilesDir(), MainActivity.EVTAVEL_LOCAL_DIRECTORY);
        WebView webView = (WebView) MainActivity.getEngine().getView();
        assertEquals("file://" + dataDir.getPath() + "/maintenance.html", webView.getUrl());
        assertTrue(new File(dataDir, "maintenance.html").isFile());
        assertTrue(new File(dataDir, "default.js").isFile());
    }
}
