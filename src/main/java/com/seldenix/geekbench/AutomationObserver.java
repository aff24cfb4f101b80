/*
 * Reports each benchmark lifecycle event for automated runs as an error-level log line under
 * GEEKBENCH_RESULT. Each line has the form "state automationTag message". When a run finishes, it
 * either logs the document's upload URL or writes the document JSON to a file and logs that file's
 * path. The file is named after the automation tag and placed in the automation directory. A
 * failed write is logged as "failure" with the exception message instead of being thrown.
 */
package com.seldenix.geekbench;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AutomationObserver implements BenchmarkTaskObserver {

  public AutomationObserver(BenchmarkOptions options) {
    options_ = options;
  }

  protected void logAutomationNotification(String state, String message) {
    Log.e("GEEKBENCH_RESULT", String.format("%s %s %s", state, options_.automationTag, message));
  }

  protected String writeExternal(String filename, String data) throws IOException {
    File path = options_.automationDirectory;
    File file = new File(path, filename);
    // Try-with-resources closes the stream even when the write throws, and getBytes encodes with
    // the platform default charset.
    try (FileOutputStream stream = new FileOutputStream(file)) {
      stream.write(data.getBytes());
    }
    return file.getAbsolutePath();
  }

  /** BenchmarkTaskObserver conformance. */
  @Override
  public void onBenchmarkStart() {}

  /** BenchmarkTaskObserver conformance. */
  @Override
  public void onBenchmarkFinished(Document document, int documentIdentifier) {
    if (options_.automationUpload) {
      logAutomationNotification("success", document.uploadUrl());
    } else {
      try {
        logAutomationNotification("success", writeExternal(options_.automationTag, document.json()));
      } catch (Exception e) {
        logAutomationNotification("failure", e.getMessage());
      }
    }
  }

  /** BenchmarkTaskObserver conformance. */
  @Override
  public void onBenchmarkCancelled() {
    logAutomationNotification("cancel", "");
  }

  @Override
  public void onBenchmarkError() {
    logAutomationNotification("failure", "");
  }

  @Override
  public void onProgress(BenchmarkProgress progress) {
    logAutomationNotification("status", progress.status);
    // Each progress update produces two lines: the status text first, then the integer progress
    // value.
    logAutomationNotification("progress", String.format("%d", progress.progress));
  }

  protected BenchmarkOptions options_;
}
