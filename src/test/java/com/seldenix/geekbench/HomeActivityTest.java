/*
 * Exercises the home activity's start, licence dialog, navigation drawer and back handling under
 * Robolectric. firstStart prepares the battery state, then builds and idles a fresh activity so
 * that the licence dialog is the latest one. The tests answer that dialog through Host.click, swap
 * sections through the drawer menu, and check the title, the content fragment and the intents
 * started. Recreating the activity through its controller checks that the chosen section and the
 * accepted licence both survive.
 */
package com.seldenix.geekbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  private static ActivityController<HomeActivity> firstStart() {
    // A battery level of 80 while discharging is set before the build, so the level read at start
    // can be checked.
    Host.prepareDevice(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    ActivityController<HomeActivity> controller =
        Robolectric.buildActivity(HomeActivity.class).setup();
    // Idle so that dialogs posted during start are showing when the tests fetch them.
    Host.idle();
    return controller;
  }

  @Test
  public void startShowsBenchmarksAndLicenceThatStaysAcceptedAcrossRecreation() {
    ActivityController<HomeActivity> controller = firstStart();
    HomeActivity home = controller.get();
    assertEquals("Benchmarks", home.getSupportActionBar().getTitle());
    assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContent)
        instanceof BenchmarksFragment);
    assertEquals(80, GlobalBatteryStatus.level());

    // After a first start, the licence dialog is the latest dialog.
    Dialog eula = ShadowDialog.getLatestDialog();
    assertTrue(eula.isShowing());
    Host.click(eula, AlertDialog.BUTTON_POSITIVE);
    assertFalse(eula.isShowing());
    // Accepting closes the dialog and keeps the app running.
    assertFalse(home.isFinishing());

    NavigationView drawer = home.findViewById(R.id.drawer);
    drawer.getMenu().performIdentifierAction(R.id.nav_history, 0);
    Host.idle();
    // Recreating after switching to history must keep that section and must not show the licence
    // again.
    controller.recreate();
    Host.idle();
    HomeActivity recreated = controller.get();
    assertEquals("History", recreated.getSupportActionBar().getTitle());
    assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.fragmentContent)
        instanceof HistoryFragment);
    assertTrue(recreated.getSupportFragmentManager().findFragmentByTag(EULADialogFragment.TAG) == null);
  }

  @Test
  public void rejectingOrBackingOutOfTheLicenceClosesTheApp() {
    HomeActivity rejected = firstStart().get();
    Host.click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(rejected.isFinishing());

    // Resetting the dialog record makes the next latest dialog the second start's licence instead
    // of the first one.
    ShadowDialog.reset();
    HomeActivity backed = firstStart().get();
    // Backing out of the licence dialog closes the app, just as rejecting it does.
    ShadowDialog.getLatestDialog().onBackPressed();
    Host.idle();
    assertTrue(backed.isFinishing());
  }

  @Test
  public void drawerSwapsSectionsAndOpensSettingsHelpFeedbackAndRate() {
    HomeActivity home = Host.startHome();
    NavigationView drawer = home.findViewById(R.id.drawer);
    assertTrue(drawer.getMenu().findItem(R.id.nav_rate).isVisible());

    drawer.getMenu().performIdentifierAction(R.id.nav_device, 0);
    Host.idle();
    assertEquals("Device", home.getSupportActionBar().getTitle());
    assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContent)
        instanceof DeviceFragment);
    drawer.getMenu().performIdentifierAction(R.id.nav_benchmarks, 0);
    Host.idle();
    assertEquals("Benchmarks", home.getSupportActionBar().getTitle());
    assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContent)
        instanceof BenchmarksFragment);

    // Settings starts its activity by class. Help, feedback and rate start view intents that carry
    // fixed addresses.
    drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
    Intent help = shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, help.getAction());
    assertEquals("http://support.vendor.example/kb/", help.getDataString());
    drawer.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
    assertEquals("http://support.vendor.example/discussion/new",
        shadowOf(home).getNextStartedActivity().getDataString());
    drawer.getMenu().performIdentifierAction(R.id.nav_rate, 0);
    assertEquals("market://details?id=com.seldenix.parkdale",
        shadowOf(home).getNextStartedActivity().getDataString());
    // Nothing else is queued, so each drawer item started exactly one activity.
    assertNull(shadowOf(home).getNextStartedActivity());
  }

  @Test
  public void backClosesAnOpenDrawerBeforeTheApp() {
    HomeActivity home = Host.startHome();
    DrawerLayout layout = home.findViewById(R.id.drawerLayout);
    // The drawer opens without animation, so it is open at once.
    layout.openDrawer(Gravity.START, false);
    home.onBackPressed();
    // The host draws no frames: run the close animation's last step by hand.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    layout.computeScroll();
    Host.idle();
    assertFalse(layout.isDrawerOpen(Gravity.START));
    // The first back press only closes the drawer; the second one finishes the activity.
    assertFalse(home.isFinishing());
    home.onBackPressed();
    assertTrue(home.isFinishing());
  }
}
