/*
 * Lets the user tick log categories and pick a sort order, then hands both to a FilterListener.
 * The category adapter writes every checkbox change into selectedLogTypes, and the radio buttons
 * write sortOrder, so applying just reads these two fields. onCreate leaves the root and content
 * invisible. show makes the root visible, fades it in, slides the content up and reveals the
 * content when the fade ends. Closing runs the reverse animation and dismisses when it ends.
 * Gravity, size and corner rounding depend on whether the device is a tablet and whether it is in
 * landscape.
 */
package `is`.leap.android.creator.ui.debug.logging.filter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RadioButton
import `is`.leap.android.creator.CreatorSdk
import `is`.leap.android.creator.R
import `is`.leap.android.creator.view.home.TranslucentDialog
import `is`.leap.android.creator.g.e.AnimatorEndListener
import `is`.leap.android.creator.h.AndroidUtils
import `is`.leap.android.creator.h.AnimatorUtils
import `is`.leap.android.creator.h.isVisible
import `is`.leap.android.creator.h.setVisible
import `is`.leap.android.creator.ui.shapes.WfxRoundedCornerView

class FilterDialog(context: Context, private val filterListener: FilterListener) : TranslucentDialog(context) {
    interface FilterListener {
        fun onFilterApplied(selectedTypes: List<String>, sortOrder: String?)
    }

    private var dialogRoot: View? = null
    private var filterContent: WfxRoundedCornerView? = null
    private var logTypeList: ListView? = null
    /**
     * Replaced with a fresh list on every checkbox change. It stays empty if the user applies
     * without ticking anything.
     */
    var selectedLogTypes: List<String> = emptyList()
    /**
     * Starts as ASC, which setupSortOptions uses to pre-check the newest-first button.
     */
    private var sortOrder: String? = "ASC"

    /**
     * Hiding the views before dismissing resets the root visibility that show checks, so a later
     * show runs its entry animation again.
     */
    override fun dismiss() {
        hideViews()
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(getContext())
        dialogRoot = inflater.inflate(R.layout.wfx_layout_filter, null)
        removeTitle()
        setContentView(dialogRoot!!)
        // Not cancelable, so the back key does not close it. The close and apply buttons both
        // animate out before dismissing.
        setCancelable(false)
        filterContent = findViewById<WfxRoundedCornerView?>(R.id.wfx_filter_content)
        findViewById<View>(R.id.wfx_btn_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onCloseClick(v)
            }
        })
        logTypeList = findViewById<ListView?>(R.id.wfx_list_filter_log_types)
        val items = LogCategories.getCategories()
        val filterTypeAdapter = FilterTypeAdapter(context, items, object : FilterTypeAdapter.FilterChangeListener {
            override fun onFilterChanged(selectedTypes: List<String>) {
                this@FilterDialog.selectedLogTypes = selectedTypes
            }
        })
        logTypeList!!.setAdapter(filterTypeAdapter)
        findViewById<View>(R.id.wfx_btn_apply_filter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onApplyClick(v)
            }
        })
        setupSortOptions(dialogRoot!!)
        val layoutParams = filterContent!!.getLayoutParams() as FrameLayout.LayoutParams
        applyGravity(layoutParams)
        applyLayoutSize(layoutParams)
        // The views stay invisible until show reveals them, so they are not drawn in their final
        // place before the entry animation.
        hideViews()
    }

    /**
     * Returns early when already showing or when the root is still visible, which keeps the entry
     * animation from restarting.
     */
    public override fun show() {
        if (isShowing()) {
            return
        }
        if (dialogRoot?.isVisible() == true) {
            return
        }
        super.show()
        showDialogOverlay()
        dialogRoot?.setAlpha(0f)
        val overlayAnimator: ObjectAnimator = AnimatorUtils.fadeAlpha(dialogRoot, 0f, 1f, 180, null, 0, object : AnimatorEndListener() {
            override fun onAnimationEnd(animation: Animator) {
                showContent()
            }
        })
        // The content starts one full height below its place and slides to 0 while the root fades
        // in.
        val contentAnimator: ObjectAnimator = AnimatorUtils.animateTranslationY(filterContent, 180, LinearInterpolator(), 0, null, filterContent!!.height.toFloat(), 0f)
        AnimatorUtils.playAnimators(220, null, arrayOf<Animator?>(overlayAnimator, contentAnimator), object : AnimatorEndListener() {
            override fun onAnimationEnd(animation: Animator) {
                // Leaves the root fully opaque once the animators finish.
                dialogRoot?.setAlpha(1f)
            }
        })
    }

    /**
     * The listener receives the selection before the close animation starts, so the result does
     * not wait for dismissal.
     */
    private fun applyFilter() {
        filterListener.onFilterApplied(selectedLogTypes, sortOrder)
        handleCloseClicked()
    }

    private fun onCloseClick(v: View?) {
        handleCloseClicked()
    }

    private fun onApplyClick(v: View?) {
        applyFilter()
    }

    private fun handleCloseClicked() {
        // Before onCreate has set up the views there is nothing to animate, so it dismisses at
        // once.
        if (dialogRoot == null || filterContent == null) {
            dismiss()
            return
        }
        val overlayAnimator: ObjectAnimator = AnimatorUtils.fadeAlpha(dialogRoot, 1f, 0f, 80, null, 180, null)
        val onEnd: AnimatorEndListener = object : AnimatorEndListener() {
            override fun onAnimationEnd(animation: Animator) {
                dismiss()
            }
        }
        // Slides the content down by its own height. dismiss runs from this animator's end
        // listener, not from the overlay fade.
        val contentAnimator: ObjectAnimator = AnimatorUtils.animateTranslationY(filterContent, 180, null, 0, onEnd, filterContent!!.height.toFloat())
        AnimatorUtils.playAnimators(260, arrayOf<Animator?>(overlayAnimator, contentAnimator), null, null)
    }

    private fun hideViews() {
        if (dialogRoot != null) {
            dialogRoot!!.setVisibility(View.INVISIBLE)
        }
        if (filterContent != null) {
            filterContent!!.setVisibility(View.INVISIBLE)
        }
    }

    private fun showContent() {
        filterContent?.setVisible()
    }

    private fun showDialogOverlay() {
        dialogRoot?.setVisible()
    }

    /**
     * Uses the SDK's application context for the tablet check. On phones the gravity from the
     * layout file is kept.
     */
    private fun applyGravity(layoutParams: FrameLayout.LayoutParams) {
        val context = CreatorSdk.getInstance().application
        if (AndroidUtils.isTablet(context)) {
            layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            filterContent?.setLayoutParams(layoutParams)
        }
    }

    /**
     * Phones in landscape lose the rounded top corners. Tablets keep them and get a width of
     * 450dp, plus a height of 460dp in landscape. Other cases keep the layout file's size.
     */
    private fun applyLayoutSize(layoutParams: FrameLayout.LayoutParams) {
        val context = CreatorSdk.getInstance().application
        val isTablet = AndroidUtils.isTablet(context)
        val isLandscape = AndroidUtils.isLandscape(context)
        if (isLandscape && !isTablet) {
            filterContent?.setEnableTopLeftCorner(false)
            filterContent?.setEnableTopRightCorner(false)
        }
        if (isTablet) {
            filterContent?.setEnableTopLeftCorner(true)
            filterContent?.setEnableTopRightCorner(true)
            layoutParams.width = AndroidUtils.dpToPx(context, 450f)
            if (isLandscape) {
                layoutParams.height = AndroidUtils.dpToPx(context, 460f)
            }
        }
    }

    // "Newest first" stands for ASC, "oldest first" for DESC.
    private fun setupSortOptions(sortView: View) {
        // Pre-checks the button for the current order before the listeners are attached, so that
        // first check does not run them.
        val oldestFirst = sortView.findViewById<RadioButton>(R.id.wfx_sort_oldest_first)
        val newestFirst = sortView.findViewById<RadioButton>(R.id.wfx_sort_newest_first)
        if ("ASC" == sortOrder) {
            newestFirst.setChecked(true)
        } else if ("DESC" == sortOrder) {
            oldestFirst.setChecked(true)
        }
        oldestFirst.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                onDescChecked(buttonView, isChecked)
            }
        })
        newestFirst.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                onAscChecked(buttonView, isChecked)
            }
        })
    }

    /**
     * Acts only when this button becomes checked and ignores the call for it being unchecked, so
     * the last checked button sets the order.
     */
    private fun onDescChecked(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            sortOrder = "DESC"
        }
    }

    private fun onAscChecked(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            sortOrder = "ASC"
        }
    }
}
