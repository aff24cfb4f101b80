/*
 * Shows the benchmark tabs in a ViewPager: a processor tab always, and a GPU tab only when the
 * native driver reports at least one compute API. The selected tab index is kept in currentTab_.
 * It is read from the pager on pause and on save, restored from the saved bundle, and applied on
 * resume, so the user comes back to the same tab.
 */
package com.seldenix.geekbench;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class BenchmarksFragment extends BaseFragment {

    public static final String TAG = "gb::fBenchmarks";

    private final static String KEY_CURRENT_TAB = "benchmarks.current_tab";

    /**
     * Index in the adapter's order: 0 is the processor tab, and 1 is the GPU tab when it is
     * present.
     */
    private int currentTab_ = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        hideToolbarShadow();
        View result = inflater.inflate(R.layout.tab_layout, container, false);
        setupTabs(result);
        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The index is restored here, after the view exists; onResume later moves the pager to it.
        if (savedInstanceState != null) {
            currentTab_ = savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getView() != null) {
            ViewPager viewPager = getView().findViewById(R.id.viewPager);
            if (viewPager != null) {
                // The live pager position is written to the bundle so that a recreated fragment
                // can reopen the same tab.
                currentTab_ = viewPager.getCurrentItem();
                outState.putInt(KEY_CURRENT_TAB, viewPager.getCurrentItem());
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Setup the tabs.
     * @param view the view that will hold the tab names and associated fragments.
     */
    private void setupTabs(View view) {
        TabPagerAdapter adapter =
                new TabPagerAdapter(getChildFragmentManager());

        // The adapter is filled only when it is empty; the CPU tab is added first, so it is always
        // index 0.
        if (adapter.getCount() == 0) {
            adapter.addFragment(new CPUBenchmarkFragment(),
                                getString(R.string.sysinfo_processor_short),
                                CPUBenchmarkFragment.TAG);
            BenchmarkDriver driver = new BenchmarkDriver();
            // A fresh driver is created only to query the compute APIs; with none reported, only
            // the processor tab exists.
            if (driver.availableComputeApis().length > 0) {
                adapter.addFragment(new GPUBenchmarkFragment(),
                                    getString(R.string.section_gpu),
                                    GPUBenchmarkFragment.TAG);
            }
        }

        if (view != null) {
            ViewPager viewPager = view.findViewById(R.id.viewPager);
            TabLayout tabLayout = view.findViewById(R.id.tabLayout);
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            ViewPager viewPager = getView().findViewById(R.id.viewPager);
            if (viewPager != null) {
                viewPager.setCurrentItem(currentTab_);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getView() != null) {
            ViewPager viewPager = getView().findViewById(R.id.viewPager);
            if (viewPager != null) {
                currentTab_ = viewPager.getCurrentItem();
            }
        }
    }
}
