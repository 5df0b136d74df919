/*
 * Tests CircuitBreakerMonitor by registering a recording member in the shared composite. The first
 * test checks that tryStart returns within a second and that sampling every 20 ms feeds both OS
 * and memory threshold events to the members. The second test forces the shared breaker open and
 * expects tryStart(200) to throw TimeoutException only after the full timeout.
 */
package com.aliyun.rapt.commons.circuitbreaker;

import com.aliyun.rapt.commons.circuitbreaker.event.MemoryThresholdCircuitBreakerEvent;
import com.aliyun.rapt.commons.circuitbreaker.event.OsThresholdCircuitBreakerEvent;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CircuitBreakerMonitorTest {

    /** A closed member of the shared composite that keeps every increment it is given. */
    private static class RecordingCircuitBreaker implements CircuitBreaker<Object> {
        /**
         * The monitor's sampling thread adds to this list while the test thread counts it and
         * prints it.
         */
        final List<Object> increments = new CopyOnWriteArrayList<Object>();

        public boolean isOpen() { return false; }
        public boolean isClosed() { return true; }
        public boolean checkState() { return true; }
        public void open() { }
        public void close() { }
        public Class<Object> getValueClass() { return Object.class; }
        public void setEventListener(CircuitBreakEventListener listener) { }
        public void shutdown() { }

        /**
         * Returning true keeps this member from ever holding the composite open.
         */
        public boolean incrementAndCheckState(Object increment) {
            increments.add(increment);
            return true;
        }

        int count(Class<?> type) {
            int count = 0;
            for (Object increment : increments) {
                count += type.isInstance(increment) ? 1 : 0;
            }
            return count;
        }
    }

    @Test
    public void tryStartReturnsAtOnceAndEachPeriodFeedsBothEventTypes() throws Exception {
        CircuitBreakerMonitor monitor = new CircuitBreakerMonitor();
        RecordingCircuitBreaker recorder = new RecordingCircuitBreaker();
        monitor.getCircuitBreaker().registerCircuitBreaker(recorder);
        // A zero delay and a 20 ms period make three samples of each type due long before the 5
        // second deadline.
        monitor.setScheduleDelayMs(0);
        monitor.setSchedulePeriodMs(20);
        try {
            long begin = System.currentTimeMillis();
            monitor.tryStart();
            // Less than a second shows that tryStart does not wait for the sampling to happen.
            assertTrue(System.currentTimeMillis() - begin < 1000);
            long deadline = begin + 5000;
            while (recorder.count(OsThresholdCircuitBreakerEvent.class) < 3
                    || recorder.count(MemoryThresholdCircuitBreakerEvent.class) < 3) {
                assertTrue("no samples: " + recorder.increments, System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
        } finally {
            // Shutdown in finally stops the sampling thread even when an assertion fails.
            monitor.shutdown();
        }
    }

    @Test
    public void tryStartTimesOutWhileTheSharedBreakerStaysOpen() {
        CircuitBreakerMonitor monitor = new CircuitBreakerMonitor();
        // The breaker is opened before tryStart, which then waits until it closes.
        monitor.getCircuitBreaker().open();
        long begin = System.currentTimeMillis();
        try {
            monitor.tryStart(200);
            fail("tryStart returned while open");
        } catch (TimeoutException expected) {
            // An elapsed time of at least 200 ms shows that the whole timeout passed before the
            // exception.
            assertTrue(System.currentTimeMillis() - begin >= 200);
        } finally {
            monitor.shutdown();
        }
    }
}
