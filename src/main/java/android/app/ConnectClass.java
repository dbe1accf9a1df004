/*
 * Turns hardware key events from the device's key-monitor system service into ordinary app
 * broadcasts. Connect stores the caller's context in a static field, looks up the "gotakeymonitor"
 * service and registers a binder callback handler with it. Each callback then sends a broadcast
 * Intent whose action is one of the fixed strings below. Generic key events also carry the int key
 * code as an extra. Connect must have run first, because every callback reads the static context
 * it sets.
 */
package android.app;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

public class ConnectClass {

    public static String KeyDown="com.igota.ptt.KeyDown";
    public static String KeyUp="com.igota.ptt.KeyUp";
    public static String KeyLong="com.igota.ptt.KeyLong";
    /**
     * Extra name under which onKeyDown, onKeyUp and onKeyLong attach the int key code.
     */
    public static String KeyCode="keyCode";

    public static String PTTDown="com.igota.ptt.down";
    public static String PTTUp="com.igota.ptt.up";
    public static String SOSDown="com.igota.ptt.SosDown";
    public static String SOSUp="com.igota.ptt.SosUp";
    public static String SOSLong="com.igota.ptt.SosLong";

    /**
     * Static, so every ConnectClass instance and every handler shares one context. Each Connect
     * call overwrites it, including calls that end up returning false.
     */
    public static Context contextThisApp;



    /**
     * Returns true only when the service lookup gave a non-null monitor and setHandler returned
     * normally. It returns false when the service is absent or setHandler throws RemoteException.
     */
    public boolean Connect(Context context) {

            try {
                contextThisApp=context;
                IGotaKeyMonitor keyMonitor = (IGotaKeyMonitor) context.getSystemService("gotakeymonitor");
                log("keyMonitor " + keyMonitor);
                if (keyMonitor != null) {
                    log("setHandler ");
                    // A fresh handler is registered on each call; it holds no state of its own and
                    // works only through the static context.
                    keyMonitor.setHandler(new GotaKeyHandler());
                    return true;

                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return false;
        }

        // Forwards hardware key events from the key monitor as app broadcasts
        private class GotaKeyHandler extends IGotaKeyHandler.Stub {
            @Override
            public void onPTTKeyDown() throws RemoteException {
                log("onPTTKeyDown");

                // PTT and SOS broadcasts carry no extras, so receivers tell these events apart by
                // action string alone.
                contextThisApp.sendBroadcast(new Intent(PTTDown));
            }

            @Override
            public void onPTTKeyUp() throws RemoteException {
                log("onPTTKeyUp");
                contextThisApp.sendBroadcast(new Intent(PTTUp));
            }

            @Override
            public void onSOSKeyDown() throws RemoteException {
                log("onSOSKeyDown");
                contextThisApp.sendBroadcast(new Intent(SOSDown));
            }

            @Override
            public void onSOSKeyUp() throws RemoteException {
                log("onSOSKeyUp");
                contextThisApp.sendBroadcast(new Intent(SOSUp));
            }

            @Override
            public void onSOSKeyLong() throws RemoteException {
                log("onSOSKeyLong ");
                contextThisApp.sendBroadcast(new Intent(SOSLong));
            }

            @Override
            public void onKeyDown(int keycode) throws RemoteException {
                log("onKeyDown keycode"+keycode);
                Intent broadKeyDown=new Intent(KeyDown);
                // For example, keycode 24 becomes a broadcast with action KeyDown and int extra
                // "keyCode" = 24; onKeyUp and onKeyLong build the same shape.
                broadKeyDown.putExtra(KeyCode,keycode);
                contextThisApp.sendBroadcast(broadKeyDown);
            }

            @Override
            public void onKeyUp(int keycode) throws RemoteException {
                log("onKeyUp keycode"+keycode);
                Intent broadKeyUp=new Intent(KeyUp);
                broadKeyUp.putExtra(KeyCode,keycode);
                contextThisApp.sendBroadcast(broadKeyUp);

            }

            @Override
            public void onKeyLong(int keycode) throws RemoteException {
                log("onKeyLong keycode"+keycode);
                Intent broadKeyLong=new Intent(KeyLong);
                broadKeyLong.putExtra(KeyCode,keycode);
                contextThisApp.sendBroadcast(broadKeyLong);
            }
        }

    private static final String TAG = "ConnectClass";
    private static void log(String message) {
        Log.d(TAG, message);
    }
}
