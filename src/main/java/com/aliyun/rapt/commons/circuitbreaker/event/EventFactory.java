package com.aliyun.rapt.commons.circuitbreaker.event;

import com.aliyun.rapt.commons.circuitbreaker.ThresholdCircuitBreakerEvent;

/**
 * Produces one ThresholdCircuitBreakerEvent per call; T names the event type an implementation
 * returns.
 */
public interface EventFactory<T extends ThresholdCircuitBreakerEvent> {
    /**
     * create threshold breaker event.
     * @return event which extents from {@link  ThresholdCircuitBreakerEvent}
     */
    ThresholdCircuitBreakerEvent createEvent();
}
