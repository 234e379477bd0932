/*
 * Plays a video picker in a black full-screen activity with standard media controls. The starters
 * put the issue, the picker and a start offset in milliseconds into the intent. onCreate builds a
 * centred VideoView and uses the issue's stored file for the picker's link when IssueFiles reports
 * one, otherwise it streams the link; it then seeks to the offset and starts.
 */
package com.dorvavo.magclonerreader.reader.picker.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.IssueFiles;

/**
 * Full-screen player for a video picker. Like the in-page video view it plays the copy stored with
 * the issue when there is one, otherwise it streams the link; it closes when the video ends.
 */
public class VideoPlayer extends BaseActivity {

    private static final String KEY_PICKER = "picker";
    private static final String KEY_POSITION = "position";

    public static void startVideo(Context context, Issue issue, Picker picker) {
        // Starts from the beginning, at offset 0.
        startVideoAtPosition(context, issue, picker, 0);
    }

    public static void startVideoAtPosition(Context context, Issue issue, Picker picker, int positionMs) {
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.putExtra(KEY_ISSUE, issue);
        intent.putExtra(KEY_PICKER, picker);
        intent.putExtra(KEY_POSITION, positionMs);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Issue issue = getIntent().getParcelableExtra(KEY_ISSUE);
        Picker picker = getIntent().getParcelableExtra(KEY_PICKER);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        VideoView videoView = new VideoView(this);
        // Wrap-content with centre gravity keeps the video at its measured size in the middle of
        // the black root.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        // Anchoring places the controller bar over the video view whenever it is shown.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The activity closes as soon as playback ends.
                finish();
            }
        });

        if (IssueFiles.hasVideoFile(this, issue, picker.Hyperlink)) {
            // The local path is the issue folder, then video/, then the file name that IssueFiles
            // derives from the link.
            videoView.setVideoPath(IssueFiles.getIssueFolder(this, issue) + "video/" + IssueFiles.getVideoFileName(picker.Hyperlink));
        } else {
            videoView.setVideoURI(Uri.parse(picker.Hyperlink));
        }
        // The seek comes before start so that playback begins at the passed offset; for example,
        // 15000 starts fifteen seconds in.
        videoView.seekTo(getIntent().getIntExtra(KEY_POSITION, 0));
        videoView.start();
    }
}
