/*
 * Displays a full benchmark document's HTML in a layout-provided WebView with JavaScript enabled.
 * The HTML arrives through the arguments Bundle from makeArgumentBundle. It is reloaded into the
 * WebView on every start, with relative assets resolved under the app's html assets folder.
 */
package com.seldenix.geekbench;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class DocumentFragment extends Fragment {

  public static final String TAG = "gb::fDocument";

  public static final String HTML_KEY = "html";

  private String mHtml;
  private WebView mView;

  public DocumentFragment() {
    this.mHtml = "";
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps mHtml across configuration changes, while onCreateView still
    // inflates a fresh WebView each time.
    setRetainInstance(true);
    mHtml = getArguments().getString(HTML_KEY, "");
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.benchmark_document, container, false);

    mView = view.findViewById(R.id.benchmarkWebView);
    WebSettings settings = mView.getSettings();
    settings.setJavaScriptEnabled(true);
    return view;
  }

  public void onStart() {
    super.onStart();
    if(mView!= null) mView.loadDataWithBaseURL("file:///android_asset/html/", mHtml, "text/html", "utf-8", "");
  }

  public static Bundle makeArgumentBundle(String html) {
    Bundle bundle = new Bundle();
    bundle.putString(HTML_KEY, html);
    return bundle;
  }

}
