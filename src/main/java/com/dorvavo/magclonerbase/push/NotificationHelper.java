/*
 * Turns push notification intents into a single system notification that opens the app's home
 * screen. handlePushIntent reads the message, caption, platform id and image URL extras and
 * honours the publisher opt-in preference. It then logs an analytics event and either shows the
 * notification at once or first downloads the image on a background task. showNotification builds
 * the notification and a PendingIntent that carries a force-refresh flag and the platform id.
 * Exceptions in both methods are printed and not rethrown.
 */
package com.dorvavo.magclonerbase.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Centralised handling of push notifications to present in the system
 */
public class NotificationHelper {

    // these are names of parameters supplied within the intent from the push notification
    private static final String EXTRA_MESSAGE = "Message";
    private static final String EXTRA_CAPTION = "Caption";
    /**
     * Public so the home activity can read the id back; incoming pushes carry it as a string,
     * while the intent built here carries it as an int.
     */
    public static final String EXTRA_PLATFORM_ID = "PushNotificationPlatformId";
    public static final String EXTRA_IMAGE_URL = "ImageUrl";
    // extra we add when passing to main activity to intercept
    public static final String EXTRA_FORCE_REFRESH = "forcerefresh";


    private NotificationManager notificationManager;
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the System Notification from the intent data supplied.
     * This tries to honour all potential combinations of intent values
     */
    public void handlePushIntent(Intent intent) {
        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Opt-in defaults to true when the preference was never written; when it is off, the
            // push is dropped before analytics is sent.
            final boolean notify = pref.getBoolean("optinpublishers",true);
            if (!notify)
                return;
            // getExtras returns null for an intent without extras; the next line then throws, the
            // outer catch prints the error, and no notification appears.
            Bundle extras = intent.getExtras();
            String message = extras.getString(EXTRA_MESSAGE);
            String caption = extras.getString(EXTRA_CAPTION);
            int notificationPlatformId = 0;
            // A missing or non-numeric id leaves the value at 0.
            try {
                notificationPlatformId = Integer.valueOf(extras.getString(EXTRA_PLATFORM_ID));
            } catch (Exception e){
                //hedge
            }
            String imageUrl = extras.getString(EXTRA_IMAGE_URL);
            sendAnalyticsEvent(message);

            // A null or empty caption falls back to the app name.
            if (caption == null || caption.equals(""))
                caption = context.getString(R.string.app_name);

            // Show download image from url if it's supplied
            if (imageUrl != null && !imageUrl.equals("")) {
                // The download runs off the main thread, and the notification is shown when it
                // finishes, whether or not an image arrived.
                BitmapLoadTask task = new BitmapLoadTask(message, caption, notificationPlatformId);
                task.execute(imageUrl);
            } else {
                // show with no bitmap
                showNotification(message, caption, notificationPlatformId, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the system notification
     *
     * @param message the main bit of the notification
     * @param caption the notificatin heading
     * @param bitmap  an optional icon you can add
     */
    private void showNotification(String message, String caption, int notificationPlatformId, Bitmap bitmap) {
        try {
            // bitmap may be null here, which leaves the notification without a large icon.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_newissue)
                    .setLargeIcon(bitmap)
                    .setContentTitle(caption)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setLocalOnly(true)
                    .setColor(context.getResources().getColor(R.color.app_brand_colour))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_PROMO)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message));

            Intent intent;
            // The tap target depends on which app flavour is running, but both targets receive the
            // same extras.
            if (AppHelper.isPocketmagsApp(context))
                intent = new Intent(context, ActivityPmHome.class);
            else
                intent = new Intent(context, ActivityBrandedHome.class);
            // note we add special keys to the notification
            intent.putExtra(EXTRA_FORCE_REFRESH, true);
            intent.putExtra(EXTRA_PLATFORM_ID, notificationPlatformId);

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a
            // tap delivers this push's extras rather than a previous one's.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pi);
            // The fixed id 1 means each new push replaces the previous notification instead of
            // adding another.
            notificationManager.notify(1, mBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the text and id across the download so that showNotification can be called with them
     * afterwards on the main thread.
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        private String message;
        private String caption;
        private int pushNotificationId;

        public BitmapLoadTask(String message, String caption, int notificationPlatformId) {
            this.message = message;
            this.caption = caption;
            this.pushNotificationId = notificationPlatformId;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadBitmap(strings);
        }

        /**
         * Returns null on any IOException, including a malformed URL, or when the stream cannot be
         * decoded as an image; the stream and connection are released in finally either way.
         */
        protected Bitmap loadBitmap(String... strings) {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null)
                    connection.disconnect();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after doInBackground, possibly with a null bitmap.
            notifyWithBitmap(result);
        }

        protected void notifyWithBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            showNotification(message, caption, pushNotificationId, bitmap);
        }
    }

    private void sendAnalyticsEvent(String message) {
        try {
            // The prefix depends only on DeviceUtils.isTablet: tablets report "Amazon: " and other
            // devices "Google: ".
            AnalyticsTracker.getInstance(context).trackPushNotification(context.getString(R.string.app_name), (DeviceUtils.isTablet(context) ? "Amazon: " : "Google: ") + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds a synthetic intent through the normal path; with no image URL it shows at once,
     * provided the opt-in preference is on.
     */
    public void sendTestPush() {
        Intent in = new Intent();
        in.putExtra(EXTRA_CAPTION, "Push test");
        in.putExtra(EXTRA_MESSAGE, "Push test");
        in.putExtra(EXTRA_PLATFORM_ID, "0");
        handlePushIntent(in);
    }


}
