/*
 * Opens a share chooser for an issue and gives each installed handler of plain-text ACTION_SEND
 * its own tailored intent. shareWithImage queries the handlers and sorts them by package-name
 * substring. The package matching android.email becomes the chooser's main target, other mail apps
 * get an HTML email, and social apps get an image intent with an optional bitmap. The rest get
 * plain text, except those on an exclusion list. All variants share the subject and the
 * buildShareText text plus a tracked title link, and images go out through a FileProvider content
 * URI written by saveShareImage.
 */
package com.dorvavo.magclonerreader.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.links.LinkBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * Matching in shareWithImage uses contains, so each entry catches any package whose name
     * includes it.
     */
    private static final String[] SOCIAL_PACKAGES = {"twitter", "android.apps.plus"};
    private static final String[] EXCLUDED_PACKAGES = {"bluetooth", "dropbox", "flipboard", "android.apps.docs",
                                                       "android.keep", "FileShareClient"};
    private static final String[] EMAIL_PACKAGES = {"android.gm", "android.email"};

    public static void share(Context activityContext, Issue issue) {
        shareWithImage(activityContext, issue, null);
    }

    public static void shareWithImage(Context activityContext, Issue issue, Bitmap bitmap) {
        // A null component leaves this intent unbound until the loop pins it to an android.email
        // package. If none is found, the chooser resolves it by its message/rfc822 type.
        Intent emailIntent = createEmailIntent(activityContext, null, issue);

        PackageManager pm = activityContext.getPackageManager();
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Intent openInChooser =
            Intent.createChooser(emailIntent, activityContext.getString(AppResources.StringRes.shareChooserTitle));

        // Handlers come from a plain-text ACTION_SEND query, so apps that accept only other types
        // never appear as extra targets.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (!packageName.contains("android.email")) {
                boolean emailMatched = false;
                // Use email intent
                for (String p : EMAIL_PACKAGES) {
                    if (packageName.contains(p)) {
                        Intent in = createEmailIntent(activityContext, new
                            ComponentName(packageName, ri.activityInfo.name), issue);
                        // Replaces the message/rfc822 type set by createEmailIntent.
                        in.setType("text/html");
                        intentList.add(new LabeledIntent(in, packageName, ri.loadLabel(pm), ri.icon));
                        emailMatched = true;
                        break;
                    }
                }

                // This is checked only when no mail package matched. emailMatched is reused to
                // mark any match, which keeps the fallback below from adding a second entry.
                if (!emailMatched) {
                    for (String p : SOCIAL_PACKAGES) {
                        if (packageName.contains(p)) {
                            Intent in = createImageIntent(activityContext, new
                                ComponentName(packageName, ri.activityInfo.name), issue, bitmap);
                            intentList.add(new LabeledIntent(in, packageName, ri.loadLabel(pm), ri.icon));
                            emailMatched = true;
                            break;
                        }
                    }
                }

                // Every unmatched package gets a plain-text intent unless its name contains an
                // excluded substring, in which case it is left out.
                if (!emailMatched) {
                    boolean isValid = true;
                    // Skip packages on the excluded list
                    for (String p : EXCLUDED_PACKAGES) {
                        if (packageName.contains(p)) {
                            isValid = false;
                            break;
                        }
                    }

                    if (isValid) {
                        Intent in = createTextIntent(activityContext, new
                            ComponentName(packageName, ri.activityInfo.name), issue);
                        intentList.add(new LabeledIntent(in, packageName, ri.loadLabel(pm), ri.icon));
                    }
                }
            } else {
                // Packages containing android.email never join the list; instead the main email
                // intent is bound to them, and with several matches the last one wins.
                emailIntent.setPackage(packageName);
                emailIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            }

        }

        // Add the collected intents as the initial intents of the chooser
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        // These appear alongside the chooser's main email target; an empty array leaves only that
        // target.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        // Show the intent chooser
        activityContext.startActivity(openInChooser);
    }

    private static Intent createTextIntent(Context activityContext, ComponentName componentName, Issue issue) {
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, issue.getTitleAndName());
        // The text is the prefix, title and suffix, then a blank line, then the title link
        // carrying android_share UTM parameters and the app name.
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(activityContext, issue) + "\n\n" + LinkBuilder
            .buildTitleLink(activityContext, LinkBuilder.buildUtmParams(
                "android_share", activityContext.getString(AppResources.StringRes.appName))));
        return intent;
    }

    private static Intent createImageIntent(Context activityContext, ComponentName componentName, Issue issue, Bitmap bitmap) {
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        // Lets the receiving app read the FileProvider URI attached as EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, issue.getTitleAndName());
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(activityContext, issue) + "\n\n" + LinkBuilder
            .buildTitleLink(activityContext, LinkBuilder.buildUtmParams(
                "android_share", activityContext.getString(AppResources.StringRes.appName))));

        // With no bitmap, or if saving returns null, the intent goes out with text only but keeps
        // the image/jpeg type.
        if (bitmap != null) {
            Uri shareUri = saveShareImage(activityContext, bitmap);
            if (shareUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            }
        }
        return intent;
    }

    private static Intent createEmailIntent(Context activityContext, ComponentName componentName, Issue issue) {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.setComponent(componentName);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, issue.getTitleAndName());
        // The text is HTML joined with <br /> breaks, and Html.fromHtml turns it into a Spanned,
        // so mail apps receive styled text.
        String mainText = buildShareText(activityContext, issue) + "<br /><br />" + LinkBuilder
            .buildTitleLink(activityContext, LinkBuilder.buildUtmParams(
                "android_share", activityContext.getString(AppResources.StringRes.appName))) + "</a>";
        Spanned text = Html.fromHtml(mainText);
        // Verbose logging is off, so this writes nothing.
        Logger.verbose("Share", text.toString());
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        return emailIntent;
    }

    private static String buildShareText(Context activityContext, Issue issue) {
        // The result is "<prefix> <title and name> <suffix>", with the suffix resource chosen by
        // isTablet, so the same issue reads differently on a tablet and on a phone.
        return activityContext.getString(AppResources.StringRes.shareTextPrefix) + " " +
               issue.getTitleAndName() +
               " " + (DeviceUtils.isTablet(activityContext) ?
                      activityContext.getString(AppResources.StringRes.shareTextSuffixTablet) :
                      activityContext.getString(AppResources.StringRes.shareTextSuffixPhone));
    }

    private static Uri saveShareImage(Context activityContext, Bitmap bitmap) {
        Uri imageUri = null;
        File dir = StorageManager.getShareDir(activityContext);
        File imageFile;
        try {
            // Each call creates a new, uniquely named share*.tmp file in the share directory. If
            // that fails, null is returned and the image intent goes without a stream.
            imageFile = File.createTempFile("share", ".tmp", dir);
        } catch (Exception e) {
            return imageUri;
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(imageFile);
            // Writes JPEG at quality 90. Errors while writing are printed, not rethrown, and the
            // stream is closed in finally either way.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Throwable t) {
                }
            }
        }

        Logger.verbose("Share", "Share image path: " + imageFile.getAbsolutePath());
        // The authority is the package name plus ".fileprovider". It must match a provider
        // declared in the manifest whose paths cover the share directory, or getUriForFile throws
        // IllegalArgumentException.
        imageUri = FileProvider.getUriForFile(activityContext, activityContext.getPackageName() + ".fileprovider", imageFile);

        return imageUri;
    }
}
