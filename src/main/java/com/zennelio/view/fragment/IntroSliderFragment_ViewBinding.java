/*
 * Binds the slider dialog's pager, enter button and loading overlay to its fields and sends taps
 * on the enter button to onActionEnterBtn. unbind clears those fields and the single listener, and
 * throws if it is called a second time.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

public class IntroSliderFragment_ViewBinding implements Unbinder {
  private IntroSliderFragment target;

  private View viewEnterBtn;

  public IntroSliderFragment_ViewBinding(final IntroSliderFragment target, View source) {
    this.target = target;

    View view;
    target.slider_viewPager = Utils.findRequiredViewAsType(source, R.id.slider_viewPager, "field 'slider_viewPager'", ViewPager.class);
    // Looked up once as a View because it is both the slider_enterBtn field and the click target
    // kept for unbind.
    view = Utils.findRequiredView(source, R.id.btn_enter, "field 'slider_enterBtn' and method 'onActionEnterBtn'");
    target.slider_enterBtn = Utils.castView(view, R.id.btn_enter, "field 'slider_enterBtn'", Button.class);
    viewEnterBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionEnterBtn();
      }
    });
    target.loadingOverlay = Utils.findRequiredViewAsType(source, R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    IntroSliderFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.slider_viewPager = null;
    target.slider_enterBtn = null;
    target.loadingOverlay = null;

    // Detaching the listener stops the button from holding the listener, which captures the
    // fragment.
    viewEnterBtn.setOnClickListener(null);
    viewEnterBtn = null;
  }
}
