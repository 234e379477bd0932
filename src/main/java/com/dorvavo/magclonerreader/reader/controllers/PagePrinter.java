package com.dorvavo.magclonerreader.reader.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.print.PrintHelper;

import com.dorvavo.magclonerreader.datamodel.Issue;

/**
 * This class makes a specific page of an issue available for printing. This is done using native android printservice.
 */
public class PagePrinter {

    private Issue issue;

    public PagePrinter(Context context, Issue issue) {
        this.issue = issue;
    }

    /**
     * Printing is not enabled yet, so this always returns false.
     */
    public boolean isPrintable(int page) {
        if (PrintHelper.systemSupportsPrint()) {
        }

        // Always false whether or not the system supports printing.
        return false;
    }

    /**
     * Passes an image to print helper for printing.
     */
    public void printPage(Context context, Bitmap bitmap, int page) {
        try {
            Bitmap finalBitmap = prepareBitmap(bitmap);

            PrintHelper photoPrinter = new PrintHelper(context);
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            // The job name is title, issue name and page. Any failure while printing is silently
            // ignored.
            photoPrinter.printBitmap(issue.getTitleAndName() + " - " + page, finalBitmap);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the bitmap unchanged.
     */
    private Bitmap prepareBitmap(Bitmap bitmap) {
        return bitmap;
    }
}
