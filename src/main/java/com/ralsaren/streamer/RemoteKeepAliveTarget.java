/*
 * A Target fixed to PCMU that sends keep-alive packets to a remote address and port. Native init
 * may also bind it to a RemoteSource. start schedules sendKeepAlive on a Timer every
 * KEEP_ALIVE_INTERVAL ms, beginning at once, and stop cancels it; both lock the instance, so
 * repeated calls are harmless. Requests to change the codec are ignored.
 */
package com.ralsaren.streamer;

import com.ralsaren.streamer.codecs.AudioCodec;
import com.ralsaren.streamer.codecs.PCMU;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteKeepAliveTarget extends Target {
    /**
     * Period in milliseconds, used both for the Timer and as the interval handed to native init.
     */
    private static final int KEEP_ALIVE_INTERVAL = 1000;
    private static final AudioCodec CODEC = PCMU.PCMU;

    private final InetAddress mAddress;
    private final int mPort;
    private Timer mTimer;

    private native void init(RemoteSource source, String peer, int port, int keepAliveInterval);

    synchronized native void close() throws IllegalStateException;

    native void open() throws IllegalStateException;

    @Override
    void setAudioCodec(AudioCodec audioCodec) {
    }

    public native void sendKeepAlive();

    public RemoteKeepAliveTarget(InetAddress address, int port) {
        super(CODEC);
        init(null, address.getHostAddress(), port, KEEP_ALIVE_INTERVAL);
        mAddress = address;
        mPort = port;
    }

    public RemoteKeepAliveTarget(RemoteSource source, InetAddress address, int port) {
        super(CODEC);
        init(source, address.getHostAddress(), port, KEEP_ALIVE_INTERVAL);
        mAddress = address;
        mPort = port;
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * At most one Timer exists: calling start while one is running does nothing. The first
     * keep-alive is sent with zero delay, then one every 1000 ms.
     */
    public synchronized void start() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    sendKeepAlive();
                }
            }, 0, KEEP_ALIVE_INTERVAL);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is cleared and the next start builds a
     * new one.
     */
    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
