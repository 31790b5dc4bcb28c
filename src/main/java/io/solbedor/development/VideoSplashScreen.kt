/*
 * Shows a muted video resource in a non-cancelable full-screen dialog as a splash screen, with an
 * optional repeating vibration, and dismisses it later. showWithDuration stores its settings in
 * this singleton's shared fields, so a later call replaces an earlier one's state. It then builds
 * the dialog on the UI thread and starts vibration and an optional maximum-duration timer. Video
 * completion, a playback error, that timer or hide each lead to checkAndHide, which waits out any
 * minimum duration before hideSplashScreen stops vibration and dismisses the dialog.
 */
package io.solbedor.development

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import java.lang.ref.WeakReference

object VideoSplashScreen {

  /**
   * Set on the UI thread when the dialog is built; cleared by hideSplashScreen.
   */
  private var splashDialog: Dialog? = null
  private var videoView: VideoView? = null
  /**
   * Held weakly, so if the activity has been collected, hiding and vibration start simply return.
   */
  private var activityRef: WeakReference<Activity>? = null
  /**
   * Milliseconds at the show call; checkAndHide measures elapsed seconds from here against
   * minDuration.
   */
  private var startTime: Long = 0
  /**
   * Both limits are in seconds; null means no limit.
   */
  private var minDuration: Double? = null
  private var maxDuration: Double? = null
  /**
   * Set by completion, error or the max timer; the timer checks it so it does not hide a second
   * time.
   */
  private var isVideoFinished: Boolean = false
  /**
   * When true, hide dismisses at once and skips the minimum-duration check.
   */
  private var forceToCloseByHideMethod: Boolean = false

  /**
   * When looping, completion never ends the splash, so hide is allowed through even without a
   * minimum duration.
   */
  private var isLooping: Boolean = false

  // Vibration settings
  private var vibrate: Boolean = false
  /**
   * Checked by the runnable before each pulse and before reposting, so a run already in flight
   * after stopping does nothing.
   */
  internal var isVibrationActive: Boolean = false
  internal var vibrationHandler: Handler? = null
  private var vibrationRunnable: Runnable? = null
  internal var vibrationPattern: String? = null
  /**
   * Seconds; converted to milliseconds for the gap between loop iterations and for each '-' in a
   * pattern.
   */
  internal var pauseDuration: Double = 0.25
  internal var vibrateLoop: Boolean = true

  // Default vibration duration
  private const val DEFAULT_VIBRATION_DURATION_MS = 200L

  /**
   * In strict mode, vibration is skipped entirely unless the device passes supportsStrictHaptics.
   */
  private var strictHapticsFilter: Boolean = true

  /**
   * Non-positive durations (default -1.0) disable that limit; fields are set before the UI work is
   * posted, and startTime counts from this call, not from when the dialog appears.
   */
  @JvmStatic
  @JvmOverloads
  fun showWithDuration(
    activity: Activity?,
    themeResId: Int,
    videoResId: Int,
    forceToCloseByHideMethod: Boolean = false,
    loopAnimation: Boolean = false,
    minDuration: Double = -1.0,
    maxDuration: Double = -1.0,
    vibrate: Boolean = false,
    vibrationPattern: String? = null,
    pauseDuration: Double = 0.25,
    vibrateLoop: Boolean = true,
    strictHapticsFilter: Boolean = true
  ) {
    // A null activity leaves all stored state untouched.
    if (activity == null)
      return

    this.activityRef = WeakReference(activity)
    this.forceToCloseByHideMethod = forceToCloseByHideMethod
    this.isVideoFinished = false
    this.isLooping = loopAnimation

    // Set vibration settings
    this.vibrate = vibrate
    this.vibrationPattern = vibrationPattern
    this.pauseDuration = pauseDuration
    this.vibrateLoop = vibrateLoop
    this.strictHapticsFilter = strictHapticsFilter

    if (minDuration > 0) {
      this.minDuration = minDuration
    } else {
      this.minDuration = null
    }

    if (maxDuration > 0) {
      this.maxDuration = maxDuration
    } else {
      this.maxDuration = null
    }

    this.startTime = System.currentTimeMillis()

    activity.runOnUiThread {
      // The activity may have started finishing between posting and running.
      if (activity.isFinishing)
        return@runOnUiThread

      val dialog = Dialog(activity, themeResId)
      dialog.setContentView(R.layout.video_launch_screen)
      dialog.setCancelable(false)

      val splashVideoView = dialog.findViewById<VideoView>(R.id.splash_video)
      val coverImage = dialog.findViewById<ImageView>(R.id.splash_video_cover)
      this.videoView = splashVideoView

      // Addresses the raw resource by package name and resource id.
      val videoUri = Uri.parse("android.resource://${activity.packageName}/$videoResId")
      splashVideoView.setVideoURI(videoUri)
      // Muting, looping and scaling are applied once the media size is known, then playback
      // starts.
      splashVideoView.setOnPreparedListener { mp ->
        mp.setVolume(0f, 0f)
        mp.isLooping = loopAnimation
        scaleToFill(splashVideoView, mp)
        splashVideoView.start()
      }

      // The cover image hides the view until the first frame renders, then fades out over 150 ms
      // and is removed from layout; returning false marks the event unhandled.
      splashVideoView.setOnInfoListener { _, what, _ ->
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
          coverImage.animate()
            .alpha(0f)
            .setDuration(150)
            .withEndAction { coverImage.visibility = View.GONE }
            .start()
        }
        false
      }

      // In loop mode completion does not end the splash; only hide or the max timer can.
      splashVideoView.setOnCompletionListener { _ ->
        if (!loopAnimation) {
          this.isVideoFinished = true
          checkAndHide()
        }
      }

      // A playback error ends the splash like completion would; returning true marks the error as
      // handled.
      splashVideoView.setOnErrorListener { _, _, _ ->
        this.isVideoFinished = true
        checkAndHide()
        true
      }

      if (!activity.isFinishing) {
        dialog.show()
      }

      // Stored even if not shown, so hideSplashScreen can still clear it.
      this.splashDialog = dialog
      startVibrationLoop()

      // For example, maxDuration 2.5 fires after 2500 ms; it still goes through checkAndHide, so a
      // longer minimum duration wins.
      this.maxDuration?.let { maxVal ->
        splashVideoView.postDelayed({
          if (!isVideoFinished) {
            this.isVideoFinished = true
            checkAndHide()
          }
        }, (maxVal * 1000).toLong())
      }
    }
  }

  /**
   * Scales like a center crop, taking the larger ratio so the video covers the parent in both
   * directions; a 1920x1080 video in a 1080x1920 parent gets ratios 0.5625 and 1.7778, giving
   * 3413x1920. It returns unchanged if the parent is unmeasured or the video size is unknown.
   */
  private fun scaleToFill(view: VideoView, mp: MediaPlayer) {
    val parent = view.parent as? View ?: return
    val containerWidth = parent.width.toFloat()
    val containerHeight = parent.height.toFloat()

    if (containerWidth <= 0 || containerHeight <= 0)
      return

    val videoWidth = mp.videoWidth.toFloat()
    val videoHeight = mp.videoHeight.toFloat()

    if (videoWidth <= 0 || videoHeight <= 0)
      return

    val widthRatio = containerWidth / videoWidth
    val heightRatio = containerHeight / videoHeight

    val scale = maxOf(widthRatio, heightRatio)

    val layoutParams = view.layoutParams
    layoutParams.width = (videoWidth * scale).toInt()
    layoutParams.height = (videoHeight * scale).toInt()
    view.layoutParams = layoutParams
  }

  /**
   * Forced mode closes at once; with no minimum and no looping the call is ignored, so the splash
   * ends only on completion, error or the max timer.
   */
  @JvmStatic
  fun hide(activity: Activity?) {
    if (this.forceToCloseByHideMethod) {
      hideSplashScreen()
      return
    }

    if (this.minDuration == null && !this.isLooping) {
      return
    }

    checkAndHide()
  }

  /**
   * With no minimum it hides at once; with minimum 3.0 and 1.2 s elapsed it posts a hide after
   * 1800 ms. Repeated hides are harmless because a later one finds splashDialog null.
   */
  private fun checkAndHide() {
    val minVal = this.minDuration
    if (minVal == null) {
      hideSplashScreen()
      return
    }

    val elapsed = (System.currentTimeMillis() - this.startTime) / 1000.0
    if (elapsed >= minVal) {
      hideSplashScreen()
    } else {
      val remaining = minVal - elapsed
      val handler = Handler(Looper.getMainLooper())
      handler.postDelayed({
        hideSplashScreen()
      }, (remaining * 1000).toLong())
    }
  }

  private fun hideSplashScreen() {
    // Vibration stops on the calling thread before dismissal is posted; fields are cleared even
    // when the dialog was not showing.
    val activity = activityRef?.get() ?: return
    stopVibrationLoop()
    activity.runOnUiThread {
      splashDialog?.let {
        if (it.isShowing && !activity.isFinishing) {
          videoView?.stopPlayback()
          it.dismiss()
        }
      }
      videoView = null
      splashDialog = null
    }
  }

  /**
   * Returns without vibrating unless vibrate is set, an activity and a vibrator exist, and strict
   * mode's capability check passes.
   */
  private fun startVibrationLoop() {
    if (!vibrate) return
    val activity = activityRef?.get() ?: return
    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    if (!vibrator.hasVibrator()) return
    if (strictHapticsFilter && !supportsStrictHaptics(vibrator)) return
    isVibrationActive = true
    vibrationHandler = Handler(Looper.getMainLooper())
    vibrationRunnable = object : Runnable {
      override fun run() {
        if (!isVibrationActive) return
        val pattern = vibrationPattern
        val pauseDurationMs = (pauseDuration * 1000).toLong()
        val totalDuration: Long
        // No pattern, or a device that fails shouldUseWaveformVibration, falls back to a single
        // 200 ms pulse.
        if (pattern.isNullOrEmpty() || !shouldUseWaveformVibration(vibrator)) {
          vibrator.cancel()
          vibrateOnce(vibrator)
          totalDuration = pauseDurationMs + DEFAULT_VIBRATION_DURATION_MS
        } else {
          val timings = parseVibrationPattern(pattern)
          if (timings.isEmpty()) {
            vibrator.cancel()
            vibrateOnce(vibrator)
            totalDuration = pauseDurationMs + DEFAULT_VIBRATION_DURATION_MS
          } else {
            vibrator.cancel()
            // Repeat index -1 plays the waveform once; looping comes from reposting the runnable.
            vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
            // For pattern "o.o" with pause 0.25, timings [0,50,10,25,10,50] sum to 145, are raised
            // to 200, and the next run starts 450 ms later.
            totalDuration = pauseDurationMs + timings.sum().coerceAtLeast(DEFAULT_VIBRATION_DURATION_MS)
          }
        }
        if (vibrateLoop && isVibrationActive) {
          vibrationHandler?.postDelayed(this, totalDuration)
        }
      }
    }
    // The first pulse is posted immediately.
    vibrationHandler?.post(vibrationRunnable!!)
  }

  private fun stopVibrationLoop() {
    // Cleared first, then the pending run is removed and any ongoing vibration is cancelled.
    isVibrationActive = false
    vibrationRunnable?.let {
      vibrationHandler?.removeCallbacks(it)
    }
    vibrationRunnable = null
    vibrationHandler = null

    activityRef?.get()?.let { activity ->
      val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      vibrator?.cancel()
    }
  }

  internal fun shouldUseWaveformVibration(vibrator: Vibrator): Boolean {
    // Strict mode reuses the full capability check; lenient mode only needs amplitude control.
    return if (strictHapticsFilter) {
      // Strict haptics filter: only permit rich capabilities
      supportsStrictHaptics(vibrator)
    } else {
      // Lenient mode: only check for amplitude control
      vibrator.hasAmplitudeControl()
    }
  }

  private fun supportsStrictHaptics(vibrator: Vibrator): Boolean {
    // Below API level 34 it reports false; otherwise it needs amplitude control and positive
    // resonant frequency and Q factor.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return false
    }
    return vibrator.hasAmplitudeControl() &&
      vibrator.resonantFrequency > 0.0f &&
      vibrator.qFactor > 0.0f
  }

  internal fun vibrateOnce(vibrator: Vibrator) {
    vibrator.vibrate(VibrationEffect.createOneShot(DEFAULT_VIBRATION_DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
  }

  /**
   * Parse vibration pattern string into timing array
   * Pattern semantics:
   * - '.', 'o', 'x', 'O', 'X' each add a vibration of a fixed length
   * - '-' adds the pause duration to the timings
   * - Two pattern characters next to each other are separated by a 10 ms gap
   */
  internal fun parseVibrationPattern(pattern: String): LongArray {
    if (pattern.isEmpty()) return longArrayOf(0, DEFAULT_VIBRATION_DURATION_MS)

    val pauseDurationMs = (pauseDuration * 1000).toLong()
    val timings = mutableListOf<Long>()
    // createWaveform alternates off and on durations, so even indices are pauses and odd ones
    // vibrations; for "o-." with pause 0.25 the result is [0,50,250,25].
    timings.add(0) // Start with zero delay

    var i = 0
    while (i < pattern.length) {
      val char = pattern[i]
      when (char) {
        '.' -> {
          timings.add(25)
          // Any following character other than '-', even one the parser ignores, gets the 10 ms
          // gap.
          val next = if (i < pattern.length - 1) pattern[i + 1] else null
          if (next != null && next != '-') {
            timings.add(10)
          }
        }
        'o' -> {
          timings.add(50)
          val next = if (i < pattern.length - 1) pattern[i + 1] else null
          if (next != null && next != '-') {
            timings.add(10)
          }
        }
        'x' -> {
          timings.add(30)
          val next = if (i < pattern.length - 1) pattern[i + 1] else null
          if (next != null && next != '-') {
            timings.add(10)
          }
        }
        'O' -> {
          timings.add(100)
          val next = if (i < pattern.length - 1) pattern[i + 1] else null
          if (next != null && next != '-') {
            timings.add(10)
          }
        }
        'X' -> {
          timings.add(80)
          val next = if (i < pattern.length - 1) pattern[i + 1] else null
          if (next != null && next != '-') {
            timings.add(10)
          }
        }
        '-' -> {
          // A '-' seen while only the leading 0 is present is ignored; "x--" gives [0,30,500].
          if (timings.size > 1 && timings.size % 2 == 1) {
            // Odd size: the last entry is a pause, so extend it by the pause duration
            timings[timings.size - 1] += pauseDurationMs
          } else if (timings.size > 1 && timings.size % 2 == 0) {
            // Even size: the last entry is a vibration, so append the pause as a new entry
            timings.add(pauseDurationMs)
          }
        }
        else -> { }
      }
      i++
    }

    // Reached when no recognized character appears, as in "abc" or "---".
    if (timings.size <= 1) return longArrayOf(0, DEFAULT_VIBRATION_DURATION_MS)
    return timings.toLongArray()
  }
}
