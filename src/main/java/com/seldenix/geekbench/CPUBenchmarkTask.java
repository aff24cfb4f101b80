/*
 * Runs the CPU benchmark suite through the inherited driver on BenchmarkTask's executor thread.
 */
package com.seldenix.geekbench;

import android.os.Process;

public class CPUBenchmarkTask extends BenchmarkTask {
    public final static String TAG = "gb::CPUBenchmarkTask";

    CPUBenchmarkTask(BenchmarkOptions options, String status) {
        super(options, status);
    }

    @Override
    protected Long runBenchmark() {
        // Resets the calling executor thread to default priority before the driver runs.
        Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DEFAULT);
        return driver_.runCpuBenchmarks();
    }
}
