/*
 * Records the outcome of one operating-system check: the bean that was read, and whether
 * OsThresholdCircuitBreakerEventFactory found the system load average above its per-processor
 * limit or the physical memory use ratio above its limit.
 */
package com.aliyun.rapt.commons.circuitbreaker.event;

import com.aliyun.rapt.commons.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.sun.management.OperatingSystemMXBean;

/**
 * Load level event.
 */
public class OsThresholdCircuitBreakerEvent implements ThresholdCircuitBreakerEvent<OperatingSystemMXBean> {
    private final OperatingSystemMXBean operatingSystemMXBean;
    /**
     * Fixed when the factory builds the event and never recomputed, so it can disagree with what
     * the bean reports later.
     */
    private final boolean exceedThreshold;

    /**
     * @param operatingSystemMXBean system monitor bean the load was read from
     * @param exceedThreshold       true for overloading false for not overloading
     */
    public OsThresholdCircuitBreakerEvent(final OperatingSystemMXBean operatingSystemMXBean, boolean exceedThreshold) {
        this.operatingSystemMXBean = operatingSystemMXBean;
        this.exceedThreshold = exceedThreshold;
    }

    @Override
    public OperatingSystemMXBean getObject() {
        return this.operatingSystemMXBean;
    }

    @Override
    public boolean exceedThreshold() {
        return this.exceedThreshold;
    }

    @Override
    public String toString() {
        return "OsThresholdCircuitBreakerEvent(" +
                "exceedThreshold=" + exceedThreshold +
                ')';
    }
}
