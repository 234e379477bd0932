/*
 * Fetches a URL into a given file over HttpURLConnection, streams the body through copyStream and
 * then checks the file size. A result that is too small is fetched again by a recursive call. A
 * file that stays too small, or whose download hits an I/O error, is deleted and reported as null.
 */
package com.dorvavo.magclonerreader.downloaders.files;

import com.dorvavo.magclonerreader.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTools {
    private static final String TAG = "DownloadTools";
    private static final int MAX_RETRIES = 3;

    /**
     * Synchronized on the class, so only one download runs at a time across all callers. Returns f
     * on success and null on any handled failure.
     */
    public static synchronized File downloadFile(final File f, URL u, int retryNumber) {

        // Repair URLs whose double slash after the scheme was collapsed
        if (u.toString().contains("http:/cdn")) {
            try {
                u = new URL(u.toString().replace("http:/cdn", "http://cdn"));
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
                return null;
            }
        }

        // An existing file is reused, because the FileOutputStream below truncates it before
        // writing.
        if (!f.exists()) {
            boolean didCreateFile = false;
            try {
                didCreateFile = f.createNewFile();
            } catch (IOException e1) {
                Logger.error(TAG, "Unable to create new file");
                return null;
            }

            if (!didCreateFile) {
                Logger.error(TAG, "Unable to create new file");
                return null;
            }
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            try {
                connection.getContentLength();
                try (InputStream is = connection.getInputStream();
                     FileOutputStream fos = new FileOutputStream(f)) {
                    BufferedInputStream bis = new BufferedInputStream(is);

                    DownloadTools.copyStream(bis, fos);
                }
            } finally {
                connection.disconnect();
            }

            // Retry when the downloaded file is suspiciously small
            if (f.length() < 10 && retryNumber < MAX_RETRIES) {
                // With MAX_RETRIES at 3, a call that starts at 0 makes up to four attempts: after
                // retries 1, 2 and 3, a result still under 10 bytes is deleted.
                final File newFile = DownloadTools.downloadFile(f, u, retryNumber + 1);
                return newFile;
            } else if (f.length() < 10) {
                f.delete();
                return null;
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            Logger.error(TAG, "Error during download");
            f.delete();
            return null;

        } catch (ArrayIndexOutOfBoundsException e1) {
            e1.printStackTrace();
            Logger.error(TAG, "Error during download");
            return null;
        }
        return f;
    }


    /**
     * Copies until read returns 0 or -1. Errors are logged and passed on, so the caller does not
     * take a partial copy for a download.
     */
    public static void copyStream(BufferedInputStream is, OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len1 = 0;
            while ((len1 = is.read(buffer)) > 0) {
                os.write(buffer, 0, len1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(TAG, "Error during CopyStream");
            throw ex;
        }
    }
}
