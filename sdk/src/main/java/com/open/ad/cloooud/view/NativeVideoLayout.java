/*
 * Hosts the shared VideoPlayManager player inside this FrameLayout and plays it only while enough
 * of the layout is on screen. Becoming VISIBLE resets the shared player, hands it videoUrl and
 * videoResponse, attaches it here, sets isPlaying and registers scrollListener. Each scroll then
 * refreshes visibleRect, and updatePlayback starts, resumes or pauses the player by the 80% height
 * rule. Losing focus or being hidden pauses a started player, detaching releases it, and
 * stopPlayback clears isPlaying and removes the listener. setVideoUrl and setVideoResponse must
 * come before the layout becomes visible, because the source is passed to the player only then.
 */
package com.open.ad.cloooud.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.open.ad.cloooud.api.CNativeVideoResponse;
import com.open.ad.polyunion.ScreenUtils;
import com.open.ad.polyunion.VideoPlayManager;

public class NativeVideoLayout extends FrameLayout {
    public int[] location;
    /**
     * Starts as the full screen size, so before the first scroll check the layout counts as fully
     * visible.
     */
    public Rect visibleRect;//当前view的可见区域
    public String videoUrl;// 视频地址。
    public CNativeVideoResponse videoResponse;
    /**
     * Starts true. It is cleared on any change away from VISIBLE and set again on the next VISIBLE
     * one.
     */
    public boolean isVisible = true;// 自身是否可见。
    /**
     * True once this layout has attached the shared player, and it gates each pause, resume and
     * release here.
     */
    public boolean isPlaying;
    /**
     * Captured on attach; while it is null the scroll listener is never registered.
     */
    public ViewTreeObserver treeObserver;

    public NativeVideoLayout(@NonNull Context context) {
        super(context);
        initVideo();
    }

    public NativeVideoLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initVideo();
    }

    public NativeVideoLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideo();
    }

    public void setVideoUrl(String mVideoUrl) {
        this.videoUrl = mVideoUrl;
    }

    public void setVideoResponse(CNativeVideoResponse mCNativeVideoResponse) {
        this.videoResponse = mCNativeVideoResponse;
    }

    public int number = 0;

    public void setNumber(int mNumber) {
        this.number = mNumber;
    }

    public ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // 获取在当前窗口内的绝对坐标，含通知栏
            getLocationInWindow(location);
            // Before its first layout it has no visible part (the rect would keep its old value).
            if (!getGlobalVisibleRect(visibleRect) && getHeight() == 0) {
                visibleRect.setEmpty();
            }
            // 判断可视区域大小，开始或暂停播放。
            updatePlayback();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {// 失去焦点
            if (isPlaying) {
                VideoPlayManager.getInstance(getContext()).pause();
            }
        } else {// 获得焦点
            // Resumes only if this layout started playback, is shown with enough of it on screen to
            // play (as updatePlayback asks) and the manager is not already playing.
            if (isPlaying && isVisible && visibleRect.height() >= getHeight() * 0.8
                    && !VideoPlayManager.getInstance(getContext()).isPlaying()) {
                VideoPlayManager.getInstance(getContext()).resume();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (treeObserver == null) {
            treeObserver = getViewTreeObserver();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (treeObserver != null) {
            treeObserver.removeOnScrollChangedListener(scrollListener);
            // The shared player is released only if this layout had started playback.
            if (isPlaying) {
                VideoPlayManager.getInstance(getContext()).release();
            }
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // Also reached when an ancestor's visibility changes. Hiding pauses the player but does
        // not release it.
        if (visibility != VISIBLE) {
            isVisible = false;
            if (isPlaying) {
                VideoPlayManager.getInstance(getContext()).pause();
            }
            return;
        }
        // From not visible, a started playback resumes here; one not started yet is set up below.
        if (!isVisible && isPlaying) {// 设置为从不可见 -> 可见
            if (isPlaying) {
                VideoPlayManager.getInstance(getContext()).resume();
                isVisible = true;
            }
            return;
        } else {
            // Otherwise the VISIBLE sets up the shared player. It is reset, given the source and
            // attached full size and centred. Only this path reaches the super call.
            isVisible = true;
            VideoPlayManager playManager = VideoPlayManager.getInstance(getContext());
            playManager.reset();
            playManager.setVideoUrl(videoUrl);
            playManager.setVideoResponse(videoResponse);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );

            frameLayoutParams.gravity = Gravity.CENTER;
            // attachTo receives this layout with MATCH_PARENT params, so the player fills it,
            // centred.
            playManager.attachTo(NativeVideoLayout.this, frameLayoutParams);
            isPlaying = true;
            if (treeObserver != null) {
                treeObserver.removeOnScrollChangedListener(scrollListener);
                treeObserver.addOnScrollChangedListener(scrollListener);
                // Runs the visibility check at once instead of waiting for the first scroll.
                scrollListener.onScrollChanged();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    public void stopPlayback() {
        // Only the listener is removed here; the player itself is not paused or released.
        isPlaying = false;
        if (treeObserver != null) {
            treeObserver.removeOnScrollChangedListener(scrollListener);
        }
    }

    public final void initVideo() {
        int feedWidth = ScreenUtils.getScreenWidth(getContext());
        int feedHeight = ScreenUtils.getScreenHeight(getContext());
        // 初始化可视区域的尺寸。
        visibleRect = new Rect(0, 0, feedWidth, feedHeight);
        location = new int[2];
    }

    public final void updatePlayback() {
        VideoPlayManager playManager = VideoPlayManager.getInstance(getContext());
        // 可见区域底部不超出屏幕高度
        if (visibleRect.bottom > ScreenUtils.getScreenHeight(getContext())) {
            visibleRect.bottom = ScreenUtils.getScreenHeight(getContext());
        }
        // treeObserver is non-null here, because this method is reached only through
        // scrollListener, which is registered or called only when treeObserver is set.
        if (!isPlaying) {// 不可见，移除监听
            treeObserver.removeOnScrollChangedListener(scrollListener);
            return;
        }
        // Both edges are above the top of the screen, meaning the layout has scrolled out upward,
        // so playback pauses.
        if (visibleRect.bottom < 0 && visibleRect.top < 0) {
            if (playManager.isPlaying()) {
                playManager.pause();
            }
            return;
        }
        // A 400 px tall view needs 320 px visible; exactly 320 plays. One not laid out yet (0 px
        // tall) does not start.
        boolean isMoreMinPlay = visibleRect.bottom - visibleRect.top >= getHeight() * 0.8;
        // 可见高度不足80%时暂停播放
        if (!isMoreMinPlay) {
            playManager.pause();
            return;
        }
        // For a 0 px tall layout the check above passes (0 >= 0) and this one fails, so the player
        // is neither paused nor started.
        boolean isPlay = getHeight() > 0
                && visibleRect.bottom - visibleRect.top >= getHeight() * 0.8;
        if (isPlay) {
            // A paused player resumes, a playing one is left alone, and only an idle one is
            // started.
            if (playManager.isPaused()) {
                playManager.resume();
                return;
            }
            if (playManager.isPlaying()) {
                return;
            }
            playManager.start();
        }
    }
}
