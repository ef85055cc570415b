package com.galtania.android.sport_gear_tracker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the headset's media buttons while MediaPlayerImplementation holds them and turns each
 * key into the broadcast the player listens for.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A key press comes as a down and an up event; acting on the down only keeps play/pause
        // from toggling twice.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (keyEvent.getKeyCode()) {
            // The hook button of a wired headset toggles like play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = MediaPlayerImplementation.ACTION_MUSIC_PLAY_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = MediaPlayerImplementation.ACTION_NEXT_TRACK;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = MediaPlayerImplementation.ACTION_MUSIC_RESUME;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = MediaPlayerImplementation.ACTION_MUSIC_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = MediaPlayerImplementation.ACTION_MUSIC_STOP;
                break;
            // Other keys send nothing.
            default:
                return;
        }
        // These are the same broadcasts the music panel sends, so the player treats both alike.
        context.sendBroadcast(new Intent(action));
    }
}
