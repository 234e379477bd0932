/*
 * Lets the reader crop one magazine page and send the crop to another app as a JPEG. start packs
 * the issue and the pager position into the intent, and onCreate reads them back, wires the reset
 * and share buttons, then loads the page bitmap into the snippet view. Pressing share shows a
 * progress dialog and runs ShareTask. The task cuts the crop rectangle out of the whole-page
 * bitmap off the main thread and writes it to a fixed file under the storage root. Back on the
 * main thread it closes the dialog and opens a share chooser with a content Uri for that file.
 */
package com.dorvavo.magclonerreader.reader.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.reader.controllers.PageBitmapLoader;
import com.dorvavo.magclonerreader.reader.enums.PageZone;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReaderShareActivity extends BaseActivity {


    /**
     * Intent extra keys written by start and read by onCreate, so both sides must use the same
     * strings.
     */
    private static final String EXTRA_ISSUES = "issues";
    private static final String EXTRA_PAGE = "page";
    /**
     * Set to this activity in onCreate; ShareTask uses it to find the storage root and to build
     * the FileProvider Uri.
     */
    public  Context context;
    private Issue issue;

    private Bitmap shareBitmap;
    private ReaderShareSnippet snippet;

    /**
     * Does nothing when context is null. The Issue is read back with getParcelableExtra, and
     * mCurrentPage is the pager position that loadPage maps to a page side.
     */
    public static void start(Context context, Issue issue, int mCurrentPage) {
        if(context != null) {
            Intent i = new Intent(context, ReaderShareActivity.class);
            i.putExtra(EXTRA_ISSUES, issue);
            i.putExtra(EXTRA_PAGE, mCurrentPage);
            context.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(AppResources.LayoutIds.readerShare);

        Intent i = getIntent();

        issue = i.getParcelableExtra(EXTRA_ISSUES);

        // A missing page extra defaults to position 0, which is even and so loads the right-hand
        // page.
        final int mCurrentPage = i.getIntExtra(EXTRA_PAGE, 0);
        // setUpToolbar must run before loadPage, because it looks up snippet, which loadPage then
        // fills with the bitmap.
        setUpToolbar();
        loadPage(mCurrentPage);
    }

    @Override
    protected void setUpToolbar() {
        snippet = (ReaderShareSnippet)findViewById(AppResources.IdRes.shareSnippet);
        Button reset = (Button)findViewById(AppResources.IdRes.resetButton);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset goes back to the snippet's own initial crop; the page bitmap is not
                // reloaded.
                if(snippet != null)
                    snippet.reset();
            }
        });
        Button share = (Button)findViewById(AppResources.IdRes.shareButton);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share button starts the crop, save and share flow.
                onUserDetailsMissing();
            }
        });
    }

    private void loadPage(int page){
        PageBitmapLoader mGetBitmap = new PageBitmapLoader(this,issue);
        // The whole page is kept in shareBitmap so that the crop can be cut from it later on a
        // background thread.
        // page is a pager position, whose page is the right-hand one at even positions.
        shareBitmap = mGetBitmap.loadPageBitmap(page % 2 == 0 ? PageZone.RIGHT_HIGH : PageZone.LEFT_HIGH, page);
        snippet.setImageBitmap(shareBitmap);
    }

    private void onUserDetailsMissing(){
        // The dialog opened here is closed in shareImage once the task ends, whether or not the
        // file was written.
        DialogHelper.showLoadingProgress(this);
        // The crop rectangle is read now, on the main thread, and becomes the task's only
        // parameter.
        new ShareTask().execute(snippet.getCropRect());
    }


    /**
     * Takes the crop Rect and returns the saved file path, or null when saving failed.
     */
    private class ShareTask  extends AsyncTask<Rect, Void, String> {
        @Override
        protected String doInBackground(Rect... params) {
            Rect r = params[0];
            // Width and height come from the edges, so left 100 and right 400 give a 300 px wide
            // crop; the rect must lie inside shareBitmap or createBitmap throws.
            Bitmap croppedBitmap = Bitmap.createBitmap(shareBitmap, r.left, r.top, r.right - r.left, r.bottom - r.top);
            String filename = saveBitmapToFile(croppedBitmap);
            return filename;
        }

        private String saveBitmapToFile(Bitmap bitmap) {
            // Every share writes to this same path, so each new crop replaces the previous file.
            String filename = StorageManager.getStorageRoot(context) + "/snip/1.jpg";
            File sd = new File(filename);
            // The folder is created first so createNewFile can succeed; if createNewFile throws,
            // null is returned and no chooser opens.
            sd.getParentFile().mkdirs();
            try {
                //noinspection ResultOfMethodCallIgnored
                sd.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // Encode the file as a JPEG image.
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(sd);
                // 90 is the JPEG quality on the 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A null filename makes shareImage skip the chooser.
                filename = null;
            }
            return filename;
        }

        @Override
        protected void onPostExecute(String path) {
            // Runs on the main thread, so the dialog and the chooser can be handled here.
            shareImage(path);
        }

        protected void shareImage(String filename) {
            DialogHelper.dismissProgress();
            if(filename != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The app's file provider hands the receiving app a content Uri it may read.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filename)));
                // The grant lets the receiving app read the content Uri.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Matches the JPEG format written by saveBitmapToFile.
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, getString(AppResources.StringRes.shareChooserTitle)));
            }
        }
    }
}
