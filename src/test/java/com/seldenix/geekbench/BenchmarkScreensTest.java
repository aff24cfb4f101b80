/*
 * Tests that drive the benchmark screens of HomeActivity end to end: they fill the option fields
 * or spinners, click a run button, and idle the main looper until a progress dialog, toast, error
 * dialog or started result screen appears, then check the saved history. tab() takes the CPU or
 * GPU fragment from the BenchmarksFragment pager adapter by tag, rowTexts() flattens the
 * system-info list into alternating names and values, and openedResult() turns the started result
 * intent into the saved identifier. Several tests read package-level fields such as taskFragment_
 * and task_.driver_.options_ to see how a run was built.
 */
package com.seldenix.geekbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkScreensTest {

  /**
   * Requires the home screen to be showing BenchmarksFragment in fragmentContent; the casts fail
   * otherwise.
   */
  private static BenchmarkFragment tab(HomeActivity home, String tag) {
    BenchmarksFragment benchmarks = (BenchmarksFragment)
        home.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    ViewPager pager = benchmarks.getView().findViewById(R.id.viewPager);
    return (BenchmarkFragment) ((BaseFragment.TabPagerAdapter) pager.getAdapter()).getFragment(tag);
  }

  /**
   * Two strings per row, name then value, so a row's value sits at the index of its name plus one,
   * and n rows give 2n strings.
   */
  private static List<String> rowTexts(View root) {
    List<String> texts = new ArrayList<>();
    ViewGroup list = root.findViewById(R.id.list);
    for (int i = 0; i < list.getChildCount(); i++) {
      texts.add(((TextView) list.getChildAt(i).findViewById(R.id.sysinfo_name)).getText().toString());
      texts.add(((TextView) list.getChildAt(i).findViewById(R.id.sysinfo_value)).getText().toString());
    }
    return texts;
  }

  /**
   * The text is set as typed; the fragment parses it only when the run starts.
   */
  private static void setFields(View view, String workers, String iterations, String gap) {
    ((EditText) view.findViewById(R.id.cpuWorkers)).setText(workers);
    ((EditText) view.findViewById(R.id.cpuIterations)).setText(iterations);
    ((EditText) view.findViewById(R.id.workloadGap)).setText(gap);
  }

  /** Waits for the result screen that a finished run opens and returns the result's id. */
  private static int openedResult(HomeActivity home) {
    // Waits for any started activity, then requires it to be the result screen flagged as the
    // initial view; the identifier reads as -1 if its extra is absent.
    Host.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(BenchmarkDocumentActivity.class.getName(), opened.getComponent().getClassName());
    assertTrue(opened.getBooleanExtra(BenchmarkDocumentActivity.IS_INITIAL_VIEW, false));
    return opened.getIntExtra(BenchmarkDocumentActivity.DOCUMENT_IDENTIFIER_KEY, -1);
  }

  private static String savedJson(int identifier) {
    return new Document(new History().load(identifier)).json();
  }

  @Test
  public void cpuRunShowsProgressSavesTheResultAndOpensIt() {
    HomeActivity home = Host.startHome();
    BenchmarkFragment cpu = tab(home, CPUBenchmarkFragment.TAG);
    View view = cpu.getView();
    List<String> rows = rowTexts(view);
    assertEquals(Gadget.model(), rows.get(rows.indexOf("Model") + 1));
    assertEquals(Gadget.os(), rows.get(rows.indexOf("OS") + 1));
    assertEquals(Gadget.processor(), rows.get(rows.indexOf("CPU") + 1));
    // Six strings are the three base rows; with more than one cluster, each cluster adds a name
    // and value pair, so 2 clusters give 6 + 4 = 10, while a single cluster adds none.
    assertEquals(6 + (Gadget.clusterCount() > 1 ? 2 * Gadget.clusterCount() : 0), rows.size());

    setFields(view, "2", "1", "50");
    view.findViewById(R.id.runCpuBenchmarks).performClick();
    List<String> statuses = new ArrayList<>();
    int[] percent = {0};
    // Each idle pass samples the progress dialog when it exists, recording its status text and the
    // highest progress seen, until the result screen starts; in some passes the dialog may not
    // exist yet.
    Host.idleUntil(() -> {
      Dialog dialog = cpu.getProgressDialog() == null ? null : cpu.getProgressDialog().getDialog();
      if (dialog != null) {
        statuses.add(((TextView) dialog.findViewById(R.id.progressStatus)).getText().toString());
        percent[0] = Math.max(percent[0],
            ((LinearProgressIndicator) dialog.findViewById(R.id.progressIndicator)).getProgress());
      }
      return shadowOf(home).peekNextStartedActivity() != null;
    });
    // At least one non-empty status and a progress above zero must have been seen during the run.
    assertTrue(statuses.toString(), statuses.stream().anyMatch(status -> !status.isEmpty()));
    assertTrue(percent[0] > 0);
    int identifier = openedResult(home);

    // Exactly one CPU document is saved, it is the one opened, and the run button is enabled again
    // afterwards.
    HistoryDocument[] saved = new History().listDocuments(Document.CPU_DOCUMENT);
    assertEquals(1, saved.length);
    assertEquals(identifier, saved[0].identifier);
    assertTrue(saved[0].cpuScore > 0 && saved[0].cpuMulticoreScore > 0);
    assertTrue(view.findViewById(R.id.runCpuBenchmarks).isEnabled());
  }

  @Test
  public void badFieldsFallBackToDefaultsAndCancelShowsAToast() {
    HomeActivity home = Host.startHome();
    BenchmarkFragment cpu = tab(home, CPUBenchmarkFragment.TAG);
    // "many" does not parse and "" is empty, and both become 0 in the options, while "300" parses
    // as written.
    setFields(cpu.getView(), "many", "", "300");
    cpu.getView().findViewById(R.id.runCpuBenchmarks).performClick();
    // The click starts the run asynchronously, so the test waits until both the task fragment and
    // its progress dialog exist.
    Host.idleUntil(() -> cpu.taskFragment_ != null && cpu.getProgressDialog() != null);
    CPUBenchmarkOptions options = (CPUBenchmarkOptions) cpu.taskFragment_.task_.driver_.options_;
    assertEquals(0, options.cpuWorkers);
    assertEquals(0, options.iterations);
    assertEquals(300, options.workloadGap);
    // The run button stays disabled while a run is in progress.
    assertFalse(cpu.getView().findViewById(R.id.runCpuBenchmarks).isEnabled());

    // The dialog's negative button cancels the run: a toast appears, the button is enabled again,
    // nothing is saved and no result screen opens.
    Host.click(cpu.getProgressDialog().getDialog(), AlertDialog.BUTTON_NEGATIVE);
    Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
    assertEquals("Benchmark cancelled", ShadowToast.getTextOfLatestToast());
    assertTrue(cpu.getView().findViewById(R.id.runCpuBenchmarks).isEnabled());
    assertEquals(0, new History().listDocuments(Document.CPU_DOCUMENT).length);
    assertEquals(null, shadowOf(home).peekNextStartedActivity());
  }

  @Test
  public void aRunLostWithItsProcessIsCleanedUpWhenTheScreenIsRestored() {
    Host.prepareDevice(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class).setup();
    Host.idle();
    // The dialog shown on start is accepted with its positive button before the tab is used.
    Host.click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    BenchmarkFragment cpu = tab(left.get(), CPUBenchmarkFragment.TAG);
    setFields(cpu.getView(), "1", "1", "100");
    cpu.getView().findViewById(R.id.runCpuBenchmarks).performClick();
    Host.idleUntil(() -> cpu.taskFragment_ != null);
    // Leaving the screen cancels the run; its state was saved with the run's task in it.
    Bundle saved = new Bundle();
    // The state is saved after stop while the task fragment still exists; the wait that follows
    // confirms that leaving the screen drops the task fragment.
    left.pause().stop().saveInstanceState(saved);
    Host.idleUntil(() -> cpu.taskFragment_ == null);
    left.destroy();
    // Clearing the toasts ensures that the cancel toast checked later comes from the restore.
    ShadowToast.reset();

    // Restoring from the bundle brings back no live task: the screen shows the cancel toast,
    // clears keep-screen-on, enables the button and drops the task fragment.
    HomeActivity restored = Robolectric.buildActivity(HomeActivity.class).setup(saved).get();
    Host.idle();
    assertEquals("Benchmark cancelled", ShadowToast.getTextOfLatestToast());
    // A zero result of the mask means the FLAG_KEEP_SCREEN_ON bit is cleared.
    assertEquals(0, restored.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertTrue(restored.findViewById(R.id.runCpuBenchmarks).isEnabled());
    assertNull(restored.getSupportFragmentManager().findFragmentByTag(CPUBenchmarkTaskFragment.TAG));
  }

  @Test
  public void failedNetworkCheckShowsTheErrorDialog() {
    HomeActivity home = Host.startHome();
    ConnectivityManager connectivity =
        (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
    // No active network makes the pre-run network check fail.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    BenchmarkFragment cpu = tab(home, CPUBenchmarkFragment.TAG);
    // Keeps the dialog already showing, so that the wait can detect the new error dialog.
    Dialog eula = ShadowDialog.getLatestDialog();
    cpu.getView().findViewById(R.id.runCpuBenchmarks).performClick();
    Host.idleUntil(() -> ShadowDialog.getLatestDialog() != eula);
    Dialog error = ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    assertEquals(home.getString(R.string.android_benchmark_error),
        ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    // The failed check creates no task fragment.
    assertEquals(null, cpu.taskFragment_);
  }

  @Test
  public void gpuTabListsTheDriversApisAndRunsTheChosenOne() {
    HomeActivity home = Host.startHome();
    BenchmarkFragment gpu = tab(home, GPUBenchmarkFragment.TAG);
    assertNotNull(gpu);
    Spinner apis = gpu.getView().findViewById(R.id.gpuApiSpinner);
    BenchmarkDriver driver = new BenchmarkDriver();
    // The spinner must list exactly the driver's available compute APIs, in order, named by
    // gpuApiName, with defaultComputeApi selected.
    int[] available = driver.availableComputeApis();
    assertEquals(available.length, apis.getCount());
    for (int i = 0; i < available.length; i++)
      assertEquals(driver.gpuApiName(available[i]),
          ((GPUBenchmarkFragment.ComputeApi) apis.getItemAtPosition(i)).name());
    assertEquals(driver.defaultComputeApi(),
        ((GPUBenchmarkFragment.ComputeApi) apis.getSelectedItem()).id());
    List<String> rows = rowTexts(gpu.getView());
    // The GPU tab shows five rows, or ten strings, one of them named Resolution.
    assertEquals(10, rows.size());
    assertTrue(rows.contains("Resolution"));

    apis.setSelection(0);
    gpu.getView().findViewById(R.id.runComputeBenchmark).performClick();
    int identifier = openedResult(home);
    // The saved JSON's "api" field must hold the name of the first available API, the one selected
    // before the run.
    assertTrue(savedJson(identifier).contains("\"api\":\"" + driver.gpuApiName(available[0]) + "\""));
    assertEquals(1, new History().listDocuments(Document.COMPUTE_DOCUMENT).length);
  }

  @Test
  public void aiScreenListsFrameworksAndBackendsAndRunsTheChosenOnes() {
    HomeActivity home = Host.startHome();
    // The AI screen is no tab here, so it is placed directly in fragmentContent; commitNow makes
    // its view exist at once.
    AIBenchmarkFragment ai = new AIBenchmarkFragment();
    home.getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragmentContent, ai, AIBenchmarkFragment.TAG).commitNow();
    Spinner frameworks = ai.getView().findViewById(R.id.aiFrameworkSpinner);
    Spinner backends = ai.getView().findViewById(R.id.aiBackendSpinner);
    BenchmarkDriver driver = new BenchmarkDriver();
    int framework = driver.defaultAIFramework();
    assertEquals(driver.availableAIFrameworks().length, frameworks.getCount());
    assertEquals(framework, ((AIBenchmarkFragment.AIFramework) frameworks.getSelectedItem()).id());
    // The backend spinner lists the backends of the default framework, with that framework's
    // default backend selected.
    assertEquals(driver.availableAIBackends(framework).length, backends.getCount());
    assertEquals(driver.defaultAIBackend(framework),
        ((AIBenchmarkFragment.AIBackend) backends.getSelectedItem()).id());
    // Index 1 is the value of the first row, which must be the model string.
    assertEquals(Gadget.model(), rowTexts(ai.getView()).get(1));

    frameworks.setSelection(1);
    backends.setSelection(0);
    // The chosen items are read back after selecting, so the checks use whatever the spinners hold
    // at the time of the run.
    AIBenchmarkFragment.AIFramework chosenFramework =
        (AIBenchmarkFragment.AIFramework) frameworks.getSelectedItem();
    AIBenchmarkFragment.AIBackend chosenBackend = (AIBenchmarkFragment.AIBackend) backends.getSelectedItem();
    ai.getView().findViewById(R.id.runAIBenchmark).performClick();
    int identifier = openedResult(home);
    // The api field joins the framework and backend names with " / ".
    assertTrue(savedJson(identifier).contains(
        "\"api\":\"" + chosenFramework.name() + " / " + chosenBackend.name() + "\""));
    assertEquals(2, new Document(new History().load(identifier)).type());
  }
}
