/*
 * Caches gallery images on disk under a name derived from the hash of each image's original URL,
 * and loads them back as bitmaps or image bounds. downloadImage fetches the URL over HTTP, decodes
 * it with BitmapDecoder and re-encodes it into the cache file. downloadInBackground only decodes
 * what is already cached, on the AsyncTask thread pool, and hands the result to a callback.
 * getCacheFile creates an empty placeholder when the file is absent, so an existing file does not
 * prove a download happened; the readers return null for such a file.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GalleryImageUtils
{

    private static final String logTag = "GalleryImageUtils";

    /**
     * Returns bounds-only options decoded with sample size 1, or null when the cache file is
     * missing or still empty.
     */
    public static BitmapFactory.Options getImageOptions(Context context, IssueGalleryImage galleryImage)
    {
        File f = getCacheFile(context, galleryImage);

        // Because getCacheFile creates the file when it is absent, this branch is reached when
        // that creation failed, for example after an IOException.
        if (!f.exists())
        {
            Logger.error(logTag, "File is null: " + getCachePath(context, galleryImage.getOriginalPath()));
            return null;
        }

        BitmapDecoder decode = new BitmapDecoder();
        return decode.decodeBounds(f, 1);
    }

    /**
     * Returns the cache file of the image in the galleries directory, creating an empty file if it doesn't exist yet
     */
    public static synchronized File getCacheFile(Context context, IssueGalleryImage galleryImage)
    {
        File cacheFile = null;
        try
        {
            String fileUrl = galleryImage.getOriginalPath();
            String fileName = getCachePath(context, fileUrl);
            cacheFile = new File(fileName);

            if (!cacheFile.exists())
            {
                // Parent directories come first because createNewFile throws IOException without
                // them; that exception is printed and the File is still returned.
                cacheFile.getParentFile().mkdirs();
                cacheFile.createNewFile();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return cacheFile;
    }

    private static String getCachePath(Context context, String fileUrl)
    {
        // For example, a URL whose hashCode is -42 maps to "<galleries dir>/-42.0"; since hashCode
        // can be negative, the name may start with a minus sign.
        return StorageManager.getGalleriesDir(context) + "/" + String.valueOf(fileUrl.hashCode()) + ".0";
    }

    public synchronized static void deleteCachedImage(Context context, IssueGalleryImage galleryImage)
    {
        // getCacheFile may create an empty file only to have it deleted here; both methods take
        // the same class lock, which this thread can reenter.
        File file = getCacheFile(context, galleryImage);
        if (file != null)
        {
            file.delete();
        }
    }

    public interface BitmapCallback
    {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public static void downloadInBackground(Context context, IssueGalleryImage galleryImage, BitmapCallback callback)
    {
        // THREAD_POOL_EXECUTOR lets several tasks decode in parallel instead of queuing on
        // AsyncTask's default serial executor.
        new DownloadTask(context, galleryImage, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class DownloadTask extends AsyncTask<Void, Void, Bitmap>
    {

        private final Context context;
        private final IssueGalleryImage image;
        private final BitmapCallback callback;

        public DownloadTask(Context context, IssueGalleryImage image, BitmapCallback callback)
        {
            this.context = context;
            this.image = image;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            return loadBitmap();
        }

        /**
         * No network access happens here despite the task's name, and an empty placeholder file
         * decodes to null.
         */
        protected Bitmap loadBitmap()
        {
            // Decode the cached file, if there is one
            File f = GalleryImageUtils.getCacheFile(context, image);

            if (f != null && f.exists())
            {
                final BitmapDecoder decoder = new BitmapDecoder();
                return decoder.decodeFile(f, 1);
            }
            else
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // onPostExecute runs on the main thread, so the callback gets the bitmap there, or
            // null.
            deliverResult(bitmap);
        }

        protected void deliverResult(Bitmap bitmap)
        {
            if (callback != null)
            {
                callback.onBitmapLoaded(bitmap);
            }
        }

    }

    public static boolean downloadImage(Context context, IssueGalleryImage galleryImage)
    {
        BitmapDecoder decode = new BitmapDecoder();
        return downloadImage(context, galleryImage, decode);
    }

    /**
     * Returns true only when the image was fetched, decoded and written to the cache file; any
     * exception or a failed decode gives false.
     */
    public static boolean downloadImage(Context context, IssueGalleryImage galleryImage, BitmapDecoder decode)
    {
        Bitmap bitmap = null;

        try
        {
            URL url = new URL(galleryImage.getOriginalPath());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream is = null;
            byte[] imageBytes;
            try
            {
                is = conn.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int nRead;
                while ((nRead = is.read(data, 0, data.length)) != -1)
                {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                imageBytes = buffer.toByteArray();

                // Closing variables as soon as possible
                buffer.close();
            }
            finally
            {
                if (is != null)
                {
                    is.close();
                }
                // The stream is closed and the connection dropped whether or not reading threw,
                // before decoding starts.
                conn.disconnect();
            }

            // Sample size 1 keeps full resolution; decodeBytes also rewrites the first two bytes
            // of imageBytes.
            bitmap = decode.decodeBytes(1, imageBytes);

            if (bitmap != null)
            {
                File f = GalleryImageUtils.getCacheFile(context, galleryImage);

                if(f == null)
                {
                    Logger.error(logTag, "Couldn't create gallery file");
                    return false;
                }

                // This stream is closed once the bitmap has been written.
                FileOutputStream os = new FileOutputStream(f);

                // Bitmaps with alpha are saved as PNG to keep transparency and the rest as JPEG,
                // both at quality 100, which PNG ignores.
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                if (bitmap.hasAlpha())
                {
                    compressFormat = Bitmap.CompressFormat.PNG;
                }

                boolean success;
                try
                {
                    success = bitmap.compress(compressFormat, 100, os);
                }
                finally
                {
                    os.close();
                }
                if (success) Logger.verbose("GalleryImageDownload", "Gallery image added to disk cache");

                return success;
            }
        }
        catch (MalformedURLException mue)
        {
            mue.printStackTrace();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // This finally runs even after the return above, so every decoded bitmap is recycled
            // once writing ends; callers never receive it.
            if (bitmap != null)
            {
                bitmap.recycle();
            }
        }

        return false;
    }
}
