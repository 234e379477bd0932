/*
 * Loads page images of an issue from its download folder as bitmaps. It serves one side of a
 * spread in low or high quality, or a custom page in either quality. Both methods are
 * synchronized, so calls on one loader run one at a time and share one decoder. A missing file, an
 * unmatched zone or an out-of-memory error while decoding gives null instead of an exception.
 */
package com.dorvavo.magclonerreader.reader.controllers;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;
import com.dorvavo.magclonerreader.reader.enums.PageZone;
import com.dorvavo.magclonerreader.reader.enums.Quality;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;

public class PageBitmapLoader {


    private Context context;
    private Issue issue;
    private BitmapDecoder decoder;


    public PageBitmapLoader(Context context, Issue issue){
        this.context=context;
        this.issue=issue;
        decoder=new BitmapDecoder();
    }

    /**
     * Loads the bitmap of the requested page zone from the issue folder, or returns null if it is missing.
     */
    public synchronized Bitmap loadPageBitmap(PageZone type, int position) {
        Bitmap bitmap = null;

        int leftPage;
        int rightPage;

        // first compute pages to be loaded


        if (LayoutModeResolver.resolveLayoutMode(context)== LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE){
            // In landscape double-page mode position names a spread: position 3 gives left page 5
            // and right page 6.
            leftPage=position+(position-1);
            rightPage=position-1+position+1;

        } else if (position % 2 == 0) {
            // Otherwise pages pair odd then even, so an even position is the right page: position
            // 4 gives pages 3 and 4.
            leftPage = (position-1);
            rightPage = position;
        } else {
            // An odd position is the left page, so position 3 also gives pages 3 and 4.
            leftPage = position;
            rightPage = (position+1);
        }

        // Both file names are computed up front, though each zone reads only one of them.
        String leftPageNo= IssueFiles.getPageFileName4(leftPage);
        String rightPageNo = IssueFiles.getPageFileName4(rightPage);


        try {

            switch (type) {
                case LEFT_LOW:

                    // Low-quality images sit under low/ in the issue folder, and high-quality ones
                    // under high/.
                    File bitmapFile = new File(IssueFiles.getIssueFolder(context, issue) + "low/" + leftPageNo);

                    // A missing file leaves bitmap null.
                    if (bitmapFile.exists()) {
                        bitmap = decoder.decodeFile(bitmapFile, 1);
                    }
                    break;
                case RIGHT_LOW:

                    File bitmapRFile = new File(IssueFiles.getIssueFolder(context, issue) + "low/" + rightPageNo);


                            if (bitmapRFile.exists()) {
                                bitmap = decoder.decodeFile(bitmapRFile, 1);
                            } else {
                                if (rightPage < issue.getNumberOfPages()) {

                                }
                            }
                    break;
                case LEFT_HIGH:

                    File bitmapLeftFullFile = new File(IssueFiles.getIssueFolder(context, issue) + "high/" + leftPageNo);

                    if (bitmapLeftFullFile.exists()) {

                        bitmap = decoder.decodeFile(bitmapLeftFullFile, 1);

                    }
                    break;
                case RIGHT_HIGH:

                    File bitmapRightFullFile = new File(IssueFiles.getIssueFolder(context, issue) + "high/" +rightPageNo);

                    if (bitmapRightFullFile.exists()) {

                        bitmap = decoder.decodeFile(bitmapRightFullFile, 1);

                    } else {

                        if (rightPage < issue.getNumberOfPages()) {

                        }
                    }
                    break;
                default:
                    Logger.trace("GetBitmap", "Asking for the wrong image!");
                    break;

            }


        } catch (OutOfMemoryError memerror) {
            // An out-of-memory error while decoding is caught, so the caller gets null rather than
            // a crash.
            memerror.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Loads a custom page bitmap in the given quality, or returns null if it is missing.
     */
    public synchronized Bitmap loadCustomBitmap(Quality type, int page) {
        try {
            File bitmapFile=null;

            switch (type) {
                case HIGH:

                    // Custom pages use getPageFileName5 rather than getPageFileName4. They live
                    // under custom/, with low quality under custom/low/.
                    bitmapFile = new File(IssueFiles.getIssueFolder(context, issue) + "custom/"  + IssueFiles.getPageFileName5(page));
                    break;
                case LOW:
                    bitmapFile = new File(IssueFiles.getIssueFolder(context, issue) + "custom/low/" + IssueFiles.getPageFileName5(page));
                    break;
                default:
                    break;
            }

            // Only out-of-memory errors are caught here; a missing file returns null.
            if (bitmapFile.exists()) {
                return decoder.decodeFile(bitmapFile,1);
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
