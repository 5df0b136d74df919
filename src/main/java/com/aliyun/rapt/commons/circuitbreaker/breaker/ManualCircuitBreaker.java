/*
 * Holds an on/off state driven by a properties file in a fixed directory. The breaker opens when
 * the file sets manual-breaker to true, ignoring case, and closes otherwise or when the file is
 * deleted. The constructor reads the file once if it is present, then starts a directory watcher.
 * Create and modify events from the watcher re-read the file, and delete events close the breaker.
 * open and close report to the listener only on an actual change, and incrementAndCheckState
 * ignores its input and returns the current state.
 */
package com.aliyun.rapt.commons.circuitbreaker.breaker;

import com.aliyun.rapt.commons.circuitbreaker.CircuitBreakEventListener;
import com.aliyun.rapt.commons.circuitbreaker.CircuitBreaker;
import com.aliyun.rapt.commons.logger.SecurityLogManager;
import com.aliyun.rapt.commons.utils.watchers.FileWatchEventListener;
import com.aliyun.rapt.commons.utils.watchers.FileWatcher;
import com.aliyun.rapt.commons.utils.watchers.FileWatcherHelper;
import com.aliyun.security.shade.org.apache.logging.log4j.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManualCircuitBreaker implements CircuitBreaker<String> {
    private static final Logger logger = SecurityLogManager.getLogger(ManualCircuitBreaker.class);

    /**
     * Every indicator file name is resolved inside this directory. The watcher observes the whole
     * directory rather than the single file.
     */
    public static final String INDICATOR_DIR = "/opt/aliyun-security";

    private FileWatcher watcher;
    private Path indicatorPath;

    /**
     * True means closed. The breaker starts closed until the file says otherwise.
     */
    private AtomicBoolean state = new AtomicBoolean(true);
    private CircuitBreakEventListener listener;

    /**
     * The state is set before the watcher starts and while no listener is attached, so this first
     * read notifies no one. An IOException from the watcher setup reaches the caller.
     */
    public ManualCircuitBreaker(String indicatorFile) throws IOException {
        this.indicatorPath = Paths.get(INDICATOR_DIR, indicatorFile);

        if (Files.exists(indicatorPath) && Files.isReadable(indicatorPath)) {
            setStateByProperties();
        }

        createFileWatcher();
    }

    /**
     * Returns null when the file is missing or unreadable. A read failure is swallowed and yields
     * whatever was loaded, possibly an empty set, which setStateByProperties treats as closed.
     */
    private Properties getCircuitBreakProperty() {
        Properties properties = null;
        if (Files.exists(indicatorPath) && Files.isReadable(indicatorPath)) {
            try {
                properties = new Properties();
                try (FileInputStream in = new FileInputStream(indicatorPath.toFile())) {
                    properties.load(in);
                }
            } catch (IOException ignored) {

            }
        }
        return properties;
    }

    /**
     * Example: a file holding manual-breaker=TRUE opens the breaker. manual-breaker=yes, a file
     * without the key, or a null result closes it.
     */
    private void setStateByProperties() {
        Properties properties = getCircuitBreakProperty();

        if (properties != null &&
                properties.getProperty("manual-breaker", "false").equalsIgnoreCase("true")) {
            logger.info("Manual circuit breaker is opened, skipping security check");
            open();
        } else {
            logger.info("Manual circuit breaker is closed, activating security check");
            close();
        }
    }

    @Override
    public boolean isOpen() {
        return !state.get();
    }

    @Override
    public boolean isClosed() {
        return state.get();
    }

    @Override
    public boolean checkState() {
        return state.get();
    }

    @Override
    public void close() {
        // The swap makes repeated closes silent; the listener hears true only on the
        // open-to-closed change.
        if (state.compareAndSet(false, true)) {
            if (listener != null) {
                listener.statusChanged(checkState());
            }
        }
    }

    @Override
    public void open() {
        // Likewise, opening notifies only once, with false.
        if (state.compareAndSet(true, false)) {
            if (listener != null) {
                listener.statusChanged(checkState());
            }
        }
    }

    /**
     * The increment is not used; the state changes only through the file or through open and
     * close.
     */
    @Override
    public boolean incrementAndCheckState(String increment) {
        return checkState();
    }

    private void createFileWatcher() throws IOException {
        watcher = new FileWatcher(
                Paths.get(INDICATOR_DIR),
                false,
                false,
                true,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads from this factory are daemons, so they do not keep the JVM
                        // alive.
                        Thread t = new Thread(r);
                        t.setName("watcher for circuit breaker");
                        t.setDaemon(true);
                        return t;
                    }
                });

        watcher.registerListener(new FileWatchEventListener() {
            public void onDeleteEvent(WatchKey watchKey, WatchEvent event) {
                handleDelete(watchKey, event);
            }

            public void onModifyEvent(WatchKey watchKey, WatchEvent event) {
                handleContentChange(watchKey, event);
            }

            public void onCreateEvent(WatchKey watchKey, WatchEvent event) {
                handleContentChange(watchKey, event);
            }

            // Events for other files in the directory are ignored. If the file is gone or
            // unreadable by the time the event is handled, the current state is kept rather than
            // closing.
            private void handleContentChange(WatchKey watchKey, WatchEvent event) {
                Path path = FileWatcherHelper.resolvePath(watchKey, event);
                if (!Objects.equals(path, indicatorPath)) {
                    return;
                }

                if (!Files.exists(indicatorPath) || !Files.isReadable(indicatorPath)) {
                    return;
                }

                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE ||
                        event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                    setStateByProperties();
                }
            }

            // Only deleting this exact file closes the breaker; deleting other files in the
            // directory changes nothing.
            private void handleDelete(WatchKey watchKey, WatchEvent event) {
                Path path = FileWatcherHelper.resolvePath(watchKey, event);
                if (!Objects.equals(path, indicatorPath)) {
                    return;
                }

                if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                    logger.info("Manual circuit breaker is closed, activating security check");
                    close();
                }
            }
        });

        watcher.start();
    }

    @Override
    public Class<? extends String> getValueClass() {
        return String.class;
    }

    @Override
    public void setEventListener(CircuitBreakEventListener circuitBreakEventListener) {
        this.listener = circuitBreakEventListener;
    }

    /**
     * A failure to stop the watcher is ignored, so shutdown never throws it.
     */
    @Override
    public void shutdown() {
        try {
            watcher.stop();
        } catch (IOException ignored) { }
    }
}
