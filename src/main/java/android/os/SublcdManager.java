/*
 * Client wrapper around an ISublcdManager binder that drives a secondary display: drawing,
 * clearing, flushing, hiding the status area and registering for events. Each public drawing call
 * first asks the service whether the caller's package may use the screen (isScreenEnable). If not,
 * it asks getSystemPermissions, and it forwards the request only when one of the two says yes.
 * When both say no, nothing is sent and the int methods still return ERROR_NO_ERROR. A
 * RemoteException is printed and mapped to ERROR_REMOTE_EXCEPTION for int results, false for most
 * boolean results and null for getCurrentPkgName. The caller is identified by its package name, or
 * by null when the Context is null.
 */
package android.os;

import android.content.Context;

public class SublcdManager {

    public static final String INPUT_FINISHED_ACTION = "com.android.action.INPUT_FINISHED";
    public static final String INPUT_METHOD_ACTION = "com.android.action.START_INPUT_METHOD";
    public static final String START_PTT_ACTION = "com.android.action.START_PTT";

    public static final String INPUT_NUMBER_EXTRA = "com.android.extra.INPUT_NUMBER";
    public static final String FLASHLIGHT_SWITCH_ACTION = "com.android.action.flashlight_switch"; //闪光灯开关

    //HOTKEY
    public static final String KEYCODE_SURE_ACTION = "com.android.action.KEYCODE_SURE";
    public static final String KEYCODE_BACK_ACTION = "com.android.action.KEYCODE_BACK";
    public static final String KEYCODE_FUNC_ACTION = "android.intent.action.FUNC.down";
    public static final String KEYCODE_FORWARD_NEW_ACTION = "com.android.action.KEYCODE_FORWARD_NEW";
    public static final String KEYCODE_BACKWARD_ACTION = "com.android.action.KEYCODE_BACKWARD";

    /**
     * Return codes of the int methods: 0 means the call succeeded or was skipped by the gate, and
     * 5 means the binder call threw.
     */
    private int ERROR_NO_ERROR = 0;
    private int ERROR_REMOTE_EXCEPTION = 5;

    private final Context mContext;
    /**
     * Must be non-null; no method checks it before calling through it.
     */
    private final ISublcdManager mService;

    public SublcdManager(Context context, ISublcdManager service) {
        mContext = context;
        mService = service;
    }

    /**
     * Can make up to three binder calls. For example, isScreenEnable false, then
     * getSystemPermissions true, then flush. If both checks are false, it returns 0 without
     * flushing.
     */
    public int flush(Context c) {
        // isScreenEnable yields false on a RemoteException, so a failed check falls through to the
        // permission check instead of aborting.
        if (isScreenEnable(c)) {
            try {
                mService.flush();
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }
        } else if (getSystemPermissions(c)) {
            try {
                mService.flush();
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }
        }

        return ERROR_NO_ERROR;
    }

    /**
     * Unlike the public drawing methods, these private setters skip the screen and permission gate
     * and forward directly.
     */
    private int setFont(String font) {
        try {
            mService.setFont(font);
        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR_REMOTE_EXCEPTION;
        }

        return ERROR_NO_ERROR;
    }

    private int setFontColor(int color) {
        try {
            mService.setFontColor(color);
        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR_REMOTE_EXCEPTION;
        }

        return ERROR_NO_ERROR;
    }

    private int setFontSize(int size) {
        try {
            mService.setFontSize(size);
        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR_REMOTE_EXCEPTION;
        }

        return ERROR_NO_ERROR;
    }

    public int clearContentArea(Context c, boolean w) {
        if (isScreenEnable(c)) {
            try {
                mService.clearContentArea(w);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }
        } else if (getSystemPermissions(c)) {
            try {
                mService.clearContentArea(w);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }

        }

        return ERROR_NO_ERROR;
    }

    /**
     * Coordinates and the flush flag go to the service unchanged; this wrapper does no bounds
     * checking.
     */
    public int clearArea(Context c, int x, int y, int w, int h, boolean flush) {
        if (isScreenEnable(c)) {
            try {
                mService.clearArea(x, y, w, h, flush);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }

        } else if (getSystemPermissions(c)) {
            try {
                mService.clearArea(x, y, w, h, flush);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }

        }

        return ERROR_NO_ERROR;
    }

    /**
     * The pixel array is passed as-is. Any check that its length matches w times h is left to the
     * service.
     */
    public int drawPicture(Context c, int x, int y, int w, int h, int[] lcdPix) {
        if (isScreenEnable(c)) {
            try {
                mService.drawPicture(x, y, w, h, lcdPix);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }
        } else if (getSystemPermissions(c)) {
            try {
                mService.drawPicture(x, y, w, h, lcdPix);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }

        }

        return ERROR_NO_ERROR;
    }

    public int drawRectangle(Context c, int x, int y, int w, int h, int color) {
        if (isScreenEnable(c)) {
            try {
                mService.drawRectangle(x, y, w, h, color);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }
        } else if (getSystemPermissions(c)) {
            try {
                mService.drawRectangle(x, y, w, h, color);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }
        }

        return ERROR_NO_ERROR;

    }

    /**
     * All ten arguments are forwarded in this order. Here flush is an int, whereas clearArea takes
     * a boolean.
     */
    public int drawText(Context c, int line, int startx, int endx, int offset, int color, String text, int align, int flush, int backcolor) {
        if (isScreenEnable(c)) {
            try {
                mService.drawText(line, startx, endx, offset, color, text,
                        align, flush, backcolor);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }

        } else if (getSystemPermissions(c)) {
            try {
                mService.drawText(line, startx, endx, offset, color, text,
                        align, flush, backcolor);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ERROR_REMOTE_EXCEPTION;
            }

        }

        return ERROR_NO_ERROR;
    }

    /**
     * Returns the service's answer when the gate passes. It returns false both when the gate
     * blocks and on RemoteException, so a caller cannot tell those cases apart.
     */
    public boolean hideStatus(Context c, boolean isVisible) {
        if (isScreenEnable(c)) {
            try {
                return mService.hideStatus(isVisible);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else if (getSystemPermissions(c)) {
            try {
                return mService.hideStatus(isVisible);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Not gated by isScreenEnable or getSystemPermissions. A null context registers with a null
     * package name.
     */
    public boolean registerEvent(Context c) {
        String pkg = null;
        if (c != null)
            pkg = c.getPackageName();

        try {
            return mService.registerEvent(pkg);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean unregisterEvent(Context c) {
        String pkg = null;
        if (c != null)
            pkg = c.getPackageName();

        try {
            return mService.unregisterEvent(pkg);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the binder call throws.
     */
    private String getCurrentPkgName() {
        try {
            return mService.getCurrentPkgName();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isScreenEnable(Context c) {
        String pkg = null;
        if (c != null)
            pkg = c.getPackageName();
        try {
            return mService.isScreenEnable(pkg);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true as soon as the binder call returns, since the service gives back no result.
     */
    private boolean back(Context c) {
        String pkg = null;
        if (c != null)
            pkg = c.getPackageName();
        try {
            mService.back(pkg);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A RemoteException here yields true, not false. In that case the public methods go ahead and
     * attempt their request anyway.
     */
    private boolean getSystemPermissions(Context c) {
        String pkg = null;
        if (c != null)
            pkg = c.getPackageName();
        try {
            return mService.getSystemPermissions(pkg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean backHome() {
        try {
            mService.backHome();
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
