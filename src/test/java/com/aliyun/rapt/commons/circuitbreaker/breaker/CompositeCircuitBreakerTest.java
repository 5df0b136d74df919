/*
 * Tests CompositeCircuitBreaker with ThresholdEventCountCircuitBreaker members. A member counts
 * only events of its own value type, and only those that exceed their threshold. Enough of them
 * open the composite, a clone taken earlier and the listener. open and close must reach every
 * member, and the builder must refuse a count or interval of zero.
 */
package com.aliyun.rapt.commons.circuitbreaker.breaker;

import com.aliyun.rapt.commons.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.aliyun.rapt.commons.circuitbreaker.event.EventFactory;
import com.aliyun.rapt.commons.circuitbreaker.event.MemoryThresholdCircuitBreakerEvent;
import com.aliyun.rapt.commons.circuitbreaker.event.MemoryThresholdCircuitBreakerEventFactory;
import com.aliyun.rapt.commons.circuitbreaker.event.OsThresholdCircuitBreakerEvent;
import com.aliyun.rapt.commons.circuitbreaker.event.OsThresholdCircuitBreakerEventFactory;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CompositeCircuitBreakerTest {

    /**
     * Intervals are in minutes, so no counting window runs out during a test, and a single event
     * inside the closing window is enough to close the breaker.
     */
    private static ThresholdEventCountCircuitBreaker build(Class<? extends ThresholdCircuitBreakerEvent> type,
                                                           int openingTimes, long interval) {
        return ThresholdEventCountCircuitBreaker.builder()
                .setValueType(type)
                .setOpeningEventTimes(openingTimes)
                .setOpeningInterval(interval)
                .setOpeningUnit(TimeUnit.MINUTES)
                .setClosingEventTimes(1)
                .setClosingInterval(interval)
                .setClosingUnit(TimeUnit.MINUTES)
                .build();
    }

    /**
     * Each call to createEvent makes one sample, so a list holds three separate events from the
     * same factory.
     */
    private static List<ThresholdCircuitBreakerEvent> threeEvents(EventFactory<?> factory) {
        return Arrays.asList(factory.createEvent(), factory.createEvent(), factory.createEvent());
    }

    @Test
    public void exceedingEventsOpenTheCompositeItsEarlierCloneAndItsListener() {
        CompositeCircuitBreaker composite = new CompositeCircuitBreaker();
        composite.registerCircuitBreaker(build(MemoryThresholdCircuitBreakerEvent.class, 2, 1));
        // The clone is taken before any events or listener, yet the test expects it to open along
        // with the composite.
        CompositeCircuitBreaker clone = composite.clone();
        final List<Boolean> heard = new ArrayList<Boolean>();
        // Records each statusChanged value; false means the breaker opened.
        composite.setEventListener(heard::add);

        // Other event type, exceeding: ignored.
        assertTrue(composite.incrementAndCheckState(threeEvents(new OsThresholdCircuitBreakerEventFactory(0, 1e-9))));
        // Right type, not exceeding: counts 0.
        assertTrue(composite.incrementAndCheckState(threeEvents(new MemoryThresholdCircuitBreakerEventFactory(2, 2))));
        // Neither the other type's events nor non-exceeding ones changed the state, so the
        // listener heard nothing.
        assertTrue(heard.isEmpty());

        // Three exceeding events are more than the opening count of 2.
        assertFalse(composite.incrementAndCheckState(threeEvents(new MemoryThresholdCircuitBreakerEventFactory(0, 0))));
        assertTrue(composite.isOpen());
        assertTrue(clone.isOpen());
        // Exactly one notification, false, because the composite opened once.
        assertEquals(Collections.singletonList(false), heard);
    }

    @Test
    public void openAndCloseReachEveryMember() {
        ThresholdEventCountCircuitBreaker os = build(OsThresholdCircuitBreakerEvent.class, 1, 1);
        ThresholdEventCountCircuitBreaker memory = build(MemoryThresholdCircuitBreakerEvent.class, 1, 1);
        CompositeCircuitBreaker composite = new CompositeCircuitBreaker();
        composite.registerCircuitBreaker(os);
        composite.registerCircuitBreaker(memory);

        // open and close on the composite must reach each registered member, not only the
        // composite's own state.
        composite.open();
        assertTrue(composite.isOpen() && os.isOpen() && memory.isOpen());
        composite.close();
        assertTrue(composite.isClosed() && os.isClosed() && memory.isClosed());
    }

    @Test
    public void builderRefusesZeroCountOrInterval() {
        // A zero opening count must make the builder throw IllegalArgumentException.
        try {
            build(OsThresholdCircuitBreakerEvent.class, 0, 1);
            fail("count 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A zero interval is refused the same way, even when the count is valid.
            build(OsThresholdCircuitBreakerEvent.class, 1, 0);
            fail("interval 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
