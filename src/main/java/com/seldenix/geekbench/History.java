/*
 * Wraps a native history store whose record operations are all native. Each instance takes its
 * handle from the static directory when built, so setDirectory() must run before creating one.
 */
package com.seldenix.geekbench;

public class History {
  // Native handle, created from the directory set through setDirectory().
  protected long handle_ = instance(History.directory_);

  public native int save(Document doc);
  public native long load(int identifier);
  public native int[] list(int count);
  public native HistoryDocument[] listDocuments(int count);
  public native boolean delete(int identifier);

  protected static native long instance(String path);

  static protected void setDirectory(String path) {
    History.directory_ = path;
  }

  protected static String directory_;

  static {
    System.loadLibrary("geekbench");
  }
}
