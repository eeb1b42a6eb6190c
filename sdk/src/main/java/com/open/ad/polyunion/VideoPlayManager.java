/*
 * Keeps one shared player view and its current source in a process-wide instance. Callers set the
 * url or response, attachTo moves the view into a parent, and start, pause and resume drive it.
 * The private playListener tracks pause state so that resume only continues what was paused. reset
 * and release end the cycle, and release also drops the view so the next attachTo makes a new one.
 */
package com.open.ad.polyunion;

import android.content.Context;
import android.view.ViewGroup;

import com.open.ad.cloooud.api.CNativeVideoResponse;
import com.open.ad.cloooud.api.CNativeVideoView;
import com.open.ad.cloooud.api.listener.CVideoPlayListener;
import com.open.ad.cloooud.view.NativeVideoLayout;

/**
 * The one CNativeVideoView that NativeVideoLayouts share: the layout that shows a video moves it
 * into itself and gives it its source.
 */
public class VideoPlayManager {
    /**
     * Created on the first getInstance and never cleared; the context argument is not stored.
     */
    private static VideoPlayManager instance;

    private CNativeVideoView videoView;
    private String videoUrl;
    private CNativeVideoResponse videoResponse;
    /**
     * Written by playListener, resume and reset.
     */
    private boolean paused;

    // Follows the view's pauses, so that resume only continues a paused video.
    private final CVideoPlayListener playListener = new CVideoPlayListener() {
        @Override
        public void onVideoPlayStart() {
            paused = false;
        }

        @Override
        public void onVideoPlayPause() {
            paused = true;
        }

        @Override
        public void onVideoPlayEnd() {
            paused = false;
        }

        @Override
        public void onVideoError() {
            paused = false;
        }
    };

    public static synchronized VideoPlayManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoPlayManager();
        }
        return instance;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoResponse(CNativeVideoResponse videoResponse) {
        this.videoResponse = videoResponse;
    }

    /**
     * Moves the shared view into the parent (it is made there first) and gives it the source: the
     * response, or else the bare video url.
     */
    public void attachTo(ViewGroup parent, ViewGroup.LayoutParams params) {
        if (videoView == null) {
            // Made once from the first parent's context and reused across parents until release.
            videoView = new CNativeVideoView(parent.getContext());
        }
        // The view must leave its old parent before addView, which throws IllegalStateException
        // for a child that already has one. Leaving also stops the layout it leaves.
        detach();
        parent.addView(videoView, params);
        // Only the response path hands playListener to the view; with a bare url, the view never
        // sets paused.
        if (videoResponse != null) {
            videoView.setVideoSource(videoResponse, playListener);
        } else {
            // The url is set on the field directly and preparation is started by hand.
            videoView.videoUrl = videoUrl;
            videoView.prepareVideoViewPlay();
        }
    }

    public void start() {
        if (videoView != null) {
            videoView.playVideo();
        }
    }

    public void pause() {
        if (videoView != null) {
            videoView.pauseVideo();
        }
    }

    public void resume() {
        // A video that is not paused, or was never started, is not restarted here; start plays
        // unconditionally.
        if (videoView != null && paused) {
            paused = false;
            videoView.playVideo();
        }
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Takes the view out of its layout and forgets the source; the view itself is kept.
     */
    public void reset() {
        // The view stays allocated, so the next attachTo reuses it.
        detach();
        videoUrl = null;
        videoResponse = null;
        paused = false;
    }

    /**
     * Stops the video and drops the view; the next layout gets a new one.
     */
    public void release() {
        // Pause runs first, while the view is still attached and before reset detaches it.
        pause();
        reset();
        videoView = null;
    }

    /**
     * A NativeVideoLayout that loses the view stops driving the player.
     */
    private void detach() {
        if (videoView != null && videoView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) videoView.getParent();
            parent.removeView(videoView);
            if (parent instanceof NativeVideoLayout) {
                ((NativeVideoLayout) parent).stopPlayback();
            }
        }
    }
}
