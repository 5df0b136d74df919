/*
 * Tests breakers driven by indicator files in the monitor's directory. The monitor's per-name
 * breaker must open when its file says manual-breaker=true, leave the shared breaker closed and
 * stop following the file after shutdown. A ManualCircuitBreaker must ignore other files and
 * follow its own file through writes and deletion. Waits poll up to 5 seconds; checks that nothing
 * changed sleep 300 ms.
 */
package com.aliyun.rapt.commons.circuitbreaker;

import com.aliyun.rapt.commons.circuitbreaker.breaker.CompositeCircuitBreaker;
import com.aliyun.rapt.commons.circuitbreaker.breaker.ManualCircuitBreaker;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Writes indicator files under /opt/aliyun-security, and removes them and, if it made it, the directory.
 */
public class IndicatorFileTest {
    private static final Path DIR = Paths.get(ManualCircuitBreaker.INDICATOR_DIR);
    private static final Path FILE = DIR.resolve("indicator-test.properties");
    private static final Path OTHER = DIR.resolve("other-indicator-test.properties");
    private static boolean madeDir;

    @BeforeClass
    public static void makeDir() throws Exception {
        // Records whether the directory was absent, so that removeDir deletes only a directory
        // this test made.
        madeDir = !Files.isDirectory(DIR);
        Files.createDirectories(DIR);
    }

    @After
    public void removeFiles() throws Exception {
        // deleteIfExists is used because a test may already have deleted the file itself.
        Files.deleteIfExists(FILE);
        Files.deleteIfExists(OTHER);
    }

    @AfterClass
    public static void removeDir() throws Exception {
        if (madeDir) {
            // Files.delete throws if the directory is not empty, which is why removeFiles runs
            // after each test.
            Files.delete(DIR);
        }
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Polls the condition every 20 ms and fails with "timed out" once 5 seconds have passed.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void monitorGivesEachIndicatorFileOneBreakerOnTopOfTheSharedOne() throws Exception {
        CircuitBreakerMonitor monitor = new CircuitBreakerMonitor();
        CompositeCircuitBreaker breaker = monitor.getCircuitBreaker(FILE.getFileName().toString());
        // The same name gives the same breaker, while null and "" both give the shared one.
        assertSame(breaker, monitor.getCircuitBreaker(FILE.getFileName().toString()));
        assertSame(monitor.getCircuitBreaker(), monitor.getCircuitBreaker(null));
        assertSame(monitor.getCircuitBreaker(), monitor.getCircuitBreaker(""));
        assertTrue(breaker.isClosed());

        write(FILE, "manual-breaker=true");
        await(breaker::isOpen);
        // The file opens only its own breaker; the shared one stays closed.
        assertTrue(monitor.getCircuitBreaker().isClosed());

        monitor.shutdown();
        // After shutdown, writing false must leave the breaker open, so the file is no longer
        // watched.
        write(FILE, "manual-breaker=false");
        Thread.sleep(300);
        assertTrue("watcher still running after shutdown", breaker.isOpen());
    }

    @Test
    public void manualBreakerFollowsOnlyItsOwnFile() throws Exception {
        write(FILE, "manual-breaker=true");
        ManualCircuitBreaker breaker = new ManualCircuitBreaker(FILE.getFileName().toString());
        try {
            // The file was written before construction, so the breaker is open at once with no
            // wait.
            assertTrue(breaker.isOpen());

            // Writing and then deleting another file in the same directory must not change this
            // breaker.
            write(OTHER, "manual-breaker=false");
            Files.delete(OTHER);
            Thread.sleep(300);
            assertTrue("another file changed it", breaker.isOpen());

            write(FILE, "manual-breaker=false");
            await(breaker::isClosed);
            // The test expects the value TRUE, in upper case, to open the breaker too.
            write(FILE, "manual-breaker=TRUE");
            await(breaker::isOpen);
            // Deleting the file closes the breaker again.
            Files.delete(FILE);
            await(breaker::isClosed);
        } finally {
            breaker.shutdown();
        }
    }
}
