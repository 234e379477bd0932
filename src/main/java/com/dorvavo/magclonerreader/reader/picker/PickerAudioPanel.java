/*
 * Bottom panel that lists audio pickers and plays them one at a time through a single MediaPlayer,
 * created the first time a track is played. setPickers must be called first: it stores the list,
 * fills in empty names and builds the row adapter. After that, list taps, the previous and next
 * buttons and outside callers all go through playPicker. playPicker prepares the chosen track
 * asynchronously, from a local file under the issue folder when one exists or else from its web
 * address. The player callbacks, the one-second progress task and the audio focus listener keep
 * the seek bar, the play/pause icon and the loading flag in step.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class PickerAudioPanel extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "PickerAudio";

    private ImageButton closeButton;
    private ImageButton playPauseButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ListView pickerList;
    private SeekBar seekBar;
    private TextView titleText;

    private ArrayList<Picker> pickers;
    /**
     * Position in pickers of the loaded track; -1 means none, and release resets it so that the
     * next playPicker reloads even the same track.
     */
    private int selectedIndex = -1;
    /**
     * Created on the first playPicker by initPlayer and set to null by release; between tracks it
     * is reused through reset.
     */
    private MediaPlayer mediaPlayer;

    private PickerListAdapter adapter;
    /**
     * Main-thread handler that runs progressTask.
     */
    private Handler handler = new Handler();
    /**
     * True from prepareAsync until onPrepared or onError; while it is set, play/pause, previous,
     * user seeking and completion handling are ignored.
     */
    protected boolean loading;
    /**
     * Issue whose folder is searched for downloaded audio files.
     */
    private Issue issue;
    /**
     * Used to request focus in playPicker and togglePlayback, and to abandon it in release, on a
     * user pause and on permanent focus loss.
     */
    private AudioManager audioManager;
    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes it.
     */
    private boolean pausedForFocusLoss;

    public PickerAudioPanel(Context context, FrameLayout root) {
        super(context);
        initViews(root);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only animates when the visibility really changes, so repeated calls don't restart the show
     * animation.
     */
    public void show() {
        if(getVisibility() != View.VISIBLE) {
            setVisibility(VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), AppResources.AnimRes.pickerAudioShow);
            startAnimation(anim);
        }
    }

    /**
     * Same guard as show: an already gone panel is not animated again.
     */
    public void hide() {
        if(getVisibility() != View.GONE) {
            setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), AppResources.AnimRes.pickerAudioHide);
            startAnimation(anim);
        }
    }

    /**
     * Any state other than GONE, including INVISIBLE, counts as shown and leads to hide.
     */
    public void toggle() {
        if(getVisibility() == View.GONE) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Looks the picker up by Id, so a different instance with the same Id still matches. When it
     * is already the selected track, only show runs. Otherwise the selection moves, the list
     * redraws with the new bold row and scrolls to it, and the new track starts preparing. A null
     * argument does nothing at all.
     */
    public void playPicker(Picker _picker) {

        if(_picker == null) {
            return;
        }

        Picker picker = null;

        for(Picker p : pickers) {
            if (p.Id == _picker.Id) {
                picker = p;
                break;
            }
        }

        if (selectedIndex != pickers.indexOf(picker)) {

            selectedIndex = pickers.indexOf(picker);
            adapter.notifyDataSetChanged();
            pickerList.smoothScrollToPosition(selectedIndex);

            // An Id not in the list has set selectedIndex to -1; returning here leaves the current
            // player untouched while no row is bold.
            if (picker == null) {
                return;
            }

            initPlayer();
            setTitle(picker);

            try {

                // reset returns the player to idle so setDataSource is allowed even after an
                // earlier track.
                mediaPlayer.reset();
                seekBar.setProgress(0);

                File audioFile = null;

                // Any failure building the local path leaves audioFile null, which falls through
                // to streaming.
                try {
                    String fileName = IssueFiles.getVideoFileName(_picker.Hyperlink);
                    String localPath = IssueFiles.getIssueFolder(getContext(), issue) + "/audio/" + fileName;
                    audioFile = new File(localPath);
                } catch (Exception e) {
                }

                // A downloaded copy under the issue folder's audio directory wins over the
                // network, and only then does the one-second progress polling start. Streamed
                // audio stops polling and relies on buffering updates to move the seek bar.
                if(audioFile != null && audioFile.exists()) {
                    Logger.verbose(TAG, "Loading audio from file");
                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    updateProgress();
                } else {
                    Logger.verbose(TAG, "Loading audio from web");
                    mediaPlayer.setDataSource(getContext(), Uri.parse(picker.Hyperlink));
                    handler.removeCallbacks(progressTask);
                }

                // Playback itself begins in onPrepared; loading stays true until then or until
                // onError.
                mediaPlayer.prepareAsync();
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                loading = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The panel is shown on every call, including when the track was already selected.
        show();

    }

    /**
     * removeCallbacks with this same instance cancels pending ticks.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Copies the player position in milliseconds into the seek bar and schedules itself a second
     * later. If the player is null or in a state that throws, the exception comes before
     * postDelayed, so the loop ends.
     */
    private void updateProgress() {
        try {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            handler.postDelayed(progressTask, 1000);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop has its own try so that release still runs when stop throws, for example on a player
     * that is idle after reset.
     */
    public void release() {
        selectedIndex = -1;
        try {
            mediaPlayer.stop();
        } catch(Exception e) {
        }
        try {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(progressTask);
            audioManager.abandonAudioFocus(audioFocusListener);
        } catch(Exception e) {
        }
    }

    /**
     * The issue is stored even when the list is null or empty; in that case the earlier list and
     * adapter stay.
     */
    public void setPickers(ArrayList<Picker> array, Issue issue) {
        this.issue = issue;

        if(array == null || array.size() == 0) {
            return;
        }

        pickers = array;

        // Unnamed pickers get the default name plus their 1-based position, e.g. an empty-named
        // third entry becomes the default name followed by a space and 3.
        int i = 1;
        for(Picker p : pickers) {
            if(p.Name.equals("")) {
                p.Name = getContext().getString(AppResources.StringRes.pickerDefaultName) + " " + i;
            }
            i++;
        }
        bindAdapter();
    }

    private void initViews(FrameLayout root) {
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.pickerAudioPanel, this, true);

        closeButton = (ImageButton) findViewById(AppResources.IdRes.pickerAudioClose);
        playPauseButton = (ImageButton) findViewById(AppResources.IdRes.pickerAudioPlayPause);
        previousButton = (ImageButton) findViewById(AppResources.IdRes.pickerAudioPrevious);
        nextButton = (ImageButton) findViewById(AppResources.IdRes.pickerAudioNext);
        pickerList = (ListView) findViewById(AppResources.IdRes.pickerAudioList);
        seekBar = (SeekBar) findViewById(AppResources.IdRes.pickerAudioSeekBar);
        titleText = (TextView) findViewById(AppResources.IdRes.pickerAudioTitle);

        closeButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Taps read pickers directly by row position rather than through the adapter's getItem.
        pickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playPicker(pickers.get(position));
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Only user drags seek, and not while preparing; progress is in milliseconds
                    // because onPrepared sets the max to the duration.
                    if (fromUser && !loading) {
                        try {
                            mediaPlayer.seekTo(progress);
                            seekBar.setProgress(progress);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * A fresh adapter each time picks up the new pickers list.
     */
    private void bindAdapter() {
        adapter = new PickerListAdapter();
        pickerList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // A NullPointerException from any branch, e.g. a click before setPickers or before a
        // player exists, is caught and ignored.
        try {
            if (v == closeButton) {
                hide();
            } else if (v == playPauseButton) {
                if (!loading) {
                    togglePlayback();
                }
            } else if (v == previousButton) {
                if (!loading) {
                    try {
                        // Previous restarts the current track when more than 2000 ms have played;
                        // otherwise it moves back one, wrapping from the first track to the last.
                        if (mediaPlayer.getCurrentPosition() > 2000) {
                            // Back to start if > 2 seconds
                            resetProgress();
                        } else if (selectedIndex - 1 > -1) {
                            mediaPlayer.pause();
                            playPicker(pickers.get(selectedIndex - 1));
                        } else {
                            mediaPlayer.pause();
                            playPicker(pickers.get(pickers.size() - 1));
                        }
                    } catch(IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else if (v == nextButton) {
                // Next is not blocked by loading and wraps from the last track to the first: with
                // 3 pickers and selectedIndex 2 it plays index 0. With nothing selected (-1) it
                // also starts at index 0.
                if (selectedIndex + 1 < pickers.size()) {
                    playPicker(pickers.get(selectedIndex + 1));
                } else {
                    playPicker(pickers.get(0));
                }
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Builds the player and its listeners only once; later calls keep the existing instance.
     */
    private void initPlayer() {

        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp1) {
                    // Seek bar max becomes the duration in ms, matching the millisecond positions
                    // written everywhere else.
                    seekBar.setMax(mp1.getDuration());
                    mp1.start();
                    playPauseButton.setImageResource(AppResources.DrawableIds.pickerAudioPause);
                    loading = false;
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    try {
                        // Streamed tracks get no progress polling, so buffering updates keep their
                        // seek bar moving, but only while playing.
                        if (mp.isPlaying()) {
                            seekBar.setProgress(mp.getCurrentPosition());
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end the track is paused and rewound to 0 rather than advancing to the
                    // next picker.
                    if(!loading) {
                        mp.pause();
                        resetProgress();
                        playPauseButton.setImageResource(AppResources.DrawableIds.pickerAudioPlay);
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    loading = false;
                    playPauseButton.setImageResource(AppResources.DrawableIds.pickerAudioPlay);
                    return true;
                }
            });
        }

    }

    /**
     * Rewinds both the player and the seek bar; failures are only logged.
     */
    private void resetProgress() {
        try {
            mediaPlayer.seekTo(0);
            seekBar.setProgress(0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A user pause also gives up audio focus, and resuming requests focus again before start.
     */
    private void togglePlayback() {
        if(mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(AppResources.DrawableIds.pickerAudioPlay);
                } else {
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    mediaPlayer.start();
                    playPauseButton.setImageResource(AppResources.DrawableIds.pickerAudioPause);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {

                // Any loss pauses playback; permanent loss also gives up focus, and playback paused
                // by a transient loss resumes when focus comes back.
                case AudioManager.AUDIOFOCUS_LOSS:
                    pauseForFocusLoss();
                    // Clearing the flag keeps a later gain from resuming playback after a
                    // permanent loss.
                    pausedForFocusLoss = false;
                    audioManager.abandonAudioFocus(audioFocusListener);
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only what a transient loss paused, so a track the user paused stays
                    // paused.
                    if (pausedForFocusLoss) {
                        pausedForFocusLoss = false;
                        try {
                            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                                playPauseButton.setImageResource(AppResources.DrawableIds.pickerAudioPause);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Stores whether playback was really paused; other focus changes fall through the
                // switch untouched.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pausedForFocusLoss = pauseForFocusLoss();
                    break;

            }
        }
    };

    /**
     * Returns true only if it paused a track that was playing; the transient-loss case keeps this
     * result.
     */
    private boolean pauseForFocusLoss() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseButton.setImageResource(AppResources.DrawableIds.pickerAudioPlay);
                return true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setTitle(Picker picker) {
        titleText.setText(picker.Name);
    }

    /**
     * True when the picker with the same Id sits at selectedIndex; false when no picker matches.
     */
    public boolean isPickerSelected(Picker _picker) {

        Picker picker = null;

        for (Picker p : pickers) {
            if (p.Id == _picker.Id) {
                picker = p;
                break;
            }
        }

        if (picker != null && selectedIndex == pickers.indexOf(picker)) {
            return true;
        }

        return false;

    }

    /**
     * Row adapter over pickers: each row shows the name and a page label, with the selected row in
     * bold.
     */
    private class PickerListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pickers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemHolder holder;

            // First use inflates the row and keeps its two text views in a holder tag; recycled
            // rows reuse them.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.pickerAudioListItem, parent, false);
                holder.nameView = (TextView) convertView.findViewById(AppResources.IdRes.pickerAudioItemName);
                holder.pageView = (TextView) convertView.findViewById(AppResources.IdRes.pickerAudioItemPage);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            holder.nameView.setText(pickers.get(position).Name);
            // PageNumber is zero-based here, so PageNumber 0 shows the page label followed by 1.
            holder.pageView.setText(getContext().getString(AppResources.StringRes.pageLabel) + " " + (pickers.get(position).PageNumber + 1));

            // The typeface is set in both branches because a recycled row may still be bold from
            // an earlier position.
            if(position == selectedIndex) {
                holder.nameView.setTypeface(null, Typeface.BOLD);
                holder.pageView.setTypeface(null, Typeface.BOLD);
            } else {
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.pageView.setTypeface(null, Typeface.NORMAL);
            }

            return convertView;

        }

        private class ItemHolder {
            TextView nameView;
            TextView pageView;
        }

    }

}
