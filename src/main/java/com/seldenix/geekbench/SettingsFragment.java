/*
 * Builds the settings screen from the preferences XML, stores it in the same geekbench.prefs file
 * that Preferences uses, drops the upload category, and wires one account entry to sign-in and
 * sign-out dialogs. The account entry's summary follows the BrowserAccount state. It is set from
 * loginValid on creation, switched to signed in after a successful saveLogin, and switched to
 * signed out after clearLogin. Summaries and toasts put the username into strings by replacing
 * every {} placeholder.
 */
package com.seldenix.geekbench;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SettingsFragment extends BaseFragment {
    public static final String TAG = "gb::fSettings";

    private BrowserAccount account_;

    /**
     * Loads the preferences for this fragment from the shared preferences file and
     * removes the upload category.
     *
     * @param savedInstanceState if the Fragment is being re-created from a previous saved state,
     * this is the state.
     */
    @Override
    public void onCreate(@SuppressWarnings("NullableProblems") Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager preferenceManager = getPreferenceManager();
        // The file name must be set before the XML is inflated, so that preferences read and
        // persist their values in geekbench.prefs rather than the default file.
        preferenceManager.setSharedPreferencesName(Preferences.PREFERENCES_FILE_NAME);

        addPreferencesFromResource(R.xml.preferences);

        showToolbarShadow();

        // Both calls below look up preferences by key, so they must follow
        // addPreferencesFromResource.
        uploadAdjust();

        initiateAccount();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            setDivider(null);
        }
    }

    private void checkAccountStatus(Preference preference) {
        boolean valid = account_.loginValid();
        setAccountStatus(preference, valid);
    }

    /**
     * The valid flag comes from the caller, not the account. Each {} in signed_in_yes becomes the
     * username, so a text such as Signed in as {} with username user1 reads Signed in as user1.
     */
    private void setAccountStatus(Preference preference, boolean valid) {
        if (account_ == null) {
            return;
        }
        if (valid) {
            preference.setSummary(getString(R.string.signed_in_yes).replace("{}", account_.getUsername()));
        } else {
            preference.setSummary(R.string.signed_in_not);
        }
    }

    /**
     * Looks up the account preference by its key string, so it must run after the XML is loaded.
     * The click listener checks loginValid on every click to choose between the sign-out and
     * sign-in dialogs.
     */
    private void initiateAccount() {
        account_ = new BrowserAccount(getContext());

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        String key = getString(R.string.android_pref_browser_account_key);
        // It is final so the dialog callbacks below can update its summary.
        final Preference accountPref = preferenceScreen.findPreference(key);
        checkAccountStatus(accountPref);

        accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (account_.loginValid()) {
                    // Already logged in, so now show a dialog to allow them to sign out.
                    new MaterialAlertDialogBuilder(getContext())
                            .setTitle(R.string.sign_out_title)
                            .setMessage(getString(R.string.sign_out_body).replace("{}", account_.getUsername()))
                            .setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    account_.clearLogin();
                                    setAccountStatus(accountPref, false);
                                    Toast.makeText(getContext(), R.string.sign_out_toast, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                } else {
                    // Show a dialog to allow them to sign in.
                    new MaterialAlertDialogBuilder(getContext())
                            .setView(R.layout.login_dialog)
                            .setTitle(R.string.sign_in_title)
                            .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The dialog passed to the callback is the one built below;
                                    // findViewById on it reaches the fields inflated from
                                    // login_dialog through setView.
                                    AlertDialog userView = (AlertDialog)dialog;
                                    EditText usernameText = userView.findViewById(R.id.loginId);
                                    EditText passwordText = userView.findViewById(R.id.loginPassword);
                                    // A missing field is treated like a rejected login and only
                                    // shows the failure toast.
                                    if (usernameText != null && passwordText != null) {
                                        // The entered text is passed as typed, with no trimming or
                                        // empty check here; the boolean result decides both the
                                        // summary and the toast.
                                        boolean result = account_.saveLogin(usernameText.getText().toString(), passwordText.getText().toString());
                                        if (result == false) {
                                            loginToast(false);
                                        } else {
                                            setAccountStatus(accountPref, true);
                                            loginToast(true);
                                        }
                                    } else {
                                        loginToast(false);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    /**
     * On success the toast reuses the signed_in_yes text with the username filled in, matching the
     * preference summary.
     */
    private void loginToast(boolean signedIn) {
        String message;
        if (signedIn) {
            message = getString(R.string.signed_in_yes).replace("{}", account_.getUsername());
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            message = getString(R.string.sign_in_fail);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the upload category by the key in android_prefcat_upload_key and takes it off the
     * screen so none of its preferences are shown.
     */
    private void uploadAdjust() {
        PreferenceCategory category = findPreference(getString(R.string.android_prefcat_upload_key));
        getPreferenceScreen().removePreference(category);
    }
}
