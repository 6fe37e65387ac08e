/*
 * Looks up the login screen's views inside a given root view and stores them on a LoginFragment's
 * fields. It also routes taps on nine of those views to the fragment's handler methods, and unbind
 * later undoes both. The constructor does all binding in one pass. Unbind clears the target's
 * fields and detaches every listener the constructor attached. Create one instance per inflated
 * view hierarchy and unbind it exactly once, before that hierarchy is dropped.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.zennelio.heishopbrazil.R;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. Unbind sets it to null, and that null also marks the bindings as
   * already cleared.
   */
  private LoginFragment target;

  /**
   * Each of these nine fields holds a view that received a click listener and is kept so unbind
   * can remove it. Four of them (maximize, close chat, yes, no) have no field on the fragment, so
   * these fields are the only way unbind can reach them.
   */
  private View btnLoginView;

  private View forgotPasswordLinkView;

  private View legalInfoView;

  private View btnRegisterView;

  private View chatBtnView;

  private View maximizeBtnView;

  private View closeChatView;

  private View btnChatYesView;

  private View btnChatNoView;

  /**
   * Every lookup here is required. If an id is absent from source, or the view is not of the
   * requested class, the ButterKnife helper throws. The binding is then left half done, with
   * earlier fields already set on target.
   */
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    // Reused for each view that needs both a field and a listener, so one lookup serves the cast,
    // the saved reference and setOnClickListener.
    View view;
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.login_progress, "field 'progressBar'", ProgressBar.class);
    // The quoted text is only used to build the error message when the view is missing, and it
    // names both the field and the handler that depend on it.
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onLogin'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    btnLoginView = view;
    // DebouncingOnClickListener shares one enabled flag across all its instances. After one
    // debounced click is handled, others are ignored until a reset posted to the main thread runs.
    // For example, a tap on login followed in the same frame by a tap on register fires only
    // onLogin.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view p0 is not passed on, because each handler takes no arguments.
        target.onLogin();
      }
    });
    target.usernameInputLayout = Utils.findRequiredViewAsType(source, R.id.textinput_username, "field 'usernameInputLayout'", TextInputLayout.class);
    target.passwordInputLayout = Utils.findRequiredViewAsType(source, R.id.textinput_password, "field 'passwordInputLayout'", TextInputLayout.class);
    target.etUsername = Utils.findRequiredViewAsType(source, R.id.et_username, "field 'etUsername'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
    target.logoLayout = Utils.findRequiredViewAsType(source, R.id.logo_layout, "field 'logoLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.forgot_password_link, "field 'forgotPasswordLink' and method 'onForgotPassword'");
    target.forgotPasswordLink = Utils.castView(view, R.id.forgot_password_link, "field 'forgotPasswordLink'", TextView.class);
    forgotPasswordLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPassword();
      }
    });
    // Handlers are called by their exact method names. Renaming onFShowLegalInfo or any other
    // handler on LoginFragment must be matched here.
    view = Utils.findRequiredView(source, R.id.action_legal_info, "field 'legalInfo' and method 'onFShowLegalInfo'");
    target.legalInfo = Utils.castView(view, R.id.action_legal_info, "field 'legalInfo'", ImageView.class);
    legalInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFShowLegalInfo();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_register_new, "field 'btnRegister' and method 'onRegister'");
    target.btnRegister = Utils.castView(view, R.id.btn_register_new, "field 'btnRegister'", Button.class);
    btnRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegister();
      }
    });
    target.registerLayout = Utils.findRequiredViewAsType(source, R.id.registerLayout, "field 'registerLayout'", LinearLayout.class);
    target.loginContentTitle = Utils.findRequiredViewAsType(source, R.id.login_content_title, "field 'loginContentTitle'", TextView.class);
    target.loginContentDesc = Utils.findRequiredViewAsType(source, R.id.login_content_desc, "field 'loginContentDesc'", TextView.class);
    target.loginContentFooter = Utils.findRequiredViewAsType(source, R.id.login_content_footer, "field 'loginContentFooter'", TextView.class);
    target.loginContentTooltip = Utils.findRequiredViewAsType(source, R.id.login_content_tooltip, "field 'loginContentTooltip'", TextView.class);
    // The chat button is a LinearLayout rather than a Button. Any View accepts a click listener,
    // and castView checks that this one really is a LinearLayout.
    view = Utils.findRequiredView(source, R.id.chatBtn, "field 'chatBtn' and method 'setChatBtnClick'");
    target.chatBtn = Utils.castView(view, R.id.chatBtn, "field 'chatBtn'", LinearLayout.class);
    chatBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setChatBtnClick();
      }
    });
    target.minimizeLayout = Utils.findRequiredViewAsType(source, R.id.minimized_view_layout, "field 'minimizeLayout'", LinearLayout.class);
    target.closePopupOverlay = Utils.findRequiredViewAsType(source, R.id.close_popup, "field 'closePopupOverlay'", LinearLayout.class);
    // From here on, views are looked up only to attach listeners. The fragment gets no field for
    // them, so the description names just the method.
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
    btnChatYesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCloseChatYes();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_chat_no, "method 'onActionCloseChatNo'");
    btnChatNoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionCloseChatNo();
      }
    });
  }

  /**
   * Clears in two stages. First it nulls the fragment's view fields so it holds no views from the
   * discarded hierarchy. Then it removes the listeners from the saved views.
   */
  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // Reading and then nulling target makes a second unbind throw instead of silently repeating.
    // The local copy lets the rest of the method still reach the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.btnLogin = null;
    target.usernameInputLayout = null;
    target.passwordInputLayout = null;
    target.etUsername = null;
    target.etPassword = null;
    target.logoLayout = null;
    target.forgotPasswordLink = null;
    target.legalInfo = null;
    target.btnRegister = null;
    target.registerLayout = null;
    target.loginContentTitle = null;
    target.loginContentDesc = null;
    target.loginContentFooter = null;
    target.loginContentTooltip = null;
    target.chatBtn = null;
    target.minimizeLayout = null;
    target.closePopupOverlay = null;

    // Listeners are removed because each anonymous listener captures target. Left attached, they
    // would keep the fragment reachable from views that outlive this binding.
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
    forgotPasswordLinkView.setOnClickListener(null);
    forgotPasswordLinkView = null;
    legalInfoView.setOnClickListener(null);
    legalInfoView = null;
    btnRegisterView.setOnClickListener(null);
    btnRegisterView = null;
    chatBtnView.setOnClickListener(null);
    chatBtnView = null;
    maximizeBtnView.setOnClickListener(null);
    maximizeBtnView = null;
    closeChatView.setOnClickListener(null);
    closeChatView = null;
    btnChatYesView.setOnClickListener(null);
    btnChatYesView = null;
    btnChatNoView.setOnClickListener(null);
    btnChatNoView = null;
  }
}
