/*
 * Resolves the app's storage folders from the saved preference and the platform's files and cache
 * directories. moveStorageLocation saves the new location first and then copies the old tree on a
 * background thread, deleting the source once the copy succeeds, and reports through
 * StorageMoveListener. Because the preference changes before copying starts, getStorageRoot
 * already returns the new path while the move runs. moveCacheContentsToStorage separately renames
 * folders from the external cache into the storage root on its own thread.
 */
package com.dorvavo.magclonerreader.downloaders.storage;

import android.content.Context;

import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageManager {

    /**
     * Folder name under the storage root returned by getGalleriesDir.
     */
    public static final String GALLERIES_DIR = "galleries";
    /**
     * Folder under the external cache that moveCacheContentsToStorage leaves in place.
     */
    public static final String STORE_CACHE_DIR = "store_cache";
    protected static final String TAG = "StorageLocation";

    private static final String EXTERNAL_DATA_PATH = "/Android/data/";

    /**
     * During a copy, calls come from the background thread: onFilesCounted once, onFileCopied per
     * file, then onFinished or onFailed. If the source is empty, only onFinished is called. If the
     * target is the current location, onFinished is called on the caller's thread.
     */
    public interface StorageMoveListener {
        void onFilesCounted(int filesCount);
        void onFileCopied();
        void onFinished();
        void onFailed(Exception ex);
    }

    /**
     * Moves the stored files to a given new storage location and saves it as the current one.
     * Unless the new location is the app's files folder, the app's data path is appended to it.
     *
     * Copying runs on a background thread that reports progress to the listener.
     */
    public static void moveStorageLocation(Context context, final String newLocation, final StorageMoveListener listener) {
        final String currentLocation = AppPreferences.getStorageLocation(context);
        final File currentLocationFile = new File(currentLocation);
        String folder = "";

        // A location other than the files base dir that does not end in "/files" gets the app data
        // path appended; for example, "/storage/sdcard1" becomes
        // "/storage/sdcard1/Android/data/<package>/files/".
        if(!newLocation.equals(getFilesBaseDir(context).getPath()) && !newLocation.endsWith("/files")) {
            folder = EXTERNAL_DATA_PATH + context.getPackageName() + "/files/";
        }
        final File newLocationFile = new File(newLocation + folder);
        // The paths are compared in absolute form so that choosing the current location finishes
        // at once without copying.
        if(newLocationFile.getAbsoluteFile().equals(currentLocationFile.getAbsoluteFile())) {
            if(listener != null) {
                listener.onFinished();
            }
            return;
        }
        newLocationFile.mkdirs();
        AppPreferences.setStorageLocation(context, newLocationFile.getPath());
        copyStorageAsync(currentLocationFile, newLocationFile, listener);
    }

    /**
     * Returns null when there is no context or no storage root.
     */
    public static File getGalleriesDir(Context context) {
        if(context == null || getStorageRoot(context) == null) {
            return null;
        } else {
            return new File(getStorageRoot(context).getPath() + File.separator + GALLERIES_DIR);
        }
    }

    /**
     * Returns the File location of the File root to pass Downloaded Issues to.
     * @return File or null on failure
     */
    public static File getStorageRoot(Context context) {
        // The storage root is whatever path is saved in preferences.
        File issueDir = null;
        if(context != null) {
            try {
                issueDir = new File(AppPreferences.getStorageLocation(context));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return issueDir;
    }

    /**
     * Returns the File location of the /files/ folder for a given app.
     * @return File or null on failure
     */
    public static File getFilesBaseDir(Context context) {
        // Falls back to internal app storage when the platform gives no external files directory,
        // for instance when external storage is not mounted.
        File issueDir = null;
        if(context != null) {
            try {
                issueDir = context.getExternalFilesDir(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if(issueDir == null) {
                issueDir = context.getFilesDir();
            }
        }
        return issueDir;
    }

    /**
     * Returns the Cache File deletable location to store cached reader files to.
     * @return File or null on failure
     */
    public static File getStoreCacheDir(Context context) {
        File cacheDir = null;
        if(context != null) {
            try {
                cacheDir = new File(context.getExternalCacheDir(), STORE_CACHE_DIR);
                if(!cacheDir.exists())
                    cacheDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cacheDir;
    }

    /**
     * Returns the Cache directory for Share files.
     */
    public static File getShareDir(Context context) {
        // The "share" folder is created under the store cache on each call.
        File shareDir = new File(getStoreCacheDir(context), "/share/");
        shareDir.mkdirs();
        return shareDir;
    }

    /**
     * Only top-level directories are moved; plain files in the cache stay put. Each one keeps its
     * name under the storage root, so "<cache>/issue12" becomes "<root>/issue12".
     */
    public static void moveCacheContentsToStorage(final Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    File cacheDir = context.getExternalCacheDir();
                    String cacheDirPath = cacheDir.getPath();
                    String issueLocation = getStorageRoot(context).getPath();
                    File[] allFiles = cacheDir.listFiles();
                    if(allFiles != null) {
                        Logger.verbose(TAG, "Files found: " + allFiles.length);
                        for (File file : allFiles) {
                            if (file.isDirectory() && !file.getName().equals(STORE_CACHE_DIR)) {
                                try {
                                    Logger.verbose(TAG, "Moving file: " + file.getPath());
                                    String newLocation = file.getPath();
                                    newLocation = newLocation.replace(cacheDirPath, issueLocation);
                                    file.renameTo(new File(newLocation));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        t.start();
    }

    /**
     * The source is counted first so the listener can size its progress, then copied, then
     * deleted.
     */
    private static void copyStorageAsync(final File originalDir, final File newDir, final StorageMoveListener listener) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if(originalDir.list() != null && originalDir.list().length == 0) {
                        if(listener != null) {
                            listener.onFinished();
                        }
                    } else {
                        int filesToMove = countFiles(originalDir);
                        if(listener != null) {
                            listener.onFilesCounted(filesToMove);
                        }
                        copyRecursive(originalDir, newDir, listener);
                        // The source is deleted only when every file copy succeeded; a failed
                        // copy throws and is reported through onFailed.
                        deleteRecursive(originalDir);
                        if(listener != null) {
                            listener.onFinished();
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if(listener != null) {
                        listener.onFailed(ex);
                    }
                }
            }

        };
        t.start();
    }

    /**
     * Mirrors the source tree file by file. An IOException from a failed copy propagates up to
     * copyStorageAsync; other exceptions are only logged, and that file is skipped without
     * onFileCopied.
     */
    private static void copyRecursive(File sourceLocation, File targetLocation, StorageMoveListener listener) throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < sourceLocation.listFiles().length; i++) {

                copyRecursive(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]), listener);
            }
        } else {
            try {
                Logger.verbose(TAG, "Copying: " + sourceLocation.getPath() + " to " + targetLocation.getPath());
                if (!copyFile(sourceLocation, targetLocation)) {
                    throw new IOException("Copy failed: " + sourceLocation.getPath());
                }
                listener.onFileCopied();
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns false on any failure while opening, reading or writing, and true once the whole file
     * has been written. The finally block closes whatever was opened, including after the explicit
     * closes.
     */
    private static boolean copyFile(File src, File dst) throws IOException {

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }

        return true;
    }

    /**
     * Removes depth first. A folder's delete succeeds only once it is empty, so the folder is
     * removed at the end of its own recursive call, after its children.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                deleteRecursive(child);
            }
        fileOrDirectory.delete();
    }

    //Count the Files in a directory to give rough progress indication; folders are not counted.
    private static int countFiles(File file) {
        // For example, a folder with 2 files and a subfolder holding 3 files counts 5.
        int count = 0;
        for (File f : file.listFiles()) {
            if (f.isDirectory()) {
                count += countFiles(f);
            } else {
                count++;
            }
        }
        return count;
    }


}
