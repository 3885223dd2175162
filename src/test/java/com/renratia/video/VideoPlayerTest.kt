/*
 * Robolectric tests for VideoPlayer inside a running RenraTiaGameActivity. They cover setup over
 * the game, how movieUri is resolved to a file, surface sizing for each aspect mode, every way of
 * closing, failure paths, and following the activity's lifecycle. ShadowMediaPlayer is set so
 * every source reports a 60-second duration and each new player gets the size held in videoSize.
 * Unity's pause and resume are read from the UnityPlayer log tag.
 */
package com.renratia.video

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.RelativeLayout
import com.renratia.R
import com.renratia.activity.RenraTiaGameActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Jobs 12 to 14: VideoPlayer called as the game's scripts call it, over RenraTiaGameActivity. The test
 * does Android's part: the surface becoming available and the media player's callbacks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
class VideoPlayerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh game activity; some
     * tests destroy theirs.
     */
    private var game = Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup()
    /**
     * Mutable so sizesFor can choose the size that the next created player reports.
     */
    private var videoSize = 1920 to 1080
    private var mediaPlayer: MediaPlayer? = null
    private var finishedCalls = 0

    @Before
    fun describeTheSources() {
        // MediaInfo(60_000, 0) gives every data source a 60,000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Captures each new player so the test can drive its shadow, and writes the chosen size
        // into the shadow's fields by reflection.
        ShadowMediaPlayer.setCreateListener { player, shadow ->
            mediaPlayer = player
            ReflectionHelpers.setField(shadow, "videoWidth", videoSize.first)
            ReflectionHelpers.setField(shadow, "videoHeight", videoSize.second)
        }
    }

    /**
     * alpha is set to 1, so the background is opaque unless a test changes it.
     */
    private fun props(uri: String = "intro.mp4", set: VideoPlayerProperties.() -> Unit = {}) =
            VideoPlayerProperties().apply { movieUri = uri; alpha = 1f; set() }

    private fun play(props: VideoPlayerProperties): VideoPlayer {
        mediaPlayer = null
        finishedCalls = 0
        val video = VideoPlayer()
        // Counts finished callbacks; assertTornDown expects exactly one per play.
        video.setVideoPlayerListener { finishedCalls++ }
        video.init(game.get(), props, null)
        game.get().findViewById<TextureView>(R.id.video_texture_surface)!!.surfaceTextureListener!!
                .onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        return video
    }

    private fun prepare(): MediaPlayer {
        // Fires onPrepared, then runs the queued main-thread work, so the sizing, seek and start
        // done in response have happened.
        shadowOf(mediaPlayer).invokePreparedListener()
        shadowOf(Looper.getMainLooper()).idle()
        return mediaPlayer!!
    }

    private fun view(id: Int): View = game.get().findViewById<View>(id)!!
    private fun content() = game.get().findViewById<ViewGroup>(android.R.id.content)!!
    private fun unityLog() = ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }
    private fun sourcePath() = shadowOf(mediaPlayer).sourceUri.toString()
    private fun expansionFile() = File(Environment.getExternalStorageDirectory(),
            "Android/obb/${context.packageName}/main.0.${context.packageName}.obb").apply { parentFile!!.mkdirs() }

    /**
     * A finished video removes its container, resumes Unity as the last call, calls the listener
     * exactly once and reports itself finished.
     */
    private fun assertTornDown(video: VideoPlayer) {
        assertNull(game.get().findViewById<View>(R.id.video_texture_container))
        assertEquals("resume", unityLog().last())
        assertEquals(1, finishedCalls)
        assertTrue(video.isFinished)
    }

    /** EventBus's default instance outlives a test: each test gets its own. */
    @After
    fun freshEventBus() {
        ReflectionHelpers.setStaticField(EventBus::class.java, "defaultInstance", null)
    }

    @Test
    fun playsOverTheGame() {
        // A file already in filesDir under the requested name is used directly as the source.
        val cached = File(context.filesDir, "cached.mp4").apply { writeText("video") }
        ShadowLog.clear()
        val video = play(props("cached.mp4") {
            red = 1f; green = 0.5f; startPos = 5; showUi = true
            aspectRatio = VideoPlayerProperties.AspectRatio.ASPECT_FIT
        })
        val container = view(R.id.video_texture_container)
        assertEquals(content(), container.parent)
        // Showing the video pauses Unity exactly once.
        assertEquals(listOf("pause"), unityLog())
        // Channels from 0 to 1 are scaled to 0 to 255: red 1 gives 255, green 0.5 gives 127 (the
        // 127.5 is truncated), blue 0 gives 0 and alpha 1 gives 255.
        val colour = Color.argb(255, 255, 127, 0)
        assertEquals(colour, (container.background as ColorDrawable).color)
        assertEquals(colour, (view(R.id.video_texture_surface_curtain).background as ColorDrawable).color)
        assertEquals(cached.absolutePath, sourcePath())

        val player = prepare()
        // ASPECT_FIT of 1920 by 1080 into 640 by 480 uses scale min(640/1920, 480/1080) = 1/3,
        // which gives 640 by 360.
        assertEquals(640 to 360, view(R.id.video_texture_surface).layoutParams.let { it.width to it.height })
        // startPos is in seconds, so 5 becomes a seek to 5000 ms.
        assertEquals(5000, player.currentPosition)
        assertTrue(player.isPlaying)
        // showUi makes the player create a media controller.
        assertNotNull(ReflectionHelpers.getField<MediaController>(video, "mMediaController"))

        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        // The curtain hides once the first video frame renders.
        assertEquals(View.GONE, view(R.id.video_texture_surface_curtain).visibility)
        assertFalse(video.isFinished)
    }

    @Test
    fun sourceIsFoundInAssetsExpansionFileOrAsAPath() {
        // intro.mp4 is an asset, so it is copied into filesDir, and the copied contents must match
        // the asset exactly.
        play(props("intro.mp4")).onFinished()
        assertEquals(File(context.filesDir, "intro.mp4").absolutePath, sourcePath())
        assertEquals("not a real video\n", File(context.filesDir, "intro.mp4").readText())

        // An entry under assets/ in the expansion zip is found by the movieUri path and extracted
        // to the same relative path in filesDir.
        ZipOutputStream(expansionFile().outputStream()).use {
            it.putNextEntry(ZipEntry("assets/clips/packed.mp4"))
            it.write("packed".toByteArray())
        }
        play(props("clips/packed.mp4")).onFinished()
        assertEquals("packed", File(context.filesDir, "clips/packed.mp4").readText())
        assertEquals(File(context.filesDir, "clips/packed.mp4").absolutePath, sourcePath())

        val outside = File.createTempFile("outside", ".mp4")
        // With isAbsolutePath the source is the path parsed as a Uri.
        play(props(outside.absolutePath) { isAbsolutePath = true }).onFinished()
        assertEquals(Uri.parse(outside.absolutePath).toString(), sourcePath())
        // Without the flag, a path that is no asset is still tried as a file.
        play(props(outside.absolutePath)).onFinished()
        assertEquals(outside.absolutePath, sourcePath())
    }

    /**
     * Returns the surface's width, height, left and top margins, then the container's width,
     * height and left margin, for one video of the given size.
     */
    private fun sizesFor(aspect: VideoPlayerProperties.AspectRatio?, width: Int, height: Int): List<Int> {
        videoSize = width to height
        val video = play(props { aspectRatio = aspect })
        prepare()
        val surface = view(R.id.video_texture_surface).layoutParams as RelativeLayout.LayoutParams
        val container = view(R.id.video_texture_container).layoutParams as FrameLayout.LayoutParams
        video.onFinished()
        return listOf(surface.width, surface.height, surface.leftMargin, surface.topMargin,
                container.width, container.height, container.leftMargin)
    }

    @Test
    fun aspectModesSizeTheSurface() {
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        // Portrait 480 by 640 fitted into 640 by 480 uses scale min(640/480, 480/640) = 0.75,
        // which gives 360 by 480, while the container stays MATCH_PARENT.
        assertEquals(listOf(360, 480, 0, 0, match, match, 0),
                sizesFor(VideoPlayerProperties.AspectRatio.ASPECT_FIT, 480, 640))
        // ASPECT_FILL of 1920 by 1080 uses scale max(640/1920, 480/1080) = 4/9, which gives 853 by
        // 480 and a left offset of (640 - 853) / 2, or -106; the container takes the same size and
        // offset.
        assertEquals(listOf(853, 480, -106, 0, 853, 480, -106),
                sizesFor(VideoPlayerProperties.AspectRatio.ASPECT_FILL, 1920, 1080))
        // With no aspect mode the video is fitted to 640 by 360 and the container is sized to
        // match.
        assertEquals(listOf(640, 360, 0, 0, 640, 360, 0), sizesFor(null, 1920, 1080))
    }

    @Test
    fun everyWayOfClosingTearsDownOnce() {
        // Five close routes: the close button, a tap with closeOnClick, Back, playback completion
        // with closeOnFinish, and destroying the game activity.
        val ways = listOf<Pair<VideoPlayerProperties, () -> Any?>>(
                props { showCloseButton = true } to { view(R.id.video_texture_close).performClick() },
                props { closeOnClick = true } to { view(R.id.video_texture_touchreceiver).performClick() },
                props() to { game.get().onBackPressed() },
                props { closeOnFinish = true } to { shadowOf(mediaPlayer).invokeCompletionListener() },
                props() to { game.pause().stop().destroy() })
        for ((props, close) in ways) {
            val video = play(props)
            prepare()
            close()
            assertTornDown(video)
        }
        // Back closed only the video, so the game activity was never asked to finish.
        assertFalse(game.get().isFinishing)
    }

    @Test
    fun missingSourceTearsDownAtOnce() {
        // There is no asset, expansion entry or file by this name, so no player is created and
        // teardown happens during play.
        val video = play(props("nowhere.mp4"))
        assertNull(mediaPlayer)
        assertTornDown(video)
    }

    @Test
    fun failedCopyLeavesNoFile() {
        val obb = expansionFile()
        ZipOutputStream(obb.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/broken.mp4"))
            it.write(ByteArray(4096))
        }
        // After the 30-byte header and the name, the entry's deflate data now starts with a
        // reserved block type, so reading it fails.
        RandomAccessFile(obb, "rw").use { it.seek(30L + "assets/broken.mp4".length); it.write(7) }
        val video = play(props("broken.mp4"))
        // A copy that fails part-way leaves no partial file in filesDir, and the video still tears
        // down once.
        assertFalse(File(context.filesDir, "broken.mp4").exists())
        assertTornDown(video)
    }

    @Test
    fun followsTheGamesLifecycle() {
        val video = play(props { showUi = true })
        val player = prepare()
        // Three seconds of playback pass on the main looper's clock, with no layout left pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(view(R.id.video_texture_surface).isLayoutRequested)

        // Pausing the game pauses the player. The seek to 0 while paused shows that resuming
        // returns to the 3000 ms position saved at pause.
        game.pause()
        assertFalse(player.isPlaying)
        player.seekTo(0)
        game.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying)
        assertEquals(3000, player.currentPosition)

        // After the user seeks, a resize neither goes back to the paused position nor starts a
        // video that the user paused.
        val surfaceListener = game.get().findViewById<TextureView>(R.id.video_texture_surface)!!.surfaceTextureListener!!
        player.seekTo(10_000)
        shadowOf(Looper.getMainLooper()).idle()
        // A resize after a user seek keeps the 10,000 ms position instead of going back to the
        // paused one.
        surfaceListener.onSurfaceTextureSizeChanged(SurfaceTexture(0), 480, 640)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10_000, player.currentPosition)
        player.pause()
        surfaceListener.onSurfaceTextureSizeChanged(SurfaceTexture(0), 640, 480)
        // A video paused by the user stays paused across a resize.
        assertFalse(player.isPlaying)

        // The configuration change reaches the video through the bus event and requests a new
        // layout of the surface.
        game.get().onConfigurationChanged(game.get().resources.configuration)
        assertTrue(view(R.id.video_texture_surface).isLayoutRequested)

        view(R.id.video_texture_touchreceiver)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // With showUi, a touch on the receiver shows the media controller.
        assertTrue(ReflectionHelpers.getField<MediaController>(video, "mMediaController").isShowing)
    }
}
