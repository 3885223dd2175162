/*
 * Robolectric tests for RenraTiaGameActivity. They check that it puts a UnityPlayer first in the
 * content view and mirrors pause, resume, configuration changes and destroy onto the EventBus in
 * the order they happen. They also check that a back listener returning true keeps the activity
 * alive, and that plug-in pause and resume events override the activity's own resume. Unity's
 * pause and resume calls are observed as messages under the UnityPlayer log tag.
 */
package com.renratia.activity

import android.content.Intent
import android.content.res.Configuration
import android.view.ViewGroup
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** Job 11: the game screen, started with the intent that the loader sends. */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    /**
     * These are the same two flags that StartupChainTest expects the launcher to start the game
     * with.
     */
    private fun start() = Robolectric.buildActivity(RenraTiaGameActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RenraTiaGameActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION))
            .setup()

    private fun unityLog() = ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }

    /**
     * Records lifecycle values and configurations in one list, so the test can assert how they
     * interleave.
     */
    class Recorder {
        val events = mutableListOf<Any>()

        @Subscribe
        fun onLifecycle(event: Events.OnLifecycleEvent) {
            events.add(event.event)
        }

        @Subscribe
        fun onConfiguration(event: Events.OnConfigurationChangedEvent) {
            events.add(event.newConfig)
        }
    }

    /** EventBus's default instance outlives a test: each test gets its own. */
    @After
    fun freshEventBus() {
        ReflectionHelpers.setStaticField(EventBus::class.java, "defaultInstance", null)
    }

    @Test
    fun hostsUnityAndPostsItsLifecycle() {
        val controller = start()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content!!.getChildAt(0) is UnityPlayer)

        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        val config = Configuration(controller.get().resources.configuration)
        controller.pause().resume()
        // Called directly because the test changes no configuration; the activity posts the very
        // object it receives.
        controller.get().onConfigurationChanged(config)
        // Stop posts nothing, so the expected list is PAUSE, RESUME, the configuration, PAUSE,
        // then DESTROY, which comes before the activity unregisters.
        controller.pause().stop().destroy()
        EventBus.getDefault().unregister(recorder)
        assertEquals(listOf(Events.OnLifecycleEvent.Event.PAUSE, Events.OnLifecycleEvent.Event.RESUME, config,
                Events.OnLifecycleEvent.Event.PAUSE, Events.OnLifecycleEvent.Event.DESTROY), recorder.events)
    }

    @Test
    fun backGoesToTheListenerFirst() {
        val activity = start().get()
        activity.setBackButtonListener(object : RenraTiaGameActivity.BackButtonListener {
            override fun onBackButtonPressed() = true
        })
        // The listener returns true, so super.onBackPressed is skipped and the activity does not
        // start finishing.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        activity.setBackButtonListener(null)
        // With no listener, Back falls through to Activity.onBackPressed, which finishes the
        // activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unityEventsPauseAndResumeThePlayer() {
        val controller = start()
        // Cleared so that only the calls made from here on are counted.
        ShadowLog.clear()
        EventBus.getDefault().post(Events.PauseUnityEvent())
        // The activity's own resume leaves Unity paused while a plug-in keeps it so.
        controller.pause().resume()
        // Trace: the event pauses Unity once and controller.pause pauses it again.
        // controller.resume then skips mUnityPlayer.resume because mUnityPausedByPlugin is set,
        // which leaves exactly two pauses.
        assertEquals(listOf("pause", "pause"), unityLog())
        EventBus.getDefault().post(Events.ResumeUnityEvent())
        // The event clears the flag and resumes the player directly, without waiting for an
        // activity resume.
        assertEquals(listOf("pause", "pause", "resume"), unityLog())
        controller.pause().stop().destroy()
    }
}
