/*
 * Shows the legal information screen. It has a version label, links that open the terms and
 * privacy pages in a web dialog, a help entry that starts HelpActivity, and a chat button whose
 * visibility follows a session setting. The chat opens as a ChatFragment dialog that is kept in
 * chatDialog and reused on later opens. Its result, read in onActivityResult, switches between the
 * full chat button and a minimized bar. Closing the chat goes through a confirmation overlay; the
 * yes button restores the chat button and dismisses the dialog.
 */
package com.zennelio.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.HelpActivity;

import app.login.ProfileRefresher;

import di.AppComponent;

import app.core.ErrorHandler;
import app.core.UserSession;

import ui.ProfileView;

import base.BaseFragment;

import java.util.Objects;

import javax.inject.Inject;

public class LegalInfoFragment extends BaseFragment implements ProfileView {

  @Inject
  ErrorHandler settingsHelper;

  @Inject
  ProfileRefresher presenter;

  @BindView(R.id.tw_version)
  TextView twVersion;
  @BindView(R.id.chatBtn)
  LinearLayout chatBtn;
  @BindView(R.id.minimized_view_layout)
  LinearLayout minimizeLayout;
  @BindView(R.id.close_popup)
  LinearLayout closePopupOverlay;

  /**
   * Set in onViewCreated; the terms and privacy handlers read their links from it.
   */
  private UserSession linkProvider;
  private ChatFragment chatDialog;


  public static LegalInfoFragment newInstance() {
    return new LegalInfoFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getComponent(AppComponent.class).inject(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


    final View rootView = inflater.inflate(R.layout.fragment_legal_info, container, false);
    rootView.setFilterTouchesWhenObscured(true);
    ButterKnife.bind(this, rootView);
    twVersion.setText("v2.1");
    try {
      // This local instance is used only for the visibility check and shadows the field. If
      // anything throws, the button keeps the visibility set in the layout.
      UserSession linkProvider = new UserSession(getContext());
      if (!linkProvider.isChatBotEnabled())
        chatBtn.setVisibility(View.GONE);
      else
        chatBtn.setVisibility(View.VISIBLE);
    }catch (Exception e){

    }
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    presenter.setView(this);
    linkProvider = new UserSession(getActivity());
  }

  @Override
  public void reload() {
    // Goes back first and then finishes the activity.
    Objects.requireNonNull(getActivity()).onBackPressed();
    getActivity().finish();
  }

  @OnClick(R.id.action_back)
  void onActionBack() {
    presenter.refresh();
  }

  @OnClick(R.id.login_issue)
  void showHelpScreen() {
    openHelpActivity();
  }

  @OnClick(R.id.chatBtn)
  void setChatBtnClick() {
      openChat();
  }

  @OnClick(R.id.maximize_btn)
  void setMaxChatBtnClick() {
      openChat();
  }

  private void openChat() {
    try {
      // The first open creates and shows the dialog. Later opens reuse it: if it is still added,
      // its Dialog is shown again; otherwise it is shown anew. Target fragment and request code
      // 103 are set on each path so the chat's result reaches onActivityResult here. Any exception
      // is swallowed.
      if(chatDialog == null){
        chatDialog = ChatFragment.newInstance();
        chatDialog.setTargetFragment(LegalInfoFragment.this, 103);
        chatDialog.show(requireActivity().getSupportFragmentManager(), null);

      }
      else {
        if(chatDialog.isAdded()){
          chatDialog.setTargetFragment(LegalInfoFragment.this, 103);
          chatDialog.getDialog().show();
        }else{
          chatDialog.setTargetFragment(LegalInfoFragment.this, 103);
          chatDialog.show(requireActivity().getSupportFragmentManager(), null);
        }
      }
    }catch (Exception e){
    }
  }

  @OnClick(R.id.legal_terms)
  void onShowLegalTerms() {
    try {
      // Any failure, including a null activity, is logged and no dialog is shown.
      DialogFragment dialog =
          WebViewFragment.newInstance(linkProvider.getTermsConditionsUrl(), false, R.string.legal_terms_and_conditions);
      dialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
    } catch (Exception e) {
      Log.e("ERROR", String.valueOf(e));
    }
  }

  @OnClick(R.id.privacy)
  void onShowPrivacyPolicies() {
    try {
      DialogFragment dialog =
          WebViewFragment.newInstance(linkProvider.getPrivacyUrl(), false, R.string.note_of_privacy);
      dialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
    } catch (Exception e) {
      Log.e("ERROR", String.valueOf(e));
    }
  }

  private void openHelpActivity() {
    try {
      // NO_HISTORY keeps HelpActivity off the back stack once the user leaves it. The transition
      // is overridden right after startActivity so that the slide animation applies to this start.
      Intent i = new Intent(getActivity(), HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivity(i);
      Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.right_in, R.anim.left_out);
    } catch (Exception e) {
      Log.e("ERROR", String.valueOf(e));
    }
  }

  @OnClick(R.id.close_chat)
  void closeChat() {
    showClosePopup();
  }

  @OnClick(R.id.btn_chat_no)
  void onActionCloseChatNo(){
    closePopupOverlay.setVisibility(View.GONE);
  }

  @OnClick(R.id.btn_chat_yes)
  void onActionCloseChatYes(){
    closePopupOverlay.setVisibility(View.GONE);
    // Yes hides the minimized bar and shows the chat button again before dismissing the chat
    // dialog.
    setChatMinimized(false);
    if (chatDialog != null)
      chatDialog.dismiss();
  }

  private void showClosePopup(){
    closePopupOverlay.setVisibility(View.VISIBLE);
  }

  private void setChatMinimized(Boolean minimized){
    if(minimized){
      minimizeLayout.setVisibility(View.VISIBLE);
      chatBtn.setVisibility(View.GONE);
    }else{
      minimizeLayout.setVisibility(View.GONE);
      chatBtn.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any RESULT_OK result with data sets the layout from its "status" extra, which defaults to
    // false. True shows the minimized bar and hides the chat button. The request code is not
    // checked.
    if (data != null && getActivity() != null) {
      if (Activity.RESULT_OK == resultCode) {
        Log.v("return", "Return from chat");
          setChatMinimized(data.getBooleanExtra("status", false));
      }
    }
  }
}
