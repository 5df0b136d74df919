// Stand-in for the shaded log4j-api LogManager, which can't be had: hands the call on to log4j-api.
package com.aliyun.security.shade.org.apache.logging.log4j;

public class LogManager {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.apache.logging.log4j.LogManager.getLogger(clazz));
    }
}
