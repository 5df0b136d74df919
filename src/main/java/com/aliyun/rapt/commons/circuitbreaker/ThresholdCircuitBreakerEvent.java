package com.aliyun.rapt.commons.circuitbreaker;

public interface ThresholdCircuitBreakerEvent<T> extends CircuitBreakerEvent<T> {
    /**
     * true makes a threshold breaker count 1 for this event; false counts 0.
     */
    boolean exceedThreshold();
}
