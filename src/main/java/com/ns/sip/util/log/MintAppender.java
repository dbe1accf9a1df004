/*
 * Forwards logback events to the Mint library. Events that carry a throwable go out as exceptions
 * with their raw message. All other events are formatted by the encoder's layout and sent as Mint
 * log events at a matching level, but only if that Android log priority was enabled through
 * setLevelLoggable. setEncoder must be called before start, because start refuses to run without a
 * layout and append drops every event until the appender has started.
 */
package com.ns.sip.util.log;

import android.text.TextUtils;
import android.util.SparseArray;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

public class MintAppender extends AppenderBase<ILoggingEvent> {
    private PatternLayoutEncoder encoder = null;


    /**
     * Keyed by android.util.Log priority constants, not logback level ints. A priority that was
     * never set counts as disabled.
     */
    private SparseArray<Boolean> loggableLevels = new SparseArray<Boolean>();

    /**
     * Returns false for any priority never passed to setLevelLoggable, so until levels are enabled
     * only exceptions reach Mint.
     */
    public boolean isLevelLoggable(int logLevel) {
        return loggableLevels.get(logLevel, Boolean.FALSE);
    }

    public void setLevelLoggable(int logLevel, boolean loggable) {
        loggableLevels.put(logLevel, loggable);
    }


    @Override
    public void start() {
        // Returning before super.start leaves isStarted false, so append drops every event instead
        // of failing on a missing layout.
        if (this.encoder == null || this.encoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }

        super.start();
    }


    @Override
    public void append(ILoggingEvent event) {
        if (!isStarted()) {
            return;
        }

        // Throwable events skip the level filter: they are sent whatever their level or the
        // loggable settings, and they carry the unformatted message.
        if (event.getThrowableProxy() != null) {

            // The cast assumes the proxy is a ThrowableProxy. Any other IThrowableProxy
            // implementation would throw ClassCastException here.
            ThrowableProxy throwableProxy = (ThrowableProxy) event.getThrowableProxy();
            Throwable throwable = throwableProxy.getThrowable();
            mintLog(event.getMessage(), throwable);
        } else {
            // ALL and DEBUG map to Log.DEBUG, INFO to Log.INFO, WARN to Log.WARN and ERROR to
            // Log.ERROR. TRACE and OFF fall through to the default and are never sent.
            switch (event.getLevel().levelInt) {
                case Level.ALL_INT:
                case Level.DEBUG_INT:
                    if (isLevelLoggable(android.util.Log.DEBUG))
                        mintLog(MintLogLevel.Debug, encoder.getLayout().doLayout(event));
                    break;
                case Level.INFO_INT:
                    if (isLevelLoggable(android.util.Log.INFO))
                        mintLog(MintLogLevel.Info, encoder.getLayout().doLayout(event));
                    break;
                case Level.WARN_INT:
                    if (isLevelLoggable(android.util.Log.WARN))
                        mintLog(MintLogLevel.Warning, encoder.getLayout().doLayout(event));
                    break;
                case Level.ERROR_INT:
                    if (isLevelLoggable(android.util.Log.ERROR))
                        mintLog(MintLogLevel.Error, encoder.getLayout().doLayout(event));
                    break;
                case Level.OFF_INT:
                default:
                    break;
            }
        }

    }

    private void mintLog(MintLogLevel level, String message) {
        Mint.logEvent(message, level);
    }

    /**
     * Mint's exception calls take an Exception, so any other Throwable, such as an Error, is
     * wrapped as the cause of a new Exception. A null or empty message sends the bare exception;
     * otherwise the message is attached under the key "extra-message".
     */
    private void mintLog(String msg, Throwable t) {
        Exception exception = (t instanceof Exception) ? (Exception) t : new Exception(t);
        if (TextUtils.isEmpty(msg)) {
            Mint.logException(exception);
        } else {
            Mint.logExceptionMessage("extra-message", msg, exception);
        }
    }

    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }
}
