/*
 * Stand-in for the vendor device's key callback interface (an AIDL interface of that firmware):
 * the callbacks ConnectClass's handler implements, and the Binder base it extends.
 */
package android.app;

import android.os.RemoteException;

public interface IGotaKeyHandler {
    void onPTTKeyDown() throws RemoteException;
    void onPTTKeyUp() throws RemoteException;
    void onSOSKeyDown() throws RemoteException;
    void onSOSKeyUp() throws RemoteException;
    void onSOSKeyLong() throws RemoteException;
    void onKeyDown(int keycode) throws RemoteException;
    void onKeyUp(int keycode) throws RemoteException;
    void onKeyLong(int keycode) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IGotaKeyHandler {
    }
}
