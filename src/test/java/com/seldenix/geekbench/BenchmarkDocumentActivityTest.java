/*
 * Tests of the result screen: each one builds BenchmarkDocumentActivity from an intent carrying a
 * saved result's identifier, lets the main looper run, and then checks the toolbar title, the HTML
 * loaded into the WebView, the toolbar menu, and the intents that its Share, Upload and View
 * Online items start. Results are saved through Host helpers and benchmark tasks. Uploads go to a
 * ResultBrowser stub on its default local port, or fail when no stub is running. The read-back
 * helpers rely on open() having already idled the looper.
 */
package com.seldenix.geekbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.ResultBrowser;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkDocumentActivityTest {

  /**
   * Item ids passed to clickMenuItem; they must match the ids that the activity gives its toolbar
   * menu items.
   */
  private static final int MENU_VIEW = 1;
  private static final int MENU_UPLOAD = 2;
  private static final int MENU_SHARE = 3;

  private static Intent resultIntent(int identifier) {
    return new Intent(RuntimeEnvironment.getApplication(), BenchmarkDocumentActivity.class)
        .putExtra(BenchmarkDocumentActivity.DOCUMENT_IDENTIFIER_KEY, identifier);
  }

  /**
   * setup() drives create, start and resume, and Host.idle then runs the posted work, so the
   * document and the menu are in place before any assertion.
   */
  private static BenchmarkDocumentActivity open(Intent intent) {
    BenchmarkDocumentActivity activity =
        Robolectric.buildActivity(BenchmarkDocumentActivity.class, intent).setup().get();
    Host.idle();
    return activity;
  }

  private static String shownHtml(BenchmarkDocumentActivity activity) {
    WebView web = activity.findViewById(R.id.benchmarkWebView);
    // Requires the screen to have loaded its HTML through loadDataWithBaseURL, since the shadow's
    // last such call is read.
    return shadowOf(web).getLastLoadDataWithBaseURL().data;
  }

  private static String menuTitles(BenchmarkDocumentActivity activity) {
    // Each title is followed by ';', so Upload and Share give "Upload;Share;", and the string pins
    // the items' order and count.
    Menu menu = ((Toolbar) activity.findViewById(R.id.resultsToolbar)).getMenu();
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < menu.size(); i++)
      titles.append(menu.getItem(i).getTitle()).append(';');
    return titles.toString();
  }

  @Test
  public void titleFollowsTheTypeOrTheTitleExtraAndAnUnknownIdShowsNotFound() {
    // Saves one result of each type: CPU through Host, and compute and AI through their tasks with
    // ids of 1.
    int cpu = Host.savedCpuResult();
    GPUBenchmarkOptions gpu = new GPUBenchmarkOptions();
    gpu.gpuApi = 1;
    int compute = Host.savedResult(new GPUBenchmarkTask(gpu, ""));
    AIBenchmarkOptions ai = new AIBenchmarkOptions();
    ai.aiFramework = 1;
    ai.aiBackend = 1;
    int aiResult = Host.savedResult(new AIBenchmarkTask(ai, ""));

    BenchmarkDocumentActivity cpuScreen = open(resultIntent(cpu));
    assertEquals("CPU Result", cpuScreen.getSupportActionBar().getTitle());
    assertTrue(shownHtml(cpuScreen).contains("CPU Benchmark Result"));
    assertEquals("Upload;Share;", menuTitles(cpuScreen));
    assertEquals("GPU Result", open(resultIntent(compute)).getSupportActionBar().getTitle());
    assertEquals("AI Result", open(resultIntent(aiResult)).getSupportActionBar().getTitle());
    // A TOOLBAR_TITLE extra overrides the title derived from the type.
    assertEquals("Tuesday", open(resultIntent(cpu).putExtra(BenchmarkDocumentActivity.TOOLBAR_TITLE,
        "Tuesday")).getSupportActionBar().getTitle());

    // An identifier 100 above a saved one names no stored result here; the screen then falls back
    // to the generic title, a fixed not-found page and a Share-only menu.
    BenchmarkDocumentActivity missing = open(resultIntent(cpu + 100));
    assertEquals("Benchmark Result", missing.getSupportActionBar().getTitle());
    assertEquals("<html><body>No result was found.</body></html>", shownHtml(missing));
    assertEquals("Share;", menuTitles(missing));
  }

  @Test
  public void shareWritesTheResultJsonAndSharesItsContentUri() {
    int identifier = Host.savedCpuResult();
    BenchmarkDocumentActivity activity = open(resultIntent(identifier));
    shadowOf(activity).clickMenuItem(MENU_SHARE);

    // Share starts a chooser, and the chooser's EXTRA_INTENT carries the actual send intent with
    // the JSON stream.
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/json", send.getType());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The stream URI must use the app's file-provider authority and name a file in the app's files
    // directory, which is then parsed back.
    assertEquals("com.seldenix.parkdale.fileProvider", uri.getAuthority());
    String filename = uri.getLastPathSegment();
    assertTrue(filename.endsWith(Document.fileExtension()));
    assertTrue(activity.getFileStreamPath(filename).exists());
    DocumentParser parser = new DocumentParser(activity, filename);
    assertTrue(parser.isOkay());
    // The parsed single-core score must equal that of the first listed entry, the only result
    // saved in this test.
    assertEquals(new History().listDocuments(0)[0].cpuScore, parser.singleCore());
  }

  @Test
  public void uploadSendsTheResultAndTheReloadedScreenViewsItOnline() throws Exception {
    int identifier = Host.savedCpuResult();
    // Starts the local stub server; the finally block stops it so that the port is free again for
    // later tests.
    ResultBrowser browser = new ResultBrowser(ResultBrowser.defaultPort());
    try {
      BenchmarkDocumentActivity activity = open(resultIntent(identifier));
      shadowOf(activity).clickMenuItem(MENU_UPLOAD);
      // A successful upload finishes the screen, so the wait ends there.
      Host.idleUntil(activity::isFinishing);
      // The most recent first: the view of the result follows the reload.
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      Intent reload = shadowOf(activity).getNextStartedActivity();
      assertEquals(BenchmarkDocumentActivity.class.getName(), reload.getComponent().getClassName());
      String url = view.getDataString();
      assertTrue(url, url.startsWith("http://localhost:" + ResultBrowser.defaultPort() + "/results/"));

      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try (InputStream in = connection.getInputStream()) {
        String stored = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The stub keeps the uploaded body, which must equal the saved document's JSON exactly.
        assertEquals(new Document(new History().load(identifier)).json(), stored);
      }

      // Once uploaded, the result offers View Online instead of Upload, its HTML contains the
      // result URL, and View Online opens that same URL.
      BenchmarkDocumentActivity reloaded = open(reload);
      assertEquals("View Online;Share;", menuTitles(reloaded));
      assertTrue(shownHtml(reloaded).contains(url));
      shadowOf(reloaded).clickMenuItem(MENU_VIEW);
      assertEquals(url, shadowOf(reloaded).getNextStartedActivity().getDataString());

      // Leaving the screen while its upload runs drops the upload's outcome.
      ActivityController<BenchmarkDocumentActivity> left = Robolectric.buildActivity(
          BenchmarkDocumentActivity.class, resultIntent(Host.savedCpuResult())).setup();
      shadowOf(left.get()).clickMenuItem(MENU_UPLOAD);
      // Reflection on the private uploadThread lets the test join the upload, so it has finished
      // before the activity is torn down; idling afterwards must start no activity.
      Field thread = BenchmarkDocumentActivity.class.getDeclaredField("uploadThread");
      thread.setAccessible(true);
      ((Thread) thread.get(left.get())).join();
      left.pause().stop().destroy();
      Host.idle();
      assertNull(shadowOf(left.get()).getNextStartedActivity());
    } finally {
      browser.stop();
    }
  }

  @Test
  public void failedUploadIsSilentWhenAutomaticAndShowsTheErrorWhenManual() {
    int identifier = Host.savedCpuResult();
    // With IS_INITIAL_VIEW set, opening the screen starts an automatic upload behind a dialog; no
    // stub runs in this test, so the upload fails.
    BenchmarkDocumentActivity fresh = open(resultIntent(identifier)
        .putExtra(BenchmarkDocumentActivity.IS_INITIAL_VIEW, true));
    Dialog uploading = ShadowDialog.getLatestDialog();
    Host.idleUntil(() -> !uploading.isShowing());
    // No newer dialog appeared and the screen stays open, so an automatic failure is silent.
    assertEquals(uploading, ShadowDialog.getLatestDialog());
    assertFalse(fresh.isFinishing());
    // The default of true reads back as false, so the activity has rewritten the extra to false in
    // its intent.
    assertFalse(fresh.getIntent().getBooleanExtra(BenchmarkDocumentActivity.IS_INITIAL_VIEW, true));

    shadowOf(fresh).clickMenuItem(MENU_UPLOAD);
    Dialog manual = ShadowDialog.getLatestDialog();
    // A manual upload shows its own dialog, which a new dialog then replaces; that dialog's
    // message must start with the connection error.
    Host.idleUntil(() -> ShadowDialog.getLatestDialog() != manual);
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertTrue(message.getText().toString(),
        message.getText().toString().startsWith("The upload failed: Cannot connect to localhost:"));
    // A failed manual upload neither reloads nor opens anything.
    assertNull(shadowOf(fresh).peekNextStartedActivity());
  }
}
