/*
 * Runs the AI benchmark in automation mode; onStart only defers to
 * BenchmarkAutomationActivity.onStart.
 */
package com.seldenix.geekbench;

public class AIBenchmarkAutomationActivity extends BenchmarkAutomationActivity {

    public static final String TAG = "gb::aAIBenchmarkAutomation";

    @Override
    public void onStart() {
        super.onStart();
    }

}
