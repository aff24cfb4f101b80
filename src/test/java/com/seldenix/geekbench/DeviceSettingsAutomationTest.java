/*
 * Drives the home, settings and automation activities under Robolectric and checks what they show,
 * store and log. The device test opens the device section through the navigation drawer and
 * compares its rows with facts read from Gadget. The settings tests click the account row through
 * clickAccountRow and answer each dialog through Host.click. The automation tests build a GPU
 * automation activity with automation(), hand it the GPU benchmark fragment of a started home
 * screen and run its BenchmarkRunner directly. They then read the result file, the upload server
 * and the lines gathered by automationLog().
 */
package com.seldenix.geekbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import stubs.ResultBrowser;
import stubs.ShadowGLES10;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsAutomationTest {

  @Test
  public void deviceScreenListsTheDevicesFacts() {
    HomeActivity home = Host.startHome();
    ((NavigationView) home.findViewById(R.id.drawer)).getMenu()
        .performIdentifierAction(R.id.nav_device, 0);
    // Idle so the drawer's fragment swap is done before the list is read.
    Host.idle();
    ViewGroup list = home.findViewById(R.id.list);
    List<String> labels = new ArrayList<>();
    // Each row's label comes from its sysinfo_name view in display order, so the comparison below
    // also checks the order of the rows.
    for (int i = 0; i < list.getChildCount(); i++)
      labels.add(((TextView) list.getChildAt(i).findViewById(R.id.sysinfo_name)).getText().toString());
    List<String> expected = new ArrayList<>(List.of("Model", "Platform", "OS", "CPU"));
    // Cluster rows appear only when there is more than one cluster. With 2 clusters the list gains
    // Cluster 1 and Cluster 2 between CPU and Memory; with 1 it gains none.
    for (int i = 1; Gadget.clusterCount() > 1 && i <= Gadget.clusterCount(); i++)
      expected.add("Cluster " + i);
    expected.addAll(List.of("Memory", "GPU", "Resolution", "Display ppi"));
    assertEquals(expected, labels);
    // Rows are found by the position of their label, so the check holds whatever number of cluster
    // rows come before them.
    TextView memory = list.getChildAt(labels.indexOf("Memory")).findViewById(R.id.sysinfo_value);
    assertTrue(memory.getText().toString(), memory.getText().toString().endsWith(" GB"));

    // The start's GPU probe read the renderer, then released its context, surface and display.
    TextView gpu = list.getChildAt(labels.indexOf("GPU")).findViewById(R.id.sysinfo_value);
    assertEquals(ShadowGLES10.RENDERER, gpu.getText().toString());
    EGL10 egl = (EGL10) EGLContext.getEGL();
    assertSame(EGL10.EGL_NO_CONTEXT, egl.eglGetCurrentContext());
    assertEquals(EGL10.EGL_NO_SURFACE, egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
    // Choosing a config on the default display is expected to fail, because the probe terminated
    // that display after reading the renderer.
    assertFalse(egl.eglChooseConfig(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY),
        new int[] {EGL10.EGL_NONE}, new EGLConfig[1], 1, null));
  }

  @Test
  public void settingsShowThePreferencesOfTheSharedFileWithoutTheUploadCategory() {
    // setup() takes the activity through create, start and resume, so the settings fragment is
    // attached before it is looked up by tag.
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertEquals("Settings", activity.getSupportActionBar().getTitle());
    SettingsFragment settings = (SettingsFragment)
        activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    assertEquals(Preferences.PREFERENCES_FILE_NAME,
        settings.getPreferenceManager().getSharedPreferencesName());
    // The upload category must be absent, which leaves the account row as the screen's only
    // preference.
    assertNull(settings.findPreference(activity.getString(R.string.android_prefcat_upload_key)));
    assertEquals(1, settings.getPreferenceScreen().getPreferenceCount());
    Preference account = settings.getPreferenceScreen().getPreference(0);
    assertEquals(activity.getString(R.string.android_pref_browser_account_key), account.getKey());
    assertEquals("Not signed in", account.getSummary().toString());
  }

  /**
   * Clicks the first row of the settings list, which the test above shows is the account row. It
   * then idles so that the dialog the row opens is showing and can be returned as the latest
   * dialog.
   */
  private static AlertDialog clickAccountRow(SettingsActivity activity) {
    SettingsFragment settings = (SettingsFragment)
        activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    settings.getListView().getChildAt(0).performClick();
    Host.idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * The id must name a TextView in the dialog's layout, or the cast or the call fails.
   */
  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void accountRowSignsInAndOutOfTheResultBrowser() {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // The account row is the only preference on this screen, so this single summary view is the
    // one that tracks the account row.
    TextView summary = activity.findViewById(android.R.id.summary);
    // A second BrowserAccount on the same context reads back whatever login the dialogs stored.
    BrowserAccount account = new BrowserAccount(activity);

    AlertDialog signIn = clickAccountRow(activity);
    assertEquals("Sign in to the result browser", text(signIn, androidx.appcompat.R.id.alertTitle));
    ((EditText) signIn.findViewById(R.id.loginId)).setText("ann");
    // Cancelling the sign-in dialog must store nothing, even though a username was typed.
    Host.click(signIn, AlertDialog.BUTTON_NEGATIVE);
    assertNull(account.getUsername());

    signIn = clickAccountRow(activity);
    EditText password = signIn.findViewById(R.id.loginPassword);
    assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    ((EditText) signIn.findViewById(R.id.loginId)).setText("ann");
    password.setText("secret");
    Host.click(signIn, AlertDialog.BUTTON_POSITIVE);
    // A successful sign-in is reported three ways: a toast, the row's summary and the username
    // stored in the shared preferences file.
    assertEquals("Signed in as ann", ShadowToast.getTextOfLatestToast());
    assertEquals("Signed in as ann", summary.getText().toString());
    assertEquals("ann", activity.getSharedPreferences(Preferences.PREFERENCES_FILE_NAME, 0)
        .getString(activity.getString(R.string.android_pref_browser_account_user_key), null));

    // Once signed in, the same row opens a sign-out confirmation instead of the sign-in form.
    AlertDialog signOut = clickAccountRow(activity);
    assertEquals("Sign out ann?", text(signOut, android.R.id.message));
    // Declining the confirmation keeps the login valid. Only the positive button signs out and
    // clears the username.
    Host.click(signOut, AlertDialog.BUTTON_NEGATIVE);
    assertTrue(account.loginValid());
    Host.click(clickAccountRow(activity), AlertDialog.BUTTON_POSITIVE);
    assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
    assertEquals("Not signed in", summary.getText().toString());
    assertFalse(account.loginValid());
    assertNull(account.getUsername());
  }

  @Test
  public void automationActivitiesSetUpAndClose() {
    List<Class<? extends Activity>> activities = List.of(BenchmarkAutomationActivity.class,
        GPUBenchmarkAutomationActivity.class, AIBenchmarkAutomationActivity.class);
    for (Class<? extends Activity> type : activities) {
      // Battery state is sent before each build, so that the level read back can be checked for
      // every activity type.
      Host.sendBatteryState(55, android.os.BatteryManager.BATTERY_STATUS_CHARGING);
      // Clearing the history directory first shows that each activity's setup sets it to that
      // activity's own files directory.
      History.setDirectory(null);
      Activity activity = Robolectric.buildActivity(type).setup().get();
      // Each automation activity finishes itself during setup. The type's simple name labels a
      // failing assertion.
      assertTrue(type.getSimpleName(), activity.isFinishing());
      assertEquals(activity.getFilesDir().getAbsolutePath(), History.directory_);
      // The content view must hold exactly one child after setup.
      assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
      assertEquals(55, GlobalBatteryStatus.level());
    }
  }

  /**
   * Builds a GPU automation activity and wires it to the home screen's GPU benchmark fragment,
   * which is found by tag in the benchmarks pager's adapter. The options get the home files
   * directory as their automation directory, so the result file lands where the tests look for it.
   * The returned activity is ready to hand to BenchmarkRunner.
   */
  private static GPUBenchmarkAutomationActivity automation(HomeActivity home, GPUBenchmarkOptions options) {
    BenchmarksFragment benchmarks = (BenchmarksFragment)
        home.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    ViewPager pager = benchmarks.getView().findViewById(R.id.viewPager);
    GPUBenchmarkAutomationActivity activity =
        Robolectric.buildActivity(GPUBenchmarkAutomationActivity.class).setup().get();
    activity.fragment_ = (BenchmarkFragment)
        ((BaseFragment.TabPagerAdapter) pager.getAdapter()).getFragment(GPUBenchmarkFragment.TAG);
    options.automationDirectory = home.getFilesDir();
    activity.options_ = options;
    return activity;
  }

  /**
   * Gathers the message of every entry logged under the result tag, so tests can look for exact
   * success, status, progress and failure lines.
   */
  private static List<String> automationLog() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GEEKBENCH_RESULT"))
      lines.add(item.msg);
    return lines;
  }

  @Test
  public void automatedGpuRunWritesTheResultFileAndLogsIt() {
    HomeActivity home = Host.startHome();
    GPUBenchmarkOptions options = new GPUBenchmarkOptions();
    // gpuApi is set here. The failure test below leaves it at its default, and that run fails.
    options.gpuApi = 1;
    options.automationTag = "gpu-run";
    new GPUBenchmarkAutomationActivity.BenchmarkRunner(automation(home, options)).run();
    // The run counts as finished once the home screen starts the document activity, which the test
    // checks last.
    Host.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

    // The result file is named by the automation tag and sits inside the automation directory.
    File result = new File(home.getFilesDir(), "gpu-run");
    // The success line carries the tag and the result file's absolute path. The whole log is the
    // assertion message, so a failure shows it.
    assertTrue(automationLog().toString(), automationLog().contains("success gpu-run " + result.getAbsolutePath()));
    assertTrue(automationLog().contains("status gpu-run Image Blur"));
    assertTrue(automationLog().contains("progress gpu-run 100"));
    // Parsing the written file confirms that it is a valid compute document.
    DocumentParser parser = new DocumentParser(home, "gpu-run");
    assertTrue(parser.isOkay());
    assertTrue(parser.isCompute());
    assertEquals(BenchmarkDocumentActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void automatedRunWithUploadLogsTheUrlOfTheUploadedResult() throws Exception {
    HomeActivity home = Host.startHome();
    GPUBenchmarkOptions options = new GPUBenchmarkOptions();
    options.gpuApi = 1;
    options.automationTag = "gpu-upload";
    options.automationUpload = true;
    // A local stub result server takes the upload on its default port. It is stopped in finally,
    // so the port is freed even when an assertion fails.
    ResultBrowser browser = new ResultBrowser(ResultBrowser.defaultPort());
    try {
      new GPUBenchmarkAutomationActivity.BenchmarkRunner(automation(home, options)).run();
      Host.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
      History history = new History();
      // The first listed compute document is loaded back from history to find the URL its upload
      // received.
      Document document = new Document(history.load(history.listDocuments(Document.COMPUTE_DOCUMENT)[0].identifier));
      String url = document.uploadUrl();
      assertTrue(url, url.startsWith("http://localhost:" + ResultBrowser.defaultPort() + "/results/"));
      // With upload on, the success line carries the result's URL in place of the file path.
      assertTrue(automationLog().contains("success gpu-upload " + url));
      // Fetching that URL returns the document's JSON unchanged.
      assertEquals(document.json(),
          new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
    } finally {
      browser.stop();
    }
  }

  @Test
  public void automatedRunThatTheDriverFailsShowsTheErrorAndLogsTheFailure() {
    HomeActivity home = Host.startHome();
    GPUBenchmarkOptions options = new GPUBenchmarkOptions();
    // gpuApi stays at its default, and the driver fails the run on it.
    options.automationTag = "no-api";
    // The licence dialog shown at start is kept, so the wait below can tell when a newer dialog
    // replaces it.
    Dialog eula = ShadowDialog.getLatestDialog();
    new GPUBenchmarkAutomationActivity.BenchmarkRunner(automation(home, options)).run();
    // List contains compares whole lines, so the failure line must equal the tag followed by a
    // single space, with no path or URL after it.
    Host.idleUntil(() -> automationLog().contains("failure no-api "));
    Host.idleUntil(() -> ShadowDialog.getLatestDialog() != eula);
    assertEquals(home.getString(R.string.android_benchmark_error), ((TextView)
        ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    // A failed run leaves no result file behind.
    assertTrue(!new File(home.getFilesDir(), "no-api").exists());
  }
}
