/*
 * Builds the device information screen from label/value pairs for model, platform, OS, processor,
 * memory, GPU and display. When there is more than one processor cluster, it adds one row per
 * cluster. Each pair is rendered through BenchmarkFragment's SystemValueAdapter, and the rows are
 * added directly to a LinearLayout, so the whole list is built once per view creation.
 */
package com.seldenix.geekbench;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Vector;

public class DeviceFragment extends BaseFragment {

  public static final String TAG = "gb::fDevice";

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    showToolbarShadow();

    View view = inflater.inflate(R.layout.device, container, false);

    final DisplayMetrics metrics =
        requireActivity().getResources().getDisplayMetrics();
    String resolution = metrics.widthPixels + " x " + metrics.heightPixels;
    // Averages horizontal and vertical density and truncates the result: xdpi 400.5 and ydpi 402.3
    // give 401.
    int ppi = (int)((metrics.xdpi + metrics.ydpi) / 2);

    SystemValue values[] = {
        new SystemValue(getString(R.string.sysinfo_model), Gadget.model()),
        new SystemValue(getString(R.string.sysinfo_platform), Gadget.platform()),
        new SystemValue(getString(R.string.sysinfo_os_short), Gadget.os()),
        new SystemValue(getString(R.string.sysinfo_processor_short), Gadget.processor()),
        new SystemValue(getString(R.string.sysinfo_memory), Gadget.memory()),
        new SystemValue(getString(R.string.sysinfo_gpu), Gadget.gpu()),
        new SystemValue(getString(R.string.sysinfo_resolution), resolution),
        new SystemValue(getString(R.string.sysinfo_display_ppi), "" + ppi)
    };


    Vector<SystemValue> sysinfo_system = new Vector<SystemValue>();
    for (int i = 0; i < values.length; i++) {
      sysinfo_system.addElement(values[i]);
    }

    if (Gadget.clusterCount() > 1) {
      Vector<SystemValue> cluster_info = new Vector<SystemValue>();
      for (int cc = 0; cc < Gadget.clusterCount(); cc++) {
        // Cluster numbers shown to the user start at 1, while cc starts at 0.
        String label = String.format(getString(R.string.sysinfo_cluster_label), cc + 1);
        cluster_info.addElement(new SystemValue(label, Gadget.clusterDescription(cc)));
      }
      // Index 4 puts the cluster rows right after the processor row and before memory. With two
      // clusters the order is model, platform, OS, processor, both cluster rows, memory, GPU,
      // resolution, PPI, which makes ten rows.
      sysinfo_system.addAll(4, cluster_info);
    }

    LinearLayout list = view.findViewById(R.id.list);
    BenchmarkFragment.SystemValueAdapter adapter =
        new BenchmarkFragment.SystemValueAdapter(
            getActivity(), R.layout.sysinfo_item,
            sysinfo_system.toArray(new SystemValue[0]));
    list.removeAllViews();
    for (int i = 0; i < adapter.getCount(); i++) {
      list.addView(adapter.getView(i, null, null));
    }
    return view;
  }

}
