/*
 * Shows the license agreement until the user accepts the current version. The accepted version is
 * stored in the activity's private preferences. show() compares it with the current version
 * resource and displays the dialog only when they differ. Accepting stores the current version, so
 * later calls do nothing. Rejecting, by button or by cancelling, is reported to the listener.
 */
package com.seldenix.geekbench;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class EULADialogFragment extends DialogFragment {

  public static final String TAG = "gb::fEULADialog";

  public interface EULADialogListener {
    void onEULARejected();
  }

  private EULADialogListener listener_ = null;

  public void setListener(final EULADialogListener listener) { listener_ = listener; }

  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
    builder.setMessage(R.string.eula_dialog_message)
           .setPositiveButton(R.string.eula_dialog_button_accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                  setDialogAccepted();
                                }
                              })
           .setNegativeButton(R.string.eula_dialog_button_reject, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                  if(listener_ != null) {
                                    listener_.onEULARejected();
                                  }
                                }
                              }
           );
    // Create the AlertDialog object and return it
    Dialog dialog = builder.create();
    // Outside taps are ignored so the agreement can't be dismissed by accident; the back button
    // still cancels, which reaches onCancel.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * Cancelling counts as rejection, the same as the reject button.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    if(listener_ != null) {
      listener_.onEULARejected();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Makes links in the message clickable; if there is no message view, or it isn't a TextView,
    // link handling is quietly skipped.
    try {
      ((TextView)getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    } catch (NullPointerException npe) {
    } catch (ClassCastException cce) {
    }
  }

  /**
   * An overload, not an override: this three-argument form applies the version check, whereas the
   * inherited two-argument show displays the dialog unconditionally.
   */
  public void show(FragmentManager manager, String tag, Activity activity) {
    SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
    String acceptedVersion = preferences.getString(EULA_VERSION_KEY, EULA_NO_VERSION);
    String requiredVersion = activity.getResources().getString(R.string.eula_current_version);

    if(!acceptedVersion.equals(requiredVersion)) {
      super.show(manager, tag);
    }
  }

  private void setDialogAccepted() {
    String requiredVersion = getActivity().getResources().getString(R.string.eula_current_version);
    // commit() writes synchronously and returns only after the preference has been saved.
    getActivity()
        .getPreferences(Context.MODE_PRIVATE)
        .edit()
        .putString(EULA_VERSION_KEY, requiredVersion)
        .commit();
  }

  /**
   * Instance fields are initialized before any method runs, so declaring them below the methods is
   * fine.
   */
  private final String EULA_VERSION_KEY = "EULA_VERSION_ACCEPTED";
  private final String EULA_NO_VERSION  = "eula not accepted";

}
