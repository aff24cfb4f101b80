package com.seldenix.geekbench;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the app's activities: the layout's Toolbar serves as the action bar.
 */
public class BaseActivity extends AppCompatActivity {

  /**
   * Does nothing when the layout has no view with the given id.
   */
  protected void setupToolbar(int toolbarId) {
    Toolbar toolbar = findViewById(toolbarId);
    if (toolbar != null)
      setSupportActionBar(toolbar);
  }

  public void setSupportToolbarTitle(CharSequence title) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setTitle(title);
  }

  public void setToolbarTitle(String title) {
    setSupportToolbarTitle(title);
  }
}
