/*
 * Wraps a native benchmark result document identified by an opaque long handle; every content
 * query (HTML, charts, JSON, text, type, model, upload URL) is a native call on that handle. The
 * static block loads the native library before any of these calls can run. finalize releases the
 * handle unless resetHandle has zeroed it first.
 */
package com.seldenix.geekbench;

public class Document {

  static {
    System.loadLibrary("geekbench");
  }

  public static final int CPU_DOCUMENT = 0;
  public static final int COMPUTE_DOCUMENT = 1;
  public static final int AI_DOCUMENT = 2;
  public static final int BATTERY_DOCUMENT = 5;

  protected long handle_;

  public Document(long handle) {
    handle_ = handle;
  }

  public static native long create(String template_path);
  private native void release();

  public native String suggestFilename();
  public native boolean parseDocument(String template_path);

  public native String html();
  public native String htmlChartSingleCore();
  public native String htmlChartMultiCore();
  public native String htmlChartCompute();
  public native String json();
  public native String text();

  public native static String fileExtension();

  public native int type();
  public native String model();
  public native String uploadUrl();

  public void resetHandle() {
    handle_ = 0;
  }

  public boolean uploaded() {
    // A document counts as uploaded when the native side returns a non-empty upload URL.
    return uploadUrl().length() != 0;
  }

  public void finalize() {
    if (handle_ != 0)
      release();
  }
}
