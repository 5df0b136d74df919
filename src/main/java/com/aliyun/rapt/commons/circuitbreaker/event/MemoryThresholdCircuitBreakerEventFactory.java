package com.aliyun.rapt.commons.circuitbreaker.event;

import com.aliyun.rapt.commons.circuitbreaker.ThresholdCircuitBreakerEvent;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class MemoryThresholdCircuitBreakerEventFactory implements EventFactory<MemoryThresholdCircuitBreakerEvent> {
    private final double heapMemoryThreshold;
    private final double nonHeapMemoryThreshold;
    private final MemoryMXBean memoryMXBean;

    /**
     * Compares the memory consumption of the platform memory bean with the given thresholds.
     *
     * @param heapMemoryThreshold    Memory usage ratio threshold for the heap memory usage.
     * @param nonHeapMemoryThreshold Memory usage ratio threshold for the non-heap memory usage.
     */
    public MemoryThresholdCircuitBreakerEventFactory(double heapMemoryThreshold, double nonHeapMemoryThreshold) {
        this(heapMemoryThreshold, nonHeapMemoryThreshold, ManagementFactory.getMemoryMXBean());
    }


    /**
     * Compares the memory consumption of the given memory bean with the given thresholds.
     *
     * @param heapMemoryThreshold    Memory usage ratio threshold for the heap memory usage.
     * @param nonHeapMemoryThreshold Memory usage ratio threshold for the non-heap memory usage.
     * @param memoryMXBean           Monitor bean.
     */
    public MemoryThresholdCircuitBreakerEventFactory(double heapMemoryThreshold, double nonHeapMemoryThreshold, MemoryMXBean memoryMXBean) {
        this.heapMemoryThreshold = heapMemoryThreshold;
        this.nonHeapMemoryThreshold = nonHeapMemoryThreshold;
        this.memoryMXBean = memoryMXBean;
    }

    @Override
    public ThresholdCircuitBreakerEvent createEvent() {
        MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
        // getMax() is -1 when no limit is defined. That gives a negative ratio, which never
        // exceeds a positive threshold. Example: 600 MB used of a 1000 MB max is 0.6.
        double heapMemoryRatio = (double) heapMemoryUsage.getUsed() / heapMemoryUsage.getMax();
        double nonHeapMemoryRatio = (double) nonHeapMemoryUsage.getUsed() / nonHeapMemoryUsage.getMax();
        // If both thresholds are non-positive, the event always exceeds. If only one is
        // non-positive, that ratio trips it as soon as any memory is used. Example: with a heap
        // threshold of 0.5, a heap ratio of 0.6 exceeds.
        boolean exceedThreshold = heapMemoryThreshold <= 0 && nonHeapMemoryThreshold <= 0
                || heapMemoryRatio > heapMemoryThreshold
                || nonHeapMemoryRatio > nonHeapMemoryThreshold;
        return new MemoryThresholdCircuitBreakerEvent(memoryMXBean,exceedThreshold);
    }
}
