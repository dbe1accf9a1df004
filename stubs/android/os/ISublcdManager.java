/*
 * Stand-in for a vendor device's sub-display service interface, which only that device's
 * firmware has: the members SublcdManager calls.
 */
package android.os;

public interface ISublcdManager {
    void flush() throws RemoteException;
    void setFont(String font) throws RemoteException;
    void setFontColor(int color) throws RemoteException;
    void setFontSize(int size) throws RemoteException;
    void clearContentArea(boolean w) throws RemoteException;
    void clearArea(int x, int y, int w, int h, boolean flush) throws RemoteException;
    void drawPicture(int x, int y, int w, int h, int[] lcdPix) throws RemoteException;
    void drawRectangle(int x, int y, int w, int h, int color) throws RemoteException;
    void drawText(int line, int startx, int endx, int offset, int color, String text, int align, int flush, int backcolor) throws RemoteException;
    boolean hideStatus(boolean isVisible) throws RemoteException;
    boolean registerEvent(String pkg) throws RemoteException;
    boolean unregisterEvent(String pkg) throws RemoteException;
    String getCurrentPkgName() throws RemoteException;
    boolean isScreenEnable(String pkg) throws RemoteException;
    void back(String pkg) throws RemoteException;
    boolean getSystemPermissions(String pkg) throws RemoteException;
    void backHome() throws RemoteException;
}
