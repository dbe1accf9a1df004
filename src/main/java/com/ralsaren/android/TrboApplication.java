package com.ralsaren.android;

import com.ns.android.streamer.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.ralsaren.sip.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrboApplication extends Application {
	
	/**
	 * Key passed to the crash reporting session; it is used only when reporting is enabled.
	 */
	public static final String SPLUNK_MINT_API_KEY = "YOUR_SPLUNK_MINT_API_KEY";
	private ImageCache mImageCache;
	private String mAppName, mAppVersion, mDispatcherId;
    private List<Service> mServices;

	@Override public void onCreate() {
		super.onCreate();
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) { throw new RuntimeException(e); }
		mAppVersion = pInfo.versionName;
		mAppName = pInfo.applicationInfo.name;
		mServices = new ArrayList<>();
		// Cache size is one eighth of the heap in KB; a 256 MB heap gives 32768.
		mImageCache = new ImageCache((long) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		// The action bar icons are preloaded once at startup so screens can take them from the
		// cache.
		mImageCache.loadActionBarIcon("actionbar/text.svg", null, null, this);
		mImageCache.loadActionBarIcon("actionbar/alarm.svg", getResources().getColor(R.color.alert_background), null, this);
		mImageCache.loadActionBarIcon("actionbar/call.svg", null, null, this);
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Every listed stream is set to its maximum at each app start, with flags 0 so no volume
		// UI is shown.
		am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		am.setStreamVolume(AudioManager.STREAM_DTMF, am.getStreamMaxVolume(AudioManager.STREAM_DTMF), 0);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
		am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
		am.setStreamVolume(AudioManager.STREAM_SYSTEM, am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}
	
	/**
	 * Works from any context because it goes through the application context, which must be this
	 * class.
	 */
	public static ImageCache getImageCache(Context context) {
		return ((TrboApplication) context.getApplicationContext()).getImageCache();
	}

	public String getDispatcherId() {
		return mDispatcherId;
	}

	public void setDispatcherId(String dispatcherId) {
		mDispatcherId = dispatcherId;
	}

	public String getAppName() {
	    return mAppName;
    }
    
    public String getAppVersion() {
        return mAppVersion;
    }

    public List<com.ralsaren.sip.Service> getServices() {
        return mServices;
    }

    public void setServices(Service[] services) {
        // The list returned here has a fixed size, unlike the empty ArrayList from onCreate, so
        // callers must not add or remove entries.
        mServices = Arrays.asList(services);
    }
}
