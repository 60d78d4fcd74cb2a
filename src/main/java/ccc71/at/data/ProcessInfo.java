/*
 * Plain holder for one process's name, ids, nice, OOM score and CPU limit, plus lists of CPU
 * times, memory usage and thread ids.
 */
package ccc71.at.data;

import java.util.ArrayList;

public final class ProcessInfo {
    public String name;
    public int pid;
    public int uid;
    public int nice;
    public int oomScore;
    public int cpuLimit;

    public ArrayList<Integer> cpuTimes = new ArrayList<Integer>();
    public ArrayList<Integer> memoryUsage = new ArrayList<Integer>();
    public ArrayList<Integer> threadIds = new ArrayList<Integer>();
}
