import com.aliyun.rapt.commons.circuitbreaker.CircuitBreakerMonitor;
import com.aliyun.rapt.commons.circuitbreaker.breaker.CompositeCircuitBreaker;

/**
 * Prints once a second whether security checks run for an indicator file.
 * Arguments: indicator file name under /opt/aliyun-security, seconds to run.
 */
public class CircuitBreakerExample {
    public static void main(String[] args) throws InterruptedException {
        String name = args[0];
        int seconds = Integer.parseInt(args[1]);

        CircuitBreakerMonitor monitor = CircuitBreakerMonitor.getInstance();
        monitor.setScheduleDelayMs(500);
        monitor.setSchedulePeriodMs(1000);
        monitor.start();

        CompositeCircuitBreaker breaker = monitor.getCircuitBreaker(name);
        for (int i = 1; i <= seconds; i++) {
            System.out.println(i + "s " + name + ": "
                    + (breaker.isClosed() ? "security checks run" : "security checks skipped"));
            Thread.sleep(1000);
        }
        monitor.shutdown();
    }
}
