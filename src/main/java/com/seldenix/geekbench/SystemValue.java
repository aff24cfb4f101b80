package com.seldenix.geekbench;

/**
 * One labelled row of system information.
 */
public class SystemValue {
  public final String name;
  public final String value;

  public SystemValue(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
