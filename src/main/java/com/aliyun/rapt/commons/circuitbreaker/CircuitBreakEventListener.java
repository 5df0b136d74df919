/*
 * Callback told the new boolean state whenever a circuit breaker's state flips.
 */
package com.aliyun.rapt.commons.circuitbreaker;

import java.util.EventListener;

public interface CircuitBreakEventListener extends EventListener {

    void statusChanged(boolean status);
}
