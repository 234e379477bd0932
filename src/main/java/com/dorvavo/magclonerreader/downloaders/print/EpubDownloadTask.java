/*
 * Downloads an issue's epub file from its URL to the path IssueFiles gives, off the main thread,
 * and reports progress and the outcome to a listener. The constructor saves the issue to
 * IssueStore first. doInBackground then parses the URL, creates the parent folders and the file,
 * and streams the HTTP response into the file in 8 KB chunks while publishing fractional progress.
 * Any failure makes it return null. onPostExecute turns the returned file into onSuccess or
 * onFailure.
 */
package com.dorvavo.magclonerreader.downloaders.print;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvavo.magclonerreader.cache.IssueStore;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Takes no input, publishes Double progress fractions, and yields the written File, or null on any
 * failure.
 */
public class EpubDownloadTask extends AsyncTask<Void, Double, File> {

    private static final String EPUB_TAG = "EpubDownloader";
    private Context context;
    private  Issue issue;
    private EpubDownloadListener listener;

    public EpubDownloadTask(Context context, Issue issue, EpubDownloadListener listener) {
        this.context = context;
        this.issue = issue;
        this.listener = listener;
        // Runs on the constructing thread, so the issue is stored before execute is ever called.
        IssueStore.saveIssue(context, issue);
    }

    @Override
    protected File doInBackground(Void... params) {
        Logger.verbose(EPUB_TAG, "Downloading epub");
        String urlString = issue.getEpubUrl();
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Returns before any file is created, so the listener gets onFailure and nothing is
            // left on disk.
            return null;
        }

        File epubFile = new File(IssueFiles.getEpubPath(context, issue));
        InputStream is = null;
        FileOutputStream os = null;
        try {
            // mkdirs builds the whole folder chain. createNewFile leaves an existing file alone,
            // and the FileOutputStream opened below truncates it anyway.
            epubFile.getParentFile().mkdirs();
            epubFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            int lengthOfFile = conn.getContentLength();
            is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            os = new FileOutputStream(epubFile);

            int count;
            int fileDownloadTotal = 0;
            byte byteBuff[] = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; each pass writes exactly the
            // count bytes just read.
            while ((count = bis.read(byteBuff)) > 0) {
                fileDownloadTotal += count;
                // If the server sends no length, getContentLength() returns -1 and no progress is
                // published; with 4000 of 8000 bytes it is 0.5, a fraction and not a percent.
                if (lengthOfFile > 0) {
                    double percentCompleted = (double)fileDownloadTotal / (double) lengthOfFile;
                    publishProgress(percentCompleted);
                }
                os.write(byteBuff, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(EPUB_TAG, "Error during download");
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            Logger.error(EPUB_TAG, "Error during download");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally{
            try {
                if(is != null) {
                    is.close();
                }
                if(os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return epubFile;
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        super.onProgressUpdate(values);
        // publishProgress is always called with a single value, so only the first element is
        // forwarded.
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // A partly written file left after an error still means failure, because doInBackground
        // returned null in that case.
        if (file != null && file.exists()) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }

    public interface EpubDownloadListener {
        void onSuccess();
        void onProgress(double percentCompleted);
        void onFailure();
    }
}
