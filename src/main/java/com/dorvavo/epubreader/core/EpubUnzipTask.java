/*
 * Unpacks an issue's zipped ePub into that issue's folder on a background thread, loads it with
 * EpubLoader and hands the result to the listener on the main thread. The result is null on any
 * handled failure. Unzipping happens only when the folder is missing or empty, so later runs reuse
 * the extracted files. The loaded EPub gets the folder path as its file location.
 */
package com.dorvavo.epubreader.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class EpubUnzipTask extends AsyncTask<Void, Void, EPub> {

    /**
     * Called on the main thread from onPostExecute. It receives null when the zip could not be
     * opened, when the ops folder or replica map was missing, or when loading threw an IOException
     * or XmlPullParserException.
     */
    public interface OnEpubLoadedListener{
        public void onEpubLoaded(EPub ePub);
    }

    private Context context;
    private OnEpubLoadedListener listener;
    private File zipFile;
    private Issue issue;

    public EpubUnzipTask(final Context context, final Issue issue, final File zipFile, OnEpubLoadedListener listener) {
        this.context = context;
        this.listener = listener;
        this.zipFile = zipFile;
        this.issue = issue;
    }

    @Override
    protected EPub doInBackground(Void... voids) {
        return loadEpub(voids);
    }

    @Override
    protected void onPostExecute(EPub ePub) {
        notifyListener(ePub);
    }

    protected EPub loadEpub(Void... voids) {
        EPub ePub = null;

        // the folder this issue's epub is unpacked into
        File unzippedEpub = IssueFiles.getEpubUnpackedDir(context, issue);

        // if it doesn't exist yet
        if(!unzippedEpub.exists() || unzippedEpub.listFiles().length <= 0) {
            // The zip is opened only when extraction is needed. A missing zip ends the load with
            // null before any folder is created.
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(zipFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            // if it doesn't exist yet
            if(!unzippedEpub.exists() || unzippedEpub.listFiles().length == 0) {
                // mkdirs also creates any missing parent folders. unzip gets the path with a
                // trailing slash so that each entry name can be appended as path + name.
                unzippedEpub.mkdirs();
                unzip(fileInputStream, unzippedEpub.getPath() + "/");
            }
        }
        // Loading runs whether or not this run extracted anything, so a folder unpacked earlier is
        // read directly.
        try {
            ePub = EpubLoader.loadEpub(unzippedEpub);
            if(ePub != null){
                ePub.setFileLocation(unzippedEpub.getPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return ePub;
    }

    protected void notifyListener(EPub ePub){
        // Runs the base onPostExecute before handing the result to the listener.
        super.onPostExecute(ePub);
        listener.onEpubLoaded(ePub);
    }

    /**
     * Streams each zip entry to path + entry name through a 1 KB buffer. An exception on one entry
     * is logged and the loop moves on to the next entry. An IOException while reading the next
     * entry header ends the run with false, and true is returned once the entries run out.
     */
    private boolean unzip(InputStream inputStream, String path) {
        boolean success = false;
        ZipInputStream zis = null;
        try {
            InputStream is = inputStream;
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;

            byte[] buffer = new byte[1024];
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                try { // one corrupt file is skipped without stopping the whole process

                    String filename = ze.getName();
                    File fmd = new File(path + filename);

                    // skip entries that would end up outside the target folder
                    if (!fmd.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                        // Entries whose canonical path is not inside the target folder are
                        // skipped. For example, a name such as ../x resolves to the folder's
                        // parent and is never written. The appended separator stops a sibling
                        // folder whose name merely begins with the same text from passing the
                        // check.
                        continue;
                    }

                    if (ze.isDirectory()) {
                        fmd.mkdirs();
                        continue;
                    }
                    // Need to make dir structure incase the files are in separate dirs
                    File parentDir = fmd.getParentFile();
                    // A zip need not contain separate directory entries, so each file's parent
                    // folder is created on demand.
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }

                    // If a write throws, the stream is still closed and that entry is then
                    // skipped by the catch below.
                    FileOutputStream fout = new FileOutputStream(path + filename);

                    try {
                        // read returns -1 at the end of the current entry, not the end of the zip,
                        // so this loop copies exactly one entry.
                        do {
                            count = zis.read(buffer);
                            if (count == -1) {
                                break;
                            }
                            fout.write(buffer, 0, count);
                        } while (true);
                    } finally {
                        fout.close();
                    }
                    zis.closeEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            zis.close();
            return true;
        } catch (IOException e) {
            Log.e("MainActivity", "Error unzipping html");
            e.printStackTrace();
            return success;
        } finally {
            // Closes the stream on the failure path too, and any exception from that close is
            // ignored.
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
