/*
 * One callback per watch event kind; FileWatcherHelper.resolvePath turns the key and event into
 * the changed entry's full path.
 */
package com.aliyun.rapt.commons.utils.watchers;

import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

public interface FileWatchEventListener {

    void onCreateEvent(WatchKey watchKey, WatchEvent event);

    void onModifyEvent(WatchKey watchKey, WatchEvent event);

    void onDeleteEvent(WatchKey watchKey, WatchEvent event);
}
