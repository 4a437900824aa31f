/*
 * Stand-in for an outside save-restoring helper that no registry serves. On the first start it
 * copies the saves that the app ships in its assets folder saves/ into the files directory,
 * keeping their relative paths, and remembers that, so a later start never overwrites the
 * player's progress.
 */
package com.savegame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SavesRestoring {

    private static final String TAG = "SavesRestoring";
    private static final String SAVES_DIR = "saves";
    private static final String K_RESTORED = "restored";

    public static void DoSmth(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (preferences.getBoolean(K_RESTORED, false)) {
            return;
        }
        AssetManager assets = activity.getAssets();
        try {
            for (String name : assets.list(SAVES_DIR)) {
                copy(assets, SAVES_DIR + "/" + name, new File(activity.getFilesDir(), name));
            }
        } catch (IOException e) {
            // Left unmarked, so the next start tries again.
            Log.e(TAG, "Can't restore saves", e);
            return;
        }
        preferences.edit().putBoolean(K_RESTORED, true).apply();
    }

    /** Copies an asset file, or an asset folder with all it holds (a folder lists children). */
    private static void copy(AssetManager assets, String assetPath, File target) throws IOException {
        String[] children = assets.list(assetPath);
        if (children.length > 0) {
            for (String child : children) {
                copy(assets, assetPath + "/" + child, new File(target, child));
            }
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
