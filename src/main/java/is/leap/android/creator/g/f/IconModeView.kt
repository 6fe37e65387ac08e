/*
 * Draws a small floating control made of a home button and one bottom button whose icon and action
 * change with the mode: camera, preview or dismiss. All taps go through the single onClick, which
 * reads drawableBottom to pick the listener to notify, so the show*Mode methods keep the icon and
 * the action in step. applyCornerMode mirrors the rounded shape, the control's alignment and the
 * beacon's side in one call. A logging beacon is visible only in test builds.
 */
package `is`.leap.android.creator.g.f

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import `is`.leap.android.creator.R
import `is`.leap.android.creator.data.CreatorSettings
import `is`.leap.android.creator.h.setGone
import `is`.leap.android.creator.h.setVisible
import `is`.leap.android.creator.ui.shapes.WfxRoundedCornerView

/**
 * drawableBottom is both the bottom icon and the mode key read by onClick; a value other than the
 * three known drawables still shows as an icon, but bottom taps then do nothing.
 */
class IconModeView(context: Context, var drawableBottom: Int) :
    FrameLayout(context),
    View.OnClickListener {
    private val roundedCornerView: WfxRoundedCornerView
    private val homeIcon: ImageView
    private val homeLayout: FrameLayout
    private val loggingBeacon: View

    private val divider: View
    private val bottomLayout: View
    private val bottomIcon: ImageView

    var iconModeHomeClickListener: HomeClickListener? = null
    var iconModeCameraClickListener: CameraClickListener? = null
    var iconModePreviewClickListener: PreviewClickListener? = null
    var iconModeCaptureCrossClickListener: CaptureCrossClickListener? = null
    var iconModePreviewCrossClickListener: PreviewCrossClickListener? = null

    init {
        // Inflating with this view as root attaches the layout's children to it, so the
        // findViewById calls below search that content.
        LayoutInflater.from(context).inflate(R.layout.wfx_icon_mode_layout, this)
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        roundedCornerView = findViewById(R.id.wfx_id_icon_root)

        homeLayout = findViewById(R.id.layout_creator_wfx_home)
        loggingBeacon = findViewById(R.id.wfx_logging_beacon)

        // Home starts enabled; disableHome and enableHome later remove and restore this same
        // listener.
        homeLayout.setOnClickListener(this)

        homeIcon = findViewById(R.id.img_creator_home_icon)

        divider = findViewById(R.id.view_divider)
        bottomLayout = findViewById(R.id.layout_creator_icon_mode_bottom)
        bottomLayout.setOnClickListener(this)

        bottomIcon = findViewById(R.id.img_creator_icon_mode_bottom)
        bottomIcon.setImageResource(drawableBottom)

        updateBeaconVisibility()
    }

    interface ModeChangeListener {
        fun onModeChanged(
            cornerMode: Boolean,
            width: Int,
            height: Int
        )
    }

    interface HomeClickListener {
        fun onHomeClick()
    }

    interface PreviewClickListener {
        fun onPreviewClick()
    }

    interface CameraClickListener {
        fun onCameraClick()
    }

    interface CaptureCrossClickListener {
        fun onCaptureCrossClick()
    }

    interface PreviewCrossClickListener {
        fun onPreviewCrossClick()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_creator_wfx_home -> iconModeHomeClickListener?.onHomeClick()
            R.id.layout_creator_icon_mode_bottom -> {
                when (drawableBottom) {
                    R.drawable.ic_wfx_camera ->
                        iconModeCameraClickListener?.onCameraClick()
                    R.drawable.ic_wfx_preview ->
                        iconModePreviewClickListener?.onPreviewClick()
                    // Dismiss mode fires both cross listeners, capture first and then preview, so
                    // either owner can react to the one dismiss button.
                    R.drawable.ic_wfx_dismiss -> {
                        iconModeCaptureCrossClickListener?.onCaptureCrossClick()
                        iconModePreviewCrossClickListener?.onPreviewCrossClick()
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Once detached, if a parent is still reported, every child of that parent is removed, not
        // only this view.
        parent ?: return
        (parent as ViewGroup).removeAllViews()
    }

    fun hideBottomControls() {
        divider.setGone()
        bottomLayout.setGone()
    }

    fun showBottomControls() {
        divider.setVisible()
        bottomLayout.setVisible()
    }

    fun showCameraMode() {
        drawableBottom = R.drawable.ic_wfx_camera
        bottomIcon.setImageResource(drawableBottom)
        enableHome()
    }

    fun showDismissMode() {
        drawableBottom = R.drawable.ic_wfx_dismiss
        bottomIcon.setImageResource(drawableBottom)
        // The home icon is dimmed to half opacity and its click listener detached, so home taps
        // are ignored until camera or preview mode is shown again.
        disableHome()
    }

    fun showPreviewMode() {
        drawableBottom = R.drawable.ic_wfx_preview
        bottomIcon.setImageResource(drawableBottom)
        enableHome()
    }

    private fun disableHome() {
        homeIcon.alpha = 0.5f
        homeLayout.setOnClickListener(null)
    }

    private fun enableHome() {
        homeIcon.alpha = 1.0f
        homeLayout.setOnClickListener(this)
    }

    private fun hideLoggingBeacon() {
        loggingBeacon.visibility = View.GONE
    }

    private fun showLoggingBeacon() {
        loggingBeacon.visibility = View.VISIBLE
    }

    private fun alignLoggingBeaconEnd() {
        // The cast expects FrameLayout params, which holds only while the beacon's direct parent
        // is a FrameLayout. Reassigning the params makes the view lay out again with the new
        // gravity.
        val params = loggingBeacon.layoutParams as LayoutParams
        params.gravity = Gravity.END
        loggingBeacon.layoutParams = params
    }

    private fun alignLoggingBeaconStart() {
        val params = loggingBeacon.layoutParams as LayoutParams
        params.gravity = Gravity.START
        loggingBeacon.layoutParams = params
    }

    /**
     * applyCornerMode never calls this, so all four corners stay rounded only until the next
     * corner-mode change.
     */
    fun roundAllCorners() {
        roundedCornerView.apply {
            setEnableTopLeftCorner(true)
            setEnableTopRightCorner(true)
            setEnableBottomRightCorner(true)
            setEnableBottomLeftCorner(true)
        }
    }

    private fun roundRightCorners() {
        roundedCornerView.apply {
            setEnableTopRightCorner(true)
            setEnableBottomRightCorner(true)
            setEnableTopLeftCorner(false)
            setEnableBottomLeftCorner(false)
        }
    }

    fun roundLeftCorners() {
        roundedCornerView.apply {
            setEnableTopRightCorner(false)
            setEnableBottomRightCorner(false)
            setEnableTopLeftCorner(true)
            setEnableBottomLeftCorner(true)
        }
    }

    private fun alignCornerStart() {
        val params = roundedCornerView.layoutParams as LayoutParams
        params.gravity = Gravity.START
        roundedCornerView.layoutParams = params
    }

    private fun alignCornerEnd() {
        val params = roundedCornerView.layoutParams as LayoutParams
        params.gravity = Gravity.END
        roundedCornerView.layoutParams = params
    }

    fun updateBeaconVisibility() {
        if (CreatorSettings.INSTANCE.isTestBuild) {
            showLoggingBeacon()
        } else {
            hideLoggingBeacon()
        }
    }

    fun setCornerMode(modeLeft: Boolean) {
        applyCornerMode(modeLeft)
    }

    fun applyCornerMode(cornerMode: Boolean) {
        // Example: true rounds only the right corners, pins the rounded box to the start and moves
        // the beacon to the end; false is the mirror image of each step.
        if (cornerMode) {
            roundRightCorners()
            alignCornerStart()
            alignLoggingBeaconEnd()
        } else {
            roundLeftCorners()
            alignCornerEnd()
            alignLoggingBeaconStart()
        }
    }
}
