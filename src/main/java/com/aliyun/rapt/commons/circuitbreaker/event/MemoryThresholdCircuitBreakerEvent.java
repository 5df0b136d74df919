/*
 * Carries the result of one memory check: the bean the usage was read from, and a flag that
 * MemoryThresholdCircuitBreakerEventFactory sets when heap or non-heap used/max exceeds its
 * threshold, or when both thresholds are not positive.
 */
package com.aliyun.rapt.commons.circuitbreaker.event;

import com.aliyun.rapt.commons.circuitbreaker.ThresholdCircuitBreakerEvent;

import java.lang.management.MemoryMXBean;

public class MemoryThresholdCircuitBreakerEvent implements ThresholdCircuitBreakerEvent<MemoryMXBean> {
    private MemoryMXBean memoryMXBean;
    /**
     * Taken once when the event is built; the bean from getObject reports current usage, which may
     * differ later.
     */
    private final boolean exceedThreshold;

    public MemoryThresholdCircuitBreakerEvent(MemoryMXBean memoryMXBean , boolean exceedThreshold) {
        this.memoryMXBean = memoryMXBean;
        this.exceedThreshold = exceedThreshold;
    }
    @Override
    public boolean exceedThreshold() {
        return this.exceedThreshold;
    }

    @Override
    public MemoryMXBean getObject() {
        return memoryMXBean;
    }

    @Override
    public String toString() {
        return "MemoryThresholdCircuitBreakerEvent(" +
                "exceedThreshold=" + exceedThreshold +
                ')';
    }
}
