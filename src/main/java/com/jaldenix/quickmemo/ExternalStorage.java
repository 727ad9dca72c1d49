package com.jaldenix.quickmemo;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the shared storage the app keeps its files on.
 */
public class ExternalStorage {
    /**
     * True when the primary shared storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * "sdCard" is the primary shared storage. "externalSdCard" is added only when a removable
     * card is mounted under /storage (looked for from Android 5, whose calls tell removable
     * volumes apart).
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<>();
        map.put("sdCard", Environment.getExternalStorageDirectory());

        File[] dirs = new File("/storage").listFiles();
        if (dirs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (File dir : dirs) {
                try {
                    if (Environment.isExternalStorageRemovable(dir)
                            && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                        map.put("externalSdCard", dir);
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    // not a storage volume
                }
            }
        }
        return map;
    }
}
