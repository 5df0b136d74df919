/*
 * Samples OS load and JVM memory on a daemon timer and feeds the samples into a shared composite
 * breaker. That breaker is built from two threshold-count breakers, one per event type. The
 * constructor registers those breakers, and start() schedules the timer once. Each tick builds one
 * OS event and one memory event and passes both to fireEvents, which logs when the shared state
 * flips. getCircuitBreaker(name) adds per-file variants, each a copy of the shared composite plus
 * a manual breaker driven by an indicator file, cached by name. shutdown() cancels the timer and
 * shuts down those per-file composites.
 */
package com.aliyun.rapt.commons.circuitbreaker;

import com.aliyun.rapt.commons.circuitbreaker.breaker.CompositeCircuitBreaker;
import com.aliyun.rapt.commons.circuitbreaker.breaker.ManualCircuitBreaker;
import com.aliyun.rapt.commons.circuitbreaker.breaker.ThresholdEventCountCircuitBreaker;
import com.aliyun.rapt.commons.circuitbreaker.event.MemoryThresholdCircuitBreakerEvent;
import com.aliyun.rapt.commons.circuitbreaker.event.MemoryThresholdCircuitBreakerEventFactory;
import com.aliyun.rapt.commons.circuitbreaker.event.OsThresholdCircuitBreakerEvent;
import com.aliyun.rapt.commons.circuitbreaker.event.OsThresholdCircuitBreakerEventFactory;
import com.aliyun.rapt.commons.logger.SecurityLogManager;
import com.aliyun.security.shade.org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class CircuitBreakerMonitor {
    private static final Logger logger = SecurityLogManager.getLogger(CircuitBreakerMonitor.class);

    // Default OS threshold settings.
    private static final double DEFAULT_CPU_LOAD_THRESHOLD = 0.7;
    private static final double DEFAULT_OS_MEMORY_RATIO = 0.8;

    // Default JVM memory threshold settings.
    private static final double DEFAULT_HEAP_MEMORY_RATIO = 1;
    private static final double DEFAULT_NON_HEAP_MEMORY_RATIO = 0.8;

    // Default threshold count settings.
    private static final int DEFAULT_OPENING_TIMES = 9;
    private static final int DEFAULT_CLOSING_TIMES = 3;

    // Default intervalSeconds: 30s.
    private static final int DEFAULT_INTERVAL_SECONDS = 30;

    /**
     * Instance field, unlike the other defaults. The opening and closing windows of each threshold
     * breaker use it together with intervalSeconds.
     */
    private final TimeUnit DEFAULT_INTERVAL_TIME_UNIT = TimeUnit.SECONDS;

    // Default schedule settings.
    private static final long DEFAULT_SCHEDULE_DELAY_MS = 10 * 1000;
    /**
     * start() uses these when no delay or period was set: the first sample comes 10,000 ms after
     * start, then one every 3,000 ms.
     */
    private static final long DEFAULT_SCHEDULE_PERIOD_MS = 3 * 1000;

    /**
     * Last composite state seen by fireEvents, with true meaning closed. It is static, so every
     * monitor instance shares it, and it exists only so each flip is logged once.
     */
    private final static AtomicBoolean circuitBreakFlag = new AtomicBoolean(true);


    /**
     * Read when the threshold breakers are built, which happens once in the constructor.
     * setIntervalSeconds therefore only affects a monitor created after the call.
     */
    private static int intervalSeconds = DEFAULT_INTERVAL_SECONDS;
    /**
     * Null until a setter runs or start() fills in the default.
     */
    private Long scheduleDelayMs;
    private Long schedulePeriodMs;

    /**
     * Returned for a null or empty file name and polled by tryStart. Its two threshold children
     * also sit inside every per-file copy.
     */
    private final CompositeCircuitBreaker COMPOSITE_CIRCUIT_BREAKER = new CompositeCircuitBreaker();
    /**
     * Per-file composites keyed by indicator file name. Each holds the shared threshold breakers
     * plus one manual breaker.
     */
    private final ConcurrentHashMap<String, CompositeCircuitBreaker> circuitBreakerMap = new ConcurrentHashMap<String, CompositeCircuitBreaker>();
    private OsThresholdCircuitBreakerEventFactory osThresholdCircuitBreakerEventFactory = new OsThresholdCircuitBreakerEventFactory(DEFAULT_CPU_LOAD_THRESHOLD, DEFAULT_OS_MEMORY_RATIO);
    private MemoryThresholdCircuitBreakerEventFactory memoryThresholdCircuitBreakerEventFactory = new MemoryThresholdCircuitBreakerEventFactory(DEFAULT_HEAP_MEMORY_RATIO, DEFAULT_NON_HEAP_MEMORY_RATIO);
    /**
     * Makes start() schedule the timer at most once. It is never reset, so start() after
     * shutdown() schedules nothing.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private static volatile CircuitBreakerMonitor instance;
    private Timer scheduleEventTimer;

    /**
     * Package-private; other code goes through getInstance(). Registration puts the OS breaker
     * before the memory breaker.
     */
    CircuitBreakerMonitor() {
        registerThresholdEventCountCircuitBreakers();
    }

    /**
     * Double-checked lazy creation: the volatile field lets the unlocked null test see a fully
     * built instance, and the lock stops two threads from building two monitors.
     */
    public static CircuitBreakerMonitor getInstance() {
        if (instance == null) {
            synchronized (CircuitBreakerMonitor.class) {
                if (instance == null) {
                    instance = new CircuitBreakerMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before the first getInstance() to change the window. For example,
     * setIntervalSeconds(60) followed by getInstance() builds breakers with 60-second windows,
     * while the reverse order keeps 30.
     */
    static void setIntervalSeconds(int intervalSeconds) {
        CircuitBreakerMonitor.intervalSeconds = intervalSeconds;
    }

    private void registerThresholdEventCountCircuitBreakers() {
        registerThresholdEventCountCircuitBreaker(OsThresholdCircuitBreakerEvent.class);
        registerThresholdEventCountCircuitBreaker(MemoryThresholdCircuitBreakerEvent.class);
    }

    private void registerThresholdEventCountCircuitBreaker(Class<? extends ThresholdCircuitBreakerEvent> eventClass) {
        COMPOSITE_CIRCUIT_BREAKER.registerCircuitBreaker(buildThresholdEventCountCircuitBreaker(eventClass));
    }

    /**
     * With the defaults this builds a breaker fed by one event class, with an opening count of 9
     * and a closing count of 3, both over intervalSeconds seconds.
     */
    private ThresholdEventCountCircuitBreaker buildThresholdEventCountCircuitBreaker(Class<? extends ThresholdCircuitBreakerEvent> eventClass) {
        return ThresholdEventCountCircuitBreaker.builder()
                .setValueType(eventClass)
                .setOpeningEventTimes(DEFAULT_OPENING_TIMES)
                .setOpeningInterval(intervalSeconds)
                .setOpeningUnit(DEFAULT_INTERVAL_TIME_UNIT)
                .setClosingEventTimes(DEFAULT_CLOSING_TIMES)
                .setClosingInterval(intervalSeconds)
                .setClosingUnit(DEFAULT_INTERVAL_TIME_UNIT)
                .build();
    }

    /**
     * The returned flag is the shared composite's state after each event is routed to the children
     * whose value class matches it. compareAndSet(!flag, flag) succeeds only when the stored flag
     * differs, so an unchanged state logs nothing at info level.
     */
    private void fireEvents(List<CircuitBreakerEvent> events) {
        boolean flag = COMPOSITE_CIRCUIT_BREAKER.incrementAndCheckState(events);
        logger.debug("Circuit Breaker check event: {}, {}", events.size(), flag);

        if (circuitBreakFlag.compareAndSet(!flag, flag))
            logger.info("Circuit Breaker switch status: {}", flag ? "true" : "false");
    }

    /**
     * Schedule a thread to fire event.
     */
    private void scheduleEventFiring() {
        // A daemon timer, so it does not keep the JVM alive. Its single thread runs each tick in
        // turn.
        scheduleEventTimer = new Timer("Circuit-Breaker", true);
        scheduleEventTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A new list is built per tick, so samples never carry over between ticks.
                List<CircuitBreakerEvent> circuitBreakerEvents = new ArrayList<CircuitBreakerEvent>();
                circuitBreakerEvents.add(osThresholdCircuitBreakerEventFactory.createEvent());
                circuitBreakerEvents.add(memoryThresholdCircuitBreakerEventFactory.createEvent());

                fireEvents(circuitBreakerEvents);
            }
        }, scheduleDelayMs, schedulePeriodMs);
    }

    public void start() {
        if (isStarted.compareAndSet(false, true)) {
            // Pins any unset delay and period to the defaults before scheduling. Setters called
            // later do not reschedule the running timer.
            scheduleDelayMs = getScheduleDelayMs();
            schedulePeriodMs = getSchedulePeriodMs();
            scheduleEventFiring();
        }
    }

    /**
     * Starts the monitor, waiting up to ten seconds for the shared breaker to be closed.
     *
     * @throws TimeoutException when the shared breaker stays open past the wait
     */
    public void tryStart() throws TimeoutException {
        tryStart(10 * 1000);
    }

    @Deprecated
    public void tryStart(long waitMs) throws TimeoutException {
        // The deadline is checked before each start(), so a negative wait throws without starting
        // anything. The loop calls start() repeatedly, but only the first call schedules, and it
        // exits once the shared breaker reports closed.
        long timeout = waitMs + System.currentTimeMillis();
        do {
            if (timeout < System.currentTimeMillis()) {
                throw new TimeoutException();
            }

            start();
        } while (COMPOSITE_CIRCUIT_BREAKER.isOpen());
    }

    /**
     * 一直循环判定的线程，手动停止。
     */
    public void  shutdown() {
        // Null before start(). Only the per-file copies are shut down here, which stops their file
        // watchers; the shared composite is left as is.
        if(scheduleEventTimer != null) {
            scheduleEventTimer.cancel();
        }
        for (CompositeCircuitBreaker cb : circuitBreakerMap.values()) {
            cb.shutdown();
        }
    }

    public CompositeCircuitBreaker getCircuitBreaker() {
        return COMPOSITE_CIRCUIT_BREAKER;
    }

    /**
     * A null or empty name gives the shared breaker. Otherwise the lock-free lookup serves the
     * common case. The second lookup under the class lock stops two callers from creating two
     * manual breakers and watchers for the same name.
     */
    public CompositeCircuitBreaker getCircuitBreaker(final String indicatorFileName) {
        if (indicatorFileName == null || indicatorFileName.isEmpty()) {
            return COMPOSITE_CIRCUIT_BREAKER;
        }

        if (circuitBreakerMap.containsKey(indicatorFileName)) {
            return circuitBreakerMap.get(indicatorFileName);
        }

        synchronized (CircuitBreakerMonitor.class) {
            if (circuitBreakerMap.containsKey(indicatorFileName)) {
                return circuitBreakerMap.get(indicatorFileName);
            }
            ManualCircuitBreaker manualCircuitBreaker; // 手动创建的跳闸机制
            try {
                manualCircuitBreaker = new ManualCircuitBreaker(indicatorFileName);
            } catch (IOException e) {
                logger.warn("can not create manual circuit breaker for indicator file: {}", indicatorFileName);
                return COMPOSITE_CIRCUIT_BREAKER;
            }

            // The clone holds the same threshold breaker objects, so timer samples drive it too.
            // Registering them again adds the clone's status manager to their listeners.
            CompositeCircuitBreaker compositeCircuitBreaker = COMPOSITE_CIRCUIT_BREAKER.clone();
            compositeCircuitBreaker.registerCircuitBreaker(manualCircuitBreaker);
            // Cached only after the manual breaker is registered, so a lookup never returns a copy
            // without it.
            circuitBreakerMap.put(indicatorFileName, compositeCircuitBreaker);
            return compositeCircuitBreaker;
        }
    }

    /**
     * The value set, else the default that start() uses.
     */
    public long getScheduleDelayMs() {
        return scheduleDelayMs == null ? DEFAULT_SCHEDULE_DELAY_MS : scheduleDelayMs;
    }

    public void setScheduleDelayMs(long scheduleDelayMs) {
        this.scheduleDelayMs = scheduleDelayMs;
    }

    /**
     * The value set, else the default that start() uses.
     */
    public long getSchedulePeriodMs() {
        return schedulePeriodMs == null ? DEFAULT_SCHEDULE_PERIOD_MS : schedulePeriodMs;
    }

    public void setSchedulePeriodMs(long schedulePeriodMs) {
        this.schedulePeriodMs = schedulePeriodMs;
    }

    public static class CircuitBreakingException extends RuntimeException {
        private final static long serialVersionUID = 1408176654686913340L;

        public CircuitBreakingException() {
            super();
        }

        public CircuitBreakingException(String message, Throwable cause) {
            super(message, cause);
        }

        public CircuitBreakingException(String message) {
            super(message);
        }

        public CircuitBreakingException(Throwable cause) {
            super(cause);
        }
    }
}
