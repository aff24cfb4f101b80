/*
 * Shows a Material alert dialog holding a linear progress indicator and a status line, with a
 * cancel button whose listener adds nothing to the default dismissal. updateProgress switches the
 * indicator to determinate and animates it to the given value. reset returns the indicator to
 * indeterminate and hides the cancel button, so after a reset the user cannot close the dialog
 * with that button. Both methods silently do nothing while getDialog returns null.
 */
package com.seldenix.geekbench;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public class ProgressDialogFragment extends BaseDialogFragment {
    public static final String TAG = "gb::dfProgress";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View view = inflater.inflate(R.layout.dialog_progress, null);
        // The view was inflated with a null parent, so layout params on the root of
        // dialog_progress are not applied. The empty negative-button listener still closes the
        // dialog, because alert dialog buttons dismiss it after their listener runs.
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.app_name)
                .setView(view)
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                })
                .create();
    }

    @Override
    public void updateProgress(int progress, String message) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        LinearProgressIndicator progressBar = dialog.findViewById(R.id.progressIndicator);
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgressCompat(progress, true);
        }
        TextView statusMessage = dialog.findViewById(R.id.progressStatus);
        if (statusMessage != null) {
            statusMessage.setText(message);
        }
    }

    @Override
    public void reset(String message) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        // The cast holds because the builder creates an androidx AlertDialog. getButton yields
        // null before the dialog is shown, hence the check.
        Button cancelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }
        LinearProgressIndicator progressBar = dialog.findViewById(R.id.progressIndicator);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
        }
        TextView statusMessage = dialog.findViewById(R.id.progressStatus);
        if (statusMessage != null) {
            statusMessage.setText(message);
        }
    }
}
