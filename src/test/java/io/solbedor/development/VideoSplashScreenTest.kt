/*
 * Drives the video splash that MainActivity shows as a dialog. play hands the dialog's VideoView a
 * prepared player, idle moves the main looper's clock forward, and showing reads the dialog's
 * state. The tests check that completion closes the splash, that hide from JS closes it only when
 * forced, and that a minimum duration holds it open. They also check how parseVibrationPattern
 * turns a string into timings.
 */
package io.solbedor.development

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class VideoSplashScreenTest {
  private val app = RuntimeEnvironment.getApplication() as HostApplication
  /**
   * setup runs the activity's start, which shows the splash dialog, so each test begins with it
   * open.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()

  /** Plays the shown splash's 1 s video as the device would: prepares it, then starts it. */
  private fun play() {
    val uri = Uri.parse("android.resource://${app.packageName}/${R.raw.splash_video}")
    // Registers a 1000 ms duration and no preparation delay for the raw resource, so
    // ShadowMediaPlayer can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
    val video = shadowOf(ShadowDialog.getLatestDialog().findViewById<VideoView>(R.id.splash_video))
    val player = MediaPlayer()
    player.setDataSource(app, uri)
    player.prepare()
    // The VideoView's own listeners get this player, so its prepared and completion handling run
    // as they would on a device. Completion fires once the looper clock passes the 1000 ms.
    player.setOnCompletionListener(video.onCompletionListener)
    video.onPreparedListener.onPrepared(player)
    player.start()
  }

  private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)

  private fun showing() = ShadowDialog.getLatestDialog().isShowing

  @Test
  fun closesWhenVideoCompletes() {
    play()
    // At 900 ms of the 1000 ms video the splash still shows. 200 ms more passes the end.
    idle(900)
    assertTrue(showing())
    idle(200)
    assertFalse(showing())
  }

  @Test
  fun hideFromJsClosesOnlyWhenForced() {
    val context = ReactApplicationContext(app)
    context.onHostResume(activity)
    val module = app.createNativeModules(context)["VideoSplashScreen"] as VideoSplashScreenModule
    // Without forceToCloseByHideMethod, hide leaves the splash open. Once the splash is shown
    // again with the flag, hide closes it.
    module.hide()
    assertTrue(showing())
    VideoSplashScreen.showWithDuration(activity, R.style.AppTheme, R.raw.splash_video, forceToCloseByHideMethod = true)
    assertTrue(showing())
    module.hide()
    assertFalse(showing())
  }

  @Test
  fun minDurationHoldsTheClose() {
    // With minDuration 3.0, the completion at 1 s is expected not to close the splash, and closing
    // is expected within the next 3 s.
    VideoSplashScreen.showWithDuration(activity, R.style.AppTheme, R.raw.splash_video, minDuration = 3.0)
    play()
    idle(1100)
    assertTrue(showing())
    // The minimum counts in wall-clock time, from the completion's hide on.
    idle(3000)
    assertFalse(showing())
  }

  @Test
  fun vibrationPatternRules() {
    val parse = VideoSplashScreen::parseVibrationPattern
    // Every pattern starts with 0. An empty string falls back to 200, and so do the letters a and
    // b with one trailing dash, so that dash alone doesn't count.
    assertArrayEquals(longArrayOf(0, 200), parse(""))
    assertArrayEquals(longArrayOf(0, 200), parse("ab-"))
    // In .-. the dash becomes a 250 between the two 25s.
    assertArrayEquals(longArrayOf(0, 25, 250, 25), parse(".-."))
    // In -oxOX the leading dash adds nothing, each letter gives its own length, and 10 separates
    // them.
    assertArrayEquals(longArrayOf(0, 50, 10, 30, 10, 100, 10, 80), parse("-oxOX"))
    // The question mark adds nothing, so the dots stay 10 apart. Two dashes make 500, twice the
    // 250 of one dash.
    assertArrayEquals(longArrayOf(0, 25, 10, 25, 500), parse(".?.--"))
  }
}
