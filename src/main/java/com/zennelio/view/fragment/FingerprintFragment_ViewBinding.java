/*
 * Connects FingerprintFragment to its inflated layout. The constructor looks up each required view
 * by id, stores six of them in the fragment's fields, and attaches click listeners that call the
 * fragment's seven handler methods, keeping each clicked view so unbind can detach it. unbind
 * reverses all of this and can succeed only once per binding.
 */
package com.zennelio.view.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennelio.heishopbrazil.R;

public class FingerprintFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind, so a null value means the bindings were already released.
     */
    private FingerprintFragment target;

    /**
     * These views are kept only so unbind can remove their click listeners.
     */
    private View chatBtnView;
    private View maxChatBtnView;
    private View closeChatView;
    private View chatYesView;
    private View chatNoView;
    private View settingsView;
    private View cancelView;

    public FingerprintFragment_ViewBinding(FingerprintFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails with the given description when the id is missing or the view has a
        // different type.
        target.mIcon = Utils.findRequiredViewAsType(source, R.id.fingerprint_icon, "field 'mIcon'", ImageView.class);
        target.mErrorTextView = Utils.findRequiredViewAsType(source, R.id.fingerprint_description, "field 'mErrorTextView'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.login_progress, "field 'progressBar'", ProgressBar.class);

        // chatBtn is both a field and a click target, so it is found once, cast for the field, and
        // then given its listener.
        View view = Utils.findRequiredView(source, R.id.chatBtn, "field 'chatBtn' and method 'setChatBtnClick'");
        target.chatBtn = Utils.castView(view, R.id.chatBtn, "field 'chatBtn'", LinearLayout.class);
        chatBtnView = view;

        // DebouncingOnClickListener lets one click through and ignores further clicks until its
        // re-enable has run on the main thread, so a fast double tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setChatBtnClick();
            }
        });

        target.minimizeLayout = Utils.findRequiredViewAsType(source, R.id.minimized_view_layout, "field 'minimizeLayout'", LinearLayout.class);
        target.closePopupOverlay = Utils.findRequiredViewAsType(source, R.id.close_popup, "field 'closePopupOverlay'", LinearLayout.class);

        // Views that only carry a click handler are not stored in the fragment.
        view = Utils.findRequiredView(source, R.id.maximize_btn, "method 'setMaxChatBtnClick'");
        maxChatBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setMaxChatBtnClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.close_chat, "method 'closeChat'");
        closeChatView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.closeChat();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_chat_yes, "method 'onActionCloseChatYes'");
        chatYesView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onActionCloseChatYes();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_chat_no, "method 'onActionCloseChatNo'");
        chatNoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onActionCloseChatNo();
            }
        });

        view = Utils.findRequiredView(source, R.id.action_settings, "method 'setActionSettings'");
        settingsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setActionSettings();
            }
        });

        view = Utils.findRequiredView(source, R.id.cancel_btn, "method 'onCancel'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCancel();
            }
        });
    }

    @Override
    public void unbind() {
        FingerprintFragment target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The fields are nulled so the fragment holds no views after unbinding, and any later use
        // of them finds null.
        target.mIcon = null;
        target.mErrorTextView = null;
        target.progressBar = null;
        target.chatBtn = null;
        target.minimizeLayout = null;
        target.closePopupOverlay = null;

        // The listeners are removed because each anonymous listener references the fragment, and
        // the views would otherwise keep holding it.
        chatBtnView.setOnClickListener(null);
        chatBtnView = null;
        maxChatBtnView.setOnClickListener(null);
        maxChatBtnView = null;
        closeChatView.setOnClickListener(null);
        closeChatView = null;
        chatYesView.setOnClickListener(null);
        chatYesView = null;
        chatNoView.setOnClickListener(null);
        chatNoView = null;
        settingsView.setOnClickListener(null);
        settingsView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
