/*
 * Hands out log4j loggers through the shaded LogManager, keyed by the calling class.
 */
package com.aliyun.rapt.commons.logger;

import com.aliyun.security.shade.org.apache.logging.log4j.LogManager;
import com.aliyun.security.shade.org.apache.logging.log4j.Logger;

public class SecurityLogManager {

    public static Logger getLogger(Class<?> clazz) {
        return LogManager.getLogger(clazz);
    }
}
