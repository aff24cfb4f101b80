/*
 * Unit-tests helper classes on the Robolectric application: the result file parser, CPU value
 * grouping, the compare chart, the delete confirmation, battery status, the browser account, the
 * list divider, the tab adapter and the orientation layout. parse() writes a JSON string to a
 * private file and reads it back through DocumentParser. host() attaches a fragment to a bare
 * FragmentActivity, so helpers built on fragments get a live view and fragment manager.
 * GlobalBatteryStatus is used through static calls fed by sticky broadcasts, so its test calls
 * Host.forgetBatteryListener before sending any.
 */
package com.seldenix.geekbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldenix.geekbench.widgets.RecyclerDivider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

  /**
   * One application instance serves every helper and test in this class.
   */
  private static final Application APP = RuntimeEnvironment.getApplication();

  /**
   * Each call replaces the same private result.json, then builds a parser over it.
   */
  private static DocumentParser parse(String json) throws IOException {
    try (FileOutputStream out = APP.openFileOutput("result.json", Context.MODE_PRIVATE)) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    return new DocumentParser(APP, "result.json");
  }

  /**
   * Adds the fragment into the activity's content view with commitNow, so its view exists as soon
   * as this returns.
   */
  private static FragmentActivity host(Fragment fragment) {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    return activity;
  }

  @Test
  public void documentParserReadsSectionsAndBatteryLevelsAndRejectsBadFiles() throws IOException {
    // A CPU document with both scores, a section list and a UTC date parses as okay. Each section
    // prints as its name, a colon and its score.
    DocumentParser cpu = parse("{\"document_type\":0,\"score\":10,\"multicore_score\":20,"
        + "\"sections\":[{\"id\":1,\"name\":\"Crypto\",\"score\":1234}],\"date\":\"2026-01-02 03:04:05 UTC\"}");
    assertTrue(cpu.isOkay());
    assertEquals("Crypto: 1234", cpu.sectionScores().get(0).toString());
    // The date string is read as UTC, which gives the millisecond count asserted here.
    assertEquals(1767323045000L, cpu.timestamp().getTime());
    // Document type 5 is a battery document, and it carries the battery level at the start and at
    // the end.
    DocumentParser battery = parse("{\"document_type\":5,\"score\":77,\"initial_battery_level\":90,"
        + "\"final_battery_level\":40,\"date\":\"2026-01-02 03:04:05 UTC\"}");
    assertTrue(battery.isBattery());
    assertEquals(90, battery.initialBatteryLevel());
    assertEquals(40, battery.finalBatteryLevel());

    // These inputs must be rejected: text that is not JSON, a CPU document without its multicore
    // score and sections, a document whose date cannot be parsed, and a file that does not exist.
    assertFalse(parse("{not json").isOkay());
    assertFalse(parse("{\"document_type\":0,\"score\":1,\"date\":\"2026-01-02 03:04:05 UTC\"}").isOkay());
    assertFalse(parse("{\"document_type\":2,\"date\":\"yesterday\"}").isOkay());
    assertFalse(new DocumentParser(APP, "missing.json").isOkay());
  }

  @Test
  public void cpuSystemValuesCollapseIdsIntoRangesAndRowFrequenciesByGroup() {
    Fragment fragment = new Fragment();
    host(fragment);
    CPUSystemValues values = new CPUSystemValues(fragment);
    // Ids are zero-based and shown one-based, and runs of consecutive ids merge. So 0,1,2 become
    // Cores 1-3, the lone 4 becomes Core 5, and 6,7 become Cores 7-8.
    assertEquals(List.of("Cores 1-3", "Core 5", "Cores 7-8"),
        values.collapseCPUIDList(new int[] {0, 1, 2, 4, 6, 7}));
    Vector<SystemValue> rows = values.frequenciesByCPUGrouped();
    // With several processors the rows are grouped and named by their cores. With one processor
    // there is a single Frequency row.
    if (Gadget.cpusCount() > 1) {
      assertTrue(rows.get(0).name.startsWith("Core"));
      // The first group's row shows that group's maximum frequency.
      assertEquals(Gadget.maxFreqInGroup(0), rows.get(0).value);
      // A group whose maximum the machine does not tell shows the processor's frequency.
      for (SystemValue row : rows)
        assertEquals(row.name, Gadget.processorFrequency().isEmpty(), row.value.isEmpty());
    } else {
      assertEquals("Frequency", rows.get(0).name);
    }
  }

  @Test
  public void compareFragmentShowsItsChart() {
    CompareFragment compare = new CompareFragment();
    // The chart HTML travels in the argument bundle and is loaded as data into the WebView that is
    // the fragment's root view.
    compare.setArguments(CompareFragment.makeArgumentBundle("<html>chart</html>"));
    host(compare);
    assertEquals("<html>chart</html>",
        shadowOf((WebView) compare.getView()).getLastLoadDataWithBaseURL().data);
  }

  @Test
  public void confirmDeleteCallsTheListenerOnYesOnly() {
    // A one-element array serves as a counter that the lambdas can change.
    int[] deletes = {0};
    ConfirmDeleteDialogFragment first = new ConfirmDeleteDialogFragment();
    first.listener_ = () -> deletes[0]++;
    FragmentActivity activity = host(new Fragment());
    // A new dialog fragment instance is shown for each case, under the same tag.
    first.show(activity.getSupportFragmentManager(), ConfirmDeleteDialogFragment.TAG);
    Host.idle();
    // Declining leaves the count at 0. The positive button on the second dialog raises it to 1.
    Host.click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals(0, deletes[0]);
    ConfirmDeleteDialogFragment second = new ConfirmDeleteDialogFragment();
    second.listener_ = () -> deletes[0]++;
    second.show(activity.getSupportFragmentManager(), ConfirmDeleteDialogFragment.TAG);
    Host.idle();
    Host.click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(1, deletes[0]);
  }

  @Test
  public void globalBatteryStatusFollowsTheBroadcastAndNotifiesSubscribers() {
    Host.forgetBatteryListener();
    Intent state = new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 42)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310);
    // The broadcast is sticky and sent before listening starts, so start_listening picks up the
    // current state at once, without idling.
    APP.sendStickyBroadcast(state);
    GlobalBatteryStatus.start_listening(APP);
    assertEquals(42, GlobalBatteryStatus.level());
    assertEquals("Charging", GlobalBatteryStatus.state());
    assertEquals("Overheat", GlobalBatteryStatus.health());
    // USB power counts as plugged. The voltage extra is absent and reads as -1.
    assertTrue(GlobalBatteryStatus.plugged());
    assertEquals(310, GlobalBatteryStatus.temperature());
    assertEquals(-1, GlobalBatteryStatus.voltage());

    int[] updates = {0};
    GlobalBatteryStatus.BatteryStateChangedListener listener = () -> updates[0]++;
    // Subscribing the same listener twice registers it twice, so one broadcast then counts 2
    // updates.
    GlobalBatteryStatus.subscribe(listener);
    GlobalBatteryStatus.subscribe(listener);
    APP.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 41).putExtra(BatteryManager.EXTRA_STATUS, 99));
    Host.idle();
    assertEquals(2, updates[0]);
    assertEquals(41, GlobalBatteryStatus.level());
    // Status 99 has no name and shows as Unknown. With no plugged extra, the battery reads as
    // unplugged.
    assertEquals("Unknown", GlobalBatteryStatus.state());
    assertFalse(GlobalBatteryStatus.plugged());
    // One unsubscribe removes a single registration, so the next broadcast adds 1 and the count
    // reaches 3. The second unsubscribe removes the other registration.
    GlobalBatteryStatus.unsubscribe(listener);
    APP.sendStickyBroadcast(state);
    Host.idle();
    assertEquals(3, updates[0]);
    GlobalBatteryStatus.unsubscribe(listener);

    // Brightness is read from the system setting. Power save mode reads as 1 when the power
    // manager reports it on.
    Settings.System.putInt(APP.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
    assertEquals(120, GlobalBatteryStatus.brightness());
    shadowOf((PowerManager) APP.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
    assertEquals(1, GlobalBatteryStatus.powerSaveMode());
  }

  @Test
  public void browserAccountWithoutAPasswordIsNotSignedIn() {
    BrowserAccount account = new BrowserAccount(APP);
    // An empty password is not a valid login, even with a username set.
    account.saveLogin("bob", "");
    assertFalse(account.loginValid());
  }

  @Test
  public void recyclerDividerDrawsALineUnderEachRow() {
    RecyclerView recycler = new RecyclerView(APP);
    recycler.setLayoutManager(new LinearLayoutManager(APP));
    // Two rows 50 pixels high fill the top 100 pixels of a 100 by 200 list. Measuring and laying
    // out by hand places the rows before the divider draws.
    recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View row = new View(APP);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        return new RecyclerView.ViewHolder(row) {};
      }
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
      public int getItemCount() { return 2; }
    });
    recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 100, 200);
    Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
    // The divider draws at each row's bottom edge. So y 50 and y 100 are painted, while y 75,
    // inside the second row, and y 150, below both rows, stay clear.
    new RecyclerDivider(APP).onDrawOver(new Canvas(bitmap), recycler, new RecyclerView.State());
    assertTrue(Color.alpha(bitmap.getPixel(50, 50)) > 0);
    assertTrue(Color.alpha(bitmap.getPixel(50, 100)) > 0);
    assertEquals(0, Color.alpha(bitmap.getPixel(50, 75)));
    assertEquals(0, Color.alpha(bitmap.getPixel(50, 150)));
  }

  @Test
  public void tabPagerAdapterFindsTheFirstFragmentOfATag() {
    // Fragments are registered with a title and a tag, and two of them share a tag here.
    BaseFragment.TabPagerAdapter adapter =
        new BaseFragment.TabPagerAdapter(host(new Fragment()).getSupportFragmentManager());
    Fragment first = new Fragment();
    adapter.addFragment(first, "One", "tag");
    adapter.addFragment(new Fragment(), "Two", "tag");
    // A lookup returns the first fragment added with the tag, or null for an unknown tag. Titles
    // are indexed by page position.
    assertSame(first, adapter.getFragment("tag"));
    assertNull(adapter.getFragment("other"));
    assertEquals("Two", adapter.getPageTitle(1));
  }

  @Test
  public void orientationFragmentLaysCardsSideBySideInLandscapeOnly() {
    HomeActivity home = Host.startHome();
    // The CPU page is found under the tag that FragmentPagerAdapter gives page 0 of this view
    // pager.
    OrientationFragment cpu = (OrientationFragment) home.getSupportFragmentManager()
        .findFragmentById(R.id.fragmentContent).getChildFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
    LinearLayout cards = cpu.getView().findViewById(R.id.cardContainer);
    Configuration landscape = new Configuration(home.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // Landscape lays the cards out horizontally. Any other orientation, undefined here, makes them
    // vertical.
    cpu.onConfigurationChanged(landscape);
    assertEquals(LinearLayout.HORIZONTAL, cards.getOrientation());
    landscape.orientation = Configuration.ORIENTATION_UNDEFINED;
    cpu.onConfigurationChanged(landscape);
    assertEquals(LinearLayout.VERTICAL, cards.getOrientation());
  }
}
