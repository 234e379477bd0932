/*
 * Keeps JSON text in files under the app's private files directory. URL responses go to a file
 * named by the decimal String.hashCode of the URL, and an Issue is stored as Gson JSON in
 * issue.bin inside its own folder. Every read goes through readJson and every write through
 * writeJson. Both log and swallow I/O errors, so callers get null, an empty string or an unwritten
 * file instead of an exception.
 */
package com.dorvavo.magclonerreader.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class IssueStore {

    /**
     * saveIssue writes this file inside each issue folder as Gson JSON text, and loadIssue expects
     * that form.
     */
    public static final String ISSUE_FILE_NAME = "issue.bin";

    /**
     * Returns null when the context is null or no file exists for the URL; otherwise returns
     * readJson's result, which is empty if reading fails.
     */
    public static String getCachedJson(Context context, String url) {
        String json = null;

        File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            // A URL whose hashCode is -5 maps to the file "-5"; cacheJson and removeCachedJson
            // repeat this rule, so all three must stay in step.
            File cachedFile = new File(cacheDir.getPath(), String.valueOf(url.hashCode()));
            if (cachedFile.exists()) {
                json = readJson(cachedFile);
            }
        }

        return json;
    }

    public static void cacheJson(Context context, String url, String json) {
        File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            File fileCache = new File(cacheDir.getPath(), String.valueOf(url.hashCode()));
            // The file is created only when absent; an existing one is replaced because writeJson
            // opens it without append.
            if (!fileCache.exists()) {
                try {
                    fileCache.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }

            writeJson(fileCache, json);
        }
    }

    public static void removeCachedJson(Context context, String url) {
        File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            File fileCache = new File(cacheDir.getPath(), String.valueOf(url.hashCode()));
            if (fileCache.exists()) {
                //noinspection ResultOfMethodCallIgnored
                fileCache.delete();
            }
        }
    }

    /**
     * Uses getFilesDir, the persistent app-private directory, not the Android cache directory;
     * returns null on a null context or a thrown call, and each public caller then does nothing.
     */
    private static File getCacheDir(Context context) {
        File cacheDir = null;
        if (context != null) {
            try {
                cacheDir = context.getFilesDir();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return cacheDir;
    }

    private static void writeJson(File file, String json) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            // Without append the FileOutputStream truncates the file; the writer uses the platform
            // default charset, as does the FileReader in readJson.
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(json);
            outputStreamWriter.flush();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // The stream is closed here, even when write throws.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String readJson(File jsonFile) {
        StringBuilder builder = new StringBuilder();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(jsonFile));

            String nextLine;
            // readLine drops line terminators, so multi-line JSON comes back as one line; JSON
            // still parses, since raw newlines can only be whitespace between tokens.
            while ((nextLine = br.readLine()) != null) {
                builder.append(nextLine);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    public static void saveIssue(Context context, Issue issue) {

        Gson gson = new Gson();
        String issueJson = gson.toJson(issue);
        File folder = new File(IssueFiles.getIssueFolder(context, issue));
        // The result of mkdirs is ignored; if the folder cannot be made, createNewFile throws and
        // saveIssue returns without writing.
        folder.mkdirs();
        File newFile = new File(folder, ISSUE_FILE_NAME);
        try {
            if (!newFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                newFile.createNewFile();
            }
        } catch (Exception e) {
            return;
        }

        writeJson(newFile, issueJson);
    }

    public static Issue loadIssue(File issueFile) {
        Issue issue = null;

        try {
            String jsonIssue = readJson(issueFile);

            Gson gson = new Gson();
            // readJson never throws, so a missing or unreadable file reaches Gson as an empty
            // string, for which Gson returns null; parse exceptions are swallowed and also give
            // null.
            issue = gson.fromJson(jsonIssue, Issue.class);

        } catch (Exception ignored) {
        }

        return issue;

    }
}
