/*
 * Binds the views of an IntroFragment layout to the fragment's fields and sends taps on five of
 * them to the fragment's chat methods. The constructor looks up each view by id in the given root,
 * casts it and assigns it to the target, then attaches a click listener. unbind undoes this: it
 * clears the target's fields and detaches each listener it attached. The target and the five
 * clicked views are kept in fields only so that unbind can reach them.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

public class IntroFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; a null here means the binding has already been
   * cleared.
   */
  private IntroFragment target;

  private View viewChatBtn;

  private View viewMaximizeBtn;

  private View viewCloseChat;

  private View viewChatYes;

  private View viewChatNo;

  public IntroFragment_ViewBinding(final IntroFragment target, View source) {
    this.target = target;

    View view;
    target.btnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'btnLogin'", Button.class);
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.login_progress = Utils.findRequiredViewAsType(source, R.id.login_progress, "field 'login_progress'", ProgressBar.class);
    target.legalInformationLink = Utils.findRequiredViewAsType(source, R.id.login_link, "field 'legalInformationLink'", TextView.class);
    target.btnLayout = Utils.findRequiredViewAsType(source, R.id.content_intro, "field 'btnLayout'", LinearLayout.class);
    // The chat button is both a field and a click target, so it is looked up once as a plain View,
    // cast for the field, and kept for unbind.
    view = Utils.findRequiredView(source, R.id.chatBtn, "field 'chatBtn' and method 'setChatBtnClick'");
    target.chatBtn = Utils.castView(view, R.id.chatBtn, "field 'chatBtn'", LinearLayout.class);
    viewChatBtn = view;
    // ButterKnife's debouncing listener passes the tap to the fragment method and collapses a
    // burst of taps into one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setChatBtnClick();
      }
    });
    target.minimizeLayout = Utils.findRequiredViewAsType(source, R.id.minimized_view_layout, "field 'minimizeLayout'", LinearLayout.class);
    target.closePopupOverlay = Utils.findRequiredViewAsType(source, R.id.close_popup, "field 'closePopupOverlay'", LinearLayout.class);
    // The maximize button has no field on the fragment, so only its listener and the reference
    // used by unbind are set.
    view = Utils.findRequiredView(source, R.id.maximize_btn, "method 'setMaxChatBtnClick'");
    viewMaximizeBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setMaxChatBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_chat, "method 'closeChat'");
    viewCloseChat = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_yes, "method 'onActionCloseChatYes'");
    viewChatYes = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCloseChatYes();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_no, "method 'onActionCloseChatNo'");
    viewChatNo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCloseChatNo();
      }
    });
  }

  @Override
  public void unbind() {
    IntroFragment target = this.target;
    // A second call to unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnLogin = null;
    target.logo = null;
    target.login_progress = null;
    target.legalInformationLink = null;
    target.btnLayout = null;
    target.chatBtn = null;
    target.minimizeLayout = null;
    target.closePopupOverlay = null;

    // Detaching the listeners stops these views from holding the anonymous listeners, which
    // capture the fragment.
    viewChatBtn.setOnClickListener(null);
    viewChatBtn = null;
    viewMaximizeBtn.setOnClickListener(null);
    viewMaximizeBtn = null;
    viewCloseChat.setOnClickListener(null);
    viewCloseChat = null;
    viewChatYes.setOnClickListener(null);
    viewChatYes = null;
    viewChatNo.setOnClickListener(null);
    viewChatNo = null;
  }
}
