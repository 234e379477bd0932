package com.dorvavo.magclonerreader.downloaders.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the storage folders that issues can be moved to.
 */
public class StorageLocations {

    /**
     * From KitKat: the app's files folder on each mounted volume, the primary (internal) one first.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static ArrayList<String> getExternalDirs(Context context) {
        ArrayList<String> dirs = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                dirs.add(dir.getPath());
            }
        }
        return dirs;
    }

    /**
     * Before KitKat: the writable roots of the secondary (removable) volumes.
     */
    public static ArrayList<String> getExternalDirs() {
        ArrayList<String> dirs = new ArrayList<>();
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(File.pathSeparator)) {
                if (new File(path).canWrite()) {
                    dirs.add(path);
                }
            }
        }
        return dirs;
    }
}
