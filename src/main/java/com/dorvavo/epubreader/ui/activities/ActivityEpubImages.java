/*
 * Full-screen gallery of one article's images, opened at a chosen image. start packs the OPS
 * location, article and image name into the extras. onCreate finds the pager and indicator, then
 * loadFromIntent parses the article's map file for its image list, sets an adapter that shows one
 * ImageView per image, and jumps to the requested one. Tapping any image or pressing Up closes the
 * screen.
 */
package com.dorvavo.epubreader.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.dorvavo.epubreader.core.ReplicaMapParser;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.Logger;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ActivityEpubImages extends BaseActivity {


    private static final String TAG = "ActivityEpubImages";

    private static final String KEY_LOCATION = "key_location";
    private static final String KEY_ARTICLE = "key_article";
    private static final String KEY_IMAGE = "key_image";


    public static void start(Context callingContext, String opsLocation, EpubArticle article, String imageName, Bundle options) {

        //intent

        Intent toStart = new Intent(callingContext, ActivityEpubImages.class);
        Bundle bundle = new Bundle();

        bundle.putString(KEY_LOCATION, opsLocation);
        bundle.putParcelable(KEY_ARTICLE, article);
        bundle.putString(KEY_IMAGE, imageName);
        toStart.putExtras(bundle);
        callingContext.startActivity(toStart, options);

    }

    private ViewPager pager;
    private CirclePageIndicator indicator;
    private Context context;
    private String epubLocation;
    private EpubArticle article;
    private ArrayList<String> imageNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_epub_image_pager);
        this.context = this;

        setUpToolbar();
        loadFromIntent(getIntent());

    }

    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();
        pager = (ViewPager) findViewById(R.id.epubimages_pager);
        // Keeps two pages alive on each side, so neighbouring images are already loaded while
        // swiping.
        pager.setOffscreenPageLimit(2);
        indicator = (CirclePageIndicator) findViewById(R.id.epubimages_indicator);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        epubLocation = extras.getString(KEY_LOCATION);
        article = extras.getParcelable(KEY_ARTICLE);
        String imageJumpTo = extras.getString(KEY_IMAGE);

        imageNames = loadImageNames();
        pager.setAdapter(new ImagePagerAdapter());
        pager.setCurrentItem(findImagePosition(imageJumpTo));
        indicator.setViewPager(pager);

    }

    /**
     * The article's file is read from under the OPS location; on a parse or read failure the
     * exception is printed and an empty list is returned.
     */
    private ArrayList<String> loadImageNames() {
        File mapFile = new File(epubLocation + article.getFileName());
        try {
            return new ReplicaMapParser().parseArticleImages(mapFile);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<String>();
    }

    /**
     * Keeps the text from the last slash on, slash included, and returns the index of the first
     * list entry that contains it, or 0 if none does. Example: 'OPS/images/p7.jpg' becomes
     * '/p7.jpg', which matches 'images/p7.jpg' but not 'images/p17.jpg'.
     */
    private int findImagePosition(String imageJumpTo) {
        imageJumpTo = imageJumpTo.substring(imageJumpTo.lastIndexOf("/"));
        int position = 0;
        for (String imageInList : imageNames) {
            if (imageInList.contains(imageJumpTo)) {
                return position;
            }
            position++;
        }
        return 0;
    }

    String buildImagePrefix(String fileName) {

        String number = fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf("-"));
        return "img_" + number + "_";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;


        if (item.getItemId() == android.R.id.home) {

            this.finish();

        } else {
            toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    @Override
    public void finish() {
        super.finish();
    }


    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Each page is a plain ImageView, and the view itself is returned as the page key, which is
     * why isViewFromObject compares by identity and destroyItem removes that same object.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageNames.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(context);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // List entries are relative to the OPS location, so the full path is the two joined.
            String imageName = epubLocation + imageNames.get(position);

            Logger.verbose("ActivityEpubImages", imageName);

            Picasso
                    .with(context)
                    .load(new File(imageName))
                    .into(view);

            container.addView(view);
            // Tapping an image closes the gallery.
            view.setOnClickListener(closeClickListener);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }
}
