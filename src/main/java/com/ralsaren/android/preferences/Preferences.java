/*
 * Provides static read and write access to the app's default SharedPreferences. It covers server
 * login details, the subscribed group, the talk target, the saved map camera, display and
 * behaviour flags, the active radio id range, queued messages, and per-subscriber audio volumes.
 * Every accessor goes through getPrefs, so all calls share one cached SharedPreferences instance,
 * and each key comes from a string resource. Values with no matching SharedPreferences type
 * (doubles, longs used as ids, list choices) are stored as strings and parsed back on read.
 * Writers using commit() persist synchronously and those using apply() persist in the background.
 */
package com.ralsaren.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.TrboParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.LoggerFactory;

public final class Preferences
{
	/**
	 * These mirror the GoogleMap map type constants, so a value returned by getMapType can be
	 * passed straight to the map.
	 */
	public static final int MAP_TYPE_NORMAL = GoogleMap.MAP_TYPE_NORMAL;
	public static final int MAP_TYPE_SATELLITE = GoogleMap.MAP_TYPE_SATELLITE;
	public static final int MAP_TYPE_TERRAIN = GoogleMap.MAP_TYPE_TERRAIN;
	public static final int MAP_TYPE_HYBRID = GoogleMap.MAP_TYPE_HYBRID;
	
	/**
	 * The values 1, 2 and 4 are distinct powers of two, so they can be combined as bit flags; the
	 * map filter default of 7 has exactly these three bits set.
	 */
	public static final int RADIO_ON_GPS_ON = 1;
	public static final int RADIO_ON_GPS_OFF = 2;
	public static final int RADIO_OFF = 4;
	
	/**
	 * Created once at class load with SHORT date and SHORT time styles for the default locale, and
	 * shared by every caller.
	 */
	public static final DateFormat DEFAULT_DATE_FORMAT_SHORT = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Filled on the first getPrefs call and reused for the life of the process.
	 */
	private static SharedPreferences mPrefs;
	
	/**
	 * Used as the getStringSet default so a missing pending-messages key yields an empty loop
	 * rather than null.
	 */
	private static final Set<String> EMPTY_STRING_SET = Collections.emptySet();
	
	/**
	 * Lazily caches the default preferences and obtains them through the application context, so
	 * the static field never keeps the caller's Activity alive.
	 */
	private static SharedPreferences getPrefs(Context context) {
		if (mPrefs==null) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return mPrefs;
	}
	
	public static String getAddress(Context context) {
		return getPrefs((context)).getString(context.getString(R.string.preference_address), null);
	}
	
	public static int getPort(Context context) {
		// Falls back to 5060 when no port has been saved yet by saveLoginPassword.
		int port = getPrefs(context).getInt(context.getString(R.string.preference_port), 5060);
		return port;
	}
	
	public static String getLogin(Context context) {
		return getPrefs(context).getString(context.getString(R.string.preference_login), null);
	}
	
	public static String getPassword(Context context) {
		return getPrefs(context).getString(context.getString(R.string.preference_password), null);
	}
	
	public static String getDispatchCenterId(Context context) {
		return getPrefs(context).getString(context.getString(R.string.preference_dispatch_center), null);
	}
	
	
	/**
	 * A null group clears both the id and the system key. Writing null through putString removes
	 * the key, so later reads of either key return null and getSubscribedGroup returns null.
	 */
	public static void putSubscribedGroup(Context context, Group group) {
		SharedPreferences.Editor editor;
		editor = getPrefs(context).edit();
		if(group == null) {
			editor.putString(context.getString(R.string.preference_subscribed_group_id), null); 
			editor.putString(context.getString(R.string.preference_subscribed_group_system), null);
		} else {
			// The group id is stored as a string and converted back with Long.valueOf in
			// getSubscribedGroupId.
			editor.putString(context.getString(R.string.preference_subscribed_group_id), String.valueOf(group.getGroupId())); 
			editor.putString(context.getString(R.string.preference_subscribed_group_system), group.getSystemId());
		}
		editor.commit();
	}
	
	/**
	 * SharedPreferences has no double type, so latitude and longitude are stored as strings to
	 * keep full double precision. Latitude goes under the key named
	 * preference_map_fragment_camera_altitude, and getMapFragmentCameraPosition reads it from that
	 * same key.
	 */
	public static void putMapFragmentCameraPosition(Context context, CameraPosition position) {
		SharedPreferences.Editor editor;
		editor = getPrefs(context).edit();
		editor.putString(context.getString(R.string.preference_map_fragment_camera_altitude), String.valueOf(position.target.latitude));			
		editor.putString(context.getString(R.string.preference_map_fragment_camera_longitude), String.valueOf(position.target.longitude));
		editor.putFloat(context.getString(R.string.preference_map_fragment_camera_tilt), position.tilt); 
		editor.putFloat(context.getString(R.string.preference_map_fragment_camera_bearing), position.bearing);
		editor.putFloat(context.getString(R.string.preference_map_fragment_camera_zoom), position.zoom);
		editor.commit();
	}
	
	/**
	 * Each coordinate falls back on its own: first the saved string, then defaultPosition, then 0.
	 * For example, a saved latitude of "59.3" with no saved longitude and a null defaultPosition
	 * gives a target of (59.3, 0). Tilt and bearing default to 0 and zoom defaults to the caller's
	 * zoom argument. A saved string that is not a number makes Double.valueOf throw
	 * NumberFormatException.
	 */
	public static CameraPosition getMapFragmentCameraPosition(Context context, Location defaultPosition, float zoom) {
		String lat = getPrefs(context).getString(
				context.getString(R.string.preference_map_fragment_camera_altitude), null);
		String lng = getPrefs(context).getString(
				context.getString(R.string.preference_map_fragment_camera_longitude), null);
		float tilt = getPrefs(context).getFloat(
				context.getString(R.string.preference_map_fragment_camera_tilt), 0.0f);
		float bearing = getPrefs(context).getFloat(
				context.getString(R.string.preference_map_fragment_camera_bearing), 0.0f);
		float cameraZoom = getPrefs(context).getFloat(
				context.getString(R.string.preference_map_fragment_camera_zoom), zoom);

		CameraPosition.Builder builder = new CameraPosition.Builder();
		
		double latitude = 0;
		double longitude = 0;
		if(lat != null) {
			latitude = Double.valueOf(lat);
		} else if(defaultPosition != null) {
			latitude = defaultPosition.getLatitude();
		}
		
		if(lng != null) {
			longitude = Double.valueOf(lng);
		} else if(defaultPosition != null) {
			longitude = defaultPosition.getLongitude();
		}
		
		return builder.target(new LatLng(latitude, longitude)).tilt(tilt).bearing(bearing).zoom(cameraZoom).build();
	}	
	
	/**
	 * Get subscribed group
	 */
	public static Group getSubscribedGroup(Context context) {
		// Both the id and the system must be present before the database lookup, because the group
		// is identified by the pair.
		Long id = getSubscribedGroupId(context);
		String system = getSubscribedGroupSystem(context);
		if(id != null && system != null) {
			return DatabaseHelper.get(context).getGroup(id, system);
		} else {
			return null;
		}
	}
	
	public static Long getSubscribedGroupId(Context context) {
		String id =  getPrefs(context).getString(context.getString(R.string.preference_subscribed_group_id), null); 
		// Long.valueOf throws NumberFormatException if the stored text is not a number.
		return id != null ? Long.valueOf(id) : null;
	}
	
	public static String getSubscribedGroupSystem(Context context) {
		return getPrefs(context).getString(context.getString(R.string.preference_subscribed_group_system), null);
	}
	
	/**
	 * A null id removes the key, which makes getSubscribedGroupId return null afterwards.
	 */
	public static void putSubscribedGroupId(Context context, Long id) {
		getPrefs(context).edit()
		.putString(context.getString(R.string.preference_subscribed_group_id), (id != null) ? String.valueOf(id) : null)
		.commit();
	}
	
	public static void putSubscribedGroupSystem(Context context, String system) {
		getPrefs(context).edit()
		.putString(context.getString(R.string.preference_subscribed_group_system), system)
		.commit();
	}
	
	public static boolean isMainActivityOpened(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.preference_main_activity_opened), false);
	}
	
	/**
	 * Written with apply(), so the value is visible to readers at once but reaches disk in the
	 * background.
	 */
	public static void putMainActivityOpened(Context context, boolean opened) {
		getPrefs(context)
			.edit()
			.putBoolean(context.getString(R.string.preference_main_activity_opened), opened)
			.apply();
	}
	
	/**
	 * Only the mode and id are required to rebuild a Subscriber; the system and name may be null.
	 * The stored mode is passed as the constructor's second argument and the id as its first. A
	 * non-numeric stored value makes the Long or Integer parse throw.
	 */
	public static Subscriber getTalkSubscriber(Context context) {
		SharedPreferences pref = getPrefs(context);
		String modeString = pref.getString(context.getString(R.string.preference_talk_mode), null);
		String idString = pref.getString(context.getString(R.string.preference_talk_id), null);
		String systemString = pref.getString(context.getString(R.string.preference_talk_system), null);
		String nameString = pref.getString(context.getString(R.string.preference_talk_name), null);
		return (modeString != null && idString != null) ? 
				new Subscriber(Long.valueOf(idString), Integer.valueOf(modeString), systemString, nameString) : null;
	}
	
	
	/**
	 * A null talkTo removes all four keys, so getTalkSubscriber then returns null. Otherwise the
	 * subscriber's type is stored under the talk-mode key.
	 */
	public static void putTalkSubscriber(Context context, Subscriber talkTo) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(context.getString(R.string.preference_talk_mode), (talkTo != null) ? String.valueOf(talkTo.getType()) : null)
				.putString(context.getString(R.string.preference_talk_id), (talkTo != null) ? String.valueOf(talkTo.getId()) : null)
				.putString(context.getString(R.string.preference_talk_system), (talkTo != null) ? talkTo.getSystemId() : null)
				.putString(context.getString(R.string.preference_talk_name), (talkTo != null) ? talkTo.getName() : null)
			.apply();
	}
	
	
	
	public static void saveLoginPassword(Context context, String address, int port, String login, String password, String dispatchCenter) {
		SharedPreferences settings = getPrefs(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.preference_address), address);		
		editor.putInt(context.getString(R.string.preference_port), port);
		editor.putString(context.getString(R.string.preference_login), login);
		editor.putString(context.getString(R.string.preference_password), password);
		
		// An empty dispatch center, or one equal to the login, removes the key, so
		// getDispatchCenterId returns null. For example, login "user1" with dispatch center
		// "user1" stores nothing, while dispatch center "user2" is stored as given.
		if(TextUtils.isEmpty(dispatchCenter) || dispatchCenter.equals(login)) {
			editor.putString(context.getString(R.string.preference_dispatch_center), null);	
		} else {
			editor.putString(context.getString(R.string.preference_dispatch_center), dispatchCenter);
		}
		editor.apply();
	}

	/**
	 * Defaults to 7 until putMapFilter writes a value.
	 */
	public static int getMapFilter(Context context) {
		int filter = getPrefs(context).getInt(
				context.getString(R.string.preference_map_filter),
				7);
		return filter;
	}

	/**
	 * The map type is kept as a string, matching the ListPreference that edits it in
	 * PreferencesActivity, and is parsed back to an int here. A missing value means
	 * MAP_TYPE_NORMAL.
	 */
	public static int getMapType(Context context) {
		String val = getPrefs(context).getString(
				context.getString(R.string.preference_map_type), 
				null);
		if (val == null) {
			return Preferences.MAP_TYPE_NORMAL;
		}
		int mapType = Integer.valueOf(val);
		return mapType; 
	}

    public static boolean isRunOnStartup(Context context) {
        boolean runOnStartup = Preferences.getPrefs(context).getBoolean(
                context.getString(R.string.preference_enable_run_on_startup), false);
        return runOnStartup;
    }
    
    public static boolean isLoggingEnabled(Context context) {
    	boolean loggingEnabled = 
				Preferences.getPrefs(context).getBoolean(
				   		context.getString(R.string.preference_enable_logging), false);
		return loggingEnabled;
    }
    
    public static boolean isAlarmAlertConfirmation(Context context){
    	boolean alarmAlertConfirmation = getPrefs(context)
    	        .getBoolean(context.getString(R.string.preference_show_alert_alarm_confirmations), true);
    	return alarmAlertConfirmation;
    	
    }
    
    public static boolean isHideSystemNames(Context context){
    	boolean hideSystemNames = getPrefs(context)
    	        .getBoolean(context.getString(R.string.preference_hide_group_system), false);
    	return hideSystemNames;
    	
    }

	public static boolean isKeepScreenOn(Context context) {
		boolean keepScreenOn = Preferences.getPrefs(context).getBoolean(
				   context.getString(R.string.preference_keep_screen_on), false);
		
		return keepScreenOn;
	}
	
	public static boolean isSilent(Context context){
		boolean silent = Preferences.getPrefs(context).getBoolean(
				context.getString(R.string.preference_silent), false);
		
		return silent;
	}

	public static boolean isReportingEnabled(Context context) {
		 boolean reportingEnabled =
	                Preferences.getPrefs(context).getBoolean(
	                        context.getString(R.string.preference_enable_reporting), true);
        
		return reportingEnabled; 
	}
	

    public static boolean isReconnectionActivityEnabled(Context context) {
        boolean reconnectionActivityEnabled =
                Preferences.getPrefs(context).getBoolean(
                        context.getString(R.string.preference_enable_reconnect_activity),
                        false);

        return reconnectionActivityEnabled;
    }
    
       
    public static boolean isJobUpdateConfirmations(Context context){
    	boolean jobUpdateConfirmations = getPrefs(context)
    	        .getBoolean(context.getString(R.string.preference_job_update_confirmations), true);
    	return jobUpdateConfirmations;
    	
    }
    

	/**
	 * The interval is stored as a string by a ListPreference and parsed here, with "60" used when
	 * unset. A non-numeric stored value makes parseInt throw NumberFormatException.
	 */
	public static int getRegistrationInteval(Context context) {
		int registrationInterval = 
				Integer.parseInt(Preferences.getPrefs(context).getString(
						context.getString(R.string.preference_registration_interval), "60"));
		return registrationInterval;
	}
	
	/**
	 * -1 is the "not set" marker, so a stored value of -1 also reads back as null. The same holds
	 * for the maximum id below.
	 */
	public static Long getMinActiveRadioId(Context context) {
		long val = getPrefs(context).getLong(
				context.getString(R.string.preference_min_active_radio_id), -1L);
		return (val != -1) ? val : null;
	}
	
	public static Long getMaxActiveRadioId(Context context) {
		long val = getPrefs(context).getLong(
				context.getString(R.string.preference_max_active_radio_id), -1L);
		return (val != -1) ? val : null;
	}
	
	/**
	 * Removing the key brings back the -1 default, so getMaxActiveRadioId returns null afterwards.
	 */
	public static void clearMaxActiveRadioId(Context context) {
		getPrefs(context).edit()
			.remove(context.getString(R.string.preference_max_active_radio_id))
				.commit();
		
	}

	public static void clearMinActiveRadioId(Context context) {
		getPrefs(context).edit()
			.remove(context.getString(R.string.preference_min_active_radio_id))
				.commit();
	}

	public static void putMinActiveRadioId(Context context, long value) {
		getPrefs(context).edit()
			.putLong(context.getString(R.string.preference_min_active_radio_id), value)
				.commit();
		
	}
	
	public static void putMaxActiveRadioId(Context context, long value) {
		getPrefs(context).edit()
			.putLong(context.getString(R.string.preference_max_active_radio_id), value)
				.commit();
	}
	
	public static void putMapFilter(Context context, int value) {
		getPrefs(context).edit()
			.putInt(context.getString(R.string.preference_map_filter), value)
				.commit();
	}
	
	
	/**
	 * Each message is turned into text by TrboParser.compose and the texts are stored as a string
	 * set. Two messages that compose to the same text are kept only once.
	 */
	public static void putPendingMessages(Context context, Set<BaseMessage> set) {
		Set<String> stringSet = new HashSet<String>();
		for(BaseMessage message: set) {
			stringSet.add(TrboParser.getInstance().compose(message));
		}
		getPrefs(context).edit().putStringSet(context.getString(R.string.preference_pending_messages), stringSet).apply();
	}
	
	/**
	 * Each stored string is parsed back with TrboParser. A string that fails to parse is logged at
	 * debug level, with an exception carrying the string for context, and is left out of the
	 * result, so the returned set can be smaller than the stored one.
	 */
	public static Set<BaseMessage> getPendingMessages(Context context) {
		Set<String> set = getPrefs(context).getStringSet(context.getString(R.string.preference_pending_messages), EMPTY_STRING_SET);
		Set<BaseMessage> stringSet = new HashSet<BaseMessage>();
		for(String s: set) {
			BaseMessage message = TrboParser.getInstance().parse(s);
			if (message == null){
				Exception exception = new Exception("string is '"+s+"'");
				LoggerFactory.getLogger(Preferences.class).debug("",exception);
			}
			else
				stringSet.add(message);
		}
		return stringSet;
	}
	
	
	/**
	 * A null player reads the global microphone volume, falling back to the resource default.
	 * Otherwise the key is built from the format resource using the player's type, id and system,
	 * with an empty string when the system is null. A player with no volume of its own inherits
	 * the global value and then the resource default.
	 */
	public static int getSubscriberMicrophoneVolume(Context context, Subscriber player) {
		if (player == null) {
			return getPrefs(context).getInt(
					context.getString(R.string.preference_microphone_volume), 
					context.getResources().getInteger(R.integer.preference_default_microphone_volume));
		} else { 
			return getPrefs(context).getInt(
					context.getString(
							R.string.preference_format_subscriber_microphone_volume, 
							player.getType(), 
							player.getId(), 
							player.getSystemId() != null ? player.getSystemId() : ""), 

					getPrefs(context).getInt(
							context.getString(R.string.preference_microphone_volume),
							context.getResources().getInteger(R.integer.preference_default_microphone_volume)));
		}
	}
	
	/**
	 * Uses the same three-level lookup as the microphone volume: the per-subscriber key, then the
	 * global speaker volume, then the resource default.
	 */
	public static int getSubscriberSpeakerVolume(Context context, Subscriber player) {
		if (player == null) {
			return getPrefs(context).getInt(
					context.getString(R.string.preference_speaker_volume), 
					context.getResources().getInteger(R.integer.preference_default_speaker_volume));
		} else { 
			return getPrefs(context).getInt(
					context.getString(
							R.string.preference_format_subscriber_speaker_volume, 
							player.getType(), 
							player.getId(), 
							player.getSystemId() != null ? player.getSystemId() : ""), 

					getPrefs(context).getInt(
							context.getString(R.string.preference_speaker_volume),
							context.getResources().getInteger(R.integer.preference_default_speaker_volume)));
		}
	}
	
	/**
	 * Nothing is written for a null player, so the global microphone volume is never changed
	 * through this method.
	 */
	public static void putSubscriberMicrophoneVolume(Context context, Subscriber player, int value) {
		if (player != null) { 
			getPrefs(context)
				.edit()
					.putInt(context.getString(
							R.string.preference_format_subscriber_microphone_volume, 
							player.getType(), 
							player.getId(), 
							player.getSystemId() != null ? player.getSystemId() : ""), value)
				.apply();
			}
	}
	
	/**
	 * Nothing is written for a null player; otherwise the value goes under the same formatted key
	 * that getSubscriberSpeakerVolume reads.
	 */
	public static void putSubscriberSpeakerVolume(Context context, Subscriber player, int value) {
		if (player != null) {
			getPrefs(context)
				.edit()
					.putInt(context.getString(
							R.string.preference_format_subscriber_speaker_volume, 
							player.getType(), 
							player.getId(), 
							player.getSystemId() != null ? player.getSystemId() : ""), value)
				.apply();
		}
	}
}
