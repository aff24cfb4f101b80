package com.seldenix.geekbench;

import java.io.File;

/**
 * Options to pass in when running a benchmark.
 */
public class BenchmarkOptions
{
    public String automationTag = null;
    public boolean automationUpload = false;
    public File automationDirectory = null;

    /**
     * Both ranges default to empty strings, never null.
     */
    public String section_range = "";
    public String workload_range = "";
}
