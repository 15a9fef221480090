/*
 * Plain holder of a period, a periodic flag, a wake-up time and an id.
 */
package com.gartero.dUtil.network;

class TimerInfo {
    public long timePeriod;
    public boolean periodic;
    public long wakeupAt;
    public int tid;
    
}
