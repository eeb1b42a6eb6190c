/*
 * Process-wide registry of the current native video player, guarded by synchronized methods.
 */
package com.open.ad.polyunion;

import android.media.MediaPlayer;

/**
 * Keeps one native video playing at a time: a player added on start pauses the one before it
 * through that player's PauseListener.
 */
public class MediaPlayerManager {

    public interface PauseListener {
        void onPause(MediaPlayer mPlayer);
    }

    private static final MediaPlayerManager instance = new MediaPlayerManager();

    private MediaPlayer currentPlayer;
    private PauseListener currentListener;

    public static MediaPlayerManager getInstance() {
        return instance;
    }

    public synchronized void addPlayer(MediaPlayer player, PauseListener listener) {
        // Re-adding the player that is already current does not pause it. When a different player
        // is added, the listener stored with the previous player is the one told to pause.
        if (currentPlayer != null && currentPlayer != player) {
            currentListener.onPause(currentPlayer);
        }
        currentPlayer = player;
        currentListener = listener;
    }

    public synchronized void removePlayer(MediaPlayer player) {
        // Removing a player that is no longer current leaves the current one in place, so a late
        // remove cannot clear a newer player.
        if (player == currentPlayer) {
            currentPlayer = null;
            currentListener = null;
        }
    }
}
