package com.ns.android.logger.mint;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

/**
 * Logback appender that forwards events to Mint. Events with a throwable are always sent as
 * exceptions; other events are sent only if their level was enabled with setLevelLoggable.
 */
public class MintAppender extends AppenderBase<ILoggingEvent> {

    private PatternLayoutEncoder encoder = null;

    /**
     * Keyed by Android Log level constants, not logback levels. A level never set counts as not
     * loggable, so by default nothing but throwables is forwarded.
     */
    private SparseArray<Boolean> loggableLevels = new SparseArray<>();

    public MintAppender() {

    }

    /**
     * This appender does not use an output stream, therefore the encoder is
     * responsible for complete encoding of an event.
     * 
     * @param encoder the encoder
     */
    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void start() {
        // Without a layout the appender stays stopped, and append then drops every event.
        if (this.encoder == null || this.encoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }

        super.start();
    }

    @Override
    public void append(ILoggingEvent eventObject) {
        if (isStarted()) {
            // Events carrying a throwable bypass the level filter and the layout; only the raw
            // message goes along with the throwable.
            if (null != eventObject.getThrowableProxy()) {
                // This cast assumes the proxy is a ThrowableProxy; any other IThrowableProxy
                // implementation would throw ClassCastException here.
                ThrowableProxy throwableProxy = (ThrowableProxy)eventObject.getThrowableProxy();
                Throwable throwable = throwableProxy.getThrowable();

                mintLog(eventObject.getMessage(), throwable);
            } else {

                // logback levels are mapped to the Android levels used as keys for loggable levels
                switch (eventObject.getLevel().levelInt) {
                    // ALL is folded into DEBUG. TRACE and OFF have no case, so those events are
                    // dropped.
                    case Level.ALL_INT:
                    case Level.DEBUG_INT:
                        if (isLevelLoggable(Log.DEBUG)) {
                            mintLog(MintLogLevel.Debug, this.encoder.getLayout().doLayout(eventObject));
                        }
                        break;
                    case Level.INFO_INT:
                        if (isLevelLoggable(Log.INFO)) {
                            mintLog(MintLogLevel.Info, this.encoder.getLayout().doLayout(eventObject));
                        }
                        break;
                    case Level.WARN_INT:
                        if (isLevelLoggable(Log.WARN)) {
                            mintLog(MintLogLevel.Warning, this.encoder.getLayout().doLayout(eventObject));
                        }
                        break;
                    case Level.ERROR_INT:
                        if (isLevelLoggable(Log.ERROR)) {
                            mintLog(MintLogLevel.Error, this.encoder.getLayout().doLayout(eventObject));
                        }
                        break;
                }
            }
        }
    }

    private void mintLog(MintLogLevel level, String message) {
        Mint.logEvent(message, level);
    }

    private void mintLog(String exceptionMessage, Throwable exception) {
        Exception exceptionToLog;
        // Mint takes an Exception, so an Error or other Throwable is wrapped and keeps its
        // original as the cause.
        if (exception instanceof Exception) {
            exceptionToLog = (Exception)exception;
        } else {
            exceptionToLog = new Exception(exception);
        }

        // An empty or null message is not attached as extra data.
        if (TextUtils.isEmpty(exceptionMessage)) {
            Mint.logException(exceptionToLog);
        } else {
            Mint.logException("extra-message", exceptionMessage, exceptionToLog);
        }
    }

    /**
     * Returns whether log messages of an specific level are loggable or not.
     * 
     * @param level the level as defined in {@link Log}
     * @return true for messages that will be logged, false for messages that aren't.
     */
    public boolean isLevelLoggable(int level) {
        // Returns false for any level never set.
        return this.loggableLevels.get(level, false);
    }

    /**
     * Sets whether log messages of an specific level are loggable or not.
     * 
     * @param level the level as defined in {@link Log}
     * @param loggable true for messages that will be logged, false for messages
     *            that aren't.
     */
    public void setLevelLoggable(int level, boolean loggable) {
        this.loggableLevels.put(level, loggable);
    }
}
