/*
 * Builds the AI benchmark screen: two spinners for AI framework and backend, a static list of
 * device details, and a run button. The spinners are filled from the lists BenchmarkDriver
 * reports, and each starts on the driver's default. Clicking run reads the selected ids into
 * AIBenchmarkOptions and hands them to PreBenchmarkNetworkCheckTask. The two factory overrides tie
 * this screen to AIBenchmarkTaskFragment, whose benchmarkFragmentTag returns this class's TAG.
 */
package com.seldenix.geekbench;

import android.os.Bundle;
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
import java.util.Vector;

public class AIBenchmarkFragment extends BenchmarkFragment {

  public static final String TAG = "gb::fAIBenchmark";

  /**
   * Set in setupFrameworkSpinner and read by the run button's click handler, which casts its
   * selected item to AIFramework.
   */
  private Spinner frameworkSpinner_;
  private Spinner backendSpinner_;

  @Override
  public String benchmarkTaskFragmentTag() {
      return AIBenchmarkTaskFragment.TAG;
  }

  @Override
  public BenchmarkTaskFragment benchmarkTaskFragmentFactory() {
    return new AIBenchmarkTaskFragment();
  }

  /**
   * This constructor is necessary for FragmentActivity to re-create the AIBenchmarkFragment.
   */
  public AIBenchmarkFragment() {}

  /**
   * Each row of the custom adapter shows an AIFramework's name. The spinner then selects the entry
   * whose id matches the driver's default framework.
   */
  private void setupFrameworkSpinner(View view) {
    frameworkSpinner_ = view.findViewById(R.id.aiFrameworkSpinner);
    ArrayAdapter<AIFramework> adapter =
      new ArrayAdapter<AIFramework>(getActivity(), R.layout.gpu_spinner_item,
                                    getSupportedAIFrameworks()) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          return getCustomView(position, convertView, R.layout.gpu_spinner_item);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
          return getCustomView(position, convertView, R.layout.gpu_spinner_dropdown_item);
        }

        // Reuses a recycled row when one is passed and inflates the given layout only when
        // convertView is null. The text goes into the gpuApiSpinnerItem view in both the closed
        // and drop-down layouts.
        private View getCustomView(int position, View convertView, int layout) {
          if (convertView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            convertView = inflater.inflate(layout, null);
          }
          AIFramework option = getItem(position);
          TextView textView = convertView.findViewById(R.id.gpuApiSpinnerItem);
          textView.setText(option.name());
          return convertView;
        }
      };
    frameworkSpinner_.setAdapter(adapter);

    // Set default selection to BenchmarkDriver.defaultAIFramework()
    BenchmarkDriver driver = new BenchmarkDriver();
    // A linear search by id. If no entry matches, the spinner keeps the selection the adapter gave
    // it, and the loop stops at the first match.
    for (int i = 0; i < adapter.getCount(); i++) {
      AIFramework option = adapter.getItem(i);
      if (option.id() == driver.defaultAIFramework()) {
        frameworkSpinner_.setSelection(i);
        break;
      }
    }
  }

  /**
   * Backends are listed for the driver's default framework, not for the framework currently picked
   * in the other spinner. The same framework value feeds both the list and the default lookup.
   */
  private void setupBackendSpinner(View view) {
    BenchmarkDriver driver = new BenchmarkDriver();
    int framework = driver.defaultAIFramework();
    backendSpinner_ = view.findViewById(R.id.aiBackendSpinner);
    ArrayAdapter<AIBackend> adapter =
      new ArrayAdapter<AIBackend>(getActivity(), R.layout.gpu_spinner_item,
                                  getSupportedAIBackends(framework)) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          return getCustomView(position, convertView, R.layout.gpu_spinner_item);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
          return getCustomView(position, convertView, R.layout.gpu_spinner_dropdown_item);
        }

        private View getCustomView(int position, View convertView, int layout) {
          if (convertView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            convertView = inflater.inflate(layout, null);
          }
          AIBackend option = getItem(position);
          TextView textView = convertView.findViewById(R.id.gpuApiSpinnerItem);
          textView.setText(option.name());
          return convertView;
        }
    };
    backendSpinner_.setAdapter(adapter);

    // Set default selection to BenchmarkDriver.defaultAIBackend()
    for (int i = 0; i < adapter.getCount(); i++) {
      AIBackend option = adapter.getItem(i);
      if (option.id() == driver.defaultAIBackend(framework)) {
        backendSpinner_.setSelection(i);
        break;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.ai_benchmark, container, false /* attachToRoot */);

    setupFrameworkSpinner(view);
    setupBackendSpinner(view);

    Vector<SystemValue> cells = new Vector<SystemValue>();
    cells.addElement(new SystemValue(getString(R.string.sysinfo_model), Gadget.model()));
    cells.addElement(new SystemValue(getString(R.string.sysinfo_os_short), Gadget.os()));
    cells.addElement(new SystemValue(getString(R.string.sysinfo_processor_short), Gadget.processor()));

    // Per-cluster rows are added only when there is more than one cluster. For example, a
    // clusterCount of 2 adds rows for index 0 and 1, labelled with the numbers 1 and 2.
    if (Gadget.clusterCount() > 1) {
      int index = 0;
      while (index < Gadget.clusterCount()) {
        final String cluster = String.format(getString(R.string.sysinfo_cluster_label), index + 1);
        cells.addElement(new SystemValue(cluster, Gadget.clusterDescription(index)));
        ++index;
      }
    }

    LinearLayout systemInfoList = view.findViewById(R.id.list);
    SystemValueAdapter adapter = new SystemValueAdapter(getActivity(), R.layout.sysinfo_item,
      cells.toArray(new SystemValue[0]));
    // Clears any children the inflated layout declared, so the list holds only the rows built
    // below.
    systemInfoList.removeAllViews();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Rows are produced straight from the adapter with no recycled view and no parent, then
      // added one by one to a plain LinearLayout.
      View item = adapter.getView(i, null, null);
      systemInfoList.addView(item);
    }

    Button runBenchmarkButton = view.findViewById(R.id.runAIBenchmark);
    runBenchmarkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AIBenchmarkOptions options = new AIBenchmarkOptions();
        // Both spinners must hold at least one item, because each selected item is cast and
        // dereferenced without a null check.
        options.aiFramework = ((AIFramework) frameworkSpinner_.getSelectedItem()).id();
        options.aiBackend = ((AIBackend) backendSpinner_.getSelectedItem()).id();
        new PreBenchmarkNetworkCheckTask(getContext(), options).execute();
      }
    });

    return view;
  }

  /**
   * Creates one AIFramework per id from availableAIFrameworks, keeping the driver's order and
   * naming each one with aiFrameworkName.
   */
  private List<AIFramework> getSupportedAIFrameworks() {
    BenchmarkDriver driver = new BenchmarkDriver();
    List<AIFramework> supportedFrameworks = new ArrayList<AIFramework>();
    for (int framework : driver.availableAIFrameworks()) {
      supportedFrameworks.add(new AIFramework(framework, driver.aiFrameworkName(framework)));
    }
    return supportedFrameworks;
  }

  /**
   * Like getSupportedAIFrameworks, but both the ids and the names depend on the framework passed
   * in.
   */
  private List<AIBackend> getSupportedAIBackends(int framework) {
    BenchmarkDriver driver = new BenchmarkDriver();
    List<AIBackend> supportedBackends = new ArrayList<AIBackend>();
    for (int backend : driver.availableAIBackends(framework)) {
      supportedBackends.add(new AIBackend(backend, driver.aiBackendName(framework, backend)));
    }
    return supportedBackends;
  }

  /**
   * Pairs a driver id with its display name. The adapter shows the name, and the click handler
   * submits the id.
   */
  public class AIFramework {
    public AIFramework(int id, String name) { id_ = id; name_ = name; }
    public int id() { return id_; }
    public String name() { return name_; }
    private int id_;
    private String name_;
  }

  public class AIBackend {
    public AIBackend(int id, String name) { id_ = id; name_ = name; }
    public int id() { return id_; }
    public String name() { return name_; }
    private int id_;
    private String name_;
  }

}
