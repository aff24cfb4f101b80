/*
 * Keeps a benchmark task alive across activity recreation and relays its events to the matching
 * benchmark tab. A subclass supplies the task factory and the tag used to find its UI fragment in
 * the activity's ViewPager adapter. execute() creates the task and registers this fragment as an
 * observer. BenchmarkTask posts events through a main-looper Handler, so these relays run on the
 * UI thread and drop events while no UI fragment is held.
 */
package com.seldenix.geekbench;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public abstract class BenchmarkTaskFragment extends Fragment implements BenchmarkTaskObserver {
    public final static String TAG = "gb::fBenchmarkTask";
    private final static String KEY_IS_CANCELLED = "benchmark_task.is_cancelled";

    // Creates the benchmark task for the given options and status message.
    public abstract BenchmarkTask benchmarkTaskFactory(BenchmarkOptions options, String status);

    // The fragment that shows the benchmark UI.
    public BenchmarkFragment uiFragment_= null;

    /**
     * Replaced on each execute() call; it stays null until the first run, which keeps isRunning()
     * false.
     */
    public BenchmarkTask task_ = null;

    /**
     * Set by cancelBenchmarks() so that repeated cancel requests reach the driver only once;
     * onCreate restores it from the saved state.
     */
    private boolean isCancelling_ = false;

    /**
     * Provide the tag of the fragment that shows the benchmark UI.
     * @return the tag of the fragment.
     */
    public abstract String benchmarkFragmentTag();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_CANCELLED, isCancelling_);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The UI fragment is looked up only when none is held; if the activity has no viewPager it
        // stays null and relayed events are dropped.
        if (uiFragment_ == null) {
            ViewPager viewPager = getActivity().findViewById(R.id.viewPager);
            if (viewPager != null) {
                BaseFragment.TabPagerAdapter adapter =
                        (BaseFragment.TabPagerAdapter) viewPager.getAdapter();
                uiFragment_ = (BenchmarkFragment) adapter.getFragment(benchmarkFragmentTag());
            }
        }
        if (savedInstanceState != null) {
            isCancelling_ = savedInstanceState.getBoolean(KEY_IS_CANCELLED, false);
        }
        // Retaining the instance keeps task_ and its observer registration across configuration
        // changes instead of rebuilding them.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // The driver is cancelled here only when a UI fragment is also attached; both calls pass
        // false for waiting.
        if (task_ != null && uiFragment_ != null) {
            uiFragment_.cancelTask(false);
            task_.cancelDriver(false);
        }
        super.onDestroy();
    }

    @Override
    public void onBenchmarkStart() {
        if (uiFragment_ != null) {
            uiFragment_.onBenchmarkStart();
        }
    }

    @Override
    public void onBenchmarkFinished(Document document, int documentIdentifier) {
        if (uiFragment_ != null) {
            uiFragment_.onBenchmarkFinished(document, documentIdentifier);
        }
    }

    @Override
    public void onBenchmarkCancelled() {
        if (uiFragment_ != null) {
            uiFragment_.onBenchmarkCancelled();
        }
    }

    @Override
    public void onBenchmarkError() {
        if (uiFragment_ != null) {
            uiFragment_.onBenchmarkError();
        }
    }

    @Override
    public void onProgress(BenchmarkProgress progress) {
        if (uiFragment_ != null) {
            uiFragment_.onProgress(progress);
        }
    }

    public void execute(BenchmarkOptions options) {
        // Falls back to an empty status message when no UI fragment is available to resolve the
        // string resource.
        String status = "";
        if (uiFragment_ != null) {
            status = uiFragment_.getString(R.string.running_benchmarks);
        }

        task_ = benchmarkTaskFactory(options, status);
        task_.addObserver(this);
        // A second observer is attached only for automated runs, so both it and this fragment
        // receive every event.
        if (options.automationTag != null) {
            task_.addObserver(new AutomationObserver(options));
        }
        task_.execute();
    }

    public boolean isRunning() {
        return task_ != null && task_.isRunning();
    }

    public boolean isCancelling() {
        return isCancelling_;
    }

    public void cancelBenchmarks(boolean waitToComplete) {
        if (isCancelling_) {
            return;
        }
        isCancelling_ = true;
        if (task_ != null) {
            task_.cancelDriver(waitToComplete);
        }
    }
}
