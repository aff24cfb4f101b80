/*
 * Benchmark options that add the selected AI framework and backend ids.
 */
package com.seldenix.geekbench;

public class AIBenchmarkOptions extends BenchmarkOptions {
  public int aiFramework;
  public int aiBackend;

  public static final int AI_FRAMEWORK_NONE = 0;
  public static final int AI_BACKEND_NONE = 0;
}
