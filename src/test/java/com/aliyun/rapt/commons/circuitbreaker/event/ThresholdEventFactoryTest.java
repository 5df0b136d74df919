/*
 * Feeds the OS and memory threshold event factories with MXBean proxies that return fixed values,
 * then checks exceedThreshold on the events they make. The OS factory scales its load threshold by
 * the processor count and skips a threshold of zero. The memory factory compares heap used against
 * heap max.
 */
package com.aliyun.rapt.commons.circuitbreaker.event;

import com.sun.management.OperatingSystemMXBean;
import org.junit.Test;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ThresholdEventFactoryTest {

    /** A bean whose getters answer from the map, by method name. */
    private static <T> T bean(Class<T> type, Object... nameValuePairs) {
        // Any getter not named in the map answers null, and a proxy returning null from a method
        // with a primitive return type throws NullPointerException.
        final Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            values.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> values.get(method.getName())));
    }

    private static OperatingSystemMXBean os(double load, long freeMemory) {
        // Four processors and a total memory of 100 make the free memory value read as a share of
        // 100; for example, 10 free gives a used ratio of 0.9.
        return bean(OperatingSystemMXBean.class, "getSystemLoadAverage", load, "getAvailableProcessors", 4,
                "getFreePhysicalMemorySize", freeMemory, "getTotalPhysicalMemorySize", 100L);
    }

    private static MemoryMXBean memory(long heapUsed) {
        // Heap max is 1000, so a heap use of 600 is a ratio of 0.6; non-heap max -1 means
        // undefined.
        return bean(MemoryMXBean.class, "getHeapMemoryUsage", new MemoryUsage(0, heapUsed, heapUsed, 1000),
                "getNonHeapMemoryUsage", new MemoryUsage(0, 10, 10, -1));
    }

    @Test
    public void osFactoryScalesLoadByProcessorsAndSkipsNonPositiveThresholds() {
        // 0.8 on 4 processors trips above a load of 3.2; 10 free of 100 is a memory ratio of 0.9.
        assertTrue(new OsThresholdCircuitBreakerEventFactory(0.8, 0, os(3.3, 10)).createEvent().exceedThreshold());
        assertFalse(new OsThresholdCircuitBreakerEventFactory(0.8, 0, os(3.1, 10)).createEvent().exceedThreshold());
        // The load threshold of 0 is skipped, so a load of 100 is not counted, yet a memory ratio
        // of 0.9 still exceeds 0.8.
        assertTrue(new OsThresholdCircuitBreakerEventFactory(0, 0.8, os(100, 10)).createEvent().exceedThreshold());
        // With both thresholds at 0, nothing is checked and even a load of 100 does not exceed.
        assertFalse(new OsThresholdCircuitBreakerEventFactory(0, 0, os(100, 10)).createEvent().exceedThreshold());
    }

    @Test
    public void memoryFactoryComparesUsedOverMax() {
        // A heap ratio of 0.6 is above 0.5, so the event exceeds.
        assertTrue(new MemoryThresholdCircuitBreakerEventFactory(0.5, 0.8, memory(600)).createEvent().exceedThreshold());
        // The same 0.6 is below 0.7, so the event does not exceed.
        assertFalse(new MemoryThresholdCircuitBreakerEventFactory(0.7, 0.8, memory(600)).createEvent().exceedThreshold());
        // Unlike the OS factory, zero thresholds are not skipped here, and even an unused heap
        // counts as exceeding.
        assertTrue(new MemoryThresholdCircuitBreakerEventFactory(0, 0, memory(0)).createEvent().exceedThreshold());
    }
}
