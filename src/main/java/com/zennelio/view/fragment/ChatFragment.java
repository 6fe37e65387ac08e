/*
 * Asks the injected BlackCheck presenter for the service status as soon as the fragment is
 * created. It then shows the answer, or an error, in an AlertDialog's title and message. Both
 * buttons are bound once the dialog is shown, and each reports to the target fragment before
 * hiding or dismissing.
 */
package com.zennelio.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennelio.heishopbrazil.R;

import app.login.BlackCheck;
import base.BaseDialogFragment;
import di.AppComponent;
import views.BlackCheckView;

/**
 * The chat dialog: it shows the service status (BlackCheck) and tells the screen that opened it
 * (target, request code 103) whether it was minimised ("status" true: hidden, kept for the screen
 * to show again or end) or closed.
 */
public class ChatFragment extends BaseDialogFragment implements BlackCheckView {

    BlackCheck presenter;

    private ProgressBar progress;

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first: the component sets presenter, and setView and checkStatus
        // need it.
        getComponent(AppComponent.class).inject(this);
        presenter.setView(this);
        // The check can start before onCreateDialog runs, so showLoading and showStatus tolerate a
        // progress bar or dialog that does not exist yet.
        presenter.checkStatus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progress = new ProgressBar(requireContext());
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.chat)
                .setMessage("")
                .setView(progress)
                .setPositiveButton(R.string.chat_minimize, null)
                .setNegativeButton(R.string.chat_close, null)
                .create();
    }

    /** The dialog's buttons exist once it is shown. */
    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so the click listeners are set again each time the dialog
        // becomes visible.
        ButterKnife.bind(this, getDialog());
    }

    /** Minimising hides the dialog and keeps the chat: the screen shows it again or ends it. */
    @OnClick(android.R.id.button1)
    void onMinimize() {
        getDialog().hide();
        returnStatus(true);
    }

    @OnClick(android.R.id.button2)
    void onClose() {
        // Order matters here: false is reported to the target first, and then the dialog is
        // dismissed.
        returnStatus(false);
        dismiss();
    }

    private void returnStatus(boolean minimized) {
        // Without a target fragment the outcome is dropped. With one, minimising for example sends
        // RESULT_OK with status true under the target request code.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putExtra("status", minimized));
        }
    }

    @Override
    public void showLoading(boolean loading) {
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showStatus(String title, String message) {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
            dialog.setMessage(message);
        }
    }

    @Override
    public void showError(int errorCode) {
        // Code 0 shows the connection error and any other code shows the general error, both under
        // the chat title.
        showStatus(getString(R.string.chat), getString(errorCode == 0 ? R.string.connection_error : R.string.general_error));
    }
}
