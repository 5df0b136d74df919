/*
 * Event type exposing the sampled object it carries through getObject.
 */
package com.aliyun.rapt.commons.circuitbreaker;

public interface CircuitBreakerEvent<T> {

    T getObject();
}
