/*
 * Builds and runs a side panel dialog over an activity. The constructor inflates the home layout
 * into a rounded content view inside a full-screen root, binds version text and click handlers,
 * wraps the root in a TranslucentDialog and registers itself with the state holder. show() fades
 * the root in and slides the content in from its aligned screen edge. Every user action, including
 * back, first runs animateOut, then dismisses the dialog and reports to HomeActionListener. State
 * callbacks are posted to the main thread, where they switch between the progress, home-button and
 * error layouts.
 */
package `is`.leap.android.creator.view.home

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import `is`.leap.android.creator.CreatorSdk
import `is`.leap.android.creator.R
import `is`.leap.android.creator.data.CreatorSettings
import `is`.leap.android.creator.g.e.AnimatorEndListener
import `is`.leap.android.creator.h.AndroidUtils
import `is`.leap.android.creator.h.AnimatorUtils
import `is`.leap.android.creator.h.setGone
import `is`.leap.android.creator.h.setVisible
import `is`.leap.android.creator.managers.StateHolder
import `is`.leap.android.creator.managers.StateListener
import `is`.leap.android.creator.model.network.Failure
import `is`.leap.android.creator.ui.shapes.WfxRoundedCornerView
import java.lang.ref.WeakReference

/**
 * The constructor, show() and animateOut() all read isLeftAligned, but corners and gravity are
 * applied only during construction. Changing it later flips the slide direction without moving the
 * panel.
 */
internal class HomeDialog(
    activityRef: WeakReference<Activity?>,
    private val homeActionListener: HomeActionListener,
    var isLeftAligned: Boolean,
    configStateManager: StateHolder
) : StateListener {

    // Views
    private var dialog: TranslucentDialog? = null
    /**
     * Holds the inflated home layout. Its layoutParams.width, set by applyLayoutSize, is also the
     * distance the panel slides in show() and animateOut().
     */
    private lateinit var dialogContent: WfxRoundedCornerView
    /**
     * This full-screen container is the dialog's content view. A tap on it outside dialogContent
     * closes the panel through animateOut.
     */
    private lateinit var dialogRoot: FrameLayout
    private lateinit var homeButtonLayout: RelativeLayout
    private lateinit var progressLayout: RelativeLayout
    private lateinit var layoutError: RelativeLayout
    private lateinit var txtErrorHeader: TextView
    private lateinit var txtErrorDetail: TextView
    private lateinit var txtAppVersionName: TextView
    private lateinit var txtAppVersionCode: TextView
    private lateinit var txtWfxSdkVersionName: TextView
    private lateinit var screenCapture: LinearLayout
    private lateinit var imgCross: ImageView
    private lateinit var relinkSampleAppLayout: View
    private lateinit var previewProject: LinearLayout
    private lateinit var debuggingTools: LinearLayout

    private lateinit var wfxLiveLoggingInfo: View
    private lateinit var wfxLiveLoggingBeacon: View

    init {
        // With no activity, every lateinit view stays unset, dialog stays null and the listener is
        // never registered. show() and dismiss() then return without touching views.
        when (val activity = activityRef.get()) {
            null -> Unit

            else -> {
                dialogRoot = FrameLayout(activity)
                dialogContent = WfxRoundedCornerView(activity)

                dialogRoot.id = R.id.wfx_creator_dialog_root
                dialogRoot.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // Squares the two corners on the side that touches the screen edge and keeps the
                // rounded ones facing inward.
                when (isLeftAligned) {
                    true -> {
                        dialogContent.setEnableTopLeftCorner(false)
                        dialogContent.setEnableBottomLeftCorner(false)
                    }

                    false -> {
                        dialogContent.setEnableTopRightCorner(false)
                        dialogContent.setEnableBottomRightCorner(false)
                    }
                }

                // Adding dialogContent to a FrameLayout gives it FrameLayout.LayoutParams, which
                // applyLayoutSize and updateAlignment cast to later.
                dialogRoot.addView(dialogContent)

                val inflater = LayoutInflater.from(activity)
                // Passing dialogContent as the root attaches the inflated children to it. The
                // returned view is therefore dialogContent itself, and the lookups below search
                // its subtree.
                val creatorHomeLayout = inflater.inflate(
                    R.layout.wfx_creator_home_dialog_layout,
                    dialogContent
                )

                homeButtonLayout = creatorHomeLayout.findViewById(R.id.layout_home_button)
                progressLayout = creatorHomeLayout.findViewById(R.id.layout_progress)
                layoutError = creatorHomeLayout.findViewById(R.id.layout_error)
                txtErrorHeader = creatorHomeLayout.findViewById(R.id.txt_error_header)
                txtErrorDetail = creatorHomeLayout.findViewById(R.id.txt_error_detail)

                val txtWfxLogo: TextView = creatorHomeLayout.findViewById(R.id.txt_wfx_logo)
                txtAppVersionName = creatorHomeLayout.findViewById(R.id.txt_app_version_name)
                txtAppVersionCode = creatorHomeLayout.findViewById(R.id.txt_app_version_code)
                txtWfxSdkVersionName = creatorHomeLayout.findViewById(R.id.txt_wfx_sdk_version_name)
                screenCapture = creatorHomeLayout.findViewById(R.id.layout_screen_capture)
                imgCross = creatorHomeLayout.findViewById(R.id.img_cross)
                relinkSampleAppLayout = creatorHomeLayout.findViewById(R.id.layout_relink_sample_app)
                previewProject = creatorHomeLayout.findViewById(R.id.layout_preview_projects)
                debuggingTools = creatorHomeLayout.findViewById(R.id.layout_debugging_tools)
                wfxLiveLoggingInfo = creatorHomeLayout.findViewById(R.id.wfx_live_logging_info)
                wfxLiveLoggingBeacon = creatorHomeLayout.findViewById(R.id.wfx_logging_beacon)

                // Bind
                bindVersionInfo()
                bindClickListeners()
                updateRelinkSampleVisibility()

                // The show and dismiss listeners register this object on every show and clear it
                // on every dismiss, so state updates reach only a visible panel.
                dialog = TranslucentDialog(activity).apply {
                    removeTitle()
                    setContentView(dialogRoot)
                    setCancelable(true)
                    setOnDismissListener { configStateManager.setListener(null) }
                    setOnShowListener { configStateManager.setListener(this@HomeDialog) }
                }

                // These calls need dialog to be set, because the key listener and the window
                // background are set on it.
                bindKeyListener()
                updateAlignment()
                applyLayoutSize()
                // Registering here lets state updates fill the layouts before the first show();
                // the show listener registers again on each later show.
                configStateManager.setListener(this)
                updateLoggingVisibility()
            }
        }
    }

    /**
     * Both logging views are shown only on test builds; otherwise they take no layout space.
     */
    private fun updateLoggingVisibility() {
        if (!CreatorSettings.INSTANCE.isTestBuild) {
            wfxLiveLoggingInfo.setGone()
            wfxLiveLoggingBeacon.setGone()
        } else {
            wfxLiveLoggingInfo.setVisible()
            wfxLiveLoggingBeacon.setVisible()
        }
    }

    /**
     * Both views are hidden so show() can reveal the root first and the content only after the
     * fade.
     */
    private fun hideAll() {
        dialogContent.visibility = View.INVISIBLE
        dialogRoot.visibility = View.INVISIBLE
    }

    /**
     * This only makes the view visible; its hidden default must come from the layout.
     */
    private fun updateRelinkSampleVisibility() {
        if (CreatorSettings.isSampleApp())
            relinkSampleAppLayout.setVisible()
    }

    private fun bindKeyListener() {
        dialog?.setOnKeyListener { di, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                animateOut(object : AnimatorEndListener() {
                    override fun onAnimationEnd(animator: Animator?) {
                        di.dismiss()
                        homeActionListener.onDismissRequested()
                    }
                })
            }
            // Returning false means the key event is not reported as consumed.
            false
        }
    }

    // Bind click listeners
    private fun bindClickListeners() {
        // Making the content clickable makes it consume taps inside the panel, so they do not
        // reach dialogRoot's dismiss handler.
        dialogContent.isClickable = true

        // Each handler below dismisses the dialog only after the close animation ends, then
        // notifies the listener, so the callback runs once the panel is gone.
        relinkSampleAppLayout.setOnClickListener {
            animateOut(object : AnimatorEndListener() {
                override fun onAnimationEnd(animator: Animator?) {
                    dialog?.dismiss()
                    homeActionListener.onRelinkSampleAppClicked()
                }
            })
        }
        dialogRoot.setOnClickListener {
            animateOut(object : AnimatorEndListener() {
                override fun onAnimationEnd(animator: Animator?) {
                    dialog?.dismiss()
                    homeActionListener.onDismissRequested()
                }
            })
        }
        imgCross.setOnClickListener {
            animateOut(object : AnimatorEndListener() {
                override fun onAnimationEnd(animator: Animator?) {
                    dialog?.dismiss()
                    homeActionListener.onCrossClicked()
                }
            })
        }
        screenCapture.setOnClickListener {
            animateOut(object : AnimatorEndListener() {
                override fun onAnimationEnd(animator: Animator?) {
                    dialog?.dismiss()
                    homeActionListener.onScreenCaptureClicked()
                }
            })
        }
        previewProject.setOnClickListener {
            animateOut(object : AnimatorEndListener() {
                override fun onAnimationEnd(animator: Animator?) {
                    dialog?.dismiss()
                    homeActionListener.onPreviewProjectsClicked()
                }
            })
        }
        debuggingTools.setOnClickListener {
            animateOut(object : AnimatorEndListener() {
                override fun onAnimationEnd(animator: Animator?) {
                    dialog?.dismiss()
                    homeActionListener.onDebuggingToolsClicked()
                }
            })
        }
    }

    private fun bindVersionInfo() {
        txtAppVersionName.text = CreatorSettings.appVersionName
        txtAppVersionCode.text = CreatorSettings.INSTANCE.versionCode
        txtWfxSdkVersionName.text = "1.11.4"
    }

    // Show/hide UI
    private fun showDialogContent() {
        dialogContent.setVisible()
    }

    private fun showDialogRoot() {
        dialogRoot.setVisible()
    }

    // Animate UI
    fun show() {
        // A null dialog means construction had no activity, so there is nothing to show.
        val dialog = this.dialog ?: return

        // The dialog is shown before its views are hidden and animated, so the animations run on
        // attached views.
        dialog.show()

        hideAll()

        showDialogRoot()

        // Alpha starts at zero so the first frame does not flash the overlay at full opacity.
        dialogRoot.alpha = 0.0f

        val fadeDuration = 180
        val alphaToOne: ObjectAnimator = AnimatorUtils.fadeAlpha(
            dialogRoot,
            0.0f,
            1.0f,
            fadeDuration,
            null,
            0,
            object : AnimatorEndListener() {
                // The content becomes visible only when the root fade finishes.
                override fun onAnimationEnd(animation: Animator) {
                    showDialogContent()
                }
            },
        )

        // The content starts one panel width off its edge: with a width of 756, a left panel
        // starts at -756 and a right panel at 756, then both move to 0.
        val startX = if (isLeftAligned) -dialogContent.layoutParams.width else dialogContent.layoutParams.width

        val slideIn: ObjectAnimator = AnimatorUtils.animateTranslationX(
            dialogContent,
            fadeDuration,
            LinearInterpolator(),
            0,
            null,
            startX.toFloat(),
            0f,
        )

        AnimatorUtils.playAnimators(
            220,
            null,
            arrayOf<Animator>(alphaToOne, slideIn),
            object : AnimatorEndListener() {
                override fun onAnimationEnd(animation: Animator) {
                    // This sets the end state of the fade directly, independent of the animators'
                    // last frame.
                    dialogRoot.alpha = 1f
                }
            },
        )
    }

    // Dismisses right away only when animate is false
    fun dismiss(animate: Boolean = true) {
        // It does nothing when there is no dialog or it is not showing. With animate false it
        // closes at once and skips the slide-out.
        when (dialog != null) {
            false -> Unit
            else -> when (dialog!!.isShowing) {
                false -> Unit
                else -> if (!animate) dialog?.dismiss() else animateOut(object : AnimatorEndListener() {
                    override fun onAnimationEnd(animator: Animator?) {
                        dialog?.dismiss()
                    }
                })
            }
        }
    }

    /**
     * Runs a fade from 1 to 0 on the root and a slide of the content back off its edge; the given
     * listener's end callback is where callers dismiss and notify.
     */
    private fun animateOut(listener: AnimatorEndListener) {
        val fadeDuration = 80
        // Passes 180 where show() passes 0 in the same argument position, matching the 180 used
        // for the slide-out.
        val closeFadeOut: ObjectAnimator = AnimatorUtils.fadeAlpha(
            dialogRoot,
            1.0f,
            0f,
            fadeDuration,
            null,
            180,
            null,
        )

        // The slide mirrors the start position in show(): the panel moves back by its own width
        // toward the edge it is aligned to.
        val endX = if (isLeftAligned) -dialogContent.layoutParams.width else dialogContent.layoutParams.width

        val slideOut: ObjectAnimator = AnimatorUtils.animateTranslationX(
            dialogContent,
            180,
            null,
            0,
            null,
            endX.toFloat(),
        )

        AnimatorUtils.playAnimators(
            260,
            arrayOf<Animator>(closeFadeOut, slideOut),
            null,
            listener,
        )
    }

    /**
     * Sets the panel width and the dialog overlay. In landscape the base is
     * getCurrentVisibleBottom() rather than the width; on tablets that base is replaced.
     */
    private fun applyLayoutSize() {
        val application = CreatorSdk.getInstance().application

        var width = when (AndroidUtils.isLandscape(application)) {
            true -> AndroidUtils.getCurrentVisibleBottom()
            else -> AndroidUtils.getCurrentWidth()
        }

        // The panel takes 70% of the base, so a base of 1080 gives 756.
        width = (width * 0.7f).toInt()

        // On tablets the width ignores screen size: it is 70% of dpToPx for 450, so a result of
        // 900 gives 630.
        when (AndroidUtils.isTablet(application)) {
            false -> Unit
            else -> AndroidUtils.dpToPx(application, 450f).toFloat().let { width = (it * 0.7f).toInt() }
        }

        // The new width is written back through the params so the layout picks it up.
        val dialogContentLayoutParams = dialogContent.layoutParams as FrameLayout.LayoutParams
        dialogContentLayoutParams.width = width
        dialogContent.layoutParams = dialogContentLayoutParams

        val back = ColorDrawable(ContextCompat.getColor(application, R.color.wfx_dialog_overlay))
        dialog?.window?.setBackgroundDrawable(back)
        // Touches outside the content view are handled by dialogRoot's click handler, which closes
        // through animateOut, while this covers the dialog window.
        dialog?.setCanceledOnTouchOutside(true)
    }

    // State Listener
    override fun onStateChanged(failure: Failure?) {
        // A null failure is ignored. Other values are posted to the main looper, so callers on any
        // thread update views on the UI thread.
        when (failure) {
            null -> Unit
            else -> Handler(Looper.getMainLooper()).post {
                when (failure) {
                    is Failure.Fetching -> {
                        progressLayout.setVisible()
                        homeButtonLayout.setGone()
                        layoutError.setGone()
                    }

                    is Failure.Fetched -> {
                        progressLayout.setGone()
                        homeButtonLayout.setVisible()
                        layoutError.setGone()
                    }

                    is Failure.StatusCodeError -> when (failure.statusCode) {
                        // A 401 selects the wrong-key messages, with the user id as a format
                        // argument. Any other status code falls back to the common error.
                        401 -> {
                            val headerError: String = CreatorSdk.getLocalizedString(
                                R.string.wfx_api_key_wrong_error_header,
                                CreatorSdk.getUserId()
                            )

                            val detailError: String = CreatorSdk.getLocalizedString(
                                R.string.wfx_api_key_wrong_error,
                                CreatorSdk.getUserId()
                            )

                            showError(headerError, detailError)
                        }

                        else -> {
                            val headerError: String = CreatorSdk.getLocalizedString(R.string.wfx_common_error_header)
                            val detailError: String = CreatorSdk.getLocalizedString(R.string.wfx_common_error)
                            showError(headerError, detailError)
                        }
                    }

                    is Failure.NotConnectedError -> when (failure.isInternetNotConnected) {
                        true -> {
                            val headerError: String = CreatorSdk.getLocalizedString(R.string.wfx_internet_error_header)
                            val detailError: String = CreatorSdk.getLocalizedString(R.string.wfx_internet_error)
                            showError(headerError, detailError)
                        }

                        else -> {
                            val headerError: String = CreatorSdk.getLocalizedString(R.string.wfx_common_error_header)
                            val detailError: String = CreatorSdk.getLocalizedString(R.string.wfx_common_error)
                            showError(headerError, detailError)
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Hides the progress and home-button layouts so the error layout is the only one of the three
     * that is visible.
     */
    private fun showError(headerError: String, detailError: String) {
        progressLayout.setGone()
        homeButtonLayout.setGone()
        layoutError.setVisible()
        txtErrorHeader.text = headerError
        txtErrorDetail.text = detailError
    }

    interface HomeActionListener {
        fun onRelinkSampleAppClicked()
        fun onDismissRequested()
        fun onCrossClicked()
        fun onScreenCaptureClicked()
        fun onPreviewProjectsClicked()
        fun onDebuggingToolsClicked()
    }

    /**
     * The panel sits at START when left-aligned and at END otherwise. The cross goes on the
     * opposite side, toward the screen's middle.
     */
    private fun updateAlignment() {
        val gravity = when (isLeftAligned) {
            true -> Gravity.START
            false -> Gravity.END
        }

        val dialogContentParams = dialogContent.layoutParams as FrameLayout.LayoutParams
        dialogContentParams.gravity = gravity
        dialogContent.layoutParams = dialogContentParams

        val crossParams = imgCross.layoutParams as LinearLayout.LayoutParams
        crossParams.gravity = when (isLeftAligned) {
            true -> Gravity.END
            false -> Gravity.START
        }
        imgCross.layoutParams = crossParams
    }
}
