/*
 * Base fragment with an empty preference setup and helpers that remove or restore the shadow under
 * the activity's app bar. It also holds a pager adapter that stores fragments, titles and tags in
 * three parallel lists kept aligned by index.
 */
package com.seldenix.geekbench;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends PreferenceFragmentCompat {

  public static class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * The position must lie within the added fragments, otherwise the list access throws
     * IndexOutOfBoundsException.
     */
    public Fragment getItem(int position) {
      return fragmentList_.get(position);
    }

    public int getCount() {
      return fragmentList_.size();
    }

    public String getTag(int position) {
      return fragmentTags_.get(position);
    }

    /**
     * This is the only method that appends, so the three lists always grow together and index i
     * refers to the same page in each.
     */
    public void addFragment(Fragment fragment, String title, String tag) {
      fragmentList_.add(fragment);
      fragmentTitles_.add(title);
      fragmentTags_.add(tag);
    }

    public Fragment getFragment(String tag) {
      int pos = fragmentTags_.indexOf(tag);
      // An unknown tag gives -1 from indexOf and so returns null. If tags are duplicated, the
      // first fragment added wins.
      return ((pos >= 0 && pos < fragmentTags_.size()) ? fragmentList_.get(pos) : null);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return fragmentTitles_.get(position);
    }

    private final List<Fragment> fragmentList_ = new ArrayList<>();
    private final List<String> fragmentTitles_ = new ArrayList<>();
    private final List<String> fragmentTags_ = new ArrayList<>();
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }

  private void setToolbarElevation(float elevation) {
    AppBarLayout appBar = getActivity().findViewById(R.id.appBar);
    // Activities whose layout has no appBar view are left unchanged.
    if (appBar != null) {
      appBar.setElevation(elevation);
    }
  }

  public void hideToolbarShadow() {
    setToolbarElevation(0.0f /* elevation */);
  }

  public void showToolbarShadow() {
    setToolbarElevation(getResources().getDimension(R.dimen.toolbar_elevation));
  }
}
