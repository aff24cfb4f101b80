/*
 * Holds GPU run options; gpuApi starts at 0 unless set, not at GPU_API_DEFAULT (-1).
 */
package com.seldenix.geekbench;

public class GPUBenchmarkOptions extends BenchmarkOptions {
  static final public int GPU_API_DEFAULT = -1;
  public boolean gpuListJson = false;
  public int iterations = 0;
  public int gpuApi;
  public int workloadGap = 0;
}
