/*
 * Assembles a CustomIssue from a text layout file stored as custom/magazine.bin in the issue's
 * folder. When the local copy is missing or unreadable, the file is downloaded from the issue's
 * custom bin location. The text is split into lines and words, and each "pages" line becomes a
 * scroll page of numbered pages. For owned issues, pickers from the issue-hyperlinks request can
 * then be attached to pages with matching page numbers. Read and download failures are logged and
 * become an empty string rather than an exception.
 */
package com.dorvavo.magclonerreader.request;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.files.DownloadTools;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class CustomIssueBuilder {

    private Context context;

    public CustomIssueBuilder(Context context) {
        this.context = context;
    }

    public CustomIssue build(Issue issue, boolean addPickers) {
        Logger.verbose("ServerDataCustomBuild", "Getting mCustomIssue");

        //Open up the local bin file if it exists
        String binFileString = readLocalBinFile(issue);

        //If binFileString is empty, then the local file could not be read
        if (binFileString.equals("")) {
            // Only an empty string triggers the download, so a local file that exists but is empty
            // is downloaded again too.
            binFileString = downloadBinFile(issue);
        }

        //Convert binFileString to CustomIssue
        CustomIssue customIssue = parseCustomIssue(binFileString, issue);

        if (addPickers) {
            customIssue = addPickers(customIssue, issue);
        }

        return customIssue;
    }

    private CustomIssue addPickers(CustomIssue customIssue, Issue issue) {
        Logger.verbose("ServerDataCustomBuild", "Adding mPicker to custom issue");
        //Get the download hyperlinks
        if(issue.isOwned()) {
        	
        	// Pickers are fetched only for owned issues; an unowned issue is returned unchanged.
        	ContentRequests contentMan = ContentRequests.getInstance(context);
            GetIssueHyperlinks getIssueHyperlinksRequest = contentMan.loadIssueHyperlinks(context, issue, true);
            
            ArrayList<Picker> pickers = null;
            // A null result or an empty picker list leaves every page without pickers.
            if (getIssueHyperlinksRequest != null) {
                pickers = getIssueHyperlinksRequest.value;
            }

            //If we could not get any pickers, then there can be no mPicker for the mCustomIssue
            if (pickers != null && pickers.size() > 0) {
                ArrayList<Picker> pickersToRemove = new ArrayList<Picker>();

                for (CustomScrollPage scrollPage : customIssue.getScrollPages()) {
                    for (CustomPage page : scrollPage.getCustomPages()) {
                        for (Picker picker : pickers) {
                            if (picker.PageNumber == page.getPage()) {
                                page.getPicker().add(picker);
                                pickersToRemove.add(picker);
                            }
                        }
                        // Matched pickers are removed after each page, so a picker goes only to
                        // the first page in scroll order with its number. Example: with pickers
                        // for pages 2 and 5 and pages 2, 5, 2, the first page 2 and page 5 each
                        // get one, and the second page 2 gets none.
                        pickers.removeAll(pickersToRemove);
                        pickersToRemove.clear();
                    }
                }
            }
        }

        return customIssue;
    }

    private String readLocalBinFile(Issue issue) {
        Logger.verbose("ServerDataCustomBuild", "Opening local bin file");

        String binFileString;

        try {
            File binFile;
            //Find the path in the storage area for the binfile
            File customIssuePath = new File(IssueFiles.getIssueFolder(context, issue) + "custom");

            // The folder is created when missing, so a later download has somewhere to write the
            // file.
            if (!customIssuePath.exists()) {
                Logger.info("ServerDataCustomBuild", "Custom issue path does not exit");
                customIssuePath.mkdirs();
            }
            binFile = new File(customIssuePath.toString() + "/magazine.bin");

            // A missing file reads as an empty string, which makes build download it.
            binFileString = readBinFileString(binFile);
        } catch (Exception ex) {
            binFileString = "";
            Logger.error("ServerDataCustomBuild", "Error opening local bin file");
        }

        return binFileString;
    }

    private String readBinFileString(File binFile) {
        Logger.verbose("ServerDataCustomBuild", "Converting file to bin string");
        String binFileString;
        try {
            if (binFile.exists()) {
                //Open the file
                FileInputStream stream = new FileInputStream(binFile);
                try {
                    FileChannel fc = stream.getChannel();
                    // The whole file is memory-mapped and decoded with the platform default
                    // charset. The stream is closed in finally even if decoding throws.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                    binFileString = Charset.defaultCharset().decode(bb).toString();
                } finally {
                    stream.close();
                }
            } else {
                binFileString = "";
            }
        } catch (Exception ex) {
            binFileString = "";
            Logger.error("ServerDataCustomBuild", "Error converting file to bin string");
        }

        return binFileString;
    }

    private String downloadBinFile(Issue issue) {
        Logger.verbose("ServerDataCustomBuild", "Downloading new bin file");

        URL url;

        try {
            // A malformed or otherwise unusable location returns an empty string before any folder
            // is created.
            url = new URL(issue.getCustomBinFileLocation());
        } catch (MalformedURLException e1) {
            Logger.error("ServerDataCustomBuild", "Error with the url");
            return "";
        } catch (Exception e1) {
            Logger.error("ServerDataCustomBuild", "Error downloading bin file");
            return "";
        }

        String binFileString = "";
        try {
            File customIssuePath = new File(IssueFiles.getIssueFolder(context, issue) + "custom");

            if (!customIssuePath.exists()) {
                customIssuePath.mkdirs();
            }

            File file = new File(customIssuePath.toString() + "/magazine.bin");
            // The file is written to the same custom/magazine.bin path that readLocalBinFile
            // checks, so later builds find it locally.
            DownloadTools.downloadFile(file, url, 2);

            binFileString = readBinFileString(file);
        }
        catch (Exception ex) {
            // A failed download leaves binFileString empty, and build parses that as an issue with
            // no pages.
            Logger.error("ServerDataCustomBuild", "Error downloading bin file");
        }

        return binFileString;
    }

    private CustomIssue parseCustomIssue(String binFileString, Issue issue) {
        Logger.verbose("ServerDataCustomBuild", "Converting binFileString to CustomIssue");
        CustomIssue customIssue = null;

        //separate into rows
        try {

            String lineDelimeter = "\r\n";
            // split takes a regular expression, so this delimiter splits on either the text ;x; or
            // a single space. Example: pages;x;1;x;3;x;4 gives the words pages, 1, 3 and 4, which
            // is scroll type 1 with pages 3 and 4.
            String wordDelimter = ";x;| ";

            // An empty string splits into one empty line that matches nothing, which gives an
            // issue with no scroll pages.
            String[] lines = binFileString.split(lineDelimeter);
            customIssue = new CustomIssue(issue);
            customIssue.setScrollPages(new ArrayList<CustomScrollPage>());

            // Only the first line is checked for the landscape marker.
            if (lines[0].contains("Landscape Format")) {
                customIssue.setLandscape(true);
            }

            //separate into words
            for (String line : lines) {
                String[] words = line.split(wordDelimter);

                // Lines whose first word is not pages are ignored.
                switch (words[0]) {
                    case "pages":
                        try {
                            CustomScrollPage scrollPage = new CustomScrollPage();
                            scrollPage.setScrollType(Integer.parseInt(words[1]));

                            for (int i = 2; i < words.length; i++) {
                                CustomPage page = new CustomPage(Integer.parseInt(words[i]));
                                scrollPage.getCustomPages().add(page);
                            }

                            customIssue.getScrollPages().add(scrollPage);
                        } catch (Exception ex) {
                            // A bad number drops only this line, together with any pages already
                            // collected for it, and the other lines still parse.
                            Logger.error("ServerDataCustomBuild", "Error reading bin file string line: " + line);
                        }
                        break;
                }

            }
        } catch (Exception ex) {
            // null is returned only when building fails outside the per-line handling.
            customIssue = null;
            Logger.error("ServerDataCustomBuild", "Error converting binFileString to CustomIssue");
        }

        return customIssue;
    }
}
