/*
 * Passes the level methods and getStackTraceString straight to android.util.Log and returns their
 * results unchanged. It also adds and removes logback file appenders, so that slf4j output is
 * written to files as well. Each appender is named after its file path. That path is the key that
 * blocks a second appender for the same file on one logger, and the key that finds every copy when
 * the file is removed. The casts to logback's Logger and LoggerContext need slf4j to be bound to
 * logback; with any other binding they throw ClassCastException.
 */
package com.ns.android.logger;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

/**
 * The platform log, plus log files: addFileAppender makes everything logged through slf4j (the
 * root logger, or one class's logger) go also to a file, named after its path, until
 * removeFileAppender takes it away.
 */
public final class Log {

    /**
     * Each line holds the date and time to the millisecond, the thread name, the level padded to
     * five characters, the logger name shortened by logback towards 36 characters, the message and
     * a newline.
     */
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n";

    private Log() {
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return android.util.Log.v(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return android.util.Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    public static void addFileAppender(String path) {
        // On the root logger, the file gets the events of every logger whose additivity lets them
        // reach the root.
        addFileAppender(rootLogger(), path);
    }

    public static void addFileAppender(Class<?> clazz, String path) {
        addFileAppender((Logger) LoggerFactory.getLogger(clazz), path);
    }

    public static void removeFileAppender(String path) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Every logger in the context is searched, because one path may be attached to the root
        // and to class loggers at the same time. A path that is attached nowhere changes nothing.
        for (Logger logger : context.getLoggerList()) {
            Appender<ILoggingEvent> appender = logger.getAppender(path);
            if (appender != null) {
                logger.detachAppender(appender);
                // The appender is detached before it is stopped, so the logger passes it no
                // further events. Stopping it closes the file.
                appender.stop();
            }
        }
    }

    private static Logger rootLogger() {
        return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    /**
     * Synchronized so that two threads adding the same path to one logger cannot both pass the
     * check below and attach two appenders that write the same file.
     */
    private static synchronized void addFileAppender(Logger logger, String path) {
        if (logger.getAppender(path) != null)
            return;
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(PATTERN);
        // Logback components do nothing until they are started. So the encoder starts before the
        // appender that uses it, and the appender starts before it is attached.
        encoder.start();
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(context);
        // The name is the path, which is what getAppender looks up above and in
        // removeFileAppender.
        appender.setName(path);
        appender.setFile(path);
        appender.setEncoder(encoder);
        appender.start();
        logger.addAppender(appender);
    }
}
