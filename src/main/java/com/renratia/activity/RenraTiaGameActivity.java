package com.renratia.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renratia.Logging;
import com.renratia.events.Events;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Hosts the Unity player. Its lifecycle and configuration changes are posted on the EventBus for
 * the plug-ins, and Back goes to the plug-in that registered for it first.
 */
public class RenraTiaGameActivity extends Activity {

    /** Extra: true skips the player-prefs, test-kit and analytics setup of the loader. */
    public static final String ARGS_SKIP_INIT = "ARGS_SKIP_INIT";

    private static final String TAG = "RenraTiaGameActivity";

    public interface BackButtonListener {
        /** True when the press is handled. */
        boolean onBackButtonPressed();
    }

    private UnityPlayer mUnityPlayer;
    private BackButtonListener mBackButtonListener;
    /** Set while a plug-in keeps Unity paused, so the activity's resume leaves it paused. */
    private boolean mUnityPausedByPlugin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logging.log(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        EventBus.getDefault().register(this);
    }

    public void setBackButtonListener(@Nullable BackButtonListener listener) {
        mBackButtonListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (mBackButtonListener != null && mBackButtonListener.onBackButtonPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        EventBus.getDefault().post(new Events.OnLifecycleEvent(Events.OnLifecycleEvent.Event.PAUSE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mUnityPausedByPlugin) {
            mUnityPlayer.resume();
        }
        EventBus.getDefault().post(new Events.OnLifecycleEvent(Events.OnLifecycleEvent.Event.RESUME));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().post(new Events.OnLifecycleEvent(Events.OnLifecycleEvent.Event.DESTROY));
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        EventBus.getDefault().post(new Events.OnConfigurationChangedEvent(newConfig));
    }

    @Subscribe
    public void onPauseUnity(Events.PauseUnityEvent event) {
        mUnityPausedByPlugin = true;
        mUnityPlayer.pause();
    }

    @Subscribe
    public void onResumeUnity(Events.ResumeUnityEvent event) {
        mUnityPausedByPlugin = false;
        mUnityPlayer.resume();
    }
}
