/*
 * Reads image files into byte arrays and decodes them with Android's BitmapFactory, after
 * overwriting the first two bytes with a PNG or JPEG signature chosen from bytes 2 and 3.
 * decodeFile chains readFileBytes and decodeBytes, while decodeBounds reads a file the same way
 * but only measures it. Each instance builds two option sets: PNG data decodes as ARGB_8888 and
 * everything else as RGB_565. The RGB_565 options object is shared and changed by decodeBytes and
 * decodeBounds, so its sample size and bounds-only flag carry over between calls on one instance.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvavo.magclonerreader.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapDecoder
{
    private static final String logTag = "DecodeBitmap";
    private static final int END_OF_STREAM = -1;
    private static final int BUFFER_SIZE = 4096;

    private BitmapFactory.Options rgb565Options = new BitmapFactory.Options();
    /**
     * Only PNG data uses these options, and nothing sets a sample size on them, so PNG images
     * decode at full resolution.
     */
    private BitmapFactory.Options argb8888Options;

    {
        rgb565Options.inPreferredConfig = Bitmap.Config.RGB_565;
        rgb565Options.inPurgeable = true;
        rgb565Options.inInputShareable = true;

        argb8888Options = new BitmapFactory.Options();
        argb8888Options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    public Bitmap decodeFile(File filePath, int sampleSize)
    {
        Logger.verbose(logTag, "Decoding file " + filePath.getAbsoluteFile());

        Bitmap processedBitmap = null;

        // A missing or zero-length file gives null without being read.
        if (filePath.exists() && filePath.length() != 0)
        {
            try
            {
                byte[] data = readFileBytes(filePath);
                // Any failure in reading or decoding is swallowed below and yields null; for
                // example, a null array from readFileBytes throws NullPointerException inside
                // decodeBytes.
                processedBitmap = decodeBytes(sampleSize, data);
            }
            catch (OutOfMemoryError | NullPointerException errorOrException)
            {
                // Decoding failed; null is returned
            }
            catch (Exception ex)
            {
                // Decoding failed; null is returned
            }
        }
        return processedBitmap;
    }

    public byte[] readFileBytes(File filePath)
    {
        FileInputStream in = null;
        BufferedOutputStream out = null;
        byte[] data = null;

        try
        {
            in = new FileInputStream(filePath);

            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream);

            byte[] buffer = new byte[BUFFER_SIZE];
            int n;

            while (END_OF_STREAM != (n = in.read(buffer)))
            {
                out.write(buffer, 0, n);
            }

            out.flush();
            out.close();

            data = dataStream.toByteArray();

            // Bytes 2 and 3 of a PNG signature are 'N' and 'G', so a match gets the PNG start
            // bytes 0x89 0x50 and anything else gets the JPEG start-of-image marker 0xFF 0xD8. A
            // file shorter than four bytes throws here and is caught, and its bytes are returned
            // unpatched.
            if (data[2] == 'N' && data[3] == 'G')
            {
                // Force image to decode as PNG
                data[0] = (byte) 0x89;
                data[1] = (byte) 0x50;
            }
            else // By default we'll decode as a JPG
            {
                // Force image to decode as JPG (overwriting first 2 bytes)
                data[0] = (byte) 0xff;
                data[1] = (byte) 0xd8;
            }
        }
        catch (IOException ioException)
        {
            // An IOException before toByteArray leaves data null, so callers must handle a null
            // result.
            Logger.error("Decode Failed", "Could not load Bitmap from: " + filePath.getAbsolutePath());
        }
        catch (OutOfMemoryError | NullPointerException errorOrException)
        {
            // Reading failed; whatever was read is returned
        }
        catch (Exception ex)
        {
            // Reading failed; whatever was read is returned
        }

        // Close IO stream objects
        try
        {
            if (in != null)
            {
                in.close();
            }

            if (out != null)
            {
                out.close();
            }
        }
        catch (OutOfMemoryError memoryError)
        {
            // Ignored
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return data;
    }

    public Bitmap decodeBytes(int sampleSize, byte[] data)
    {
        Bitmap bitmap;
        if (data.length < 1) return null;

        // The sample size only affects the JPEG path; for example, 2 decodes a 1000x800 image as
        // 500x400.
        rgb565Options.inSampleSize = sampleSize;

        // This repeats the header test from readFileBytes so that arrays from other sources, such
        // as a download, get patched too; the array is modified in place.
        if (data[2] == 'N' && data[3] == 'G')
        {
            // Force image to decode as PNG
            data[0] = (byte) 0x89;
            data[1] = (byte) 0x50;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, argb8888Options);
        }
        else // By default we'll decode as a JPG
        {
            // Force image to decode as JPG (overwriting first 2 bytes)
            data[0] = (byte) 0xff;
            data[1] = (byte) 0xd8;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, rgb565Options);
        }
        return bitmap;
    }

    /**
     * Returns this instance's own RGB_565 options with outWidth and outHeight filled in, or null
     * for a missing or empty file; after an IOException the options come back unchanged.
     */
    public BitmapFactory.Options decodeBounds(File filePath, int sampleSize)
    {
        if (filePath.exists() && filePath.length() != 0)
        {
            FileInputStream in = null;
            BufferedOutputStream out = null;

            try
            {
                in = new FileInputStream(filePath);

                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                out = new BufferedOutputStream(dataStream);

                byte[] buffer = new byte[BUFFER_SIZE];
                int n;

                while (END_OF_STREAM != (n = in.read(buffer)))
                {
                    out.write(buffer, 0, n);
                }

                out.flush();
                out.close();

                byte[] data = dataStream.toByteArray();
                if (data.length < 1) return null;

                // JPEG is tried first here, whereas decodeBytes checks the header before choosing.
                data[0] = (byte) 0xff;
                data[1] = (byte) 0xd8;

                rgb565Options.inSampleSize = sampleSize;
                // With this flag BitmapFactory only fills in the dimensions and returns no bitmap;
                // the flag stays set on the shared object afterwards.
                rgb565Options.inJustDecodeBounds = true;

                BitmapFactory.decodeByteArray(data, 0, data.length, rgb565Options);

                // Not decodable as JPG, retry as PNG
                if (rgb565Options.outHeight == -1)
                {
                    // BitmapFactory reports -1 for outHeight when it cannot decode, so the data is
                    // retried with the PNG signature.
                    data[0] = (byte) 0x89;
                    data[1] = (byte) 0x50;
                    BitmapFactory.decodeByteArray(data, 0, data.length, rgb565Options);
                }
            }
            catch (IOException ioException)
            {
                Logger.error("Download Failed", "Could not load Bitmap from: " + filePath.getAbsolutePath());
            }
            catch (OutOfMemoryError memoryError)
            {
                // Ignored; the options are returned as they are
            }

            // Close IO stream objects
            try
            {
                if (in != null)
                {
                    in.close();
                }

                if (out != null)
                {
                    out.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return rgb565Options;
        }
        return null;
    }
}
