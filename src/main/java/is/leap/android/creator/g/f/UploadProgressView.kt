/*
 * Shows the state of a screenshot upload as one of four exclusive panels: progress, success, error
 * with retry and cancel buttons, or a three-second countdown. Each show method makes one panel
 * visible and hides the rest, and hideAll hides them all. Button taps and countdown milestones are
 * forwarded to the UploadUiListener given at construction, which decides what happens next.
 */
package `is`.leap.android.creator.g.f

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.h.setGone
import `is`.leap.android.creator.h.setVisible

@SuppressLint("ViewConstructor")
class UploadProgressView(
    context: Context,
    private val captureUploadUIInteractionListener: UploadUiListener
) : FrameLayout(context) {
    /**
     * inflate with this view as root attaches the layout and returns this view, so the lookups
     * below search its own children. It must stay declared first because property initialisers run
     * in order.
     */
    private val uploadLayout: View =
        LayoutInflater.from(context).inflate(R.layout.wfx_layout_upload_screenshot, this)
    private val timerText: TextView = uploadLayout.findViewById(R.id.txt_timer)
    private val progressLayout: RelativeLayout = uploadLayout.findViewById(R.id.layout_upload_progress)
    private val successLayout: RelativeLayout = uploadLayout.findViewById(R.id.layout_upload_success)
    private val errorLayout: RelativeLayout = uploadLayout.findViewById(R.id.layout_upload_error)
    private val errorTitle: TextView = uploadLayout.findViewById(R.id.txt_error_title)
    private val errorSubTitle: TextView = uploadLayout.findViewById(R.id.txt_error_sub_title)
    private val retryLayout: LinearLayout = uploadLayout.findViewById(R.id.layout_retry)
    private val cancelLayout: LinearLayout = uploadLayout.findViewById(R.id.layout_cancel)

    /**
     * Kept so that cancelCountdown can stop a running timer.
     */
    private var countDownTimer: CountDownTimer? = null

    init {
        // Retry and cancel only forward to the listener; the view does not switch panels itself.
        retryLayout.setOnClickListener {
            onRetryClicked(it)
        }

        cancelLayout.setOnClickListener {
            onCancelClicked(it)
        }
    }

    interface UploadUiListener {
        fun onRetry()
        fun onCancel()
        fun onDismiss()
        fun onCountdownAlmostDone()
        fun onCountdownFinished()
    }

    private fun onRetryClicked(view: View) {
        captureUploadUIInteractionListener.onRetry()
    }

    private fun onCancelClicked(view: View) {
        captureUploadUIInteractionListener.onCancel()
    }

    fun showProgress() {
        progressLayout.setVisible()
        successLayout.setGone()
        errorLayout.setGone()
        timerText.setGone()
    }

    fun cancelCountdown() {
        countDownTimer?.cancel()
        // The listener hears onDismiss even when no timer was started, since the null-safe cancel
        // simply skips.
        captureUploadUIInteractionListener.onDismiss()
        hideAll()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // When the view leaves a window it removes only itself from its parent once the current
        // detach pass is over; a detached view with no parent is left alone.
        parent ?: return
        val viewGroup = parent as ViewGroup
        viewGroup.post { viewGroup.removeView(this@UploadProgressView) }
    }

    fun showSuccess() {
        progressLayout.setGone()
        successLayout.setVisible()
        errorLayout.setGone()
        timerText.setGone()
    }

    fun startCountdown() {
        progressLayout.setGone()
        successLayout.setGone()
        errorLayout.setGone()

        timerText.setVisible()
        // Ticks arrive about once a second for three seconds, and remainingSeconds rounds up. A
        // tick at 2999 ms left shows 3, one at 1999 ms shows 2 and fires onCountdownAlmostDone,
        // and one at 999 ms shows 1. onFinish then notifies the listener and hides the number.
        countDownTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val remainingSeconds = (millisUntilFinished / 1000) + 1

                if (remainingSeconds == 2L) {
                    captureUploadUIInteractionListener.onCountdownAlmostDone()
                }

                timerText.text = remainingSeconds.toString()
            }

            override fun onFinish() {
                captureUploadUIInteractionListener.onCountdownFinished()
                timerText.setGone()
            }
        }.also {
            it.start()
        }
    }

    fun hideAll() {
        progressLayout.setGone()
        successLayout.setGone()
        errorLayout.setGone()
        timerText.setGone()
    }

    fun showError() {
        progressLayout.setGone()
        successLayout.setGone()
        errorLayout.setVisible()
        timerText.setGone()
    }
}
