/*
 * Plays one video over the activity's content on a TextureView and pauses the game while it plays.
 * init inflates the layout, registers for event-bus events and the activity's back button, posts a
 * pause event and adds the view on the UI thread. When the surface texture becomes available,
 * prepareAndStartVideoPlayer finds the video file, creates the MediaPlayer and sizes the surface
 * in its prepared listener according to the aspect-ratio property. A curtain view in the
 * background color covers the surface until rendering starts. Lifecycle events from the bus pause
 * and resume playback, and the close paths end in destroy, which releases the player, removes the
 * view, posts a resume event and notifies the listener.
 */
package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered as the activity's back-button listener from init until destroy, so a back press
 * closes the video. An instance plays one video: destroy clears the views and the context and sets
 * finished, and nothing sets them again.
 */
public class VideoPlayer implements RenraTiaGameActivity.BackButtonListener {

    private static final String TAG = "VideoPlayer";
    /**
     * As a lag for toggleCurtain, only its sign matters: any positive lag selects the fixed 150 ms
     * delay. As a delay, it sets when the curtain's fade-out begins on Nexus models.
     */
    private static final int SURFACE_CURTAIN_LAG = 300;
    /**
     * Formats wall-clock time down to milliseconds for the timing messages written by logTime.
     */
    private static final DateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    private VideoPlayerProperties mProps;
    /**
     * Becomes true only at the end of destroy and is reported by isFinished.
     */
    private boolean finished = false;
    private Activity mContext;
    private MediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    private TextureView mSurface;
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;
    private ViewGroup mVideoRootContainer;
    /**
     * Called once at the end of destroy, after every field has been cleared.
     */
    private VideoPlayerListener listener;
    private View mInputReceiver;
    /**
     * True from onPause until onResume finishes; the surface-size listener reads it so that a
     * resize while paused does not restart playback.
     */
    private boolean activityPaused = false;
    /**
     * Latest percentage from the buffering listener, passed to the media controller; destroy
     * resets it to 0.
     */
    private int mBufferPercentage = 0;
    /**
     * Set by onPause only when the player was playing, so that onResume restarts only a video that
     * the pause interrupted.
     */
    private boolean shouldPlayAtResume = false;
    /**
     * Playback position in milliseconds saved by onPause, or -1 when none is saved. onResume seeks
     * to it and clears it, and prepareAndStartVideoPlayer seeks to it when a new surface arrives
     * for an existing player.
     */
    private int pausedPosition = -1;
    /**
     * Set first thing in destroy. The null-player check in prepareAndStartVideoPlayer reads it so
     * that the missing-file path, which has already called destroy, does not call destroy a second
     * time.
     */
    private boolean isDestroying = false;

    /**
     * Must run before any other method, since the others use the views, the props and the context
     * stored here. Playback does not begin here; it begins once the TextureView reports an
     * available surface texture to TBSurfaceTextureListener.
     */
    public void init(Activity activity, VideoPlayerProperties props, @Nullable
    ViewGroup parent) {
        Logging.log(TAG, "VideoPlayer.init");
        mContext = activity;
        mProps = props;
        // Needed for onConfigurationChanged and onLifecycleEvent to receive events; destroy
        // unregisters.
        EventBus.getDefault().register(this);
        if (mContext instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity) mContext).setBackButtonListener(this);
        }
        mVideoRootContainer = (ViewGroup) LayoutInflater
                .from(mContext)
                .inflate(R.layout.videoplayer, parent);

        mSurfaceCurtain = mVideoRootContainer.findViewById(R.id.video_texture_surface_curtain);
        mSurface = mVideoRootContainer.findViewById(R.id.video_texture_surface);
        mSurface.setSurfaceTextureListener(new TBSurfaceTextureListener());

        mCloseButton = mVideoRootContainer.findViewById(R.id.video_texture_close);

        Logging.log(TAG, "Setting background colors. Bg r: " + mProps.red + ", g: " +
                mProps.green + ", b: " + mProps.blue + ", a: " + mProps.alpha);

        // The container and the curtain get the same color, built from props given as fractions,
        // so the curtain matches the area around the video. For example, alpha 1.0 and red 0.5
        // give 255 and 127 through colorFromFloat.
        mVideoRootContainer.findViewById(R.id.video_texture_container).setBackgroundColor(
                Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red),
                           colorFromFloat(mProps.green), colorFromFloat(mProps.blue))
        );

        mSurfaceCurtain.setBackgroundColor(
                Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red),
                           colorFromFloat(mProps.green), colorFromFloat(mProps.blue))
        );

        // Without showCloseButton the button is removed from layout rather than just left without
        // a listener.
        if (mProps.showCloseButton) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFinished();
                }
            });
        } else {
            mCloseButton.setVisibility(View.GONE);
        }

        // Posted before the view is added, so the game is paused while the video loads. The resume
        // event posted in destroy balances it.
        pauseUnity();

        // The touch layer is shown in every case. It closes on click only when closeOnClick is
        // set, but it always forwards touches to onTouchEvent and the back key to onFinished.
        mInputReceiver = mVideoRootContainer.findViewById(R.id.video_texture_touchreceiver);
        mInputReceiver.setVisibility(View.VISIBLE);

        if (mProps.closeOnClick) {
            Logging.log(TAG, "close on click = true -> using touchReceiver layer");
            mInputReceiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logging.log(TAG, "touchReceiver.onClick()");
                    onFinished();
                }
            });
        }

        mInputReceiver.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logging.log(TAG, "Input receiver received key event.");

                // Consumes only the back key; other keys return false and continue to other
                // handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Logging.log(TAG, "InputReceiver received onKey() -> ");
                    onFinished();
                    return true;
                }

                return false;
            }
        });

        // onTouchEvent returns false, which leaves the touch to the view's own handling, so the
        // click listener set above still fires.
        mInputReceiver.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(event);
            }
        });

        // Add view.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs this at once when init is already on the UI thread and
                // otherwise posts it.
                getRootContainer().addView(mVideoRootContainer);
            }
        });
        // When init runs off the UI thread, this message can appear before the posted addView has
        // run.
        Logging.log(TAG, "View added.");
    }

    /**
     * Showing takes effect at once. Hiding always posts RemoveOverlayEvent first, even when the
     * curtain is already gone, and then takes one of three timings: a positive lag hides after 150
     * ms; on Nexus models it fades out and then hides; otherwise it hides at once.
     */
    public void toggleCurtain(boolean visible, long lag) {
        if (visible) {
            mSurfaceCurtain.setVisibility(View.VISIBLE);
        } else {
            // Remove overlay
            EventBus.getDefault().post(new Events.RemoveOverlayEvent());
            // An already hidden curtain needs no timer; the overlay event has still been posted.
            if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.GONE) {
                return;
            }
            if (lag > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the timer fires, because destroy may have cleared the
                        // curtain and the context in the meantime.
                        if (mSurfaceCurtain != null &&
                                mSurfaceCurtain.getVisibility() == View.VISIBLE
                                && mContext != null) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logging.log(TAG, "Setting curtain visibility to gone");
                                    mSurfaceCurtain.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }, 150);
            } else if (Build.MODEL.contains("Nexus")) {
                // Nexus models get two timers: the fade starts at 300 ms and runs for 300 ms, and
                // the second timer sets GONE at 600 ms, just as the fade ends. Each timer checks
                // the fields again in case destroy ran in between.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSurfaceCurtain != null &&
                                mSurfaceCurtain.getVisibility() == View.VISIBLE
                                && mContext != null) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Animation fadeOut = AnimationUtils.loadAnimation(
                                            mContext, R.anim.fade_out);
                                    fadeOut.setDuration(300);
                                    mSurfaceCurtain.setAnimation(fadeOut);
                                    mSurfaceCurtain.startAnimation(fadeOut);
                                }
                            });

                        }
                    }
                }, SURFACE_CURTAIN_LAG);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSurfaceCurtain != null &&
                                mSurfaceCurtain.getVisibility() == View.VISIBLE
                                && mContext != null) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logging.log(TAG, "Setting curtain visibility to gone");
                                    mSurfaceCurtain.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }, 600);
            } else {
                // Reached when lag is zero or negative on other models, as with the -1 passed from
                // the rendering-start info.
                mSurfaceCurtain.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Can be set any time before destroy; destroy reads it last.
     */
    public void setVideoPlayerListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The order of steps matters. The controller is detached before the player is released, so its
     * controls never reach a released player. The view is removed before mContext is cleared,
     * because getRootContainer reads mContext. The listener is called last, so that it sees
     * isFinished() return true.
     */
    private void destroy() {
        Logging.log(TAG, "destroy() -> Resuming unity and stopping media player");
        isDestroying = true;

        if (mMediaController != null) {
            // Cuts the controller off from TBMediaPlayerControl, which forwards calls to the
            // player released below.
            mMediaController.setMediaPlayer(null);
        }
        if (mMediaPlayer != null) {
            // Stops only a playing player; release is called either way.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }

        if (mSurface != null) {
            mSurface.setSurfaceTextureListener(null);
        }

        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }

        // Hides a curtain that is still visible, for example when the video never rendered. It
        // posts the same overlay event that toggleCurtain posts when hiding, so the overlay comes
        // down on this path too.
        if (mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE) {
            mSurfaceCurtain.setVisibility(View.GONE);
            EventBus.getDefault().post(new Events.RemoveOverlayEvent());
        }

        EventBus.getDefault().unregister(this);

        if (mContext instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity) mContext).setBackButtonListener(null);
        }

        Logging.log(TAG, "destroy() -> Removing view!");
        // Uses the same container lookup as init, so it removes the view that init added.
        getRootContainer().removeView(mVideoRootContainer);
        getRootContainer().requestLayout();

        // Balances the PauseUnityEvent posted in init.
        resumeUnity();

        mMediaPlayer = null;
        mMediaController = null;
        mSurface = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        mVideoRootContainer = null;
        mInputReceiver = null;
        mBufferPercentage = 0;
        finished = true;
        mContext = null;

        // Runs after every field is cleared, so a listener that starts another video does not meet
        // half-torn-down state.
        if (listener != null) listener.onVideoFinished();
    }

    private void pauseUnity() {
        Logging.log(TAG, "Posting pauseUnity event");
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity() {
        Logging.log(TAG, "Posting resumeUnity event");
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Both the add in init and the removal in destroy go through this lookup on the activity's
     * content view. They reach the same container as long as that hierarchy does not change
     * between them.
     */
    private ViewGroup getRootContainer() {
        return (ViewGroup) (ViewUtil.getLeafView(
                mContext.findViewById(android.R.id.content)).getParent());
    }

    /**
     * Every close trigger comes here: the close button, the touch layer, the back key, completion
     * and activity destroy.
     */
    public void onFinished() {
        destroy();
    }

    /**
     * Errors get the same teardown as a normal close.
     */
    public void onError() {
        destroy();
    }

    /**
     * Reached each time a surface texture becomes available, and on resizes while playing. An
     * existing player is given the new surface and resumed, seeking to pausedPosition when that is
     * set. Otherwise a player is created, with the source resolved from props, and its listeners
     * and controller are set up.
     */
    private void prepareAndStartVideoPlayer(Surface surface) {
        Logging.log(TAG, "prepareAndStartVideoPlayer() -> called.");

        if (mMediaPlayer != null) {
            Logging.log(TAG, "prepareAndStartVideoPlayer() -> mMediaPlayer is not null." +
                    " probably ready to play. Paused position: " + pausedPosition +
                    ", file length: " + mMediaPlayer.getDuration());
            mMediaPlayer.setSurface(surface);

            // Seeks only to a saved position that lies before the end. For example, 12000 with a
            // duration of 60000 seeks to 12 s, and playback starts in the seek-complete callback.
            // With -1, or a position past the end, playback starts wherever the player stands.
            if (pausedPosition > 0 && mMediaPlayer.getDuration() > pausedPosition) {
                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        logTime("MediaPlayer.onSeekComplete");
                        // Removed after one use, so a later seek, such as one from the media
                        // controller, does not start playback by itself.
                        mMediaPlayer.setOnSeekCompleteListener(null);
                        // On Jelly Bean and older the curtain is hidden here with a positive lag.
                        // MEDIA_INFO_VIDEO_RENDERING_START, which the info listener below waits
                        // for, was added in a later API level.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                            toggleCurtain(false, SURFACE_CURTAIN_LAG);
                        }
                    }
                });
                mMediaPlayer.seekTo(pausedPosition);
            } else {
                logTime("MediaPlayer not null and starting....");
                mMediaPlayer.start();

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    toggleCurtain(false, SURFACE_CURTAIN_LAG);
                }
            }

        } else {
            Logging.log(TAG, "prepareAndStartVideoPlayer() -> " +
                    "MediaPlayer is null, creating new....");

            // An absolute path is handed to MediaPlayer as it stands. Otherwise movieUri is
            // treated as a path relative to assets and copied into internal storage first.
            if (mProps.isAbsolutePath) {
                Logging.log(TAG, "Treating " + mProps.movieUri + " as an absolute path.");
                mMediaPlayer = MediaPlayer
                        .create(mContext, Uri.parse(mProps.movieUri));
            } else {
                String videoUri = getFilePathFromAssets(mProps.movieUri);
                if (videoUri == null) {
                    Logging.logError(TAG, "prepareAndStartVideoPlayer() -> " +
                            "Failed to get file path from assets for file: " + mProps.movieUri);
                    // Falls back to treating movieUri as a file path when it names an existing
                    // file, even though isAbsolutePath was not set.
                    File checkFile = new File(mProps.movieUri);
                    if (checkFile.exists()) {
                        Logging.logWarning(TAG, "prepareAndStartVideoPlayer() -> Using path " +
                                mProps.movieUri + " as absolute path. Please update referencing " +
                                "call to add correct prop.");
                        mMediaPlayer = MediaPlayer
                                .create(mContext, Uri.parse(mProps.movieUri));
                    } else {
                        Logging.logError(TAG, "And path is not absolute");
                        // After this destroy the player is still null, and the check below skips a
                        // second destroy because isDestroying is now true.
                        destroy();
                    }
                } else {
                    Logging.log(TAG, "prepareAndStartVideoPlayer() -> Setting video uri to " +
                                        videoUri);

                    mMediaPlayer = MediaPlayer
                            .create(mContext, Uri.parse(videoUri));
                }
            }

            // MediaPlayer.create returns null when it cannot open or prepare the source.
            if (mMediaPlayer == null) {
                Logging.log(TAG, "Failed to create MediaPlayer. " +
                        "Will destroy VideoPlayer instance.");
                if (!isDestroying) {
                    destroy();
                }
                return;
            }

            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Hides the curtain once the first frame renders, so the viewer never sees an
                    // empty surface. A lag of -1 means an immediate hide, or the Nexus fade.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        Logging.log(TAG, "onInfo(MEDIA_INFO_VIDEO_RENDERING_START): " + extra);
                        toggleCurtain(false, -1);
                    }
                    return false;
                }
            });

            mMediaPlayer.setSurface(surface);

            // The controller exists only with showUi. Touches show it through onTouchEvent, and it
            // drives the player through TBMediaPlayerControl.
            if (mProps.showUi) {
                mMediaController = new TBMediaController(mContext);
                mMediaController.setAnchorView(mSurface);
                mMediaController.setMediaPlayer(new TBMediaPlayerControl());
            }
            if (mProps.startPos > 0) {
                // startPos is in seconds, so 5 seeks to 5000 ms.
                mMediaPlayer.seekTo(mProps.startPos * 1000);
            }
            mMediaPlayer.setOnBufferingUpdateListener(
                    new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            mBufferPercentage = percent;
                        }
                    });

            // Sizes the surface and its container for the video and the screen, then starts
            // playback. The sizes depend on the aspect-ratio property.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    logTime("MediaPlayer.onPrepared()");

                    // Posted to the looper of the thread running this callback, so the controller
                    // is enabled after the callback returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Logging.log(TAG, "onPrepared() -> enabling media controller");
                            if (mMediaController != null) {
                                mMediaController.setEnabled(true);
                            }
                        }
                    });

                    // The casts require the surface to sit in a RelativeLayout and the container
                    // in a FrameLayout; any other parent throws ClassCastException.
                    RelativeLayout.LayoutParams surfaceLayoutParams =
                            (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
                    FrameLayout.LayoutParams containerLayoutParams =
                            (FrameLayout.LayoutParams) mVideoRootContainer.getLayoutParams();

                    float videoWidth = mediaPlayer.getVideoWidth();
                    float videoHeight = mediaPlayer.getVideoHeight();

                    WindowManager wm = mContext.getWindowManager();

                    float screenWidth = wm.getDefaultDisplay().getWidth();
                    float screenHeight = wm.getDefaultDisplay().getHeight();

                    // Comparing the two ratios shows which screen side limits the video.
                    float videoAspectRatio = videoWidth / videoHeight;
                    float screenAspectRatio = screenWidth / screenHeight;

                    if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT) {
                        Logging.log(TAG, "onPrepared() -> AspectFit. Screen w: " + screenWidth +
                                ", h: " + screenHeight +
                                ". Video w: " + videoWidth + ", h: " + videoHeight);

                        // Fit example on a 1920x1080 screen (ratio 1.78). A 1920x800 video (ratio
                        // 2.4) is wider, so it gets 1920x800 with bands above and below. A 640x480
                        // video (ratio 1.33) is scaled by 2.25 to 1440x1080. Only the surface is
                        // resized in this branch.
                        if (videoAspectRatio > screenAspectRatio) {
                            // Letterboxing
                            surfaceLayoutParams.width = (int) (screenWidth);
                            surfaceLayoutParams.height = (int) (screenWidth / videoAspectRatio);
                        } else {
                            // Pillarboxing
                            float scale = screenHeight / videoHeight;
                            surfaceLayoutParams.width = (int) (videoWidth * scale);
                            surfaceLayoutParams.height = (int) (screenHeight);
                        }
                    } else if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FILL) {
                        // Scale the video so it covers the whole screen; any overflow is
                        // centred by negative margins.
                        float wRatio = screenWidth / videoWidth;
                        float hRatio = screenHeight / videoHeight;
                        // The larger scale makes both sides reach the screen. Example: a 640x480
                        // video on a 1920x1080 screen gives wRatio 3 and hRatio 2.25, so the ratio
                        // is 3 and the video becomes 1920x1440, spilling over by 360 vertically.
                        float ratio = Math.max(wRatio, hRatio);

                        float destWidth = videoWidth * ratio;
                        float destHeight = videoHeight * ratio;

                        int marginHorizontal = 0;
                        int marginVertical = 0;

                        float sWidthDiff = destWidth - screenWidth;
                        // Half of the overflow goes to each side, truncated by the cast; the 360
                        // in the example gives a top and bottom margin of -180 and no horizontal
                        // margin.
                        if (sWidthDiff > 0) marginHorizontal -= (int) (sWidthDiff / 2f);
                        float sHeightDiff = destHeight - screenHeight;
                        if (sHeightDiff > 0) marginVertical -= (int) (sHeightDiff / 2f);

                        Logging.log(TAG,
                                String.format("onPrepared() -> AspectFill. Screen w: %s, h: %s. Video w: %s, h: %s. " +
                                                "wRatio: %s, hRatio: %s, Ratio: %s. Set w: %s, h: %s, " +
                                                "Margins horizontal: %s, vertical: %s",
                                        screenWidth,
                                        screenHeight,
                                        videoWidth,
                                        videoHeight,
                                        wRatio,
                                        hRatio,
                                        ratio,
                                        destWidth,
                                        destHeight,
                                        marginHorizontal,
                                        marginVertical
                                ));

                        surfaceLayoutParams.width = (int) destWidth;
                        surfaceLayoutParams.height = (int) destHeight;

                        // The container takes the scaled size and is centered, so the negative
                        // margins spread the overflow evenly past both edges.
                        containerLayoutParams.width = (int) destWidth;
                        containerLayoutParams.height = (int) destHeight;
                        containerLayoutParams.gravity = Gravity.CENTER;
                        // Margins are set only when the video overflows; a video that matches the
                        // screen exactly keeps its existing margins.
                        if (marginHorizontal < 0 || marginVertical < 0) {
                            Logging.log(TAG, "onPrepared() -> Setting negative margins on surface");
                            surfaceLayoutParams.setMargins(marginHorizontal,
                                    marginVertical,
                                    marginHorizontal,
                                    marginVertical);
                            containerLayoutParams.setMargins(marginHorizontal,
                                    marginVertical,
                                    marginHorizontal,
                                    marginVertical);
                        }
                    } else {
                        // Any other aspect-ratio value gets the same sizes as ASPECT_FIT, applied
                        // to the container as well as the surface.
                        if (videoAspectRatio > screenAspectRatio) {
                            surfaceLayoutParams.width = (int) screenWidth;
                            surfaceLayoutParams.height = (int) (screenWidth / videoAspectRatio);

                            containerLayoutParams.width = (int) screenWidth;
                            containerLayoutParams.height = (int) (screenWidth / videoAspectRatio);
                        } else {
                            // videoAspectRatio times screenHeight equals videoWidth times
                            // screenHeight/videoHeight, the width the fit branch computes; 1.333
                            // times 1080 gives 1440.
                            surfaceLayoutParams.width = (int) (videoAspectRatio * screenHeight);
                            surfaceLayoutParams.height = (int) screenHeight;

                            containerLayoutParams.width = (int) (videoAspectRatio * screenHeight);
                            containerLayoutParams.height = (int) screenHeight;
                        }
                    }

                    Logging.log(TAG, "onPrepared() -> Video Layout size set to: width: " +
                            surfaceLayoutParams.width + ", height: " + surfaceLayoutParams.height
                            + ". Margins. l: " + surfaceLayoutParams.leftMargin +
                            ", t: " + surfaceLayoutParams.topMargin +
                            ", r: " + surfaceLayoutParams.rightMargin +
                            ", b: " + surfaceLayoutParams.bottomMargin + "."
                    );

                    // Both views must receive their new params before playback starts, or the
                    // first frames would show at the old size.
                    mSurface.setLayoutParams(surfaceLayoutParams);
                    mVideoRootContainer.setLayoutParams(containerLayoutParams);
                    mVideoRootContainer.postInvalidate();
                    logTime("onPrepared() -> Recalculating layout.");

                    mediaPlayer.start();
                }
            });

            mMediaPlayer.
                    setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                            Logging.log(TAG, "onVideoSizeChangedListener(mp, " +
                                    width + ", " + height + ")");
                        }
                    });

            // Without closeOnFinish the player stays on screen after the video ends, until another
            // close path runs.
            if (mProps.closeOnFinish) {
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onFinished();
                    }
                });
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    private void logTime(String message) {
        Logging.log(TAG, String.format("TimeLog: %s -> %s", logFormat.format(new Date()), message));
    }

    /**
     * With closeOnClick a tap closes the player through the touch layer's click listener, so the
     * controller is not shown. Otherwise the controller shows for 5000 ms. Returning false leaves
     * the touch unconsumed.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mProps.closeOnClick && mMediaController != null) {
            // If not explicitly set to close video player on touch and media controller isn't null,
            // let the media controller show itself.
            mMediaController.show(5000);
        }
        return false;
    }

    /**
     * Tries in order: an existing copy under the files dir, a copy from assets, then a copy from
     * the expansion file; it returns null when none of these leaves a file. For example,
     * "videos/intro.mp4" resolves to filesDir/videos/intro.mp4. An existing file is reused without
     * comparing it to the source.
     */
    private String getFilePathFromAssets(String relativePath) {
        String targetFile = mContext.getFilesDir().getAbsolutePath() + "/" + relativePath;
        File videoFile = new File(targetFile);

        if (videoFile.exists()) {
            Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
            return videoFile.getAbsolutePath();
        } else {
            Logging.log(TAG, "Trying to copy file from assets to internal storage.");
            // copyVideo deletes a failed copy, so when the file exists after this call it is a
            // complete copy.
            copyFileFromAssets(targetFile, relativePath);
            videoFile = new File(targetFile);

            if (videoFile.exists()) {
                Logging.log(TAG, "File copied to internal storage. " +
                        "Returning " + videoFile.getAbsolutePath() + " for playing the file.");
                return videoFile.getAbsolutePath();
            } else {
                Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
                // Reached only when the assets copy left no file, for example when the asset is
                // absent.
                copyFileFromExpansionFile(targetFile, relativePath);
                videoFile = new File(targetFile);
                if (videoFile.exists()) {
                    return videoFile.getAbsolutePath();
                } else {
                    Logging.log(TAG, "Failed to find video file.");
                    return null;
                }
            }
        }
    }

    /**
     * Exceptions are logged and swallowed; the caller detects failure by the target file's
     * absence.
     */
    private void copyFileFromAssets(String targetPath, String movieUri) {
        InputStream is = null;
        try {
            is = mContext.getAssets().open(movieUri);
            copyVideo(is, targetPath);

        } catch (Exception ex) {
            Logging.logError(TAG, "Exception while copying video file from assets.", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private void copyFileFromExpansionFile(String targetPath, String movieUri) {
        ZipResourceFile expansionFile = null;
        try {
            // Opens the main expansion file for the app's version code, with 0 as the patch
            // version. If opening throws, the error is logged and nothing is copied.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, getVersionCode(), 0);
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
        }

        if (expansionFile != null) {
            InputStream is = null;
            try {
                is = expansionFile.getInputStream("assets/" + movieUri);
                copyVideo(is, targetPath);
            } catch (IOException e) {
                Logging.logError(TAG, "Exception while trying to read " +
                        movieUri + " from expansion file.", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                        //NOOP
                    }
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks and closes both streams. Callers close the input again as well,
     * which has no effect on a closed stream. A failed copy is deleted, so that a partial file is
     * neither played nor reused as the cached copy.
     */
    private Boolean copyVideo(InputStream is, String targetPath) {
        Boolean success = false;

        OutputStream out = null;
        try {
            // The asset may lie in a subfolder that the files dir does not have yet.
            new File(targetPath).getParentFile().mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(new File(targetPath)));
            Logging.log(TAG, "Created fileoutputstream for video.");
            byte[] bytes = new byte[1024];
            int read;
            // read returns -1 at the end of the stream. Writing only the count read keeps the
            // last, partial chunk from adding leftover bytes.
            while ((read = is.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();

            success = true;
        } catch (IOException e) {
            Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
        if (!success) new File(targetPath).delete();
        return success;
    }

    /**
     * Any failure while reading the package info gives 0.
     */
    private int getVersionCode() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Closes the player and returns true, reporting the press as handled.
     */
    @Override
    public boolean onBackButtonPressed() {
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from RenraTiaGameActivity:");
        onFinished();
        return true;
    }

    /**
     * Bridges the MediaController to mMediaPlayer, reading it anew on each call. Pausing is always
     * allowed, and the seek limits depend on the position: at 0 the controller cannot seek
     * backward, and at the duration it cannot seek forward.
     */
    private final class TBMediaPlayerControl implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            mMediaPlayer.start();
        }

        @Override
        public void pause() {
            mMediaPlayer.pause();
        }

        @Override
        public int getDuration() {
            return mMediaPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mMediaPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            mMediaPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return mMediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            // Kept up to date by the buffering listener set in prepareAndStartVideoPlayer.
            return mBufferPercentage;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return mMediaPlayer.getCurrentPosition() > 0;
        }

        @Override
        public boolean canSeekForward() {
            return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration();
        }

        @Override
        public int getAudioSessionId() {
            // Returns 0 when no player is set.
            return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
        }
    }

    /**
     * Adds logging of key events, including back; every event still goes to MediaController's own
     * handling.
     */
    private class TBMediaController extends MediaController {
        public TBMediaController(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            Logging.log(TAG, "MediaController.dispatchKeyEvent. Event action: " + event.getAction());
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Logging.log(TAG, "MediaController received back button event.");
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Drives playback from the TextureView. An available texture creates the player the first time
     * and hands the new surface to it afterwards; a resize while playing hands over the new
     * surface.
     */
    private final class TBSurfaceTextureListener implements TextureView.SurfaceTextureListener {
        private int updateCount = 0;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");

            prepareAndStartVideoPlayer(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logging.log(TAG, "onSurfaceTextureSizeChanged");
            // While the activity is paused, a resize does not restart playback; onResume restarts
            // it instead. Nor does a resize start a video that is not playing, such as one that the
            // user paused.
            if (!activityPaused && mMediaPlayer.isPlaying()) {
                prepareAndStartVideoPlayer(new Surface(surface));
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logging.log(TAG, "onSurfaceTextureDestroyed");
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Receives configuration changes posted on the event bus.
     */
    @Subscribe
    public void onConfigurationChanged(Events.OnConfigurationChangedEvent event) {
        Logging.log(TAG, "configurationChanged.");
        // Forwards the new configuration and lays the surface out again. The video size computed
        // in onPrepared is not recomputed here.
        if (mSurface != null) {
            mSurface.dispatchConfigurationChanged(event.getNewConfig());
            mSurface.requestLayout();
            mSurface.invalidate();
        }
    }

    /**
     * Receives activity lifecycle events posted on the event bus.
     */
    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent event) {
        // Event types other than pause, resume and destroy are ignored.
        switch (event.getEvent()) {
            case PAUSE:
                onPause();
                break;
            case RESUME:
                onResume();
                break;
            case DESTROY:
                onDestroy();
                break;
            default:
                break;
        }
    }

    /**
     * shouldPlayAtResume is set only when onPause found a non-null player that was playing, so the
     * calls below reach that player.
     */
    private void onResume() {
        Logging.log(TAG, "onActivityResume()");

        // Set only if the player was playing when paused, so a video that was already paused stays
        // paused. pausedPosition is cleared once used, so a later call to
        // prepareAndStartVideoPlayer does not seek back to it.
        if (shouldPlayAtResume) {
            shouldPlayAtResume = false;
            if (pausedPosition > 0) {
                mMediaPlayer.seekTo(pausedPosition);
                pausedPosition = -1;
            }
            mMediaPlayer.start();
        }

        // Cleared only after any restart, so a resize during this method still counts as paused.
        activityPaused = false;
    }

    /**
     * Saves the position in milliseconds before pausing, for example 12300 at 12.3 s, so that
     * onResume or a new surface can continue from there.
     */
    public void onPause() {
        Logging.log(TAG, "onActivityPause()");

        activityPaused = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            shouldPlayAtResume = true;
            pausedPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
    }

    /**
     * The activity's destroy closes the player the same way a close button would.
     */
    public void onDestroy() {
        Logging.log(TAG, "onActivityDestroy()");

        onFinished();
    }


    /**
     * Expects values from 0 to 1: 1.0 gives 255, and 0.5 gives 127 because the cast truncates
     * 127.5.
     */
    private int colorFromFloat(float value) {
        return (int) (value * 255f);
    }

    /**
     * Receives one call from destroy once teardown is complete.
     */
    public static interface VideoPlayerListener {
        void onVideoFinished();
    }
}
