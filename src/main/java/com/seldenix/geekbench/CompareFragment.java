/*
 * Shows one prebuilt HTML chart in a WebView that the fragment creates itself. The markup arrives
 * through the arguments Bundle made by makeArgumentBundle and is read once in onCreate. It is
 * reloaded on every start, with relative references resolved against the app's html assets folder.
 */
package com.seldenix.geekbench;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class CompareFragment extends Fragment {

  public static final String TAG_COMPUTE = "gb::fCompareC";
  public static final String TAG_SINGLECORE = "gb::fCompareSC";
  public static final String TAG_MULTICORE = "gb::fCompareMC";

  private static final String HTML_CHART_KEY = "html";

  private String mHtmlChart;
  private WebView mView;

  public CompareFragment() {}


  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments must be set before the fragment is created; a missing key gives an empty page.
    mHtmlChart = getArguments().getString(HTML_CHART_KEY, "");
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = new WebView(getActivity());
    return mView;
  }

  public void onStart() {
    super.onStart();
    if(mView != null) mView.loadDataWithBaseURL("file:///android_asset/html/", mHtmlChart, "text/html", "utf-8", "");
  }

  public static Bundle makeArgumentBundle(String html_chart) {
    Bundle bundle = new Bundle();
    bundle.putString(HTML_CHART_KEY, html_chart);
    return bundle;
  }

}
