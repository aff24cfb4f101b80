/*
 * Asks the user to confirm a deletion in a cancelable two-button dialog. Only a positive answer is
 * reported, through the public listener_ field, which the caller sets.
 */
package com.seldenix.geekbench;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ConfirmDeleteDialogFragment extends DialogFragment {

  public static final String TAG = "gb::dfConfirmDelete";

  public interface Listener {
    void onDelete();
  }

  public Listener listener_ = null;

  public Dialog onCreateDialog(Bundle savedInstanceState) {

    return new MaterialAlertDialogBuilder(getActivity())
        .setTitle(R.string.app_name)
        .setMessage(R.string.android_confirm_delete_message)
        .setCancelable(true)
        .setNegativeButton(R.string.android_delete_no, null)
        .setPositiveButton(
            R.string.android_delete_yes,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // The No button and cancelling both dismiss the dialog without any callback; with
                // no listener set, Yes just closes it.
                if (listener_ != null) {
                  listener_.onDelete();
                }
              }
            })
        .create();
  }
}
