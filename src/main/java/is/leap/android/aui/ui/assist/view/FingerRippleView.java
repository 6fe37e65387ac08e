/*
 * Shows a finger image over a RippleCircleView and plays a looping tap animation. initView
 * inflates the finger layout into this view, adds the ripple as the bottom child, sets the
 * finger's scale pivot and fixes the view at 100dp, centered. showRipple builds one animator set
 * whose end callback restarts it while the view stays visible. hideRipple makes everything
 * invisible and cancels the set, which ends the loop.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.AssistantManager;
import is.leap.android.aui.R;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import interpolator.EaseInterpolator;

public class FingerRippleView extends FrameLayout {

    private View fingerView;
    private RippleCircleView ripple;
    /**
     * Null until the first showRipple; together with visibility it stops a second set from being
     * built.
     */
    private AnimatorSet animatorSet;
    public void hideRipple() {
        setVisibility(INVISIBLE);
        ripple.hide();
        fingerView.setVisibility(INVISIBLE);
        if(animatorSet!=null){
            animatorSet.cancel();
        }
    }

    public void showRipple() {
        if(getVisibility()==VISIBLE && animatorSet!=null){
            return;
        }
        setVisibility(VISIBLE);
        fingerView.setVisibility(VISIBLE);
        // Press: the finger shrinks to 66% over 300ms, and the ripple is shown only when the press
        // ends.
        final PropertyValuesHolder pressScaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.66f);
        final PropertyValuesHolder pressScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.66f);
        ObjectAnimator scale1 = ObjectAnimator.ofPropertyValuesHolder(fingerView, pressScaleX, pressScaleY);
        scale1.setInterpolator(new EaseInterpolator());
        scale1.addListener(new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ripple.show();
            }
        });
        scale1.setDuration(300);
        // Release: the finger scales back from 66% to full size over 300ms.
        final PropertyValuesHolder releaseScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.66f, 1f);
        final PropertyValuesHolder releaseScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.66f, 1f);
        final ObjectAnimator scale2 = ObjectAnimator.ofPropertyValuesHolder(fingerView, releaseScaleX, releaseScaleY);
        scale2.setDuration(300);
        scale2.setInterpolator(new EaseInterpolator());
        final Context context = getContext();
        // The radius grows from 0 to 35dp over 900ms; 35dp is half of the 70dp ripple size set in
        // initRipple.
        float radius = ViewUtils.dipToPixels(context, 35f);
        ObjectAnimator scale3 = ObjectAnimator.ofFloat(ripple, "radius", 0f, radius);
        scale3.setDuration(900);
        scale3.setInterpolator(new EaseInterpolator());

        // The fade starts after 150ms and lasts 750ms, so it ends at the same 900ms as the radius
        // growth.
        ObjectAnimator hideRipple = ObjectAnimator.ofFloat(ripple, View.ALPHA, 1.0f, 0.0f);
        hideRipple.setDuration(750);
        hideRipple.setInterpolator(new EaseInterpolator());
        hideRipple.setStartDelay(150);
        // When the set ends, the ripple is hidden and the same set is restarted while the view is
        // shown, so the loop runs until hideRipple.
        animatorSet= AnimatorUtils.playAnimatorSet(-1, null,
                new Animator[]{scale2,scale3,hideRipple},
                new Animator[]{scale1, scale2},
                200,
                new AnimatorEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ripple.hide();
                        // A cancel from hideRipple ends the set too; a hidden view stays still.
                        if (getVisibility() == VISIBLE) animatorSet.start();
                    }
                });
    }

    public FingerRippleView(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        AssistantManager.getInstance().inflate(R.layout.leap_finger_ripple_layout, this, true);
        initRipple(context,false);
        fingerView = findViewById(R.id.finger_view);
        // The pivot sits on the top edge, 18dp from the left, so scaling pulls the finger toward
        // that point.
        fingerView.setPivotY(0);
        fingerView.setPivotX(ViewUtils.dipToPixels(context, 18f));
        final int size=ViewUtils.dipToPixelsInt(context, 100f);
        LayoutParams params = new LayoutParams(size,size);
        params.gravity=Gravity.CENTER;
        setLayoutParams(params);
        // The ripple stays hidden until the first press animation ends.
        ripple.hide();
    }

    /**
     * Index 0 puts the ripple beneath the inflated finger views, so the finger is drawn on top.
     */
    public void initRipple(Context context, boolean addRipple) {
        ripple=new RippleCircleView(context);
        final int size=ViewUtils.dipToPixelsInt(context, 70f);
        LayoutParams params = new LayoutParams(size,size);
        params.gravity=Gravity.CENTER;
        ripple.setLayoutParams(params);
        addView(ripple,0);
    }
}
