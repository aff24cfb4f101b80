/*
 * Builds the processor benchmark tab: a list of device facts (model, OS, processor and, for
 * multi-cluster chips, one row per cluster) and a form for workers, iterations and workload gap.
 * The run button parses the fields into CPUBenchmarkOptions and hands them to a
 * PreBenchmarkNetworkCheckTask. The matching task fragment is named by benchmarkTaskFragmentTag
 * and created by benchmarkTaskFragmentFactory.
 */
package com.seldenix.geekbench;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.Vector;

public class CPUBenchmarkFragment extends BenchmarkFragment {

    public static final String TAG = "gb::fCPUBenchmark";

    @Override
    public String benchmarkTaskFragmentTag() { return CPUBenchmarkTaskFragment.TAG; }

    @Override
    public BenchmarkTaskFragment benchmarkTaskFragmentFactory() {
        return new CPUBenchmarkTaskFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.cpu_benchmark, container, false);

        Vector<SystemValue> systemValues = new Vector<SystemValue>();
        systemValues.addElement(
                new SystemValue(getString(R.string.sysinfo_model), Gadget.model()));
        systemValues.addElement(new SystemValue(getString(R.string.sysinfo_os_short), Gadget.os()));
        systemValues.addElement(
                new SystemValue(getString(R.string.sysinfo_processor_short), Gadget.processor()));
        // Cluster rows appear only when there is more than one cluster; the labels are 1-based, so
        // cluster index 0 is shown as cluster 1.
        if (Gadget.clusterCount() > 1) {
            for (int i = 0; i < Gadget.clusterCount(); ++i) {
                String key = String.format(getString(R.string.sysinfo_cluster_label), i+1);
                systemValues.addElement(new SystemValue(key, Gadget.clusterDescription(i)));
            }
        }

        LinearLayout list = result.findViewById(R.id.list);
        SystemValueAdapter adapter = new SystemValueAdapter(getActivity(),
                                                            R.layout.sysinfo_item,
                                                            systemValues.toArray(new SystemValue[0]));
        list.removeAllViews();
        // Each row view comes from the adapter and is added directly into the LinearLayout, so all
        // rows exist at once.
        for (int i = 0; i < adapter.getCount(); ++i) {
            list.addView(adapter.getView(i, null, null));
        }

        final EditText workerEditText = result.findViewById(R.id.cpuWorkers);
        final EditText iterationEditText = result.findViewById(R.id.cpuIterations);
        final EditText workloadGapEditText = result.findViewById(R.id.workloadGap);

        enableKeyboardRemoval(workerEditText);
        enableKeyboardRemoval(iterationEditText);
        enableKeyboardRemoval(workloadGapEditText);

        final Button runCpuBenchmarks = result.findViewById(R.id.runCpuBenchmarks);
        runCpuBenchmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CPUBenchmarkOptions options = new CPUBenchmarkOptions();
                // Blank or non-numeric input yields the default: 0 for workers and iterations, and
                // -1 for workload gap, matching CPUBenchmarkOptions.
                options.cpuWorkers = clampIntString(workerEditText.getText().toString(), 0);
                options.iterations = clampIntString(iterationEditText.getText().toString(), 0);
                // A typed negative gap becomes 0, whereas empty input keeps -1.
                options.workloadGap = clampIntString(workloadGapEditText.getText().toString(),
                                                     -1);
                (new PreBenchmarkNetworkCheckTask(getContext(), options)).execute();
            }
        });

        return result;
    }

    /**
     * Parses a whole number and clamps negatives to 0, while unparsable text returns defaultValue
     * unclamped. For example, "-5" gives 0, "12" gives 12, and "abc" with default -1 gives -1. A
     * negative value therefore reaches the options only through the default.
     */
    private int clampIntString(String candidate, int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(candidate);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return Math.min(Math.max(0, result), Integer.MAX_VALUE);
    }

    private void enableKeyboardRemoval(final EditText text_box) {
        text_box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Close keyboard when the text box loses focus.
                if (!hasFocus) {
                    InputMethodManager inputManager =
                            (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            text_box.getWindowToken(), 0);
                }
            }
        });
    }
}
