package com.seldenix.geekbench;

/**
 * One entry of History.listDocuments, filled in by the native history. createdAt is in seconds.
 */
public class HistoryDocument {
  public int type;
  public int cpuScore;
  public int cpuMulticoreScore;
  public int gpuScore;
  public long createdAt;
  public int identifier;
}
