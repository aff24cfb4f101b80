package com.seldenix.geekbench;

import android.os.Bundle;

/**
 * Hosts SettingsFragment under the toolbar.
 */
public class SettingsActivity extends BaseActivity {

  public static final String TAG = "gb::aSettings";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.toolbar_activity);
    setupToolbar(R.id.toolbar);
    setToolbarTitle(getString(R.string.settings));

    // After recreation the fragment manager restores the fragment itself.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragmentContent, new SettingsFragment(), SettingsFragment.TAG)
          .commit();
    }
  }
}
