/*
 * Binds the CPU tab, found by CPUBenchmarkFragment.TAG, to a fresh CPUBenchmarkTask created on
 * each execute call.
 */
package com.seldenix.geekbench;

public class CPUBenchmarkTaskFragment extends BenchmarkTaskFragment {
    public final static String TAG = "gb::fCPUBenchmarkTask";

    @Override
    public String benchmarkFragmentTag() { return CPUBenchmarkFragment.TAG; }

    @Override
    public BenchmarkTask benchmarkTaskFactory(BenchmarkOptions options, String status) {
        return new CPUBenchmarkTask(options, status);
    }
}
