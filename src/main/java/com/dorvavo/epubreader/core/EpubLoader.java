package com.dorvavo.epubreader.core;

import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.Section;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParserException;

public class EpubLoader {

    private static final String LOG_TAG = "CreateEPub";

    public static com.dorvavo.epubreader.model.EPub loadEpub(File unzippedEpubFolder) throws IOException, XmlPullParserException {

        // Lets start loading our EPub object
        com.dorvavo.epubreader.model.EPub epub = null;

        // This is where the epub folder was extracted when we unzipped the epub file
        File epubHome = new File(unzippedEpubFolder.getPath() + "/ops/");

        // we can't parse any ePub content if there's no epub folder
        if(!epubHome.exists()){
            Logger.error(LOG_TAG, "ePub folder does not exist");
            // A null result means there is nothing to read; callers must check for null before
            // using it.
            return epub;
        }

        // the replica map is 'the contents page', it lists the pages and the article files on them
        File replicaMap = new File(unzippedEpubFolder.getPath() + "/ops/replicaMap.xml");
        if(!replicaMap.exists()){
            Logger.error(LOG_TAG, "Replica map does not exist");
            return epub;
        }

        // create a new re-usable instance of our xml parser
        ReplicaMapParser xmlParser = new ReplicaMapParser();

        // loading the contents page populates this EPub object with title and pages - but
        // not any of the sections or articles
        epub = xmlParser.parseReplicaMap(replicaMap);

        // now for the sections and articles
        File[] epubFiles = epubHome.listFiles();
        // Section files are parsed in numeric order so sections are added in order; a plain name
        // sort would put section_13 before section_2.
        sortByFileNumber(epubFiles);
        // listFiles returns null if the folder can't be listed; the exists check above only covers
        // a missing folder.
        for (File epubFile : epubFiles) {
            // sections/articles are split out into separate xml files
            if (epubFile.getName().startsWith("section_")) {
                Section s = xmlParser.parseSection(epubFile);
                if (s != null) {
                    epub.addSection(s);
                }
            }
        }

        return epub;
    }

    /**
     * Sorts files by the number between the first '_' and the last '.' of their names, so section_2 comes
     * before section_13. Names without such a number count as 0.
     */
    public static void sortByFileNumber(File[] epubFiles){
        Arrays.sort(epubFiles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByNumber((File) o1, (File) o2);
            }

            public int compareByNumber(File o1, File o2) {
                int n1 = parseFileNumber(o1.getName());
                int n2 = parseFileNumber(o2.getName());
                // Subtraction is fine here because parsed numbers are small file indices; very
                // large values of opposite sign could overflow.
                return n1 - n2;
            }

            private int parseFileNumber(String filename){
                int number = 0;
                try {
                    int start = filename.indexOf('_') + 1;
                    int end = filename.lastIndexOf('.');
                    // With no '_' or '.', start or end makes substring throw, which is caught
                    // below and counted as 0.
                    String numString = filename.substring(start, end);
                    number = Integer.parseInt(numString);
                }catch(Exception e){
                }
                return number;
            }
        });
    }
}
