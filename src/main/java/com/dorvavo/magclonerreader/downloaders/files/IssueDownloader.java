/*
 * Downloads an issue's files (page images, video, audio and HTML) into the issue's local folder
 * and returns the saved path or an error string. Each public method works out a final and a
 * temporary file name and passes them to downloadFile. downloadFile skips the network when the
 * final file already holds more than 5 bytes; otherwise it fetches into the temp file through
 * DownloadTools and renames it. Pages can also get a JPEG copy, decoded at scale 4, in a
 * low-resolution folder. A custom issue changes the page-number width and supplies the Issue
 * through getIssue.
 */
package com.dorvavo.magclonerreader.downloaders.files;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class IssueDownloader {

    private static final String TAG = "FileDownloader";

    private BitmapDecoder bitmapLoader;

    public Issue issue;
    /**
     * Set only by the CustomIssue constructor; when present, page file names have five digits.
     */
    private CustomIssue customIssue;

    public IssueDownloader(final Issue issue) {
        this.issue = issue;
        bitmapLoader = new BitmapDecoder();
    }

    public IssueDownloader(final CustomIssue customIssue) {
        this.customIssue = customIssue;
        this.issue = this.customIssue.getIssue();
        bitmapLoader = new BitmapDecoder();
    }

    /**
     * Returns the saved file path or an error string, and callers must tell the two apart.
     */
    public String downloadPage(final Context context, final int page, final String size, final boolean createLowRes) {
        if (page < 0) return "Wrong page number";
        int fileNameLength = 4;
        String pageNo = "0000";
        if (customIssue != null) {
            fileNameLength = 5;
            pageNo = "00000";
        }
        // Prepends zeros and keeps the last digits: page 7 gives 0007.bin, or 00007.bin for a
        // custom issue.
        pageNo = pageNo + page;
        pageNo = pageNo.substring(pageNo.length() - fileNameLength, pageNo.length());
        final String fileName = pageNo + ".bin";
        final String tempFileName = pageNo + ".tmp";

        return downloadFile(context, fileName, tempFileName, size, false, createLowRes, 0, "");
    }

    public String downloadVideo(final Context context, final String url) {
        Logger.verbose("ImageDownloader.downloadVideo", "Downloading Video: " + url);
        final String fileName = IssueFiles.getVideoFileName(url);
        // Replaces the last four characters, such as a dot and a three-letter extension, with
        // .tmp: clip.mp4 becomes clip.tmp.
        final String tempFileName = fileName.substring(0, fileName.length() - 4) + ".tmp";
        return downloadFile(context, fileName, tempFileName, "video", true, false, 0, url);
    }

    public String downloadAudio(final Context context, final String url) {
        Logger.verbose("ImageDownloader.downloadAudio", "Downloading Audio: " + url);
        final String fileName = IssueFiles.getVideoFileName(url);
        final String tempFileName = fileName.substring(0, fileName.length() - 4) + ".tmp";
        return downloadFile(context, fileName, tempFileName, "audio", true, false, 0, url);
    }

    public String downloadHtml(final Context context, final String url) {
        Logger.verbose("ImageDownloader.downloadHtml", "Downloading Html: " + url);
        final String fileName = IssueFiles.getVideoFileName(url);
        final String tempFileName = fileName.substring(0, fileName.length() - 4) + ".tmp";
        return downloadFile(context, fileName, tempFileName, "html", true, false, 0, url);
    }

    /**
     * When url is true the file is fetched from specialUrl; otherwise the URL is the issue URL
     * plus size and file name.
     */
    private String downloadFile(final Context context, final String fileName, final String tempFileName, final String size, final boolean url, final boolean createLowRes, final int retryNumber, final String specialUrl) {
        // The folder name drops /retina, but the request URL keeps the original size, so retina
        // and plain images of a page land in the same folder.
        final String sizeFixed = size.replace("/retina", "");

        final File savePath = new File(IssueFiles.getIssueFolder(context, issue) + sizeFixed);
        if (!savePath.exists()) {
            Logger.verbose("ImageDownloader.download", "Creating folder: " + savePath.getAbsolutePath());
            savePath.mkdirs();
        }

        final File saveFile = new File(savePath.toString() + "/" + fileName);
        // A file over 5 bytes counts as already downloaded. A missing file has length 0, so it
        // falls through to the download.
        if (saveFile.length() > 5) {
            return saveFile.toString();
        } else {

            File tempFile = new File(savePath.toString() + "/" + tempFileName);

            try {
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }

                URL downloadFile;
                if (!url) {
                    downloadFile = new URL(issue.getUrl() + size + "/" + fileName);
                } else {
                    downloadFile = new URL(specialUrl);
                }

                // Writing to the temp name and renaming afterwards keeps an interrupted download
                // from appearing as a finished file under the final name.
                tempFile = DownloadTools.downloadFile(tempFile, downloadFile, 0);

                if (tempFile == null) return "Error";

                tempFile.renameTo(saveFile);
            } catch (IOException e1) {
                e1.printStackTrace();
                return "Error";
            } catch (NullPointerException e1) {
                e1.printStackTrace();
                if (tempFile != null) {
                    tempFile.delete();
                }
                return "Error";
            }

            Logger.verbose("ImageDownloader.download", saveFile.toString());

            if(createLowRes) {

                String lowResFolder = "/low/";
                if(size.contains("custom")) {
                    lowResFolder = "/custom/low/";
                }
                try {
                    // After an OutOfMemoryError the garbage collector is requested once and the
                    // save is tried again.
                    saveLowResolution(saveFile, 4, lowResFolder);
                } catch (OutOfMemoryError ex3) {
                    System.gc();
                    try {
                        saveLowResolution(saveFile, 4, lowResFolder);
                    } catch (Exception ex4) {
                        ex4.printStackTrace();
                    }
                }
            }

            return saveFile.toString();
        }
    }

    /**
     * Any failure here is printed and swallowed, so downloadFile still returns the full-size path.
     */
    private void saveLowResolution(final File saveFile, final int scale, final String size) {
        Bitmap b = null;
        try {

            Logger.verbose("FileDownloader", "Create low image: " + saveFile.getAbsoluteFile());
            b = bitmapLoader.decodeFile(saveFile, scale);

            File saveLowDir;
            if (size.contains("custom")) {
                // Swaps a folder segment in the path: .../high/0007.bin becomes .../low/0007.bin,
                // and .../custom/00007.bin becomes .../custom/low/00007.bin. The file name stays
                // the same.
                saveLowDir = new File(saveFile.toString().replace("/custom/", size));
            } else {
                saveLowDir = new File(saveFile.toString().replace("/high/", size));
            }

            if (!saveLowDir.exists()) {
                saveLowDir.getParentFile().mkdirs();
            }

            try {
                saveLowDir.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(saveLowDir);
                // Writes the image as JPEG at quality 80. The bitmap is recycled in finally to
                // free its memory whether or not the write succeeds.
                b.compress(Bitmap.CompressFormat.JPEG, 80, fos);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (b != null) {
                    b.recycle();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
