package com.aliyun.rapt.commons.circuitbreaker.event;

import com.aliyun.rapt.commons.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class OsThresholdCircuitBreakerEventFactory implements EventFactory<OsThresholdCircuitBreakerEvent> {
    private final double cpuThreshold;
    private final double osMemoryThreshold;
    private OperatingSystemMXBean operatingSystemMXBean;

    /**
     * Compares the system load and physical memory usage of the platform bean with the given thresholds.
     *
     * @param cpuThreshold       System load average threshold per available processor, disabled if not positive.
     * @param osMemoryThreshold  Physical memory ratio threshold, disabled if not positive.
     */
    public OsThresholdCircuitBreakerEventFactory(double cpuThreshold, double osMemoryThreshold) {
        this(cpuThreshold, osMemoryThreshold, ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class));
    }



    /**
     * Compares the system load and physical memory usage of the given bean with the given thresholds.
     *
     * @param cpuThreshold       System load average threshold per available processor, disabled if not positive.
     * @param osMemoryThreshold  Physical memory ratio threshold, disabled if not positive.
     * @param operatingSystemMXBean System monitor bean.
     */
    public OsThresholdCircuitBreakerEventFactory(final double cpuThreshold, final double osMemoryThreshold,
                                                 final OperatingSystemMXBean operatingSystemMXBean) {
        this.cpuThreshold = cpuThreshold;
        this.osMemoryThreshold = osMemoryThreshold;
        this.operatingSystemMXBean = operatingSystemMXBean;
    }

    @Override
    public ThresholdCircuitBreakerEvent createEvent() {
        // ratio of physical memory in use
        double memoryRatio = 1.0 - ((double) operatingSystemMXBean.getFreePhysicalMemorySize()) / operatingSystemMXBean.getTotalPhysicalMemorySize();
        // The load threshold is scaled by processor count. Example: 0.8 on 4 processors trips
        // above a load average of 3.2. A negative load average, reported when none is available,
        // never trips it. Unlike the memory factory, a non-positive threshold here disables its
        // check rather than forcing an exceed.
        boolean exceedThreshold = cpuThreshold > 0 && operatingSystemMXBean.getSystemLoadAverage() > cpuThreshold * operatingSystemMXBean.getAvailableProcessors()
                || osMemoryThreshold > 0 && memoryRatio > osMemoryThreshold;
        return new OsThresholdCircuitBreakerEvent(this.operatingSystemMXBean, exceedThreshold);
    }
}
