/*
 * Stand-in for a vendor device's key monitor service interface ("gotakeymonitor"), which only
 * that device's firmware has: the one member ConnectClass calls.
 */
package android.app;

import android.os.RemoteException;

public interface IGotaKeyMonitor {
    void setHandler(IGotaKeyHandler handler) throws RemoteException;
}
