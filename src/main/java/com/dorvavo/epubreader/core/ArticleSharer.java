/*
 * Shares one article. share starts an AsyncTask whose background step reads the article's HTML and
 * builds an ACTION_SEND intent holding a subject and an HTML excerpt. Its main-thread step wraps
 * that intent in a chooser and starts it from the stored context, so that context must be able to
 * start activities when the task finishes.
 */
package com.dorvavo.epubreader.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;

import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.magclonerreader.AppResources;

public class ArticleSharer {

    /**
     * Upper bound on the excerpt taken from the headline onward, counted in characters of raw HTML
     * with markup included.
     */
    private static final int MAX_EXCERPT_LENGTH = 1000;

    public static void share(Context context, EpubArticle article, String ePubLocation){
        new ShareArticleTask(context, article, ePubLocation).execute();
    }

    private static class ShareArticleTask extends AsyncTask<Void, Void, Intent> {

        private Context context;
        private EpubArticle article;
        private String ePubLocation;

        public ShareArticleTask(final Context context, final EpubArticle article, String ePubLocation){
            this.context = context;
            this.article = article;
            this.ePubLocation = ePubLocation;
        }

        @Override
        protected Intent doInBackground(Void... voids) {
            return buildShareIntent();
        }

        @Override
        protected void onPostExecute(Intent shareIntent) {
            startShare(shareIntent);
        }

        protected Intent buildShareIntent(){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/html");

            String subject = "Check out this Article from "+context.getString(AppResources.StringRes.app_name)+": "+article.getHeadline();

            String articleHtml = TextHelper.getArticleHtml(ePubLocation, article);

            // strip everything before the headline
            int headlineIndex = articleHtml.indexOf("<h2 id=\"headline\"");

            // The excerpt ends at headlineIndex + 1000 or at the end of the HTML, whichever comes
            // first. For example, a headline at index 300 in a 900-character file keeps characters
            // 300 to 899.
            int htmlEndIndex = articleHtml.length();

            // last paragraph end within the excerpt length, not used further
            int pStartIndex = articleHtml.lastIndexOf("</p>", Math.min(htmlEndIndex, MAX_EXCERPT_LENGTH ));

            // keep at most MAX_EXCERPT_LENGTH characters from the headline on
            articleHtml = articleHtml.substring(headlineIndex, Math.min(htmlEndIndex, headlineIndex + MAX_EXCERPT_LENGTH));

            String messageString = articleHtml + "... <br /><br /><a href='https://www.readerapp.example'>Read more in the app from https://www.readerapp.example/</a>";

            // fromHtml turns the excerpt and the trailing link into styled text, so EXTRA_TEXT
            // carries a Spanned rather than a plain String.
            Spanned message = Html.fromHtml(messageString);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            return shareIntent;
        }

        protected void startShare(Intent shareIntent){
            Intent chooserIntent = Intent.createChooser(shareIntent, "Share this article...");
            context.startActivity(chooserIntent);

        }
    }
}
