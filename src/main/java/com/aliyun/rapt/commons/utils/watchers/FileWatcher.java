/*
 * Watches a directory tree with one WatchService for create, modify and delete events. The
 * constructor registers the directory, or each directory in the tree as it is at that moment.
 * start runs watch on a thread from the given factory: it blocks on take, hands each event to
 * every listener through dispatch, then resets the key. stop closes the service, and the
 * ClosedWatchServiceException that take then throws ends the loop. Listeners can be added from any
 * thread, before or after start.
 */
package com.aliyun.rapt.commons.utils.watchers;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;

/**
 * Watches a directory for created, modified and deleted entries on one thread, and tells each
 * registered listener.
 */
public class FileWatcher {
    /**
     * WatchService also delivers OVERFLOW events, but none of dispatch's branches match that kind,
     * so they reach no listener.
     */
    private static final WatchEvent.Kind<?>[] KINDS = {StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE};

    private final WatchService watchService;
    private final boolean daemon;
    private final ThreadFactory threadFactory;
    /**
     * Copy-on-write lets registerListener run while the watching thread iterates in dispatch, with
     * no lock and no ConcurrentModificationException.
     */
    private final List<FileWatchEventListener> listeners = new CopyOnWriteArrayList<FileWatchEventListener>();

    /**
     * @param dir             the directory to watch
     * @param recursive       also watch the subdirectories it has at construction
     * @param createDirectory create the directory when missing; otherwise a missing one is an IOException
     * @param daemon          run the watching thread as a daemon
     * @param threadFactory   makes the watching thread
     */
    public FileWatcher(Path dir, boolean recursive, boolean createDirectory, boolean daemon,
                       ThreadFactory threadFactory) throws IOException {
        this.daemon = daemon;
        this.threadFactory = threadFactory;
        if (createDirectory) {
            // createDirectories returns quietly when the directory already exists.
            Files.createDirectories(dir);
        }
        this.watchService = FileSystems.getDefault().newWatchService();
        // If registration fails, the caller never gets the watcher and cannot stop it, so the
        // service is closed here before the exception is rethrown.
        try {
            register(dir, recursive);
        } catch (IOException e) {
            watchService.close();
            throw e;
        }
    }

    private void register(Path dir, boolean recursive) throws IOException {
        if (!recursive) {
            dir.register(watchService, KINDS);
            return;
        }
        // walkFileTree calls preVisitDirectory for dir itself before its subdirectories, so the
        // root is registered as well.
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path subDir, BasicFileAttributes attrs) throws IOException {
                subDir.register(watchService, KINDS);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public void registerListener(FileWatchEventListener listener) {
        listeners.add(listener);
    }

    public void start() {
        Thread thread = threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                watch();
            }
        });
        // setDaemon must come before start, which would otherwise throw
        // IllegalThreadStateException.
        thread.setDaemon(daemon);
        thread.start();
    }

    private void watch() {
        while (true) {
            WatchKey watchKey;
            try {
                watchKey = watchService.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            for (WatchEvent<?> event : watchKey.pollEvents()) {
                dispatch(watchKey, event);
            }
            // reset re-arms the key; without it, that directory would report nothing after its
            // first batch of events.
            watchKey.reset();
        }
    }

    private void dispatch(WatchKey watchKey, WatchEvent<?> event) {
        WatchEvent.Kind<?> kind = event.kind();
        // Every listener hears each event, in the order the listeners were registered.
        for (FileWatchEventListener listener : listeners) {
            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                listener.onCreateEvent(watchKey, event);
            } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                listener.onModifyEvent(watchKey, event);
            } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                listener.onDeleteEvent(watchKey, event);
            }
        }
    }

    /**
     * Closes the watch service, which ends the watching thread.
     */
    public void stop() throws IOException {
        watchService.close();
    }
}
