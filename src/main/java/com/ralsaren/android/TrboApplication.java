/*
 * Holds process-wide state for the app. On start it reads the package's version and name, builds
 * an image cache sized from the heap, preloads three action-bar icons and raises every audio
 * stream to its maximum. It keeps the service list and dispatcher id for the screens and owns the
 * binding to the background TrboService. startTrboService binds it with connection settings from
 * the preferences, the connection callbacks fill or clear mTrboService, and the status queries
 * answer defaults while no service is bound. destroyTrboService undoes the binding so that a later
 * start can bind again.
 */
package com.ralsaren.android;

import com.ns.android.streamer.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.IBinder;

import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.TrboProtocolVersion;
import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.preferences.Preferences;
import com.ralsaren.sip.Service;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrboApplication extends Application {
	
	/**
	 * Key handed to Mint when a screen starts crash reporting.
	 */
	public static final String SPLUNK_MINT_API_KEY = "YOUR_SPLUNK_MINT_API_KEY";
	private ImageCache mImageCache;
	/**
	 * The dispatcher id stays null until setDispatcherId writes it; nothing else here sets it.
	 */
	private String mAppName, mAppVersion, mDispatcherId;
    private List<Service> mServices;
    /**
     * Filled by the connection callback once binding completes, so it is null between
     * startTrboService and onServiceConnected as well as after destroyTrboService.
     */
    private TrboService mTrboService;
    private ServiceConnection mTrboServiceConnection;
    private TrboTelephonyStateReceiver mTrboPhonecallReceiver;

	@Override public void onCreate() {
		super.onCreate();
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) { throw new RuntimeException(e); }
		mAppVersion = pInfo.versionName;
		mAppName = pInfo.applicationInfo.name;
		mServices = new ArrayList<>();
		// The cache limit is one eighth of the maximum heap in kibibytes: a 268435456-byte heap
		// gives 262144 / 8 = 32768.
		mImageCache = new ImageCache((long) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		mImageCache.loadActionBarIcon("actionbar/text.svg", null, null, this);
		// Only the alarm icon is given a colour, the alert background; the other two pass null.
		mImageCache.loadActionBarIcon("actionbar/alarm.svg", getResources().getColor(R.color.alert_background), null, this);
		mImageCache.loadActionBarIcon("actionbar/call.svg", null, null, this);
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Each stream from alarm to voice call is set to its own maximum with flags 0, so no
		// volume panel appears at start-up.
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
	 * Lets code holding only a Context reach the shared cache; the cast fails unless the
	 * application object is this class.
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

    /**
     * Returns the live list, an empty ArrayList until setServices replaces it.
     */
    public List<com.ralsaren.sip.Service> getServices() {
        return mServices;
    }

    public void setServices(Service[] services) {
        // Arrays.asList gives a fixed-size list backed by the passed array, so callers can't add
        // or remove entries, and later writes to the array show through.
        mServices = Arrays.asList(services);
    }

    /**
     * Binds the service with the saved login; the service opens the given manager with it.
     */
    public void startTrboService(Class<? extends TrboService> serviceClass, Class<? extends TrboManager> managerClass) {
        // A held or pending binding makes later calls return at once, even with other classes;
        // destroyTrboService must run first to bind again.
        if (mTrboServiceConnection != null)
            return;
        Intent intent = new Intent(this, serviceClass);
        // The manager travels by class name; the server, port, login, password, dispatch centre id
        // and registration interval are read from the preferences at this moment, so the service
        // gets a snapshot taken at bind time.
        intent.putExtra(TrboService.EXTRA_TRBOMANAGER, managerClass.getName());
        intent.putExtra(TrboService.EXTRA_SERVER, Preferences.getAddress(this));
        intent.putExtra(TrboService.EXTRA_PORT, Preferences.getPort(this));
        intent.putExtra(TrboService.EXTRA_USER, Preferences.getLogin(this));
        intent.putExtra(TrboService.EXTRA_PASSWORD, Preferences.getPassword(this));
        intent.putExtra(TrboService.EXTRA_DISPATCH_ID, Preferences.getDispatchCenterId(this));
        intent.putExtra(TrboService.EXTRA_REG_INTERVAL, Preferences.getRegistrationInteval(this));
        intent.putExtra(TrboService.EXTRA_HOME_FOLDER, getRalsarenDir().getAbsolutePath());
        mTrboServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mTrboService = ((TrboService.TrboBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mTrboService = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
        // through onServiceConnected.
        bindService(intent, mTrboServiceConnection, BIND_AUTO_CREATE);
    }

    /** Unbinds the service, which then unregisters and stops. */
    public void destroyTrboService() {
        if (mTrboServiceConnection != null) {
            unbindService(mTrboServiceConnection);
            mTrboServiceConnection = null;
        }
        // onServiceDisconnected is not called for an unbind made by the app itself, so the
        // reference is cleared here; otherwise isServiceRunning would keep answering true.
        mTrboService = null;
    }

    public boolean isServiceRunning() {
        return mTrboService != null;
    }

    /**
     * Without a bound service, these queries answer defaults: not connected, license refused and
     * the current protocol version.
     */
    public boolean isConnected() {
        return mTrboService != null && mTrboService.isConnected();
    }

    public boolean isLicenseAllowed(License license) {
        return mTrboService != null && mTrboService.isLicenseAllowed(license);
    }

    public int getProtocolVersion() {
        return mTrboService != null ? mTrboService.getProtocolVersion() : TrboProtocolVersion.VERSION_ACTUAL;
    }

    /** Cellular calls pause the radio session from now on. */
    public void registerTrboPhonecallReceiver() {
        // The null check makes repeated calls register only one receiver; nothing here unregisters
        // it.
        if (mTrboPhonecallReceiver == null) {
            mTrboPhonecallReceiver = new TrboTelephonyStateReceiver();
            registerReceiver(mTrboPhonecallReceiver, TrboTelephonyStateReceiver.getFilter());
        }
    }

    /** The program's working folder: received files and the log. */
    public File getRalsarenDir() {
        // The folder is at the root of external storage and is not created by this method.
        return new File(Environment.getExternalStorageDirectory(), "RalsaRen");
    }

    public File getLogFile() {
        return new File(getRalsarenDir(), "ralsaren.log");
    }
}
