/*
 * Base for AlertDialog-based progress dialogs. Subclasses build the dialog and update its status
 * and progress, while this class routes cancellation to an optional Listener and sizes the window.
 * On start, the negative button is rewired to call onCancel directly instead of dismissing the
 * dialog. Back-press and outside-touch cancelling are also turned off, so cancellation goes
 * through onCancel. The width is recomputed on start and again on each configuration change.
 */
package com.seldenix.geekbench;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {

  protected Listener listener_ = null;

  public interface Listener {
    public void onCancel(DialogInterface dialog);
  };

  public abstract Dialog onCreateDialog(Bundle savedInstanceState);
  public abstract void reset(String status);
  public abstract void updateProgress(int progress, String status);

  /**
   * Forwards to the listener only when one is set; with no listener, a cancel does nothing here.
   */
  public void onCancel(DialogInterface dialog) {
    if (listener_ != null) {
      listener_.onCancel(dialog);
    }
  }

  public void setListener(Listener listener) {
    listener_ = listener;
  }

  @Override
  public void onStart() {
    super.onStart();
    updateDialogCancelable(getDialog());
    updateDialogWidthToFixed(getDialog(), getActivity());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateDialogWidthToFixed(getDialog(), getActivity());
  }

  /**
   * Modify the cancel button to call DialogFragment.onCancel directly, and to
   * override the click handler to prevent dialog auto-dismissal.
   */
  private void updateDialogCancelable(Dialog dialog) {
    // Assumes subclasses return an AlertDialog from onCreateDialog. A null dialog skips all
    // rewiring.
    AlertDialog alertDialog = (AlertDialog) dialog;
    if (alertDialog == null) {
      return;
    }
    // Called after super.onStart, which shows the dialog, so the button normally exists; a dialog
    // without a negative button is left unchanged.
    final Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    if (cancelButton == null) {
      return;
    }
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaseDialogFragment.this.onCancel(dialog);
      }
    });
    // Without these calls, back-press or outside-touch cancelling would still reach the dialog's
    // default cancel path.
    alertDialog.setCancelable(false);
    alertDialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Set the dialog width to a constant percentage of the display width.
   */
  public static void updateDialogWidthToFixed(Dialog dialog, Activity activity) {
    if (dialog == null) {
      return;
    }

    // Calculate the width to set the dialog window to, based on
    // the percentage defined in resources.
    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
    int majorPercentage =
        activity.getResources().getInteger(R.dimen.dialog_width_major);
    int minorPercentage =
        activity.getResources().getInteger(R.dimen.dialog_width_minor);
    // The percentage depends on orientation, and integer division truncates. For example, a
    // landscape display 2000 pixels wide with a major percentage of 80 gives 1600 pixels. A
    // portrait display 1080 wide with a minor percentage of 90 gives 972.
    int windowWidth = displayMetrics.widthPixels > displayMetrics.heightPixels ?
        displayMetrics.widthPixels * majorPercentage / 100
        : displayMetrics.widthPixels * minorPercentage / 100;

    dialog.getWindow().setLayout(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
