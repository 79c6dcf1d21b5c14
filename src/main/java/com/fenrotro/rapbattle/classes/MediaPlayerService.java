/*
 * A bound service: clients bind, get the instance from LocalBinder, set a listener, then call
 * playMedia. Each playMedia releases the previous player and visualizer before preparing a new
 * player asynchronously; onPrepared starts playback, attaches a Visualizer to its audio session
 * and tells the listener. The prepared flag gates pause and resume, so they do nothing while
 * preparing or after a stop. Everything is released when the service is destroyed.
 */
package com.fenrotro.rapbattle.classes;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Streams one voice at a time and feeds its sound to the listener through a Visualizer.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "MediaPlayerService";

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;
    /**
     * True only between onPrepared and the next stopMedia.
     */
    private boolean prepared;
    private MediaPlayerListener listener;

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    public interface MediaPlayerListener {
        void onPrepared();

        void onPreparing();

        void onFftData(Visualizer visualizer, byte[] bytes, int samplingRate);

        void onWaveFormData(Visualizer visualizer, byte[] bytes, int samplingRate);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopMedia();
        super.onDestroy();
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Drops what plays and starts preparing url; playback starts once it is prepared.
     */
    public void playMedia(String url) {
        stopMedia();
        // The listener must be set before the first playMedia, since it is called with no null
        // check.
        listener.onPreparing();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        try {
            mediaPlayer.setDataSource(url);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "cannot play " + url, e);
            // On failure prepared stays false, so pause and resume ignore this player.
            return;
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        startVisualizer(mp.getAudioSessionId());
        listener.onPrepared();
    }

    /**
     * Captures the session's wave form and FFT at half the highest rate. A device may refuse a
     * Visualizer; playback then goes on without one.
     */
    private void startVisualizer(int audioSessionId) {
        try {
            visualizer = new Visualizer(audioSessionId);
            // Index 1 of the range is the largest capture size the device allows.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    listener.onWaveFormData(visualizer, bytes, samplingRate);
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    listener.onFftData(visualizer, bytes, samplingRate);
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, true);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.e(TAG, "no visualizer", e);
        }
    }

    public void pauseMedia() {
        // isPlaying is asked only once prepared, so a player that is still preparing is left
        // alone.
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    public void resumeMedia() {
        if (prepared && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    /**
     * Stops and releases the player and its visualizer.
     */
    public void stopMedia() {
        // Cleared first, so pause and resume stop touching the player being released.
        prepared = false;
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
