/*
 * Loads the native ns-streamer library at process start; a load failure is only printed, and
 * startup goes on.
 */
package com.ns.android.streamer;

import org.slf4j.LoggerFactory;

public class Application extends  android.app.Application{

    @Override
    public void onCreate() {
        super.onCreate();

        LoggerFactory.getLogger(getClass())
        .debug("System.loadLibrary(\"ns-streamer\")");

        try {
            System.loadLibrary("ns-streamer");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
