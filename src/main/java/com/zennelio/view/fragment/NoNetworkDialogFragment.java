/*
 * Builds a plain AlertDialog with the connection-error text and a single OK button. The button's
 * null listener leaves only the dialog's default dismiss. The fragment keeps no state and takes no
 * arguments.
 */
package com.zennelio.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zennelio.heishopbrazil.R;

/**
 * Tells the user that the device has no connection.
 */
public class NoNetworkDialogFragment extends DialogFragment {

    public static NoNetworkDialogFragment newInstance() {
        return new NoNetworkDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.connection_error)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
