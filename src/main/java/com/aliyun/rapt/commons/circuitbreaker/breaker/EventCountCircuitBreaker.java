package com.aliyun.rapt.commons.circuitbreaker.breaker;

import com.aliyun.rapt.commons.circuitbreaker.CircuitBreakEventListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.TimeUnit;

/**
 * commons-lang3's event counting breaker, whose state changes reach CircuitBreakEventListeners.
 */
public class EventCountCircuitBreaker extends org.apache.commons.lang3.concurrent.EventCountCircuitBreaker {

    public EventCountCircuitBreaker(int openingThreshold, long openingInterval, TimeUnit openingUnit,
                                    int closingThreshold, long closingInterval, TimeUnit closingUnit) {
        super(openingThreshold, openingInterval, openingUnit, closingThreshold, closingInterval, closingUnit);
    }

    /**
     * Adds the listener; earlier ones keep hearing, since one breaker may sit in several composites.
     */
    public void setEventListener(final CircuitBreakEventListener circuitBreakEventListener) {
        addChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The new value is true when the breaker opened.
                circuitBreakEventListener.statusChanged(!(Boolean) evt.getNewValue());
            }
        });
    }
}
