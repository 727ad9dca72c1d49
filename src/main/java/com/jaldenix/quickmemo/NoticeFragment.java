/*
 * newInstance stores the message in the fragment's arguments, and onCreateDialog reads it back to
 * build an AlertDialog whose OK button has no listener, so tapping it only closes the dialog.
 */
package com.jaldenix.quickmemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog with the notice message from Remote Config and an OK button.
 */
public class NoticeFragment extends DialogFragment {

    public static NoticeFragment newInstance(String message) {
        NoticeFragment fragment = new NoticeFragment();
        Bundle args = new Bundle();
        // Arguments are restored when the system recreates the fragment, unlike constructor
        // fields.
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
