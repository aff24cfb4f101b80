/*
 * Checks the history screen's CPU, GPU and AI tabs against results saved through Host and listed
 * through History. historyTab opens the history section from the drawer and picks a tab's fragment
 * from the pager adapter by tag. rows waits until a tab's adapter reaches a given count and lays
 * the list out so its child rows exist, and text reads one line of a row as an empty string when
 * that line is hidden. The tests compare row lines with the saved documents' scores, then tap or
 * long-press a row and answer its dialog.
 */
package com.seldenix.geekbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

  /**
   * The section is selected and idled before the fragment is read, so the content slot holds the
   * HistoryFragment whose pager owns the tabs.
   */
  private static HistoryBaseFragment historyTab(HomeActivity home, String tag) {
    NavigationView drawer = home.findViewById(R.id.drawer);
    drawer.getMenu().performIdentifierAction(R.id.nav_history, 0);
    Host.idle();
    HistoryFragment history = (HistoryFragment)
        home.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    ViewPager pager = history.getView().findViewById(R.id.viewPager);
    return (HistoryBaseFragment) ((BaseFragment.TabPagerAdapter) pager.getAdapter()).getFragment(tag);
  }

  /** The list's rows once loaded and laid out. */
  private static RecyclerView rows(HistoryBaseFragment fragment, int count) {
    // The wait comes first because the rows load off the main thread. Measuring and laying out at
    // a fixed 320 by 470 then makes the list create its child views.
    Host.idleUntil(() -> fragment.adapter_.getItemCount() == count);
    RecyclerView recycler = fragment.getView().findViewById(R.id.historyRecycler);
    recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 320, 470);
    return recycler;
  }

  private static String text(View row, int id) {
    TextView view = row.findViewById(id);
    // Hidden lines count as empty, so a missing second line or a hidden placeholder compares equal
    // to an empty string.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  private static String placeholder(HistoryBaseFragment fragment) {
    return text(fragment.getView(), R.id.placeholderMessage);
  }

  @Test
  public void cpuAndGpuTabsListTheirResultsAndATapOpensOne() {
    int cpu = Host.savedCpuResult();
    GPUBenchmarkOptions options = new GPUBenchmarkOptions();
    options.gpuApi = 2;
    Host.savedResult(new GPUBenchmarkTask(options, ""));
    History history = new History();
    // Only one result of each type is saved, so the first listed document holds the scores its
    // single row must show.
    HistoryDocument cpuDocument = history.listDocuments(Document.CPU_DOCUMENT)[0];
    HistoryDocument gpuDocument = history.listDocuments(Document.COMPUTE_DOCUMENT)[0];

    HomeActivity home = Host.startHome();
    HistoryBaseFragment cpuTab = historyTab(home, "gb::fCPUHistory");
    View row = rows(cpuTab, 1).getChildAt(0);
    assertEquals("Single-Core: " + cpuDocument.cpuScore, text(row, R.id.listItemOne));
    assertEquals("Multi-Core: " + cpuDocument.cpuMulticoreScore, text(row, R.id.listItemTwo));
    assertEquals("", placeholder(cpuTab));

    HistoryBaseFragment gpuTab = historyTab(home, "gb::fGPUHistory");
    View gpuRow = rows(gpuTab, 1).getChildAt(0);
    assertEquals("GPU Score: " + gpuDocument.gpuScore, text(gpuRow, R.id.listItemOne));
    // GPU rows have a single score line, and the second line stays hidden.
    assertEquals("", text(gpuRow, R.id.listItemTwo));

    // Tapping the CPU row opens the document activity with the saved identifier, and the row's
    // header becomes the toolbar title.
    row.performClick();
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(BenchmarkDocumentActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(cpu, opened.getIntExtra(BenchmarkDocumentActivity.DOCUMENT_IDENTIFIER_KEY, -1));
    assertEquals(text(row, R.id.listItemHeader),
        opened.getStringExtra(BenchmarkDocumentActivity.TOOLBAR_TITLE));
  }

  @Test
  public void longPressDeletesOneOrAllAndCancelKeepsThem() {
    for (int i = 0; i < 3; i++)
      Host.savedCpuResult();
    HomeActivity home = Host.startHome();
    HistoryBaseFragment cpuTab = historyTab(home, "gb::fCPUHistory");
    // The GPU tab has no results, so it shows the placeholder.
    assertEquals("No benchmark results yet.",
        placeholder(historyTab(home, "gb::fGPUHistory")));

    rows(cpuTab, 3).getChildAt(0).performLongClick();
    // The negative button cancels the dialog, and all three results stay.
    Host.click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals(3, cpuTab.adapter_.getItemCount());

    rows(cpuTab, 3).getChildAt(0).performLongClick();
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertTrue(message.getText().toString().startsWith("Delete the result of "));
    // The positive button deletes only the pressed result, from both the list and the stored
    // history.
    Host.click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(2, cpuTab.adapter_.getItemCount());
    assertEquals(2, new History().listDocuments(Document.CPU_DOCUMENT).length);

    rows(cpuTab, 2).getChildAt(0).performLongClick();
    // The neutral button deletes every result in the tab, after which the placeholder appears.
    Host.click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
    assertEquals(0, cpuTab.adapter_.getItemCount());
    assertEquals(0, new History().listDocuments(Document.CPU_DOCUMENT).length);
    assertEquals("No benchmark results yet.", placeholder(cpuTab));
  }

  @Test
  public void aiHistoryListsOnlyAiResults() throws Exception {
    Host.savedCpuResult();
    AIBenchmarkOptions options = new AIBenchmarkOptions();
    options.aiFramework = 2;
    options.aiBackend = 2;
    Host.savedResult(new AIBenchmarkTask(options, ""));
    HistoryDocument ai = new History().listDocuments(Document.AI_DOCUMENT)[0];

    HomeActivity home = Host.startHome();
    // The AI history fragment is placed straight into the content slot instead of being reached
    // through the drawer.
    AIHistoryFragment fragment = new AIHistoryFragment();
    home.getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragmentContent, fragment, AIHistoryFragment.TAG).commitNow();
    // The load lists the rows on the fragment's thread; the list takes them on the main thread.
    Field executor = HistoryBaseFragment.class.getDeclaredField("executor_");
    executor.setAccessible(true);
    ((ExecutorService) executor.get(fragment)).submit(() -> {}).get();
    // The count still reads 0 after blocking on an empty task on the fragment's executor, because
    // the rows reach the adapter only on the main thread, which rows() then idles.
    assertEquals(0, fragment.adapter_.getItemCount());
    View row = rows(fragment, 1).getChildAt(0);
    assertEquals("Single-Core: " + ai.cpuScore, text(row, R.id.listItemOne));
  }
}
