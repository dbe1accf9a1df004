/*
 * Static accessors over the app's default SharedPreferences for connection settings, the
 * subscribed group, map and display options, the positioning interval and the active radio id
 * range. Every key comes from a string resource, the SharedPreferences object is fetched once and
 * cached, and each writer commits synchronously before returning. Values that may be absent come
 * back as null, either through a null default or a -1 sentinel.
 */
package com.ralsaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralsaren.database.Group;
import com.ralsaren.database.util.DatabaseHelper;

public final class Preferences
{
    /* Data */

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public static final int RADIO_ON_GPS_ON = 1;
    public static final int RADIO_ON_GPS_OFF = 2;
    public static final int RADIO_OFF = 4;

    /**
     * Cached on first use and shared by every method; it is built from the application context, so
     * no activity is kept alive by it.
     */
    private static SharedPreferences mPrefs;

    /* Actions */

    private static SharedPreferences getPrefs(Context context)
    {
        if (mPrefs == null)
        {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        return mPrefs;
    }

    public static final String getAddress(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        // Returns null when no address has been saved.
        return prefs.getString(context.getString(R.string.preference_address), null);
    }

    public static final int getPort(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        // Falls back to 5060 when no port is saved.
        return prefs.getInt(context.getString(R.string.preference_port), 5060);
    }

    public static final String getLogin(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(context.getString(R.string.preference_login), null);
    }

    public static final String getPassword(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(context.getString(R.string.preference_password), null);
    }

    public static String getDispatchCenterId(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(context.getString(R.string.preference_dispatch_center), null);
    }

    /**
     * Id and system are written in one commit; a null group clears both, and getSubscribedGroup
     * then returns null.
     */
    public static void putSubscribedGroup(Context context, Group group)
    {
        final SharedPreferences.Editor editor = getPrefs(context).edit();

        if (group == null)
        {
            editor.putString(context.getString(R.string.preference_subscribed_group_id), null);
            editor.putString(context.getString(R.string.preference_subscribed_group_system), null);
        }
        else
        {
            // Saved as a string and parsed back with Long.valueOf by getSubscribedGroupId.
            editor.putString(context.getString(R.string.preference_subscribed_group_id), String.valueOf(group.getGroupId()));
            editor.putString(context.getString(R.string.preference_subscribed_group_system), group.getSystemId());
        }

        editor.commit();
    }

    public static Group getSubscribedGroup(Context context)
    {
        // The database lookup needs the id and the system together, so either one missing gives
        // null.
        final Long id = getSubscribedGroupId(context);
        final String systemId = getSubscribedGroupSystem(context);

        if (id != null && systemId != null)
        {
            return DatabaseHelper.get(context).getGroupByGroupIdAndSystemId(id, systemId);
        }

        return null;
    }

    public static Long getSubscribedGroupId(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        final String id = prefs.getString(context.getString(R.string.preference_subscribed_group_id), null);
        return id != null ? Long.valueOf(id) : null;
    }
    public static String getSubscribedGroupSystem(Context context)
    {
        return getPrefs(context).getString(context.getString(R.string.preference_subscribed_group_system), null);
    }
    /**
     * This and putSubscribedGroupSystem each change one half of the pair, so a caller must set
     * both for the subscription to be found.
     */
    public static void putSubscribedGroupId(Context context, Long value)
    {
        getPrefs(context).edit()
            .putString(context.getString(R.string.preference_subscribed_group_id), value != null ? String.valueOf(value) : null)
            .commit();
    }
    public static void putSubscribedGroupSystem(Context context, String system)
    {
        getPrefs(context).edit()
            .putString(context.getString(R.string.preference_subscribed_group_system), system)
            .commit();
    }

    public static final void saveLoginPassword(Context context, String address, int port, String sipId, String password, String dispatchCenter)
    {
        final SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(context.getString(R.string.preference_address), address);
        editor.putInt(context.getString(R.string.preference_port), port);
        editor.putString(context.getString(R.string.preference_login), sipId);
        editor.putString(context.getString(R.string.preference_password), password);

        // A dispatch center that is empty or equal to the login is stored as null; with login
        // "1001" and dispatch center "1001", getDispatchCenterId later returns null.
        if (TextUtils.isEmpty(dispatchCenter) || dispatchCenter.equals(sipId))
        {
            editor.putString(context.getString(R.string.preference_dispatch_center), null);
        }
        else
        {
            editor.putString(context.getString(R.string.preference_dispatch_center), dispatchCenter);
        }

        editor.commit();
    }

    public static int getMapFilter(Context context) 
    { 
        // Defaults to 7 when no filter is saved.
        return getPrefs(context).getInt(context.getString(R.string.preference_map_filter), 7);
    }

    public static int getMapType(Context context) 
    { 
        // Kept as a string and parsed to an int, defaulting to MAP_TYPE_NORMAL when absent.
        String val = getPrefs(context).getString(context.getString(R.string.preference_map_type), null);

        return val == null ? MAP_TYPE_NORMAL : Integer.valueOf(val);
    }

    public static boolean isHideSystemNames(Context context) 
    { 
        return getPrefs(context).getBoolean(context.getString(R.string.preference_hide_group_system), false); 
    }

    public static boolean isKeepScreenOn(Context context) 
    { 
        return getPrefs(context).getBoolean(context.getString(R.string.preference_keep_screen_on), true); 
    }

    public static boolean isSilent(Context context) 
    { 
        return getPrefs(context).getBoolean(context.getString(R.string.preference_silent), false); 
    }

    public static boolean isAcraEnabled(Context context) 
    { 
        return getPrefs(context).getBoolean(context.getString(R.string.preference_enable_acra), true); 
    }
    public static boolean isJobUpdateConfirmations(Context context) 
    { 
        return getPrefs(context).getBoolean(context.getString(R.string.preference_job_update_confirmations), true); 
    }

    public static int getPositioning(Context context) 
    { 
        // Kept as a string with default "90000"; putPositioning also writes a string, so this
        // parse reads its value back.
        return Integer.parseInt(getPrefs(context).getString(context.getString(R.string.preference_positioning), "90000"));
    }
    public static Long getMinActiveRadioId(Context context)
    {
        // -1 marks an unset bound and turns into null, so -1 itself cannot be stored as a bound;
        // IncomingMessageProcessor skips range filtering when either bound is null.
        final long val = getPrefs(context).getLong(context.getString(R.string.preference_min_active_radio_id), -1);
        return val != -1 ? Long.valueOf(val) : null;
    }
    public static Long getMaxActiveRadioId(Context context)
    {
        final long val = getPrefs(context).getLong(context.getString(R.string.preference_max_active_radio_id), -1);
        return val != -1 ? Long.valueOf(val) : null;
    }

    /**
     * Removing the key makes the matching getter return null again.
     */
    public static void clearMaxActiveRadioId(Context context)    { getPrefs(context).edit().remove(context.getString(R.string.preference_max_active_radio_id)).commit(); }
    public static void clearMinActiveRadioId(Context context)    { getPrefs(context).edit().remove(context.getString(R.string.preference_min_active_radio_id)).commit(); }

    public static void putMinActiveRadioId(Context context, long value)    { getPrefs(context).edit().putLong(context.getString(R.string.preference_min_active_radio_id), value).commit(); }
    public static void putMaxActiveRadioId(Context context, long value)    { getPrefs(context).edit().putLong(context.getString(R.string.preference_max_active_radio_id), value).commit(); }

    public static void putMapFilter(Context context, int value)    { getPrefs(context).edit().putInt(context.getString(R.string.preference_map_filter), value).commit(); }

    public static void putPositioning(Context context, int value)
    {
        getPrefs(context).edit().putString(context.getString(R.string.preference_positioning), String.valueOf(value)).commit();
    }
}
