package com.aliyun.rapt.commons.circuitbreaker;

/**
 * A breaker that is closed while security checks run and open while they are skipped.
 *
 * @param <T> the type of increment the breaker counts
 */
public interface CircuitBreaker<T> {
    boolean isOpen();

    boolean isClosed();

    /**
     * @return true when closed
     */
    boolean checkState();

    void open();

    void close();

    /**
     * @return true when closed after the increment
     */
    boolean incrementAndCheckState(T increment);

    /**
     * Composites pass an increment only to members whose value class accepts it.
     */
    Class<? extends T> getValueClass();

    void setEventListener(CircuitBreakEventListener circuitBreakEventListener);

    void shutdown();
}
