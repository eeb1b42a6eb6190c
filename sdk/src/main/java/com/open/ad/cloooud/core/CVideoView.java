/*
 * VideoView for reward video whose constructor installs prepared and error listeners. On every
 * prepare it sets a rendering-start info listener on that player, sizes itself to the screen
 * width, reports onVideoShow on the first prepare only, and starts playback unless the shared
 * VideoInfo says the video was played. start is overridden to hide the pause cover once a frame
 * has been drawn. preparedOnce tells a first prepare from a resume, and rendered tracks whether
 * the current player has drawn yet.
 */
package com.open.ad.cloooud.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.open.ad.polyunion.AdData;

/**
 * 激励视频的播放器。准备好后按屏幕宽度和视频宽高比定尺寸并开始播放，把显示、出画面、继续播放和出错
 * 交给 VideoStateListener；暂停时盖上的封面在继续播放时移去。
 */
public class CVideoView extends VideoView {

    public interface VideoStateListener {
        void onVideoPlayError();

        /**
         * 再次准备好（恢复播放源后）并继续播放。
         */
        void onVideoResume();

        /**
         * 视频开始出画面。
         */
        void onVideoLive();

        /**
         * 首次准备好，视频的显示尺寸（像素）。
         */
        void onVideoShow(int w, int h);
    }

    private final AdData.VideoInfo videoInfo;
    private final int screenWidth;
    private final ImageView coverView;
    private final VideoStateListener listener;
    private boolean preparedOnce;
    private boolean rendered;

    public CVideoView(Context context, AdData.VideoInfo videoInfo, int screenWidth, ImageView coverView,
                      final VideoStateListener listener) {
        super(context);
        this.videoInfo = videoInfo;
        this.screenWidth = screenWidth;
        this.coverView = coverView;
        this.listener = listener;
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Reset on every prepare, so a start right after a re-prepare leaves the cover
                // until rendering starts again.
                rendered = false;
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            rendered = true;
                            listener.onVideoLive();
                        }
                        return false;
                    }
                });
                // 宽度铺满屏幕，高度按视频比例；取不到视频尺寸时铺满父布局
                int height = mp.getVideoWidth() > 0 ? CVideoView.this.screenWidth * mp.getVideoHeight() / mp.getVideoWidth()
                        : ViewGroup.LayoutParams.MATCH_PARENT;
                // Requires the view to already have layout params from a parent before the player
                // prepares.
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = CVideoView.this.screenWidth;
                params.height = height;
                setLayoutParams(params);
                if (!preparedOnce) {
                    listener.onVideoShow(CVideoView.this.screenWidth, height);
                }
                // 已播完的视频再次准备好时不再自动播放
                if (CVideoView.this.videoInfo.isVideoIsPlayed()) {
                    return;
                }
                start();
                // Only later prepares that restart playback count as a resume.
                if (preparedOnce) {
                    listener.onVideoResume();
                }
                preparedOnce = true;
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onVideoPlayError();
                // Returning true marks the error handled, so the completion listener is not called
                // for it.
                return true;
            }
        });
    }

    @Override
    public void start() {
        super.start();
        // 暂停后原地继续时画面仍在，移去暂停时盖上的封面
        if (rendered) {
            coverView.setVisibility(View.INVISIBLE);
        }
    }
}
