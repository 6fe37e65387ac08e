/*
 * Runs a support screen. Its buttons dial support, compose an email, log a reset-password
 * analytics event before dialing, go back, and open or close a chat dialog. Injection happens in
 * onCreate, views are bound in onCreateView, and the presenter receives this view in
 * onViewCreated, so click handlers depend on that order having run. The HelpView overrides request
 * the call permission, open the dialer, leave the activity or show a web page. One ChatFragment is
 * kept and reused, and its result picks between the minimized chat bar and the chat button.
 */
package com.zennelio.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import base.BaseFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennelio.heishopbrazil.R;

import ui.HelpView;

import di.AppComponent;

import java.util.Objects;

import javax.inject.Inject;

import app.login.CallSupport;
import app.core.ErrorHandler;
import app.core.UserSession;

public class HelpFragment extends BaseFragment implements HelpView {

    @Inject
    ErrorHandler errorHandler;

    @Inject
    CallSupport presenter;

    @BindView(R.id.chatBtn)
    LinearLayout chatBtn;

    @BindView(R.id.minimized_view_layout)
    LinearLayout minimizeLayout;
    @BindView(R.id.close_popup)
    LinearLayout closePopupOverlay;

    private ChatFragment chatFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before any view exists, so errorHandler and presenter are already set
        // when a bound click handler first fires.
        AppComponent appComponent = getComponent(AppComponent.class);
        appComponent.injectHelpFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        // Touches are discarded while another window covers this view, so a covering window cannot
        // pass taps through to the support buttons.
        view.setFilterTouchesWhenObscured(true);

        ButterKnife.bind(this, view);

        try {
            UserSession userSession = new UserSession(getContext());
            // The chat button shows only when the session flag is on; if reading the session
            // throws, the button keeps the visibility set by the layout.
            chatBtn.setVisibility((userSession.isChatBotEnabled()) ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter gets this view only after binding, so any callback it makes can already
        // touch the bound fields.
        presenter.setCallView(this);
    }

    @OnClick(R.id.btn_call)
    void onCallCustomerService() {
        presenter.placeCall();
    }

    @OnClick(R.id.btn_email)
    void onEmaiCustomerService() {
        sendEmail();
    }

    @OnClick(R.id.action_back)
    void onActionBack() {
        presenter.endCall();
    }

    @OnClick(R.id.btn_reset)
    void onResetPassword() {
        try {
            // Analytics logging sits in its own try block so that a failure there still lets
            // dialSupportNumber run afterwards.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            Bundle bundle = new Bundle();
            bundle.putString("reset_type", "reset password button");
            firebaseAnalytics.logEvent("forgot_password", bundle);
        } catch (Exception ex) {
            Log.e("Error", String.valueOf(ex));
        }
        presenter.dialSupportNumber();
    }

    @OnClick(R.id.close_chat)
    void closeChat() {
        showClosePopup();
    }

    @OnClick(R.id.btn_chat_yes)
    void onActionCloseChatYes() {
        // Confirming the close hides the prompt and restores the full chat button; the
        // chatFragment reference is kept, so showChat later reuses the same instance.
        closePopupOverlay.setVisibility(View.GONE);
        updateChatLayout(false);
        if (chatFragment != null) {
            chatFragment.dismiss();
        }
    }

    @OnClick(R.id.btn_chat_no)
    void onActionCloseChatNo() {
        closePopupOverlay.setVisibility(View.GONE);
    }

    @OnClick(R.id.chatBtn)
    void setChatBtnClick() {
        showChat();
    }

    @OnClick(R.id.maximize_btn)
    void setMaxChatBtnClick() {
        showChat();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result that carries data while the fragment is attached is handled, and the
        // request code is not checked; a missing "status" extra reads as false and so restores the
        // chat button rather than the minimized bar.
        if (data != null && getActivity() != null) {
            if (Activity.RESULT_OK == resultCode) {
                Log.v("return", "Return from chat");
                boolean minimized = data.getBooleanExtra("status", false);
                updateChatLayout(minimized);
            }
        }
    }

    @Override
    public void requestCallPermission() {
        // Request code 1003 tags this permission request in the activity's permission result;
        // requireNonNull throws when the fragment is detached.
        ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), new String[]{Manifest.permission.CALL_PHONE}, 1003);
    }

    @Override
    public void startCall() {
        try {
            if (getActivity() != null) {
                // ACTION_DIAL only fills in the number in the dialer, and the user still presses
                // call, so this path needs no CALL_PHONE grant.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + Uri.encode("55550000")));
                startActivity(intent);
            }
        } catch (Exception ex) {
            errorHandler.logError(ex);
        }
    }

    @Override
    public void close() {
        try {
            if (getActivity() != null) {
                // Back is dispatched first so any back handling runs, and then finish ends the
                // activity even if back handling did not.
                getActivity().onBackPressed();
                getActivity().finish();
            }
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    @Override
    public void openUrl(String url, boolean step) {

        // The title is fixed, so every url opened through this callback appears under the
        // reset-password title.
        int title = R.string.reset_my_password;

        DialogFragment newFragment = WebViewFragment.newInstance(url, step, title);
        newFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
    }

    private void sendEmail() {
        // ACTION_SEND with text/plain lets any app that takes plain text handle it, and
        // EXTRA_EMAIL must be a String array of recipients.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contato@store.example"});
        // getActivity() must be non-null here, because the subject string is read through the
        // activity's application context.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,   getActivity().getApplicationContext()
                .getString(R.string.locked_account));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            showMessage(getString(R.string.no_client_found));
            errorHandler.logError(ex);
        }

    }

    private void showClosePopup() {
        closePopupOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * The Boolean is unboxed here, so a null would throw; after each call exactly one of the
     * minimized bar and the chat button is visible.
     */
    private void updateChatLayout(Boolean minimized) {
        if (minimized) {
            minimizeLayout.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.GONE);
        } else {
            minimizeLayout.setVisibility(View.GONE);
            chatBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * There are three cases. On first use the dialog is created with request code 103, so its
     * result reaches onActivityResult. While it is still added, only its existing dialog is shown
     * again. Once it has been removed, the same instance is shown anew. Any exception ends the
     * attempt without changing the screen.
     */
    private void showChat() {
        try {
            if (chatFragment == null) {
                //new instance
                chatFragment = ChatFragment.newInstance();
                chatFragment.setTargetFragment(HelpFragment.this, 103);
                chatFragment.show(requireActivity().getSupportFragmentManager(), null);
            } else {
                if (chatFragment.isAdded()) {
                    //on top
                    chatFragment.setTargetFragment(HelpFragment.this, 103);
                    chatFragment.getDialog().show();
                } else {
                    //recreate
                    chatFragment.setTargetFragment(HelpFragment.this, 103);
                    chatFragment.show(requireActivity().getSupportFragmentManager(), null);
                }
            }
        } catch (Exception e) {
        }
    }

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        return fragment;
    }
}
