/*
 * Binds the PIN fragment's views by id from its inflated layout and writes them into the
 * fragment's fields. Views that also take clicks get listeners that call the fragment's chat
 * handlers. If a required view is missing or has the wrong type, the lookup fails with an
 * exception that uses the given description to name the field or method. The handlers are
 * package-private, so this class must stay in the fragment's package.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.goldenpie.devs.pincodeview.PinCodeView;
import com.zennelio.heishopbrazil.R;

public class CreatePinFragment_ViewBinding implements Unbinder {
  /**
   * Kept along with the clicked views below; unbind leaves all of them in place.
   */
  private CreatePinFragment target;
  private View chatBtnView;
  private View maximizeBtnView;
  private View closeChatView;
  private View chatYesView;
  private View chatNoView;

  /**
   * Binds the {@code @BindView} fields and {@code @OnClick} methods in {@link CreatePinFragment}.
   */
  public CreatePinFragment_ViewBinding(final CreatePinFragment target, View source) {
    this.target = target;
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.pinCodeView = Utils.findRequiredViewAsType(source, R.id.pinView, "field 'pinCodeView'", PinCodeView.class);
    target.pinSubTitle = Utils.findRequiredViewAsType(source, R.id.pin_subtitle, "field 'pinSubTitle'", TextView.class);
    target.pinTitle = Utils.findRequiredViewAsType(source, R.id.pin_title, "field 'pinTitle'", TextView.class);
    View view;
    // The chat button is both a field and a click target, so it is looked up once as a plain View
    // and then cast for the field.
    view = Utils.findRequiredView(source, R.id.chatBtn, "field 'chatBtn' and method 'setChatBtnClick'");
    target.chatBtn = Utils.castView(view, R.id.chatBtn, "field 'chatBtn'", LinearLayout.class);
    chatBtnView = view;
    // Debouncing listeners keep rapid repeat taps from firing a handler twice before the first tap
    // is released.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setChatBtnClick();
      }
    });
    target.minimizeLayout = Utils.findRequiredViewAsType(source, R.id.minimized_view_layout, "field 'minimizeLayout'", LinearLayout.class);
    target.closePopupOverlay = Utils.findRequiredViewAsType(source, R.id.close_popup, "field 'closePopupOverlay'", LinearLayout.class);
    // The maximize, close-chat, yes and no controls have no fields in the fragment; only their
    // click handlers are wired.
    view = Utils.findRequiredView(source, R.id.maximize_btn, "method 'setMaxChatBtnClick'");
    maximizeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setMaxChatBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_chat, "method 'closeChat'");
    closeChatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_yes, "method 'onActionCloseChatYes'");
    chatYesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCloseChatYes();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_no, "method 'onActionCloseChatNo'");
    chatNoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCloseChatNo();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
