package com.aliyun.rapt.commons.utils.watchers;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

public class FileWatcherHelper {

    /**
     * The full path of the event's file: the watched directory resolved with the event's name.
     */
    public static Path resolvePath(WatchKey watchKey, WatchEvent event) {
        return ((Path) watchKey.watchable()).resolve((Path) event.context());
    }
}
