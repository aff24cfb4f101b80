/*
 * Builds the per-core frequency rows shown for the processor; the given fragment is used only to
 * resolve string resources.
 */
package com.seldenix.geekbench;

import androidx.fragment.app.Fragment;

import java.util.Vector;

public class CPUSystemValues {
    private Fragment mFragment;

    public CPUSystemValues(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * With more than one CPU, each non-empty group gives one row per run of consecutive IDs, and
     * each row shows the group's max frequency. If this yields nothing, a single overall processor
     * frequency row is used.
     */
    public Vector<SystemValue> frequenciesByCPUGrouped() {
        Vector<SystemValue> result = new Vector<SystemValue>();

        if (Gadget.cpusCount() > 1) {
            for (int i = 0; i < Gadget.cpuGroupsCount(); ++i) {
                int[] cpu_ids = Gadget.cpuIDsInGroup(i);
                if (cpu_ids.length == 0) {
                    continue;
                }
                Vector<String> cpu_ranges = collapseCPUIDList(cpu_ids);
                for (String range : cpu_ranges) {
                    result.addElement(new SystemValue(range, Gadget.maxFreqInGroup(i)));
                }
            }
        }
        if (result.isEmpty()) {
            result.addElement(new SystemValue(
                    getString(R.string.sysinfo_processorfrequency_short),
                    Gadget.processorFrequency()));
        }

        return  result;
    }

    /**
     * Expects a non-empty, ascending list and splits it at gaps. For example, {0,1,2,4,5} gives
     * "1-3" and "5-6", because the displayed IDs are 1-based.
     */
    protected Vector<String> collapseCPUIDList(int[] cpus) {
        Vector<String> result = new Vector<String>();
        int first = cpus[0];
        for (int i = 1; i < cpus.length; ++i) {
            if (cpus[i] != cpus[i - 1] + 1) {
                result.addElement(getCPURangeRepresentation(first, cpus[i-1]));
                first = cpus[i];
            }
        }
        result.addElement(getCPURangeRepresentation(first, cpus[cpus.length - 1]));
        return result;
    }

    private String getCPURangeRepresentation(int first, int last) {
        int ids[] = { first + 1, last + 1 };
        int message_id;
        String contents;
        if (first != last) {
            message_id = R.string.sysinfo_processor_core_range;
            contents = ids[0] + "-" + ids[1];
        } else {
            // A single-CPU run shows one number, so {6} becomes "7".
            message_id = R.string.sysinfo_processor_core_one;
            contents = "" + ids[0];
        }
        return String.format(getString(message_id), contents);
    }

    protected String getString(int resId) {
        return mFragment.getString(resId);
    }
}
