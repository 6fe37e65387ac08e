/*
 * Binds the legal info fragment's version label and three chat layouts to its fields. It also
 * wires nine views to the fragment's click methods: the chat controls, back, terms, privacy and
 * login help. The constructor looks each view up by id in the given root and attaches a click
 * listener. unbind clears the fields, detaches every listener it attached, and throws if it is
 * called a second time.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

public class LegalInfoFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; a null here means the binding has already been
   * cleared.
   */
  private LegalInfoFragment target;

  private View viewChatBtn;

  private View viewMaximizeBtn;

  private View viewCloseChat;

  private View viewChatYes;

  private View viewChatNo;

  /**
   * The view fields exist only so that unbind can detach each listener; none of these views is a
   * field on the fragment.
   */
  private View viewActionBack;

  private View viewLegalTerms;

  private View viewPrivacy;

  private View viewLoginIssue;

  public LegalInfoFragment_ViewBinding(final LegalInfoFragment target, View source) {
    this.target = target;

    View view;
    target.twVersion = Utils.findRequiredViewAsType(source, R.id.tw_version, "field 'twVersion'", TextView.class);
    // The chat button is both a field and a click target, so it is looked up once, cast for the
    // field, and kept for unbind.
    view = Utils.findRequiredView(source, R.id.chatBtn, "field 'chatBtn' and method 'setChatBtnClick'");
    target.chatBtn = Utils.castView(view, R.id.chatBtn, "field 'chatBtn'", LinearLayout.class);
    viewChatBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setChatBtnClick();
      }
    });
    target.minimizeLayout = Utils.findRequiredViewAsType(source, R.id.minimized_view_layout, "field 'minimizeLayout'", LinearLayout.class);
    target.closePopupOverlay = Utils.findRequiredViewAsType(source, R.id.close_popup, "field 'closePopupOverlay'", LinearLayout.class);
    // From here on, each view only gets a listener, because the fragment keeps no field for it.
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
    // Back taps go to onActionBack, which asks the presenter to refresh.
    view = Utils.findRequiredView(source, R.id.action_back, "method 'onActionBack'");
    viewActionBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.legal_terms, "method 'onShowLegalTerms'");
    viewLegalTerms = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowLegalTerms();
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy, "method 'onShowPrivacyPolicies'");
    viewPrivacy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowPrivacyPolicies();
      }
    });
    // The login-issue view is bound to showHelpScreen, which starts HelpActivity.
    view = Utils.findRequiredView(source, R.id.login_issue, "method 'showHelpScreen'");
    viewLoginIssue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showHelpScreen();
      }
    });
  }

  @Override
  public void unbind() {
    LegalInfoFragment target = this.target;
    // The first call sets target to null, so a second call to unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.twVersion = null;
    target.chatBtn = null;
    target.minimizeLayout = null;
    target.closePopupOverlay = null;

    // Each listener is detached before its reference is dropped, so the views no longer hold the
    // listeners that capture the fragment.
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
    viewActionBack.setOnClickListener(null);
    viewActionBack = null;
    viewLegalTerms.setOnClickListener(null);
    viewLegalTerms = null;
    viewPrivacy.setOnClickListener(null);
    viewPrivacy = null;
    viewLoginIssue.setOnClickListener(null);
    viewLoginIssue = null;
  }
}
