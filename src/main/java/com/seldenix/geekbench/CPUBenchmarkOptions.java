/*
 * CPU run settings taken from the form; the defaults equal the fallbacks CPUBenchmarkFragment uses
 * for unparsable input.
 */
package com.seldenix.geekbench;

public class CPUBenchmarkOptions extends BenchmarkOptions {
    public int cpuWorkers = 0;
    public int iterations = 0;
    public int workloadGap = -1;

    public CPUBenchmarkOptions() {}
}
