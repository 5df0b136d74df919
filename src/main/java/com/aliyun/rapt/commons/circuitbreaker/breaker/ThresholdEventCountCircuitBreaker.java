/*
 * Adapts a counting breaker to threshold events of one class. Each matching event becomes an
 * increment of 1 when it exceeds its threshold and 0 when it does not, and events of other classes
 * change nothing. The Builder checks the counts, intervals and units, then passes them to the
 * wrapped EventCountCircuitBreaker. State queries, open and close forward to that wrapped breaker,
 * and setEventListener hands the listener to it.
 */
package com.aliyun.rapt.commons.circuitbreaker.breaker;

import com.aliyun.rapt.commons.circuitbreaker.CircuitBreakEventListener;
import com.aliyun.rapt.commons.circuitbreaker.CircuitBreaker;
import com.aliyun.rapt.commons.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.aliyun.rapt.commons.circuitbreaker.util.AssertUtil;

import java.util.concurrent.TimeUnit;

public class ThresholdEventCountCircuitBreaker<T extends ThresholdCircuitBreakerEvent> implements CircuitBreaker<T> {
    private CircuitBreakEventListener listener;

    /**
     * Holds the counts and the open or closed state; this class keeps neither.
     */
    private final EventCountCircuitBreaker circuitBreaker;
    /**
     * Value class reported to CompositeCircuitBreaker, which uses it to pick which increments
     * reach this breaker.
     */
    private final Class<T> eventType;

    private ThresholdEventCountCircuitBreaker(EventCountCircuitBreaker circuitBreaker, Class<T> eventType) {
        this.circuitBreaker = circuitBreaker;
        this.eventType = eventType;
    }

    /**
     * build() checks that the counts and intervals are above 0 and that the units are non-null, so
     * all six must be set. The value type is not checked.
     */
    public static class Builder {
        private int openingEventTimes;
        private int closingEventTimes;
        private long openingInterval;
        private long closingInterval;
        private TimeUnit openingUnit;
        private TimeUnit closingUnit;
        private Class<? extends ThresholdCircuitBreakerEvent> valueType;

        public Builder setOpeningEventTimes(int openingEventTimes) {
            this.openingEventTimes = openingEventTimes;
            return this;
        }

        public Builder setClosingEventTimes(int closingEventTimes) {
            this.closingEventTimes = closingEventTimes;
            return this;
        }

        public Builder setOpeningInterval(long openingInterval) {
            this.openingInterval = openingInterval;
            return this;
        }

        public Builder setClosingInterval(long closingInterval) {
            this.closingInterval = closingInterval;
            return this;
        }

        public Builder setValueType(Class<? extends ThresholdCircuitBreakerEvent> valueType) {
            this.valueType = valueType;
            return this;
        }

        public Builder setOpeningUnit(TimeUnit openingUnit) {
            this.openingUnit = openingUnit;
            return this;
        }

        public Builder setClosingUnit(TimeUnit closingUnit) {
            this.closingUnit = closingUnit;
            return this;
        }

        /**
         * Arguments go to the wrapped breaker as opening count, interval and unit, then closing
         * count, interval and unit. The monitor's defaults give 9, 30, SECONDS, 3, 30, SECONDS.
         */
        public ThresholdEventCountCircuitBreaker build() {
            AssertUtil.checkArgument(openingEventTimes > 0);
            AssertUtil.checkArgument(closingEventTimes > 0);
            AssertUtil.checkArgument(openingInterval > 0);
            AssertUtil.checkArgument(closingInterval > 0);
            final EventCountCircuitBreaker eventCountCircuitBreaker = new EventCountCircuitBreaker(
                    openingEventTimes,
                    openingInterval,
                    AssertUtil.notNull(openingUnit),
                    closingEventTimes,
                    closingInterval,
                    AssertUtil.notNull(closingUnit));
            return new ThresholdEventCountCircuitBreaker(eventCountCircuitBreaker, valueType);
        }
    }

    @Override
    public boolean isOpen() {
        return circuitBreaker.isOpen();
    }

    @Override
    public boolean isClosed() {
        return circuitBreaker.isClosed();
    }

    @Override
    public boolean checkState() {
        return circuitBreaker.checkState();
    }

    /**
     * The wrapped breaker is closed first, so the listener, when one is held, receives the
     * resulting state.
     */
    @Override
    public void close() {
        circuitBreaker.close();

        if (listener != null) {
            listener.statusChanged(checkState());
        }
    }

    @Override
    public void open() {
        circuitBreaker.open();

        if (listener != null) {
            listener.statusChanged(checkState());
        }
    }

    /**
     * Example: an OS event whose exceedThreshold() is true adds 1, and one below its threshold
     * adds 0. The returned value is isClosed() read after the increment, not the wrapped call's
     * result.
     */
    @Override
    public boolean incrementAndCheckState(T increment) {
        if (eventType.isInstance(increment)) {
            circuitBreaker.incrementAndCheckState(increment.exceedThreshold() ? 1 : 0);
        }
        return isClosed();
    }

    @Override
    public Class<T> getValueClass() {
        return eventType;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The listener goes to the wrapped breaker, so it is told of changes the wrapped breaker
     * reports. The listener field here is left as it was.
     */
    @Override
    public void setEventListener(CircuitBreakEventListener circuitBreakEventListener) {
        circuitBreaker.setEventListener(circuitBreakEventListener);
    }

    /**
     * Nothing to release: this breaker starts no thread and opens no file.
     */
    @Override
    public void shutdown() {
        // do nothing
    }
}
