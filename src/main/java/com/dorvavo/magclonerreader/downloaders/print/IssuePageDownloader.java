/*
 * A worker thread that downloads one page described by a PageDownload, then the media linked from
 * its pickers, and then reports to a PageFinishListener. run picks the regular or the custom page
 * path by whether customIssue is set. Each path retries up to RETRY_LIMIT times. When pickers
 * exist, gallery images are collected recursively and fetched, and each picker is then dispatched
 * by LinkTypeId to an audio, video or html download. The IssueDownloader built for the page is
 * kept in a field and reused for that media. The callback receives only the page result; media
 * failures are logged and do not change it.
 */
package com.dorvavo.magclonerreader.downloaders.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.bitmap.GalleryImageUtils;
import com.dorvavo.magclonerreader.downloaders.listeners.PageFinishListener;
import com.dorvavo.magclonerreader.downloaders.pages.PageDownload;
import com.dorvavo.magclonerreader.downloaders.files.IssueDownloader;
import com.dorvavo.magclonerreader.preferences.ReaderPreferences;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IssuePageDownloader  extends Thread {
    public static final String LOG_TAG = "IssuePageDownloader";
    /**
     * Caps attempts both per page and per gallery image: at most 5 calls each.
     */
    private static final int RETRY_LIMIT = 5;
    private PageDownload data;
    private IssueDownloader mediaDownloader;
    private PageFinishListener callback;
    private Context context;
    /**
     * Used only in log lines and handed back to the callback so the caller can tell its threads
     * apart.
     */
    private int threadNumber;

    public IssuePageDownloader(Context context, PageFinishListener callback, PageDownload data,
            int threadNumber) {
        this.context = context;
        this.callback = callback;
        this.data = data;
        // 2 is below Thread.NORM_PRIORITY (5), so these workers yield to normal threads.
        setPriority(2);
        this.threadNumber = threadNumber;
        Logger.verbose("ImagePageDownloader", "Starting thread: " + threadNumber);
    }

    @Override
    public void run() {
        boolean result;
        if (data.customIssue == null) {
            result = downloadPages();
        } else {
            result = downloadCustomPages();
        }

        // Media is fetched whether or not the page download succeeded.
        if (data.pickers != null && data.pickers.size() > 0) {
            downloadGalleries();
        }


        if (callback != null) {
            try {
                // Waits one second before reporting. On interrupt the flag is restored, and the
                // callback is still invoked.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            Logger.verbose("ImagePageDownloader", "Finished thread: "+threadNumber);
            callback.onPageFinished(data, result, threadNumber);
        }
    }

    private boolean downloadPages() {
        boolean result = false;
        mediaDownloader = new IssueDownloader(data.issue);
        int retry = 0;
        // Stops at the first response other than "Error". For example, three failures followed by
        // a success give true after four calls, while five failures give false.
        while (retry < RETRY_LIMIT) {
            String response = mediaDownloader.downloadPage(context, data.page, "high", true);
            if (!response.equals("Error")) {
                result = true;
                break;
            }
            retry++;
        }
        return result;
    }

    private boolean downloadCustomPages() {
        boolean result = false;
        String folder = "custom";
        // Uses "custom/retina" only when the custom issue supports retina and this request asks
        // for it; otherwise pages go to "custom".
        if (data.customIssue.getIssue().isCustomRetina() && data.retina) {
            folder = "custom/retina";
        }
        mediaDownloader = new IssueDownloader(data.customIssue);
        int retry = 0;
        while (retry < RETRY_LIMIT) {
            String response = mediaDownloader.downloadPage(context, data.page,
                    folder, true);
            if (!response.equals("Error")) {
                result = true;
                break;
            }
            retry++;
        }
        return result;
    }

    private void downloadGalleries() {
        ArrayList<IssueGalleryImage> galleryImages = collectGalleryImages(data.pickers);
        // collectGalleryImages always returns a list. An image that still fails after five
        // attempts is skipped silently, and the next image is tried.
        if (galleryImages != null && galleryImages.size() > 0) {
            Logger.verbose(LOG_TAG, "Downloading " + galleryImages.size()+" gallery images");
            BitmapDecoder decoder = new BitmapDecoder();
            for (IssueGalleryImage image : galleryImages) {
                int retry = 0;
                boolean result = false;
                while (retry < RETRY_LIMIT) {
                    result = GalleryImageUtils.downloadImage(context, image, decoder);
                    if (result) {
                        break;
                    }
                    Logger.error(LOG_TAG, "Failed to download gallery, retrying");
                    retry++;
                }
            }
        }

        // Every picker is dispatched, including gallery pickers; those match no branch in
        // dispatchPicker and do nothing.
        for (Picker p : data.pickers) {
            dispatchPicker(p);
        }
    }

    /**
     * For pickers with LinkTypeId 512 or 8, adds each gallery image and then descends into that
     * image's own picker list. Nested galleries are flattened depth-first, with each parent before
     * its children. Repeated images are not removed.
     */
    private ArrayList<IssueGalleryImage> collectGalleryImages(ArrayList<Picker> pickers) {
        ArrayList<IssueGalleryImage> images = new ArrayList<>();
        for (Picker picker : pickers) {
            if (picker.LinkTypeId == 512 || picker.LinkTypeId == 8) {
                for (IssueGalleryImage image : picker.ListIssueGalleryImageAppData) {
                    images.add(image);
                    if (image.getListGalleryPickerItems() != null) {
                        images.addAll(collectGalleryImages(image.getListGalleryPickerItems()));
                    }
                }
            }
        }
        return images;
    }

    private void dispatchPicker(Picker p) {
        // Short pause before each picker download
        try {
            sleep(100);
        } catch (InterruptedException e) {
            // An interrupted pause is only printed, and the picker is still dispatched.
            e.printStackTrace();
        }

        // Download the audio, video or html file by link type
        if (p.LinkTypeId == 256) {
            downloadAudio(p);
        }
        else if (p.LinkTypeId == 4 || p.LinkTypeId == 16) {
            downloadVideo(p);
        }
        else if (p.LinkTypeId == 16384) {
            downloadHtml(p);
        }
    }

    private void downloadVideo(Picker picker) {
        // Only download video if we're a custom issue or the setting is enabled
        if (data.customIssue == null && !ReaderPreferences.isDownloadVideos(context)) {
            return;
        }

        try {
            if (mediaDownloader == null) {
                mediaDownloader = new IssueDownloader(data.issue);
            }
            mediaDownloader.downloadVideo(context, picker.Hyperlink);
            // The thumbnail is built after the download. An exception from either step is caught
            // below and only logged.
            saveVideoThumbnail(data.issue, picker.Hyperlink);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Error downloading video");
        }

    }

    private void saveVideoThumbnail(Issue issue, String url) {
        // Looks for the video in the issue folder's video subfolder under getVideoFileName; the
        // thumbnail goes beside it with ".jpg" appended, e.g. clip.mp4 gives clip.mp4.jpg.
        String videoPath = IssueFiles.getIssueFolder(context, issue) + "/video/" +
                IssueFiles.getVideoFileName(url);
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Video.Thumbnails.MINI_KIND);
        // createVideoThumbnail gives null when no frame can be read, and then no jpg is written.
        if (thumbnail != null) {
            File saveLoc = new File(videoPath+".jpg");
            try {
                try (FileOutputStream out = new FileOutputStream(saveLoc)) {
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, out);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void downloadAudio(Picker picker) {

        // Only download audio if we're a custom issue or the setting is enabled
        if (data.customIssue == null && !ReaderPreferences.isDownloadVideos(context)) {
            return;
        }

        try {
            if (mediaDownloader == null) {
                mediaDownloader = new IssueDownloader(data.issue);
            }
            mediaDownloader.downloadAudio(context, picker.Hyperlink);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Error downloading audio");
        }
    }

    private void downloadHtml(Picker picker) {
        try {
            if (mediaDownloader == null) {
                mediaDownloader = new IssueDownloader(data.issue);
            }
            mediaDownloader.downloadHtml(context, picker.Hyperlink);
            String fileName = IssueFiles.getVideoFileName(picker.Hyperlink);
            String issueFolder = IssueFiles.getIssueFolder(context, data.issue);

            // Each picker unpacks into its own html/<Id>/ folder. The trailing slash matters
            // because unzip appends entry names to this string directly.
            File newFolder = new File(issueFolder + "/html/" + picker.Id + "/");
            newFolder.mkdirs();

            // The zip is expected in html/ under the same name helper used for videos. unzip's
            // boolean result is not checked.
            unzip(issueFolder + "/html/" + fileName, issueFolder + "/html/" + picker.Id + "/");
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Error downloading audio");
        }
    }

    private boolean unzip(String zipFilePath, String unZipFilePath) {
        boolean result = false;

        try (InputStream is = new FileInputStream(zipFilePath);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {

            byte[] buffer = new byte[1024];
            ZipEntry ze;
            // The canonical form resolves ".." and links, giving a fixed base to compare each
            // entry against.
            String basePath = new File(unZipFilePath).getCanonicalPath();


            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                File fmd = new File(unZipFilePath + filename);

                // An entry such as "../x" resolves outside the base, so it is skipped together
                // with its data.
                if (!isInsideFolder(basePath, fmd)) {
                    Logger.error(LOG_TAG, "Skipping html entry outside target folder");
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    fmd.mkdirs();
                } else {

                    File parentDir = fmd.getParentFile();
                    // Some archives list files without separate directory entries, so the parent
                    // is created on demand.
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }

                    //unzip the file
                    try (FileOutputStream fout = new FileOutputStream(fmd)) {
                        int read = 0;
                        // ZipInputStream returns -1 at the end of the current entry, so only that
                        // entry's bytes go to this file.
                        while ((read = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, read);
                        }

                        fout.close();
                    }
                    zis.closeEntry();
                }
            }
            zis.close();
            // Returns true once every entry is handled; an IOException leads to the false return
            // below.
            return true;

        } catch (IOException e) {
            Logger.error(LOG_TAG, "Error unzipping html");
            e.printStackTrace();
        }
        return result;
    }

    private static boolean isInsideFolder(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        // The separator is appended so a sibling folder such as html/70 does not count as inside
        // html/7.
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

}
