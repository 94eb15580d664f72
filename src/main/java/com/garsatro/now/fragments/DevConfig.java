/*
 * Dev-mode dialog with one single-line, URI-typed field, filled from the session's current API
 * host. OK trims the entry, stores it on the session as the new host, and then calls the
 * registered handler. Cancel, or an entry that is empty after trimming, leaves the host unchanged
 * and calls nothing.
 */
package com.garsatro.now.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.now.R;

/**
 * Dev mode dialog: shows the API host the app talks to and lets the user change it.
 */
public class DevConfig extends DialogFragment {

    /**
     * Null until setApiHostHandler is called, and null again after the fragment is recreated. The
     * host still changes then, but no one is told.
     */
    private ChangeApiHostHandler mApiHostHandler;

    public interface ChangeApiHostHandler {
        void onApiHostChanged();
    }

    /**
     * Like the about dialog's handler, this one is not saved with the fragment.
     */
    public void setApiHostHandler(ChangeApiHostHandler apiHostHandler) {
        mApiHostHandler = apiHostHandler;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText hostField = new EditText(getActivity());
        hostField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        hostField.setSingleLine(true);
        hostField.setText(GarsaTroSession.getInstance().getApiHost());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dev_config_title)
                .setMessage(R.string.dev_config_api_host)
                .setView(hostField)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes an entry of only spaces count as empty.
                        String host = hostField.getText().toString().trim();
                        // An empty entry keeps the current host.
                        if (host.length() > 0) {
                            GarsaTroSession.getInstance().setApiHost(host);
                            // Runs after setApiHost, so the handler already sees the new host.
                            if (mApiHostHandler != null) {
                                mApiHostHandler.onApiHostChanged();
                            }
                        }
                    }
                })
                .create();
    }
}
