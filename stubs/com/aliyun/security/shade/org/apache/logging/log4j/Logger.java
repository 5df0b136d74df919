// Stand-in for the shaded log4j-api Logger, which can't be had: hands each call on to log4j-api.
package com.aliyun.security.shade.org.apache.logging.log4j;

public class Logger {
    private final org.apache.logging.log4j.Logger logger;

    Logger(org.apache.logging.log4j.Logger logger) {
        this.logger = logger;
    }

    public void debug(String message, Object... params) {
        logger.debug(message, params);
    }

    public void info(String message, Object... params) {
        logger.info(message, params);
    }

    public void warn(String message, Object... params) {
        logger.warn(message, params);
    }
}
