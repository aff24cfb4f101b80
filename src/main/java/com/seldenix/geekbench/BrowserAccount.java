/*
 * Stores a browser account login in app preferences, under key names read from string resources,
 * and reports whether a stored login is usable.
 */
package com.seldenix.geekbench;

import android.content.Context;

public class BrowserAccount {
    private Preferences prefs_;
    /**
     * Preference key names, loaded from resources in the constructor.
     */
    private String keyUser_ = "";
    private String keyPass_ = "";

    public BrowserAccount(Context context) {
        prefs_ = new Preferences(context);
        keyUser_ = context.getString(R.string.android_pref_browser_account_user_key);
        keyPass_ = context.getString(R.string.android_pref_browser_account_pass_key);
    }

    /**
     * Returns false when either stored value is missing or empty; only a complete pair is passed
     * to checkLogin.
     */
    public boolean loginValid() {
        if (getUsername() == null || getUsername().isEmpty()) {
            return false;
        }
        if (getPassword() == null || getPassword().isEmpty()) {
            return false;
        }
        return checkLogin(getUsername(), getPassword());
    }

    /**
     * Nothing is written unless checkLogin accepts the pair. The password is stored through
     * encryptPassword and read back through decryptPassword.
     */
    public boolean saveLogin(String username, String password) {
        if (!checkLogin(username, password)) {
            return false;
        }
        prefs_.setString(keyUser_, username);
        prefs_.setString(keyPass_, encryptPassword(password));
        return true;
    }

    public void clearLogin() {
        prefs_.remove(keyUser_);
        prefs_.remove(keyPass_);
    }

    public String getUsername() {
        return prefs_.getString(keyUser_, null);
    }

    private String getPassword() {
        return decryptPassword(prefs_.getString(keyPass_, null));
    }

    private boolean checkLogin(String username, String password) {
        // Every login is currently accepted.
        return true;
    }

    private String decryptPassword(String password) {
        // Returns the password unchanged.
        return password;
    }

    private String encryptPassword(String password) {
        // Returns the password unchanged.
        return password;
    }
}
