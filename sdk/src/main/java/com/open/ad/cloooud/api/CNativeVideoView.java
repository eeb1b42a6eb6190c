/*
 * Plays a native ad's video over a cover image, with a play button, a mute toggle and an end page
 * with replay and call-to-action buttons. setVideoSource binds a CNativeVideoResponse and posts
 * prepareVideoThread, which waits for a TextureView surface and then calls prepareVideo to build a
 * MediaPlayer. The player's listeners update the overlays and report play segments and events to
 * the response and the CVideoPlayListener. The pending-start flag, the segment start second and
 * the play type are shared across these callbacks and are reset in release. A completed or
 * destroyed player is released and preparation is queued again, so that replay has a fresh player.
 */
package com.open.ad.cloooud.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.open.ad.R;
import com.open.ad.cloooud.api.listener.CVideoPlayListener;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.MediaPlayerManager;
import com.open.ad.polyunion.ScreenUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A FrameLayout whose children are stacked in the order they are added in initView: the video
 * texture, the cover image, the play button, the voice button and the end page. Each later child
 * draws above the earlier ones.
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CNativeVideoView extends FrameLayout {
    private TextureView videoView;
    private ImageView frameImg;
    private ImageView playBtn;
    private ImageView voice_btn;
    /**
     * The last measured size. onLayout compares against it, so requestUpdate runs only when the
     * size really changes.
     */
    private int mWidth, mHeight;
    /**
     * The cover bitmap. Its aspect ratio sizes the video in requestUpdate, and setVideoSource
     * ignores any response that has none.
     */
    private Bitmap frameBit;
    private FrameLayout.LayoutParams videoLp;
    /**
     * Set to true when the texture listener is installed and cleared by onSurfaceTextureAvailable.
     * prepareVideoThread prepares only while it is false and a surface exists.
     */
    private AtomicBoolean isStartSurfaceListener = new AtomicBoolean(false);
    private boolean isSplash;//开屏视图需要特殊处理

    /**
     * Starts true, so the 200 ms retry loop in prepareVideoThread does not run before the first
     * onAttachedToWindow.
     */
    public boolean isDetachedFromWindow = true;

    public CVideoPlayListener mPlayListener;
    /**
     * Set in onPrepared and cleared in release. It decides whether playVideo can start the player
     * directly and whether release may call stop.
     */
    public boolean isPrepare = false;

    private boolean isAutoPlay = false;
    public String videoUrl;
    private String imgUrl;
    /**
     * Both values go to sendVideoPlayEndMonitors. start_index is the second at which the current
     * play segment began. play_type becomes 2 after a pause and is re-read from the response in
     * release.
     */
    private int play_type = 1, start_index = 0;

    private RelativeLayout end_lay;
    private TextView click_text;

    /**
     * Bound to the main looper, so every task posted here, prepareVideoThread included, touches
     * the views on the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    public Runnable prepareVideoThread = new Runnable() {
        @Override
        public void run() {
            String realPlayUrl;
            if (AdHelper.isValidPath(videoFilePath)) {
                realPlayUrl = videoFilePath;
            } else {
                realPlayUrl = videoUrl;
            }
            // A local file path wins over the remote URL. Nothing happens when a player is already
            // prepared or preparing, or neither path is valid, so reposting this task is harmless.
            if (isPrepare || mMediaPlayer != null || !AdHelper.isValidPath(realPlayUrl)) {
                return;
            }
            // Until a surface exists the player has nothing to draw on, so this task re-queues
            // itself every 200 ms while attached (onWindowVisibilityChanged posts it again after an
            // attach). The removeCallbacks call first keeps at most one copy pending.
            if (surface == null && mHandler != null && !isDetachedFromWindow) {//surface未绑定，延迟200执行
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 200);
            } else if (surface != null && !isStartSurfaceListener.get()) {
                prepareVideo();
            }
        }
    };

    private Surface surface;
    private MediaPlayer mMediaPlayer;
    /**
     * Connects the TextureView's lifetime to the player: a new texture makes preparation possible,
     * and a destroyed texture ends playback.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            // Wrapping the texture in a Surface and clearing the flag lets the next
            // prepareVideoThread run go on to prepareVideo.
            surface = new Surface(surfaceTexture);
            isStartSurfaceListener.set(false);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The segment is reported only if the position, in whole seconds, has moved past
            // start_index. For example, with start_index 3 and a position of 7500 ms, 7 > 3, so
            // the segment 3..7 is sent. Returning true leaves the SurfaceTexture for the
            // TextureView to free.
            try {
                if (surface != null) {
                    surface.release();
                }
                surface = null;

                int nowPosition;
                if (mMediaPlayer != null && (nowPosition = mMediaPlayer.getCurrentPosition() / 1000) > start_index) {
                    mResponse.sendVideoPlayEndMonitors(play_type, isAutoPlay, start_index, nowPosition);
                }
                release();
            } catch (Exception e) {
                AdLogger.error(e);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            AdLogger.error("MediaPlayer.OnPreparedListener onPreparedListener---onPrepared");
            isPrepare = true;
            if (mResponse != null) {
                if (mResponse.getVideoDuration() <= 0) {
                    if (mMediaPlayer != null) {
                        mResponse.setVideoDuration(mMediaPlayer.getDuration() / 1000);
                    }
                }
            }
            if (mResponse != null) {
                mResponse.getmNativeVideoActionListener().onVideoReadyPlay();
            }
            // A freshly prepared player always begins its first segment at second 0.
            start_index = 0;
            if (mMediaPlayer != null && shouldAutoPlay) {
                shouldAutoPlay = false;
                mMediaPlayer.start();
                addMediaplayer2Manager();
            }
        }
    };

    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            AdLogger.debug("MediaPlayer.OnInfoListener----onInfo: i: " + what);
            // The first rendered frame is the point at which the cover and end page are hidden,
            // the voice button appears and start events fire. Before this, the cover stays over a
            // texture that has nothing in it yet.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                if (frameImg != null) {
                    frameImg.setVisibility(View.INVISIBLE);
                }
                if (end_lay != null) {
                    end_lay.setVisibility(View.INVISIBLE);
                }
                voice_btn.setVisibility(View.VISIBLE);
                if (mResponse != null) {
                    mResponse.getmNativeVideoActionListener().onVideoStartPlay();
                    mPlayListener.onVideoPlayStart();
                    mResponse.sendStartPlayMonitors();
                }
            }
            return false;
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (mResponse != null) {
                mResponse.getmNativeVideoActionListener().onVideoError("MediaPlayer--onError: " + what + "-" + extra);
                mPlayListener.onVideoError();
            }
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mResponse != null) {
                AdLogger.debug("Mediaplayer----------------onCompletion");
                mResponse.sendVideoPlayEndMonitors(play_type, isAutoPlay, start_index, mResponse.getVideoDuration());
                mResponse.sendPlayCompleteMonitors();
                mPlayListener.onVideoPlayEnd();
                mResponse.getmNativeVideoActionListener().onVideoPlayComplete();
                mResponse.setPlay_type(3);
            }
            release();
            if (mHandler != null) {
                mHandler.removeCallbacks(prepareVideoThread);
                mHandler.post(prepareVideoThread);
            }
        }
    };

    /**
     * A start request made before preparation ended. onPrepared acts on it; pauseVideo and release
     * clear it.
     */
    public boolean shouldAutoPlay = false;
    public boolean isVoiceOn = false;
    public String videoFilePath;
    /**
     * The volume used for both channels while sound is on. Muting sets 0 rather than changing this
     * value.
     */
    private float voiceNum = 1.0f;

    private CNativeVideoResponse mResponse;

    public CNativeVideoView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    /**
     * isSplash is set after initView, which does not read it. Only requestUpdate uses it, to leave
     * the video at full size.
     */
    public CNativeVideoView(@NonNull Context context, boolean isSplash) {
        super(context);
        initView(context);
        this.isSplash = isSplash;
    }

    public CNativeVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CNativeVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Builds the child views in code, with sizes in dp converted by screen density. For example,
     * the 35 dp play button is 105 px at density 3.
     */
    private void initView(Context context) {
        float density = ScreenUtils.getDisplayMetrics(context).density;
        videoView = new TextureView(context);
        frameImg = new ImageView(context);
        playBtn = new ImageView(context);
        playBtn.setImageResource(R.drawable.c_union_play_video);
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams((int) (density * 35.0F), (int) (density * 35.0F));
        btnLp.gravity = Gravity.CENTER;
        playBtn.setLayoutParams(btnLp);
        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playVideo(isVoiceOn);
            }
        });
        addView(videoView);
        addView(frameImg);
        addView(playBtn);

        // The voice button is 41 dp wide and 28.5 dp tall (57 × 0.5). Its right padding is
        // doubled, pushing the icon away from the bottom-right corner.
        FrameLayout.LayoutParams voiceLp = new FrameLayout.LayoutParams((int) (density * 41.0F), (int) (57. * 0.5 * density));
        voice_btn = new ImageView(context);
        voice_btn.setImageResource(isVoiceOn ? R.drawable.c_union_list_voice_on : R.drawable.c_union_list_voice_off);
        int pad = (int) (density * 8);
        voice_btn.setPadding(pad, pad, pad * 2, pad);
        voiceLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        voice_btn.setLayoutParams(voiceLp);
        voice_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isVoiceOn) {
                    voice_btn.setImageResource(R.drawable.c_union_list_voice_off);
                } else {
                    voice_btn.setImageResource(R.drawable.c_union_list_voice_on);
                }
                // The icon was already flipped above. setVoiceOn only changes the state and the
                // player volume.
                setVoiceOn(!isVoiceOn);
            }
        });
        addView(voice_btn);
        voice_btn.setVisibility(View.INVISIBLE);

        // initPlayEndPage always makes the end page visible, so it has to be hidden again right
        // after it is built.
        initPlayEndPage();
        end_lay.setVisibility(View.INVISIBLE);

        // The video and the cover share one LayoutParams object, so requestUpdate resizes both
        // together.
        videoLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoLp.gravity = Gravity.CENTER;
        videoView.setLayoutParams(videoLp);
        frameImg.setLayoutParams(videoLp);
        frameImg.setAdjustViewBounds(true);
        setClickable(true);
        // getAndSet installs the listener only once. The flag then stays true, blocking
        // preparation until the first texture is available.
        if (!isStartSurfaceListener.getAndSet(true)) {
            videoView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public int visbile = View.INVISIBLE;

    /**
     * Preparation is queued only on a change into VISIBLE. Because visbile starts as INVISIBLE,
     * the first time the window becomes visible always queues it.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        if (visbile != View.VISIBLE && visibility == View.VISIBLE) {
            mHandler.removeCallbacks(prepareVideoThread);
            mHandler.post(prepareVideoThread);
        }
        visbile = visibility;
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Fits the cover's aspect ratio inside the view. For a 1080x600 view and a 1280x720 bitmap
     * (ratio 1.778), 1.8 >= 1.778, so the height fills: 600 high and 1066 wide. Otherwise the
     * width fills. Both the bitmap and a nonzero size are needed, which is why setVideoSource and
     * onLayout both call it.
     */
    private void requestUpdate() {
        try {
            if (frameBit == null) {
                return;
            }
            if (mWidth > 0 && mHeight > 0) {
                if (isSplash) {//开屏视频自适应
                } else {
                    float ratio = (float) frameBit.getWidth() / frameBit.getHeight();
                    int finalWidth, finalHeight;

                    if ((float) mWidth / mHeight >= ratio) {//高占满
                        finalHeight = mHeight;
                        finalWidth = (int) (mHeight * ratio);
                        videoLp.gravity = Gravity.CENTER_HORIZONTAL;
                    } else {//宽占满
                        finalWidth = mWidth;
                        finalHeight = (int) (mWidth / ratio);
                        videoLp.gravity = Gravity.CENTER_VERTICAL;
                    }
                    videoLp.width = finalWidth;
                    videoLp.height = finalHeight;

                    AdLogger.error("requestUpdate---------updateViewLayout---------w: " + finalWidth + "-----h: " + finalHeight);

                    // Posting delays the child update until after the current pass, since this
                    // method can be called from within onLayout.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateViewLayout(videoView, videoLp);
                            updateViewLayout(frameImg, videoLp);
                        }
                    });
                }
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (mWidth == w && mHeight == h) {
            return;
        }
        mWidth = w;
        mHeight = h;

        requestUpdate();
    }

    /**
     * Uses the same choice between local file and URL as prepareVideoThread. prepareAsync returns
     * at once and the result arrives in onPrepared or onError. The volume is 0 while sound is off.
     */
    private void prepareVideo() {
        try {
            mMediaPlayer = new MediaPlayer();
            String realPlayUrl;
            if (AdHelper.isValidPath(videoFilePath)) {
                realPlayUrl = videoFilePath;
            } else {
                realPlayUrl = videoUrl;
            }
            mMediaPlayer.setDataSource(realPlayUrl);
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.setOnInfoListener(onInfoListener);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setVolume(isVoiceOn ? voiceNum : 0, isVoiceOn ? voiceNum : 0);
        } catch (Exception e) {
            // Setup failures, such as a bad data source, are passed to the ad's action listener
            // instead of being thrown. The player that failed is freed, so a later prepare makes a
            // new one.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mResponse != null) {
                mResponse.getmNativeVideoActionListener().onVideoError("Mediaplayer初始化错误");
                mPlayListener.onVideoError();
            }
            AdLogger.error(e);
        }
    }

    /**
     * Resets playback state and the overlays to their idle look. Every path that ends a player
     * goes through here: setVideoSource, completion and texture destruction.
     */
    private void release() {
        try {
            // The player is removed from the manager before it is released and nulled. This keeps
            // the manager from pausing a dead instance. Only a prepared player can be stopped; one
            // still preparing is released as it is.
            MediaPlayerManager.getInstance().removePlayer(mMediaPlayer);
            if (mMediaPlayer != null) {
                if (isPrepare) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            start_index = 0;
            shouldAutoPlay = false;
            isPrepare = false;
            // A pause sets play_type to 2 only in this view's field, so release replaces it with
            // the response's value, which defaults to 1 when no response is bound.
            play_type = mResponse != null ? mResponse.getPlay_type() : 1;
            if (frameImg != null) {
                frameImg.setVisibility(View.VISIBLE);
            }
            if (playBtn != null) {
                // The play button is offered only when a valid local file path exists. After a
                // completed play (type 3), the end page is shown instead.
                if (AdHelper.isValidPath(videoFilePath)) {
                    if (play_type == 3) {
                        playBtn.setVisibility(View.INVISIBLE);
                        initPlayEndPage();
                    } else {
                        playBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    playBtn.setVisibility(View.INVISIBLE);
                }
            }
            if (voice_btn != null) {
                voice_btn.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isDetachedFromWindow = true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDetachedFromWindow = false;
    }

    //准备视频画面填充
    public void prepareVideoViewPlay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mResponse != null) {
                    videoFilePath = mResponse.getVideoFilePath();
                }
                if (playBtn != null && !shouldAutoPlay) {
                    playBtn.setVisibility(View.VISIBLE);
                }
                if (!isDetachedFromWindow && mHandler != null) {
                    mHandler.removeCallbacks(prepareVideoThread);
                    mHandler.post(prepareVideoThread);
                }
            }
        });
    }

    /**
     * Does nothing unless the response carries a cover bitmap. Otherwise it binds the response and
     * listener and copies its paths and flags. It then releases any earlier player, resizes the
     * views, queues preparation and, for autoplay ads, asks to play unless the ad was already
     * played to the end.
     */
    public void setVideoSource(CNativeVideoResponse response, CVideoPlayListener listener) {
        if (response == null) {
            return;
        }
        Bitmap bitmap = response.getFrameBitmap();
        if (bitmap == null) {
            return;
        }
        frameBit = bitmap;
        mResponse = response;
        mPlayListener = listener;
        response.bindNativeVideoView(this);
        videoFilePath = response.getVideoFilePath();
        videoUrl = response.getVideoUrl();
        imgUrl = response.getImg_url();
        if (frameImg != null) {
            frameImg.setImageBitmap(frameBit);
        }
        isVoiceOn = response.isVideoVoiceOn();
        isAutoPlay = response.isAutoPlay();
        // At this point mResponse already holds the new response, so release takes play_type from
        // it and not from the previous ad.
        release();
        requestUpdate();
        if (mHandler != null) {
            mHandler.removeCallbacks(prepareVideoThread);
            mHandler.post(prepareVideoThread);
        }

        // Just after release the player is not prepared, so this call only sets shouldAutoPlay,
        // and the actual start happens in onPrepared.
        if (isAutoPlay && mResponse.getPlay_type() != 3) {
            playVideo(isVoiceOn);
        }
    }

    //设置播放音量
    public void setVoiceOn(boolean voiceOn) {
        isVoiceOn = voiceOn;
        if (mMediaPlayer != null) {
            if (isVoiceOn) {
                mMediaPlayer.setVolume(voiceNum, voiceNum);
            } else {
                mMediaPlayer.setVolume(0, 0);
            }
        }
    }

    /**
     * Returns the position in milliseconds, or -1 when there is no player.
     */
    public int getCurrentPosition() {
        if (mMediaPlayer == null) {
            return -1;
        }
        return mMediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        //判断视频状态
        if (mMediaPlayer == null) {
            return false;
        }
        return mMediaPlayer.isPlaying();
    }

    public void playVideo() {
        playVideo(isVoiceOn);
    }

    /**
     * Hides the overlays and updates the icon for the requested sound state. Before preparation it
     * only records the request. After preparation it starts a player that is not already playing
     * and registers it with MediaPlayerManager. The voiceOn argument sets the flag but does not
     * change a live player's volume.
     */
    public void playVideo(boolean voiceOn) {
        if (playBtn != null) {
            playBtn.setVisibility(View.INVISIBLE);
        }
        if (end_lay != null) {
            end_lay.setVisibility(View.INVISIBLE);
        }
        isVoiceOn = voiceOn;
        if (voice_btn != null) {
            voice_btn.setImageResource(voiceOn ? R.drawable.c_union_list_voice_on : R.drawable.c_union_list_voice_off);
        }
        if (!isPrepare) {
            AdLogger.error("playVideo------is not Prepared");
            shouldAutoPlay = true;
            return;
        }
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            addMediaplayer2Manager();
        }
    }

    /**
     * Always clears a pending start. Only a playing player is paused. The segment from start_index
     * to now is reported, and the next segment starts at the current second: a pause at 12.3 s
     * with start_index 0 reports 0..12 and sets start_index to 12.
     */
    public void pauseVideo() {
        shouldAutoPlay = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (playBtn != null) {
                playBtn.setVisibility(View.VISIBLE);
            }
            if (mResponse != null) {
                mResponse.sendVideoPlayEndMonitors(play_type, isAutoPlay, start_index, mMediaPlayer.getCurrentPosition() / 1000);
                mResponse.getmNativeVideoActionListener().onVideoPlayPause();
                mPlayListener.onVideoPlayPause();
            }
            start_index = mMediaPlayer.getCurrentPosition() / 1000;
            play_type = 2;
            MediaPlayerManager.getInstance().removePlayer(mMediaPlayer);
        }
    }

    /**
     * Prefers the response's stored duration, which onPrepared fills in seconds. Otherwise it uses
     * the player's getDuration, in milliseconds. It returns -1 when neither is positive.
     */
    public int getVideoDuration() {
        int duration = -1;
        if (mResponse != null) {
            duration = mResponse.getVideoDuration();
        }
        if (duration <= 0) {
            duration = -1;
            if (mMediaPlayer != null) {
                duration = mMediaPlayer.getDuration();
                if (duration <= 0) {
                    duration = -1;
                }
            }
        }
        return duration;
    }

    /**
     * Registers the running player with MediaPlayerManager together with a pause callback. The
     * callback acts only when it is handed this view's current, still-playing player.
     */
    private void addMediaplayer2Manager() {
        MediaPlayerManager.getInstance().addPlayer(mMediaPlayer, new MediaPlayerManager.PauseListener() {
            @Override
            public void onPause(MediaPlayer player) {
                if (player == mMediaPlayer && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    if (playBtn != null) {
                        playBtn.setVisibility(View.VISIBLE);
                    }
                    if (mResponse != null) {
                        AdLogger.debug("Mediaplayer----------------NativeVideoManager--onPause");
                        // This repeats pauseVideo's bookkeeping: it reports the segment, moves
                        // start_index forward and sets play type 2. It does not remove the player
                        // from the manager and does not notify mPlayListener.
                        mResponse.sendVideoPlayEndMonitors(play_type, isAutoPlay, start_index, mMediaPlayer.getCurrentPosition() / 1000);
                        mResponse.getmNativeVideoActionListener().onVideoPlayPause();
                    }
                    start_index = mMediaPlayer.getCurrentPosition() / 1000;
                    play_type = 2;
                }
            }
        });
    }

    /**
     * Builds the end page only on the first call. A later call adds it back if it has no parent,
     * refreshes the button label for the current response and makes it visible.
     */
    private void initPlayEndPage() {
        if (end_lay == null) {
            float density = ScreenUtils.getDisplayMetrics(getContext()).density;
            end_lay = new RelativeLayout(getContext());
            end_lay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // A semi-transparent black overlay that dims the last frame under the buttons.
            end_lay.setBackgroundColor(Color.parseColor("#70000000"));

            RelativeLayout play_again_bg = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams play_again_bg_lp = new RelativeLayout.LayoutParams((int) (81.5 * density), (int) (density * 27.0F));
            play_again_bg_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            play_again_bg.setLayoutParams(play_again_bg_lp);
            play_again_bg.setBackgroundResource(R.drawable.c_union_list_video_btnback);

            click_text = new TextView(getContext());
            click_text.setSingleLine();
            click_text.setEllipsize(TextUtils.TruncateAt.END);
            String adtip = "查看详情";
            if (mResponse != null) {
                // App ads show the download label and all others the details label. The label is
                // set again further down because mResponse may change after the page is built.
                adtip = mResponse.isAppAd() ? "立即下载" : "查看详情";
            }
            click_text.setText(adtip);
            click_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (density * 15));
            click_text.setTextColor(Color.parseColor("#F4F5F5"));
            RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            play_again_bg.addView(click_text, centerParams);
            end_lay.addView(play_again_bg);

            LinearLayout replay_lay = new LinearLayout(getContext());
            RelativeLayout.LayoutParams replay_lay_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            replay_lay_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            replay_lay_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            replay_lay.setLayoutParams(replay_lay_lp);
            replay_lay.setOrientation(LinearLayout.HORIZONTAL);
            int pad = (int) (8 * density);
            replay_lay.setPadding(pad, pad, pad, pad);
            replay_lay.setGravity(Gravity.CENTER_VERTICAL);
            ImageView refresh_img = new ImageView(getContext());
            refresh_img.setImageResource(R.drawable.c_union_list_replay);
            LinearLayout.LayoutParams ref_lp = new LinearLayout.LayoutParams((int) (12 * density), (int) (12.5 * density));
            refresh_img.setLayoutParams(ref_lp);
            ref_lp.setMargins(0, 0, pad, 0);
            replay_lay.addView(refresh_img);
            TextView replay_text = new TextView(getContext());
            replay_text.setSingleLine();
            replay_text.setEllipsize(TextUtils.TruncateAt.END);
            replay_text.setText("重播");
            replay_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (14 * density));
            replay_text.setTextColor(Color.parseColor("#CACACA"));
            replay_lay.addView(replay_text);
            end_lay.addView(replay_lay);

            // Replay calls playVideo. After a completion, preparation was queued again, so
            // playback starts either right away or in onPrepared through shouldAutoPlay.
            replay_lay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVideo(isVoiceOn);
                }
            });
            // The call-to-action button passes the click to the bound response and does nothing
            // when no response is bound.
            play_again_bg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mResponse != null) {
                        mResponse.setAdClick(getContext());
                    }
                }
            });
        }
        if (end_lay.getParent() == null) {
            addView(end_lay);
        }
        if (click_text != null) {
            String adtip = "查看详情";
            if (mResponse != null) {
                adtip = mResponse.isAppAd() ? "立即下载" : "查看详情";
            }
            click_text.setText(adtip);
        }
        end_lay.setVisibility(View.VISIBLE);
    }


}
