package com.seldenix.geekbench;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BenchmarkTask implements BenchmarkDriverDelegate, Runnable {

    public final static String TAG = "gb::atBenchmarkTask";

    protected List<BenchmarkTaskObserver> observers_ = new ArrayList<BenchmarkTaskObserver>();
    public BenchmarkDriver driver_ = null;
    public BenchmarkProgress progress_ = null;
    protected volatile boolean isCancelled_ = false;
    protected volatile boolean isFinished_ = false;

    private int documentIdentifier_ = -1;
    private long documentHandle_ = 0;
    private Document document_ = null;

    private final ExecutorService executor_ = Executors.newSingleThreadExecutor();
    private final Handler handler_ = new Handler(Looper.getMainLooper());

    BenchmarkTask(BenchmarkOptions options, String status) {
        driver_ = new BenchmarkDriver();
        driver_.delegate_ = this;
        driver_.options_ = options;
        progress_ = new BenchmarkProgress(status);
    }

    /**
     * Add an observer for benchmark task events.
     * @param observer an observer of benchmark task events
     */
    public void addObserver(BenchmarkTaskObserver observer) {
        observers_.add(observer);
    }

    /**
     * Remove an observer for benchmark task events.
     * @param observer an observer of benchmark task events
     */
    public void removeObserver(BenchmarkTaskObserver observer) {
        observers_.remove(observer);
    }

    /**
     * This is an abstract method that is used to implement the specific benchmark
     * logic required by the BenchmarkTask.
     * @return the handle of the Document created when the benchmarks have run, or 0 on failure.
     */
    protected abstract Long runBenchmark();

    /**
     * Implementation of the BenchmarkDriverDelegate interface,
     * {@link BenchmarkDriverDelegate#onProgress(float)}.  Updates the progress and publishes it
     * to observers.
     * @param percent the fraction completed.
     */
    public void onProgress(float percent) {
        progress_.progress = (int)(percent * 100.0f);
        publishProgress(progress_);
    }

    /**
     * Implementation of the BenchmarkDriverDelegate interface,
     * {@link BenchmarkDriverDelegate#onStatus(String)}.  Updates the status and publishes it
     * to observers.
     * @param status a status message read by the user.
     */
    public void onStatus(String status) {
        progress_.status = status;
        publishProgress(progress_);
    }

    /**
     * Cancels the execution of the driver associated with this task.
     * @param waitToComplete passed on to the driver's cancel call.
     */
    public void cancelDriver(boolean waitToComplete) {
        if (driver_ != null) {
            driver_.cancel(waitToComplete);
        }
        isCancelled_ = true;
    }

    /**
     * Called when the benchmark starts.  We record the document handle.
     * @param handle the handle of the document for the benchmark result.
     */
    public void onBenchmarkStart(long handle) {
        updateDocumentHandle(handle);
    }

    /**
     * Called when the benchmark finishes.  We record the document handle.
     * @param handle the handle of the document for the benchmark result.
     */
    public void onBenchmarkFinish(long handle) {
        updateDocumentHandle(handle);
    }

    private void updateDocumentHandle(long handle) {
        if (documentHandle_ != handle) {
            documentHandle_ = handle;
            if (handle == 0) {
                document_.resetHandle();
                document_ = null;
            } else {
                document_ = new Document(documentHandle_);
            }
        }
    }

    /**
     * Runs the benchmark on the executor thread, saves the resulting document to the history
     * and publishes the outcome to observers.
     */
    @Override
    public void run() {
        publishBenchmarkStart();

        Long documentHandle = runBenchmark();
        isFinished_ = true;
        updateDocumentHandle(documentHandle);
        if (isCancelled_) {
            publishBenchmarkCancelled();
        } else if (documentHandle == 0) {
            publishBenchmarkError();
        } else {
            int documentIdentifier = -1;
            if (document_ != null) {
                History history = new History();
                documentIdentifier = history.save(document_);
                documentIdentifier_ = documentIdentifier;
            }
            if (documentIdentifier == -1) {
                publishBenchmarkError();
            } else {
                publishBenchmarkFinished(document_, documentIdentifier);
            }
        }
    }

    /**
     * Publish the BenchmarkStart event to observers.
     */
    protected void publishBenchmarkStart() {
        for (final BenchmarkTaskObserver observer : observers_) {
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    observer.onBenchmarkStart();
                }
            });
        }
    }

    /**
     * Publish the BenchmarkFinished event to observers.
     */
    protected void publishBenchmarkFinished(final Document document,
                                            final int documentIdentifier) {
        for (final BenchmarkTaskObserver observer : observers_) {
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    observer.onBenchmarkFinished(document, documentIdentifier);
                }
            });
        }
    }

    /**
     * Publish the BenchmarkCancelled event to observers.
     */
    protected void publishBenchmarkCancelled() {
        for (final BenchmarkTaskObserver observer : observers_) {
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    observer.onBenchmarkCancelled();
                }
            });
        }
    }

    /**
     * Publish the BenchmarkError event to observers.
     */
    protected void publishBenchmarkError() {
        for (final BenchmarkTaskObserver observer : observers_) {
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    observer.onBenchmarkError();
                }
            });
        }
    }

    /**
     * Publish progress updates to observers.
     * @param progress an update to the state of the benchmarks.
     */
    protected void publishProgress(final BenchmarkProgress progress) {
        if (isCancelled_) {
            return;
        }
        for (final BenchmarkTaskObserver observer : observers_) {
            handler_.post(new Runnable() {
                @Override
                public void run() {
                    observer.onProgress(progress);
                }
            });
        }
    }

    /**
     * @return true if the task is still running.
     */
    public boolean isRunning() {
        return !isFinished_;
    }

    /**
     * @return true if the task was cancelled.
     */
    public boolean isCancelled() {
        return isCancelled_;
    }

    /**
     * @return the current Document.
     */
    public Document getDocument() {
        return document_;
    }

    /**
     * @return the identifier for the Document.
     */
    public int getDocumentIdentifier() {
        return documentIdentifier_;
    }

    // Runs this task on the background executor, whose thread ends when the task is done.
    public void execute() {
        executor_.execute(this);
        executor_.shutdown();
    }
}
