package com.seldenix.geekbench;

public class BenchmarkProgress
{
    public String status;
    /**
     * Starts at 0; passed with status to the progress dialog.
     */
    public int progress = 0;
    
    /**
     * Construct with the status String
     * 
     * @param status The status String
     */
    public BenchmarkProgress(String status)
    {
        this.status = status;
    }
    
}
