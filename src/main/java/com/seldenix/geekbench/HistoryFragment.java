/*
 * Shows history as two tabs, processor first and GPU second, each a history list fragment paged
 * through a ViewPager tied to a TabLayout. The selected tab index is read from the pager on pause
 * and on state save, and pushed back to the pager on resume.
 */
package com.seldenix.geekbench;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class HistoryFragment
    extends BaseFragment
{
  public static final String TAG = "gb::fHistory";
  /**
   * Bundle key for the selected tab index.
   */
  private static final String KEY_CURRENT_TAB = "history.current_tab";
  /**
   * Restored in onActivityCreated, kept in onPause and applied to the pager in onResume.
   */
  private int currentTab_ = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    hideToolbarShadow();
    View view = inflater.inflate(R.layout.tab_layout, container, false);
    setupTabs(view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null)
      currentTab_ = savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    if (getView() != null) {
      // Skipped when the view or pager is gone, so nothing is written and onActivityCreated falls
      // back to tab 0.
      ViewPager pager = getView().findViewById(R.id.viewPager);
      if (pager != null) {
        currentTab_ = pager.getCurrentItem();
        savedInstanceState.putInt(KEY_CURRENT_TAB, pager.getCurrentItem());
      }
    }
    super.onSaveInstanceState(savedInstanceState);
  }

  private void setupTabs(View view) {
    // The child fragment manager ties the tab fragments to this fragment's lifecycle rather than
    // the activity's.
    TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
    if (adapter.getCount() == 0) {
      // The order here fixes the tab indices that currentTab_ refers to: 0 is processor, 1 is GPU.
      adapter.addFragment(new CPUHistoryFragment(),
          getString(R.string.sysinfo_processor_short),
          CPUHistoryFragment.TAG);
      adapter.addFragment(new ComputeHistoryFragment(),
          getString(R.string.section_gpu),
          ComputeHistoryFragment.TAG);
    }

    if (view != null) {
      ViewPager viewPager = view.findViewById(R.id.viewPager);
      TabLayout tabLayout = view.findViewById(R.id.tabLayout);
      viewPager.setAdapter(adapter);
      tabLayout.setupWithViewPager(viewPager);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (getView() != null) {
      ViewPager viewPager = getView().findViewById(R.id.viewPager);
      if (viewPager != null)
        currentTab_ = viewPager.getCurrentItem();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getView() != null) {
      ViewPager viewPager = getView().findViewById(R.id.viewPager);
      if (viewPager != null)
        viewPager.setCurrentItem(currentTab_);
    }
  }
}
