/*
 * Loads one article of an unpacked epub as a single string by reading its file line by line as
 * UTF-8, through one static helper that needs no setup.
 */
package com.dorvavo.epubreader.core;

import com.dorvavo.epubreader.model.EpubArticle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextHelper {

    /**
     * Reads the article's file from the unpacked epub folder. A file that cannot be read gives
     * an empty string.
     */
    public static String getArticleHtml(String ePubLocation, EpubArticle article) {
        // Every line gets a trailing newline, so the result ends with one even when the file does
        // not; after an IOException the lines read so far stay in the result.
        StringBuilder html = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(ePubLocation, article.getFileName())), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is still null when opening the file failed, so only a reader that was
            // opened gets closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return html.toString();
    }
}
