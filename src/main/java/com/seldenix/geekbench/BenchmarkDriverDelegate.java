package com.seldenix.geekbench;

/**
 * Receives the callbacks that BenchmarkDriver forwards from a native run.
 */
public interface BenchmarkDriverDelegate {
  void onProgress(float progress);
  void onStatus(String status);
  void onBenchmarkStart(long benchmark);
  void onBenchmarkFinish(long benchmark);
}
