/*
 * Mirrors a tree of bundled assets onto the file system. copyAssetFolder creates the target
 * directory, then walks the asset listing. It recurses into entries that list children of their
 * own and streams every other entry through copyAsset. An IOException is caught by the
 * copyAssetFolder call it occurs in, so the rest of that folder's entries are skipped while parent
 * folders go on with their own remaining entries.
 */
package com.evtavel;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EvtavelHelper {

    private static final String TAG = "EvtavelHelper";

    private EvtavelHelper() {
    }

    /**
     * Copies the asset folder, sub-folders included, into the target directory, creating what is
     * missing. Files already there are overwritten; failures are only logged.
     */
    public static void copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            // mkdirs also creates missing parents; its false result when the directory already
            // exists is ignored, so repeated copies work.
            new File(toPath).mkdirs();
            for (String name : assetManager.list(fromAssetPath)) {
                String from = fromAssetPath + "/" + name;
                String to = toPath + "/" + name;
                String[] children = assetManager.list(from);
                // An entry counts as a folder only when it lists children, so an empty asset
                // folder is handled as a file.
                if (children != null && children.length > 0) {
                    copyAssetFolder(assetManager, from, to);
                } else {
                    copyAsset(assetManager, from, to);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Copying assets from " + fromAssetPath + " to " + toPath + " failed", e);
        }
    }

    private static void copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) throws IOException {
        // Try-with-resources closes both streams even when a read or write fails. FileOutputStream
        // truncates a file already at the target path.
        try (InputStream in = assetManager.open(fromAssetPath);
             OutputStream out = new FileOutputStream(toPath)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream, and only the bytes it reports are written,
            // since the last chunk is usually shorter than the buffer.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
