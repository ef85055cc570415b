/*
 * Builds the panel's views once in onCreateView, then, only between onResume and onPause, listens
 * for the player's state-change broadcast and redraws from the static state
 * MediaPlayerImplementation exposes. The buttons never call the player; each sends a broadcast
 * action, and the panel changes only when the player answers with a state change. The playing flag
 * links the two halves: the redraw sets it and the play/pause click reads it to pick pause or
 * resume.
 */
package com.galtania.android.sport_gear_tracker.gui.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.service.MediaPlayerImplementation;
import com.galtania.android.sport_gear_tracker.util.BpmFileProvider;

/**
 * The music panel of the training screen: shows the song the player is on and sends the player's
 * play, pause, next and stop broadcasts.
 */
public class MusicControlFragment extends Fragment {
    private ImageView albumArtView;
    private TextView songView;
    private TextView artistView;
    private ImageButton playPauseButton;
    /**
     * True only when a song is loaded, not stopped and not paused; set nowhere but
     * updatePlayBackState, so it reflects the last state read.
     */
    private boolean playing;

    /**
     * Ignores the intent's contents and re-reads the static state, so one handler serves every
     * kind of change.
     */
    private final BroadcastReceiver playBackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayBackState();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_music_control,
                container,
                false);
        albumArtView = (ImageView) rootView.findViewById(R.id.musicAlbumArt);
        songView = (TextView) rootView.findViewById(R.id.musicSong);
        artistView = (TextView) rootView.findViewById(R.id.musicArtist);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.musicPlayPause);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resume rather than play/pause when nothing plays: after a stop the player only
                // starts again on resume or next track.
                sendPlayerBroadcast(playing ? MediaPlayerImplementation.ACTION_MUSIC_PAUSE : MediaPlayerImplementation.ACTION_MUSIC_RESUME);
            }
        });
        rootView.findViewById(R.id.musicNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPlayerBroadcast(MediaPlayerImplementation.ACTION_NEXT_TRACK);
            }
        });
        rootView.findViewById(R.id.musicStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPlayerBroadcast(MediaPlayerImplementation.ACTION_MUSIC_STOP);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // State changes sent while the fragment was paused were not received, so the state is read
        // again right after registering.
        getActivity().registerReceiver(playBackStateReceiver, new IntentFilter(MediaPlayerImplementation.ACTION_MUSIC_STATE_CHANGED));
        updatePlayBackState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered once per resumed
        // period and the activity never holds it while the panel is hidden.
        getActivity().unregisterReceiver(playBackStateReceiver);
    }

    private void sendPlayerBroadcast(String action) {
        // The intent carries only the action, with no component or extras, so any receiver
        // registered for that action gets it.
        getActivity().sendBroadcast(new Intent(action));
    }

    /**
     * With no player, or a stopped one, the panel shows that no song plays.
     */
    private void updatePlayBackState() {
        MediaPlayerImplementation.PlayBackState playBackState = MediaPlayerImplementation.getPlayBackState();
        // A stopped player counts as no song even if it still holds one; a null state also gives
        // null, e.g. before the player exists.
        BpmFileProvider.BpmMp3 bpmMp3 = playBackState == null || playBackState.stopped ? null : playBackState.bpmMp3;
        // Paused with a song loaded gives false here, so the button shows the play icon and a
        // click sends resume.
        playing = bpmMp3 != null && !playBackState.paused;

        if (bpmMp3 == null) {
            songView.setText(R.string.musicNotPlaying);
            artistView.setText("");
            albumArtView.setImageBitmap(null);
        } else {
            songView.setText(bpmMp3.getTitle());
            // Shown as "Artist - Album".
            artistView.setText(bpmMp3.getArtist() + " - " + bpmMp3.getAlbum());
            albumArtView.setImageBitmap(bpmMp3.getAlbumBitmap(getActivity()));
        }
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
