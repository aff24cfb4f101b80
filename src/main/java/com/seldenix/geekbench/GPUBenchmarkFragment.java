/*
 * Provides the GPU benchmark screen: a spinner of the compute APIs the driver reports, preselected
 * to the driver's default, a run button, and a list of device and display values. Pressing run
 * packs the chosen API id into GPUBenchmarkOptions and hands them to a
 * PreBenchmarkNetworkCheckTask. The value list is rebuilt on every resume and configuration
 * change, since resolution and density can change with rotation. The two factory methods pair this
 * screen with GPUBenchmarkTaskFragment.
 */
package com.seldenix.geekbench;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GPUBenchmarkFragment extends BenchmarkFragment {

  public static final String TAG = "gb::fGPUBenchmark";

  /**
   * Pairs a driver API id with its display name for the spinner.
   */
  public class ComputeApi {
    private int id_;
    private String name_;
    public ComputeApi(int id, String name) {
      this.id_ = id;
      this.name_ = name;
    }
    public int id() { return this.id_; }
    public String name() { return this.name_; }
  }

  private Spinner spinner_;

  public String benchmarkTaskFragmentTag() {
    return GPUBenchmarkTaskFragment.TAG;
  }

  public BenchmarkTaskFragment benchmarkTaskFragmentFactory() {
    return new GPUBenchmarkTaskFragment();
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.gpu_benchmark, container, false);
    spinner_ = view.findViewById(R.id.gpuApiSpinner);

    // Both the closed spinner and its drop-down are drawn by getCustomView, using a different
    // layout for each but the same gpuApiSpinnerItem text view.
    ArrayAdapter<ComputeApi> adapter =
        new ArrayAdapter<ComputeApi>(getActivity(), R.layout.gpu_spinner_item, getSupportedComputeApis()) {

          public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, R.layout.gpu_spinner_item);
          }

          public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, R.layout.gpu_spinner_dropdown_item);
          }

          private View getCustomView(int position, View convertView, int layoutId) {
            // Reuses the recycled row when one is given and inflates only when it is null.
            View view = convertView;
            if(view == null) {
              view = getActivity().getLayoutInflater().inflate(layoutId, null);
            }
            ComputeApi item = getItem(position);
            TextView text = view.findViewById(R.id.gpuApiSpinnerItem);
            text.setText(item.name());
            return view;
          }

        };

    spinner_.setAdapter(adapter);

    // Set spinner item with the default runtime as default
    int default_gpu_api = (new BenchmarkDriver()).defaultComputeApi();
    // If no listed API matches the default id, the spinner keeps its first item selected.
    for (int i = 0; i < adapter.getCount(); i++) {
      ComputeApi item = adapter.getItem(i);
      if (item.id() == default_gpu_api) {
        spinner_.setSelection(i);
        break;
      }
    }

    Button run_benchmark = view.findViewById(R.id.runComputeBenchmark);
    run_benchmark.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        GPUBenchmarkOptions options = new GPUBenchmarkOptions();
        // The id, not the position, goes into the options, so the driver gets back the same value
        // it listed.
        options.gpuApi = ((ComputeApi) spinner_.getSelectedItem()).id();
        (new PreBenchmarkNetworkCheckTask(getContext(), options)).execute();
      }
    });

    return view;
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateValues();
  }

  public void onResume() {
    super.onResume();
    updateValues();
  }

  private void updateValues() {
    // Configuration changes can arrive when no view exists, and then there is nothing to fill.
    if (getView() == null) return;
    View view = getView();

    final DisplayMetrics metrics =
        requireActivity().getResources().getDisplayMetrics();
    // Read afresh each time, so after rotation 1080 x 2400 becomes 2400 x 1080.
    String resolution = metrics.widthPixels + " x " + metrics.heightPixels;
    int ppi = (int)((metrics.xdpi + metrics.ydpi) / 2);

    SystemValue values[] = {
        new SystemValue(getString(R.string.sysinfo_model), Gadget.model()),
        new SystemValue(getString(R.string.sysinfo_os_short), Gadget.os()),
        new SystemValue(getString(R.string.sysinfo_gpu), Gadget.gpu()),
        new SystemValue(getString(R.string.sysinfo_resolution), resolution),
        new SystemValue(getString(R.string.sysinfo_display_ppi), "" + ppi)
    };

    LinearLayout list = view.findViewById(R.id.list);
    SystemValueAdapter adapter =
        new SystemValueAdapter(getActivity(), R.layout.sysinfo_item, values);
    list.removeAllViews();
    for (int i = 0; i < adapter.getCount(); i++) {
      list.addView(adapter.getView(i, null, null));
    }
  }

  private List<ComputeApi> getSupportedComputeApis() {
    BenchmarkDriver driver = new BenchmarkDriver();
    List<ComputeApi> supportedGPUApis = new ArrayList<ComputeApi>();

    // Each available API id is paired with the name the driver gives for it, in the order the
    // driver returns them.
    int[] available_apis = driver.availableComputeApis();
    for (int i = 0; i < available_apis.length; i++) {
      int id = available_apis[i];
      supportedGPUApis.add(new ComputeApi(id, driver.gpuApiName(id)));
    }

    return supportedGPUApis;
  }

}
