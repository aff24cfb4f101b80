/*
 * Gathers device facts for display: build strings come straight from android.os.Build, while the
 * processor, memory and cluster texts are parsed from /proc/cpuinfo, /proc/meminfo and per-CPU
 * cpufreq files. groups() scans the CPU directory once, groups CPU ids by maximum frequency and
 * caches both the groups and their frequencies in static fields, so every cluster and frequency
 * query calls it first. All file reads go through firstLineStartingWith, which turns any I/O
 * failure into an empty string.
 */
package com.seldenix.geekbench;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static facts about the device, read from android.os.Build, /proc and /sys. What a machine does
 * not expose reads as an empty string, and CPUs without a frequency form one group.
 */
public final class Gadget {

  private static final String CPU_DIR = "/sys/devices/system/cpu";

  private static String gpu_ = "";
  /**
   * CPU ids grouped by maximum frequency (kHz, 0 when unknown), in order of their first CPU.
   */
  private static List<int[]> groups_ = null;
  /**
   * Parallel to groups_: index i holds the kHz key of group i, and both are filled by the same
   * groups() call.
   */
  private static List<Long> groupFrequencies_ = null;

  private Gadget() {}

  /**
   * Mapping null to "" means gpu() never returns null.
   */
  public static void setGpu(String gpu) {
    gpu_ = (gpu == null) ? "" : gpu;
  }

  public static String gpu() { return gpu_; }

  public static String model() {
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  public static String platform() {
    return Build.HARDWARE;
  }

  public static String os() {
    return "Android " + Build.VERSION.RELEASE;
  }

  public static String processor() {
    // Tries the cpuinfo "model name" line, then "Hardware", then the JVM's os.arch property,
    // keeping the first non-empty value.
    String name = cpuinfo("model name");
    if (name.isEmpty())
      name = cpuinfo("Hardware");
    if (name.isEmpty())
      name = System.getProperty("os.arch", "");
    String frequency = processorFrequency();
    // For example, name "X", frequency "2.40 GHz" and 8 CPUs give "X @ 2.40 GHz, 8 cores"; with no
    // frequency the " @ " part is dropped.
    return String.format(Locale.US, "%s%s, %d cores", name,
        frequency.isEmpty() ? "" : " @ " + frequency, cpusCount());
  }

  /**
   * MemTotal from /proc/meminfo in GB, or "" when it cannot be read.
   */
  public static String memory() {
    String total = firstLineStartingWith("/proc/meminfo", "MemTotal:");
    // A missing MemTotal line trims to "", which splits into one element, so the length check
    // returns "" for it.
    String[] parts = total.trim().split("\\s+");
    if (parts.length < 2)
      return "";
    try {
      long kb = Long.parseLong(parts[1]);
      // kB divided by 1024² gives GB, so 3900000 kB prints as "3.7 GB".
      return String.format(Locale.US, "%.1f GB", kb / (1024.0 * 1024.0));
    } catch (NumberFormatException e) {
      return "";
    }
  }

  /**
   * Counts every cpuN entry found in the CPU directory, or availableProcessors() when none was
   * found.
   */
  public static int cpusCount() {
    int count = 0;
    for (int[] ids : groups())
      count += ids.length;
    return count;
  }

  public static int cpuGroupsCount() {
    return groups().size();
  }

  public static int clusterCount() {
    return cpuGroupsCount();
  }

  public static int[] cpuIDsInGroup(int group) {
    // The clone keeps callers from altering the cached group; an index outside the group count
    // throws IndexOutOfBoundsException.
    return groups().get(group).clone();
  }

  /**
   * The group's maximum frequency, or processorFrequency() when the machine does not tell it.
   */
  public static String maxFreqInGroup(int group) {
    // Called only so that groupFrequencies_ is filled before it is read.
    groups();
    long frequency = groupFrequencies_.get(group);
    return frequency > 0 ? formatFrequency(frequency) : processorFrequency();
  }

  public static String clusterDescription(int cluster) {
    String frequency = maxFreqInGroup(cluster);
    return cpuIDsInGroup(cluster).length + " cores" + (frequency.isEmpty() ? "" : " @ " + frequency);
  }

  /**
   * The highest maximum frequency of any CPU, or the "cpu MHz" of /proc/cpuinfo.
   */
  public static String processorFrequency() {
    // As in maxFreqInGroup, this call fills groupFrequencies_ first.
    groups();
    long max = 0;
    for (long frequency : groupFrequencies_)
      max = Math.max(max, frequency);
    if (max == 0) {
      try {
        // cpuinfo gives MHz, so "1804.000" becomes 1804000 kHz and prints as "1.80 GHz"; an absent
        // line is "", which fails to parse and yields "".
        max = (long)(Double.parseDouble(cpuinfo("cpu MHz")) * 1000);
      } catch (NumberFormatException e) {
        return "";
      }
    }
    return formatFrequency(max);
  }

  private static String formatFrequency(long khz) {
    // At 1000000 kHz or more the value prints in GHz with two decimals (2400000 gives "2.40 GHz");
    // below that, integer division gives whole MHz (850000 gives "850 MHz").
    if (khz <= 0)
      return "";
    if (khz >= 1000000)
      return String.format(Locale.US, "%.2f GHz", khz / 1000000.0);
    return String.format(Locale.US, "%d MHz", khz / 1000);
  }

  /**
   * Synchronized so that concurrent first callers build the cache only once; after that the same
   * list is returned for the life of the process.
   */
  private static synchronized List<int[]> groups() {
    if (groups_ != null)
      return groups_;
    List<Integer> ids = new ArrayList<>();
    File[] entries = new File(CPU_DIR).listFiles();
    if (entries != null) {
      for (File entry : entries) {
        // Only names made of "cpu" and digits count, which skips entries such as cpufreq or
        // cpuidle.
        if (entry.getName().matches("cpu[0-9]+"))
          ids.add(Integer.parseInt(entry.getName().substring(3)));
      }
    }
    if (ids.isEmpty()) {
      for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++)
        ids.add(i);
    }
    // Sorting numerically fixes the group order, because listFiles gives no order and cpu10 must
    // come after cpu9.
    Collections.sort(ids);

    // Frequency -> ids; groups keep the order of their lowest CPU id.
    LinkedHashMap<Long, List<Integer>> byFrequency = new LinkedHashMap<>();
    for (int id : ids) {
      long frequency = 0;
      String text = firstLine(CPU_DIR + "/cpu" + id + "/cpufreq/cpuinfo_max_freq").trim();
      try {
        // A missing file reads as "" and fails to parse, which puts that CPU in the 0 (unknown)
        // group.
        frequency = Long.parseLong(text);
      } catch (NumberFormatException e) {
        frequency = 0;
      }
      // Grouping goes by frequency alone: CPUs 0-3 at 1800000 and CPUs 4-7 at 2400000 give [0..3]
      // and [4..7], and a later CPU with an earlier frequency joins that earlier group.
      byFrequency.computeIfAbsent(frequency, key -> new ArrayList<>()).add(id);
    }
    List<int[]> groups = new ArrayList<>();
    for (List<Integer> members : byFrequency.values()) {
      int[] group = new int[members.size()];
      for (int i = 0; i < group.length; i++)
        group[i] = members.get(i);
      groups.add(group);
    }
    // keySet iterates in the same insertion order as values(), so the frequency indexes line up
    // with the group indexes.
    groupFrequencies_ = new ArrayList<>(byFrequency.keySet());
    // Assigned last because groups_ being non-null is what marks the cache as built.
    groups_ = groups;
    return groups_;
  }

  private static String cpuinfo(String key) {
    String line = firstLineStartingWith("/proc/cpuinfo", key);
    int colon = line.indexOf(':');
    // "model name : X" yields "X"; a line without a colon reads as "".
    return colon < 0 ? "" : line.substring(colon + 1).trim();
  }

  private static String firstLine(String path) {
    // The empty prefix matches any line, so this returns the file's first line, or "" when the
    // file cannot be read or is empty.
    return firstLineStartingWith(path, "");
  }

  /**
   * A plain startsWith test with the first match winning, so a key also matches any longer key
   * that begins with the same text.
   */
  private static String firstLineStartingWith(String path, String prefix) {
    try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith(prefix))
          return line;
      }
    } catch (IOException e) {
      // A file the machine lacks reads as empty.
    }
    return "";
  }
}
