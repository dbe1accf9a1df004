/*
 * Sends device positions as NMEA strings through TrboManager, using the database as a queue that
 * survives failed sends. Location updates from SmartLocation are stored as LocationData and then
 * sendHead sends up to ten stored entries at once. processDelivery deletes the acknowledged
 * entries and sends the next batch on status 200, or schedules this Runnable to retry sendHead
 * after a delay. Starting and stopping location updates runs on the main looper via runOnUiThread,
 * and mGpsInterval records the active interval so repeated requests with the same value are
 * skipped.
 */
package com.ralsaren.android.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ns.android.logger.Log;
import com.ralsaren.android.core.database.LocationData;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.extention.message.parameters.Nmea;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class NmeaManager implements OnLocationUpdatedListener, Runnable {
    /**
     * Upper bound on the size of each batch requested from the database in sendHead.
     */
    private final static int NUMBER_OF_NMEAS_IN_PACKET = 10;
    /**
     * When true, every send and update change vibrates and logs to a file in the working
     * directory; when false mVibrator is null, so each vibrate call is guarded by this flag.
     */
    private static boolean DBG = false;
    /**
     * Delay in milliseconds (10 s) before resending after a delivery with a status other than 200.
     */
    private final static int RETRY_DELAY = 10 * 1000;
    private final DatabaseHelper mDatabaseHelper;
    private final TrboManager mTrboManager;
    private final Context mContext;
    private final Handler mHandler;
    private final Vibrator mVibrator;
    /**
     * Zero means no updates are active; it is set only after updates are successfully started.
     */
    private int mGpsInterval;

    static {
        Logger rootLogger = (Logger) LoggerFactory.getLogger(NmeaManager.class);
        // Raises this class's logback logger to ERROR, so the debug calls throughout this class
        // produce no output under that setting.
        rootLogger.setLevel(Level.ERROR);
    }

    public NmeaManager(Context context, TrboManager trboManager) {
        LoggerFactory.getLogger(getClass()).debug("");
        mTrboManager = trboManager;
        mDatabaseHelper = DatabaseHelper.get(context);
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        if (DBG) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            Log.addFileAppender(getClass(), new File(mTrboManager.getWorkingDir(), "NmeaManager_"
                    + "1.3.0".replace(" ", "_").toLowerCase(Locale.ENGLISH) + ".log").getAbsolutePath());
        } else {
            mVibrator = null;
        }
    }

    @Override
    public void onLocationUpdated(final Location location) {
        LoggerFactory.getLogger(getClass()).debug("location=" + location);
        // A new thread per update moves the database insert and send off the calling thread.
        new Thread("Trbo" + getClass().getSimpleName() + ".onLocationUpdated") {
            @Override
            public void run() {
                sendLocation(location);
            }
        }.start();
    }

    public void sendLastKnownLocation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper, and sendLocation then runs on that thread too.
                Location location = SmartLocation.with(mContext).location().getLastLocation();
                LoggerFactory.getLogger(getClass()).debug("location=" + location);
                if (location != null) {
                    sendLocation(location);
                }
            }
        });
    }

    private void sendLocation(Location location) {
        LoggerFactory.getLogger(getClass()).debug("");
        LocationData locationData = new Nmea(location).buildDatabaseEntity();
        // The position is persisted before sending, so it stays queued if the send fails or
        // TrboManager is not registered.
        mDatabaseHelper.insertOrReplace(locationData);
        sendHead();
        if (DBG) {
            mVibrator.vibrate(150);
        }
    }

    public void sendNmeas(String... nmeas) {
        LoggerFactory.getLogger(getClass()).debug("nmeas=" + Arrays.toString(nmeas));
        // Without a registered TrboManager nothing is sent; the entries remain in the database for
        // a later sendHead.
        if (mTrboManager != null && mTrboManager.isRegistered()) {
            mTrboManager.sendNmeas(nmeas);
        }
    }

    public void sendHead() {
        LoggerFactory.getLogger(getClass()).debug("");
        final List<LocationData> locationData = mDatabaseHelper.getLocationDataList(NUMBER_OF_NMEAS_IN_PACKET);
        // A null or empty list sends nothing and leaves no retry scheduled.
        if (locationData != null && locationData.size() > 0) {
            String[] nmeas = new String[locationData.size()];
            for (int i = 0; i < locationData.size(); i++) {
                nmeas[i] = locationData.get(i).getNmea();
            }
            sendNmeas(nmeas);
        }
    }

    public void processDelivery(ArrayList<String> successfullySentNmeas, int callStatus) {
        LoggerFactory.getLogger(getClass()).debug("processDelivery: [" + callStatus + "] " + (successfullySentNmeas != null ? Arrays.toString(successfullySentNmeas.toArray()): null));
        // A null or empty list is ignored, including for failure statuses, so no retry is
        // scheduled then.
        if (successfullySentNmeas != null && successfullySentNmeas.size() > 0) {
            if (callStatus == 200) {
                for (String nmea: successfullySentNmeas) {
                    // Entries are deleted by their NMEA text, so only the strings the delivery
                    // reports as sent leave the queue.
                    mDatabaseHelper.deleteLocationDataByNmea(nmea);
                }
                sendHead();
            } else {
                // Posting this object makes run() call sendHead after RETRY_DELAY, resending the
                // whole current head of the queue.
                mHandler.postDelayed(NmeaManager.this, RETRY_DELAY);
            }
        }
    }

    public void requestLocationUpdates(final int gpsInterval) {
        // An equal interval is a no-op; because a failed start leaves mGpsInterval at 0, a later
        // call with the same value tries again.
        if (gpsInterval != mGpsInterval) {
            // removeUpdates resets mGpsInterval and queues a stop; the start below is queued on
            // the same handler afterwards, so the stop runs first.
            removeUpdates();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoggerFactory.getLogger(getClass()).debug("gpsInterval: " + gpsInterval);
                    if (DBG) {
                        mVibrator.vibrate(1500);
                    }
                    LocationAccuracy locationAccuracy;

                    // Fine permission gives HIGH accuracy; with only coarse permission, MEDIUM is
                    // requested.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationAccuracy = LocationAccuracy.HIGH;
                    } else {
                        locationAccuracy = LocationAccuracy.MEDIUM;
                    }

                    // Updates start only if at least one location permission is granted; otherwise
                    // nothing starts and mGpsInterval is not updated.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        SmartLocation.with(mContext)
                                .location(new LocationGooglePlayServicesWithFallbackProvider(mContext))
                                .config(new LocationParams.Builder().setDistance(0).setAccuracy(locationAccuracy).setInterval(gpsInterval).build())
                                .continuous()
                                .start(NmeaManager.this);
                        mGpsInterval = gpsInterval;
                    }
                }
            });
        } else {
            LoggerFactory.getLogger(getClass()).debug("do not update GPS interval");
        }
    }

    public void removeUpdates() {
        // Cleared immediately on the caller's thread, before the stop itself runs on the main
        // looper.
        mGpsInterval = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoggerFactory.getLogger(getClass()).debug("removeUpdates");
                if (DBG) {
                    mVibrator.vibrate(1500);
                }
                SmartLocation.with(mContext).location().stop();
                mHandler.removeCallbacks(this);
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        // Compares with the looper's thread rather than checking for the main thread by name, so
        // the runnable runs inline when already there and is posted otherwise.
        if (Thread.currentThread() != mHandler.getLooper().getThread()) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void run() {
        sendHead();
    }
}
