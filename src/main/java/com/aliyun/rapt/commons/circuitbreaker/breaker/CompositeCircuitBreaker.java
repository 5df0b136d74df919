/*
 * Combines child breakers into one state: it is closed only while every child reports closed, and
 * it opens as soon as any child reports open. Each registered child gets the inner statusManager
 * as its listener. A child's state change therefore calls refreshState, which recomputes the
 * combined state and tells this breaker's own listener only when it flips. incrementAndCheckState
 * routes each increment to the children whose value class accepts it and returns the combined
 * state. clone builds a new composite over the same child objects.
 */
package com.aliyun.rapt.commons.circuitbreaker.breaker;

import com.aliyun.rapt.commons.circuitbreaker.CircuitBreakEventListener;
import com.aliyun.rapt.commons.circuitbreaker.CircuitBreaker;
import com.aliyun.rapt.commons.logger.SecurityLogManager;
import com.aliyun.security.shade.org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CompositeCircuitBreaker implements CircuitBreaker<List> {
    private static final Logger logger = SecurityLogManager.getLogger(CompositeCircuitBreaker.class);

    /**
     * Children in registration order. clone does not copy them; it registers the same objects into
     * a new list.
     */
    private final List<CircuitBreaker<?>> circuitBreakers;

    public CompositeCircuitBreaker() {
        circuitBreakers = new ArrayList<CircuitBreaker<?>>();
    }

    /**
     * True means closed. It starts closed, which is also the result for a composite with no
     * children.
     */
    private final AtomicBoolean globalState = new AtomicBoolean(true);
    /**
     * Outer listener, told the new value on each flip of globalState.
     */
    private CircuitBreakEventListener eventListener;

    private final CircuitBreakEventListener statusManager = new CircuitBreakEventListener() {
        @Override
        public void statusChanged(boolean status) {
            // 里面所有都是closed才属于closed.
            // 其中有一个是opened 就是属于opened.
            refreshState();
        }
    };

    /**
     * Stops at the first child whose checkState is false. Example: children reporting true and
     * false give false. If globalState was true, the swap succeeds and the listener hears false; a
     * second call with the same children changes nothing and stays silent.
     */
    public void refreshState() {
        boolean result = true;
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            if (!circuitBreaker.checkState()) {
                result = false;
                break;
            }
        }

        if (globalState.compareAndSet(!result, result)) {
            notifyStateChange();
        }
    }

    private void notifyStateChange() {
        if (eventListener != null) {
            eventListener.statusChanged(globalState.get());
        }
    }

    /**
     * The listener is attached before the child joins the list, so later changes reach
     * refreshState. refreshState runs at once, so a child that is already open opens the composite
     * now.
     */
    public void registerCircuitBreaker(CircuitBreaker circuitBreaker) {
        circuitBreaker.setEventListener(statusManager);

        circuitBreakers.add(circuitBreaker);
        refreshState();
    }

    @Override
    public boolean isOpen() {
        return !globalState.get();
    }

    @Override
    public boolean isClosed() {
        return globalState.get();
    }

    @Override
    public boolean checkState() {
        return globalState.get();
    }

    /**
     * Children are closed first. Their notifications may already have flipped globalState through
     * refreshState, in which case the swap here fails and no second notification is sent.
     */
    @Override
    public void close() {
        for (CircuitBreaker<?> circuitBreaker : circuitBreakers) {
            circuitBreaker.close();
        }

        if (globalState.compareAndSet(false, true)) {
            notifyStateChange();
        }
    }

    /**
     * Same order as close(). The final swap covers children whose change did not reach
     * refreshState.
     */
    @Override
    public void open() {
        for (CircuitBreaker<?> circuitBreaker : circuitBreakers) {
            circuitBreaker.open();
        }

        if (globalState.compareAndSet(true, false)) {
            notifyStateChange();
        }
    }

    /**
     * Each increment goes to every child it is an instance of the value class of. For example, a
     * memory event reaches only the memory threshold child, and a manual child, whose value class
     * is String, receives none. The result is read, not recomputed, so it reflects only changes
     * that children reported through statusManager.
     */
    @Override
    public boolean incrementAndCheckState(List increments) {
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            for (Object increment : increments) {
                if (!circuitBreaker.getValueClass().isInstance(increment)) {
                    continue;
                }

                circuitBreaker.incrementAndCheckState(increment);
            }
        }

        return globalState.get();
    }

    /**
     * Object accepts any increment, so a composite nested inside another composite receives every
     * increment.
     */
    @Override
    public Class getValueClass() {
        return Object.class;
    }

    /**
     * The copy shares its children, so increments given to either composite move the same
     * counters. The outer listener is not copied, and the copy's state comes from refreshState
     * during registration.
     */
    @Override
    public CompositeCircuitBreaker clone() {
        CompositeCircuitBreaker clone = new CompositeCircuitBreaker();
        for (CircuitBreaker<?> circuitBreaker : circuitBreakers) {
            clone.registerCircuitBreaker(circuitBreaker);
        }
        return clone;
    }

    @Override
    public void setEventListener(
            CircuitBreakEventListener circuitBreakEventListener) {
        this.eventListener = circuitBreakEventListener;
    }

    @Override
    public void shutdown() {
        for (CircuitBreaker<?> circuitBreaker : circuitBreakers) {
            circuitBreaker.shutdown();
        }
    }
}
