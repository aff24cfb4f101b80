/*
 * Events a BenchmarkTask delivers, each posted to the main thread: start, progress and the three
 * outcomes.
 */
package com.seldenix.geekbench;

interface BenchmarkTaskObserver {
    void onBenchmarkStart();
    void onBenchmarkFinished(Document document, int documentIdentifier);
    void onBenchmarkCancelled();
    void onBenchmarkError();
    void onProgress(BenchmarkProgress progress);
}
