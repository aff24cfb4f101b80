/*
 * Main screen: a navigation drawer switches among benchmarks, history and device sections in one
 * content area, and its other entries open settings, help, feedback or the app's store page.
 * onCreate sets up shared singletons and the GPU name, restores the section index, marks that
 * section in the drawer and shows its fragment; onSaveInstanceState writes the index back. onStart
 * shows the licence dialog unless one is already registered, and the activity finishes if it is
 * rejected.
 */
package com.seldenix.geekbench;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.Locale;

/*
  This is the base activity of the app, responsible for loading the other
  fragments.
 */
public class HomeActivity
    extends BaseActivity
    implements EULADialogFragment.EULADialogListener
{
  /**
   * The drawer layout; several methods look the drawer up through this id.
   */
  public static final int CONTAINER_ID = R.id.drawerLayout;
  public static final String TAG = "gb::aHome";

  /**
   * Section indices; they index FRAGMENT_MENU_IDS and are what KEY_PAGE_INDEX saves, so each must
   * match its position in that array.
   */
  private static final int FRAGMENT_BENCHMARKS = 0;
  private static final int FRAGMENT_HISTORY = 1;
  private static final int FRAGMENT_DEVICE = 2;

  private static final String KEY_PAGE_INDEX = "page_index";

  private static final String URL_HELP =
      "http://support.vendor.example/kb/";
  private static final String URL_FEEDBACK =
      "http://support.vendor.example/discussion/new";
  /**
   * Drawer menu id for each section, at the index of its FRAGMENT_ constant.
   */
  private static final int[] FRAGMENT_MENU_IDS = {
    R.id.nav_benchmarks,
    R.id.nav_history,
    R.id.nav_device
  };

  private ActionBarDrawerToggle drawerToggle_;
  private NavigationView navigationView_;
  private int currentFragment_ = FRAGMENT_BENCHMARKS;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context appContext = getApplicationContext();

    // initialize application singletons
    BenchmarkDriver.setAssetManager(getAssets());
    BenchmarkDriver.setLanguage(Locale.getDefault().getLanguage());
    // Done before setContentView and activateFragment, so these are in place before any section
    // fragment is created.
    History.setDirectory(appContext.getFilesDir().getAbsolutePath());

    setContentView(R.layout.home_activity);

    // After recreation the saved index replaces the default benchmarks section.
    if (savedInstanceState != null)
      currentFragment_ = savedInstanceState.getInt(KEY_PAGE_INDEX,
          FRAGMENT_BENCHMARKS);

    GlobalBatteryStatus.start_listening(getApplicationContext());
    // The probe is initialized only long enough to read the GPU model name, which is stored on
    // Gadget, and then terminated.
    GPUProbe gpuProbe = new GPUProbe(appContext);
    gpuProbe.initialize();
    Gadget.setGpu(gpuProbe.model());
    gpuProbe.terminate();

    setupToolbar(R.id.toolbar);
    setupDrawer();

    // Must follow setupDrawer, which assigns navigationView_.
    int checkedId = FRAGMENT_MENU_IDS[currentFragment_];
    navigationView_.setCheckedItem(checkedId);
    MenuItem item = navigationView_.getMenu().findItem(checkedId);
    if (item != null)
      // sets the title on app bar to the active section
      setSupportToolbarTitle(item.getTitle());

    activateFragment(R.id.fragmentContent, currentFragment_);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Syncing after onCreate's restore lets the toggle icon match whether the drawer is open.
    drawerToggle_.syncState();
  }

  private void setupDrawer() {
    // retrieve the drawer layout
    DrawerLayout drawer = findViewById(
        HomeActivity.CONTAINER_ID);

    drawerToggle_ = new ActionBarDrawerToggle(this, drawer,
        0, 0);

    drawer.addDrawerListener(drawerToggle_);

    // show hamburger icon
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }
    navigationView_ = findViewById(R.id.drawer);
    // Makes the rate entry visible whatever the menu resource sets.
    navigationView_.getMenu().findItem(R.id.nav_rate).setVisible(true);
    
    // set up list item onClick listener
    navigationView_.setNavigationItemSelectedListener(item -> {
      int id = item.getItemId();

      if (id == R.id.nav_benchmarks) {
        selectFragment(FRAGMENT_BENCHMARKS, item);
      } else if (id == R.id.nav_history) {
        selectFragment(FRAGMENT_HISTORY, item);
      } else if (id == R.id.nav_device) {
        selectFragment(FRAGMENT_DEVICE, item);
      } else { // non-categorical items
        drawer.closeDrawers();
        activateItem(id);
      }

      return true;
    });
  }

  /**
   * The checked item and title are updated even when the section is already shown; only the
   * fragment swap is skipped then.
   */
  private void selectFragment(int fragmentId, MenuItem item) {
    // close the drawer
    DrawerLayout drawer = findViewById(CONTAINER_ID);
    if (drawer != null)
      drawer.closeDrawers();

    // check the item
    navigationView_.setCheckedItem(item.getItemId());
    
    // sets the title on app bar to the active section
    setSupportToolbarTitle(item.getTitle());

    // no-op on the current fragment
    if (currentFragment_ == fragmentId)
      return;

    // save the current one for later
    currentFragment_ = fragmentId;

    activateFragment(R.id.fragmentContent,
        fragmentId);
  }

  /**
   * Reuses a fragment already registered under the section's tag, otherwise makes a new one, and
   * replaces the content of destination with it; an unknown index returns with no change.
   */
  private void activateFragment(int destination, int fragmentIndex) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment;
    String tag;
    // handle categorical items
    switch (fragmentIndex) {
      case FRAGMENT_BENCHMARKS:
        tag = BenchmarksFragment.TAG;
        fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) 
          fragment = new BenchmarksFragment();
        break;
      case FRAGMENT_HISTORY:
        tag = HistoryFragment.TAG;
        fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) 
          fragment = new HistoryFragment();
        break;
      case FRAGMENT_DEVICE:
        tag = DeviceFragment.TAG;
        fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) 
          fragment = new DeviceFragment();
        break;
      default:
        return; // no such fragment
    }

    // swap fragment
    FragmentTransaction transaction = fragmentManager.beginTransaction()
        .replace(destination, fragment, tag);
    transaction.commit();
    // Runs the commit immediately instead of on a later main-thread pass, so the fragment is in
    // place when this returns.
    fragmentManager.executePendingTransactions();
  }

  /**
   * Ids other than the four handled here are ignored.
   */
  private void activateItem(int itemId) {
    // handle overflow items
    if (itemId == R.id.nav_settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
    } else if (itemId == R.id.nav_help) {
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(URL_HELP));
      startActivity(intent);
    } else if (itemId == R.id.nav_feedback) {
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(URL_FEEDBACK));
      startActivity(intent);
    } else if (itemId == R.id.nav_rate) {
      Uri uri = Uri.parse("market://details?id=" +
          getApplicationContext().getPackageName());
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
      // Opens the store page as its own task and keeps it out of the back stack once it is left.
      goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
          Intent.FLAG_ACTIVITY_NO_HISTORY |
          Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      try {
        startActivity(goToMarket);
      } catch (ActivityNotFoundException ex) {
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://play.google.com/store/apps/details?id=" +
                getApplicationContext().getPackageName())));
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Gives the drawer toggle the first chance at the home button, which opens or closes the
    // drawer.
    if (drawerToggle_.onOptionsItemSelected(item))
      return true;
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onStart() {
    super.onStart();

    // check and display EULA dialog
    FragmentManager fm = getSupportFragmentManager();
    EULADialogFragment dialog =
        (EULADialogFragment)fm.findFragmentByTag(EULADialogFragment.TAG);
    // After recreation the dialog fragment is restored under its tag, so only the listener is
    // re-attached; a new dialog is shown only when none exists.
    if (dialog == null) {
      dialog = new EULADialogFragment();
      dialog.setListener(this);
      dialog.show(fm, EULADialogFragment.TAG, this);
    } else {
      dialog.setListener(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Read back in onCreate so the same section is shown after recreation.
    savedInstanceState.putInt(KEY_PAGE_INDEX, currentFragment_);
  }

  @Override
  public void onEULARejected() {
    // Rejecting the licence closes this activity.
    finish();
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(HomeActivity.CONTAINER_ID);
    // Back first closes an open drawer; only with the drawer closed does default back handling
    // run.
    if ((drawer != null) && drawer.isDrawerOpen(Gravity.START))
        drawer.closeDrawers();
    else
        super.onBackPressed();
  }
}
