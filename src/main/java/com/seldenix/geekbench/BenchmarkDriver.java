/*
 * Java side of the native "geekbench" library, which is loaded once when the class is first
 * initialised. The constructor creates a native object and keeps its handle in handle_. The four
 * callback methods forward progress, status and benchmark start and finish to delegate_, and do
 * nothing while it is null. The query methods return integer codes for compute APIs and AI
 * frameworks and backends. Names and lists are then looked up by those codes.
 */
package com.seldenix.geekbench;

public class BenchmarkDriver
{
    static
    {
        System.loadLibrary("geekbench");
    }
    
    /**
     * Static setup called from BenchmarkDocumentActivity.onCreate before any history document is
     * loaded.
     */
    public static native void setAssetManager(Object asset_manager);
    
    public static native void setLanguage(String language);
    
    /**
     * Stays 0 until create() returns the native handle in the constructor.
     */
    protected long handle_ = 0;
    public BenchmarkDriverDelegate delegate_ = null;
    
    public BenchmarkOptions options_;
    
    public BenchmarkDriver()
    {
        handle_ = create();
    }
    
    protected native long create();
    
    public void benchmarkProgressCallback(float progress)
    {
        if (delegate_ != null) {
        	delegate_.onProgress(progress);
        }
    }
    
    public void benchmarkStatusCallback(String status)
    {
        if (delegate_ != null) {
        	delegate_.onStatus(status);
        }
    }
    
    public void benchmarkStartCallback(long benchmark)
    {
        if (delegate_ != null) {
        	delegate_.onBenchmarkStart(benchmark);
        }
    }
    
    public void benchmarkFinishCallback(long benchmark)
    {
        if (delegate_ != null) {
        	delegate_.onBenchmarkFinish(benchmark);
        }
    }
    
    public native int[] availableComputeApis();
    public native int defaultComputeApi();
    public native String gpuApiName(int api);
    public native String gpuListJson();

    public native int[] availableAIFrameworks();
    public native int defaultAIFramework();
    public native String aiFrameworkName(int framework);
    /**
     * Backends are looked up per framework code, so a backend code only has meaning together with
     * its framework.
     */
    public native int[] availableAIBackends(int framework);
    public native int defaultAIBackend(int framework);
    public native String aiBackendName(int framework, int backend);
    public native String aiListJson();

    /**
     * Each run returns a long from native code rather than a Java result object.
     */
    public native long runCpuBenchmarks();
    public native long runComputeBenchmark();
    public native long runAIBenchmark();
    public native boolean isCanceled();
    /**
     * The flag passed here is separate from the one read back by isCanceled.
     */
    public native void cancel(boolean cancelling);
}
