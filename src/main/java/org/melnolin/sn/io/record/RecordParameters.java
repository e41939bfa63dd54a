/*
 * Holds the mutable settings of one record query: time range, maximum result count, and averaging
 * or interpolation options; from and to start at -2 and limit at 100.
 */
package org.melnolin.sn.io.record;

public class RecordParameters {
    
    public long from = -2;
    
    public long to = -2;
    
    public int limit = 100;
    
    public boolean scale;
    
    public boolean average;
    
    public long average_limit;
    
    public int interpolate;
    
    public String calculationFunction;
    
    public boolean calculateTimestamps = false;
    
    public RecordParameters(long from, long to, int limit) {
        this.from = from;
        this.to = to;
        this.limit = limit;
    }
    
    public RecordParameters() {
        
    }
}
