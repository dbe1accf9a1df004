package com.ns.sip.listeners;

/**
 * Told when the server stops answering.
 */
public interface IConnectionLostListener {
    /**
     * No argument says which registration or server was lost.
     */
    void onConnectionLost();
}
