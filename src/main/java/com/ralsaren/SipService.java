/*
 * Runs the app's SIP session as a foreground Android service. Other components talk to it only
 * through package-scoped broadcasts that the static helpers build. onCreate registers one receiver
 * per group of commands, and onStartCommand builds the CallManager, starts a 30-second
 * registration timeout and posts the ongoing notification. Once registration succeeds, the
 * registration callback cancels the timeout, announces ACTION_AUTH_OK, registers services and may
 * start location updates. Each location fix is turned into an NMEA RMC sentence and sent to the
 * dispatch center. The call, message, alert and registration commands all read the shared
 * mDispatchCenterId and mCallManager, and onDestroy undoes each registration.
 */
package com.ralsaren;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.ralsaren.core.android.net.sip.SipErrorCode;
import com.ralsaren.core.android.net.sip.SipException;
import com.ralsaren.core.android.net.sip.SipRegistrationListener;
import com.ralsaren.database.Dispatcher;
import com.ralsaren.database.Group;
import com.ralsaren.database.Job;
import com.ralsaren.database.JobCommand;
import com.ralsaren.database.Radio;
import com.ralsaren.sip.CallListener;
import com.ralsaren.sip.CallManager;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.TalkerId;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;

public class SipService extends Service {

	/**
	 * Each private ACTION_ constant is a command that a static helper below sends and a receiver
	 * registered in onCreate handles.
	 */
	private static final String ACTION_ALARM = "com.ralsaren.action.ACTION_ALARM";

	private static final String ACTION_CALL_ALERT_RADIO = "com.ralsaren.action.ACTION_CALL_ALERT_RADIO";

	private static final String ACTION_CALL_ALERT_DISP = "com.ralsaren.action.ACTION_CALL_ALERT_DISP";

	private static final String ACTION_MESSAGE_RADIO = "com.ralsaren.action.ACTION_MESSAGE_RADIO";

	private static final String ACTION_DISPATCH_ID = "com.ralsaren.action.ACTION_DISPATCH_ID";

	private static final String ACTION_NMEA_CHNG = "com.ralsaren.action.ACTION_NMEA_CHNG";

	private static final String ACTION_REGISTER = "com.ralsaren.action.ACTION_REGISTER";

	private static final String ACTION_SUBSCRIBE_GROUP = "com.ralsaren.action.ACTION_SUBSCRIBE_GROUP";

	private static final String ACTION_UNSUBSCRIBE_GROUP = "com.ralsaren.action.ACTION_UNSUBSCRIBE_GROUP";

	private static final String ACTION_MESSAGE_GROUP = "com.ralsaren.action.ACTION_MESSAGE_GROUP";

	/**
	 * Used as the actions of the two PendingIntents that initCallManager passes to
	 * CallManager.init, so CallManager can report calls and disconnects as broadcasts.
	 */
	public static final String ACTION_BROADCAST_DISCONNECT = "com.ralsaren.action.ACTION_BROADCAST_DISCONNECT";

	public static final String ACTION_BROADCAST_CALL = "com.ralsaren.action.ACTION_BROADCAST_CALL";

	public static final String ACTION_BROADCAST_ERROR = "com.ralsaren.action.ACTION_BROADCAST_ERROR";

	private static final String ACTION_CALL_DISPATCHER = "com.ralsaren.action.ACTION_CALL_DISPATCHER";

	private static final String ACTION_CALL_RADIO = "com.ralsaren.action.ACTION_CALL_RADIO";

	private static final String ACTION_CALL_GROUP = "com.ralsaren.action.ACTION_CALL_GROUP";

	public static final String ACTION_DESTROY = "com.ralsaren.action.ACTION_DESTROY";

	private static final String ACTION_TAKE_CALL = "com.ralsaren.action.ACTION_TAKE_CALL";

	private static final String ACTION_CANCEL_CALL = "com.ralsaren.action.ACTION_CANCEL_CALL";

	private static final String ACTION_CLEAR_CALL = "com.ralsaren.action.ACTION_CLEAR_CALL";

	private static final String ACTION_MESSAGE_DISPATCHER = "com.ralsaren.action.ACTION_MESSAGE_DISPATCHER";

	private static final String ACTION_REJECT_CALL = "com.ralsaren.action.ACTION_REJECT_CALL";

	private static final String LOG_TAG = "[RalsaRen : SipService]";

	/**
	 * Id of the ongoing foreground notification posted in onStartCommand.
	 */
	private static final int NOTIF_ID = 10002;

	private static final String EXTRA_MESSAGE = "com.ralsaren.extras.EXTRA_MESSAGE";

	private static final String EXTRA_SUBJECT = "com.ralsaren.extras.EXTRA_SUBJECT";

	private static final String EXTRA_MIN_ID = "com.ralsaren.extras.EXTRA_MIN_ID";

	private static final String EXTRA_MAX_ID = "com.ralsaren.extras.EXTRA_MAX_ID";

	private static final String EXTRA_CERTAIN_ID = "com.ralsaren.extras.EXTRA_CERTAIN_ID";

	private static final String EXTRA_GR_SUBSCR = "com.ralsaren.extras.EXTRA_GR_SUBSCR";

	/**
	 * Carries the Serializable NotificationContent from start() to onStartCommand.
	 */
	private static final String EXTRA_NOTIF = "com.ralsaren.extras.EXTRA_NOTIF";

	public static final String EXTRA_SIP_ID = "com.ralsaren.extras.EXTRA_SIP_ID";

	public static final String EXTRA_DISPATCH_ID = "com.ralsaren.extras.EXTRA_DISPATCH_ID";

	public static final String EXTRA_GR_SYS_ID = "com.ralsaren.extras.EXTRA_GR_SYS_ID";

	public static final String EXTRA_GPS_INTERVAL = "com.ralsaren.extras.EXTRA_GPS_INTERVAL";

	public static final String EXTRA_CALLER_ID = "com.ralsaren.extras.EXTRA_CALLER_ID";

	public static final String EXTRA_OUTGOING = "com.ralsaren.extras.EXTRA_OUTGOING";

	public static final String EXTRA_SERVER = "com.ralsaren.extras.EXTRA_SERVER";

	public static final String EXTRA_USER = "com.ralsaren.extras.EXTRA_USER";

	public static final String EXTRA_PASSWORD = "com.ralsaren.extras.EXTRA_PASSWORD";

	public static final String EXTRA_PORT = "com.ralsaren.extras.EXTRA_PORT";

	public static final String EXTRA_PROTOCOL = "com.ralsaren.extras.EXTRA_PROTOCOL";

	public static final String EXTRA_ERROR_MSG = "com.ralsaren.extras.EXTRA_ERROR_MSG";

	public static final String EXTRA_ERROR_CODE = "com.ralsaren.extras.EXTRA_ERROR_CODE";

	public static final String EXTRA_CALL_INTENT = "com.ralsaren.extras.EXTRA_CALL_INTENT";

    public static final String EXTRA_CALL_INVITE = "com.ralsaren.extras.EXTRA_CALL_INVITE";

    public static final String EXTRA_ID = "com.ralsaren.extras.EXTRA_ID";

    public static final String EXTRA_PERSON = "com.ralsaren.extras.EXTRA_PERSON";

    public static final String EXTRA_SERVICES = "com.ralsaren.extras.EXTRA_SERVICES";

    public static final String EXTRA_MODE = "com.ralsaren.extras.EXTRA_MODE";

	/**
	 * Of the public result actions, this class itself only broadcasts ACTION_AUTH_OK and
	 * ACTION_AUTH_ERROR, the latter from the registration listener, the start failure path and the
	 * connection timeout.
	 */
	public static final String ACTION_SUBSCRIPTION_ESTABLISHED = "com.ralsaren.action.ACTION_SUBSCRIPTION_ESTABLISHED";

	public static final String ACTION_SUBSCRIPTION_ERROR = "com.ralsaren.action.ACTION_SUBSCRIPTION_ERROR";

	public static final String ACTION_CALL_ESTABLISHED = "com.ralsaren.action.ACTION_CALL_ESTABLISH";

	public static final String ACTION_CALL_ERROR = "com.ralsaren.action.ACTION_CALL_ERROR";

	public static final String ACTION_SUBSCRIPTION_ENDED = "com.ralsaren.action.ACTION_SUBSCRIPTION_ENDED";

	public static final String ACTION_CALL_ENDED = "com.ralsaren.action.ACTION_CALL_ENDED";

	public static final String ACTION_AUTH_OK = "com.ralsaren.action.ACTION_AUTH_OK";

	public static final String ACTION_AUTH_ERROR = "com.ralsaren.action.ACTION_AUTH_ERROR";

	public static final String ACTION_GOT_INCOMING_CALL = "com.ralsaren.action.ACTION_GOT_INCOMING_CALL";

	public static final String ACTION_PROTOCOL_OUTDATED = "com.ralsaren.action.ACTION_PROTOCOL_OUTDATED";

	public static final String ACTION_CALL_PTT_ON = "com.ralsaren.action.ACTION_CALL_PTT_ON";

	public static final String ACTION_CALL_PTT_OFF = "com.ralsaren.action.ACTION_CALL_PTT_OFF";

	public static final String ACTION_SUBSCRIPTION_PTT_ON = "com.ralsaren.action.ACTION_SUBSCRIPTION_PTT_ON";

	public static final String ACTION_SUBSCRIPTION_PTT_OFF = "com.ralsaren.action.ACTION_SUBSCRIPTION_PTT_OFF";

	public static final String ACTION_GOT_ALARM = "com.ralsaren.action.ACTION_GOT_ALARM";
	
	public static final String ACTION_GOT_LOCATION_CHANGED = "com.ralsaren.action.ACTION_GOT_LOCATION_CHANGED";

	public static final String ACTION_GOT_REGISTER_CHANGED = "com.ralsaren.action.ACTION_GOT_REGISTER_CHANGED";

	public static final String ACTION_GOT_JOBS_MESSAGE = "com.ralsaren.action.ACTION_GOT_JOBS_MESSAGE";

	public static final String ACTION_GOT_TEXT_MESSAGE = "com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE";

	public static final String ACTION_GOT_CALL_ALERT = "com.ralsaren.action.ACTION_GOT_CALL_ALERT";

	public static final String ACTION_GOT_SERVICES = "com.ralsaren.action.ACTION_GOT_SERVICES";

	/**
	 * Equals Integer.MIN_VALUE stored as a long.
	 */
	public static final long USER_ID_YOU = -2147483648;

	/**
	 * Set in onCreate and cleared in onDestroy, so isRunning() reflects whether a live instance
	 * exists; a second onCreate while it is set throws.
	 */
	private static SipService sInstance = null;

	/**
	 * Comes from the start intent; its title, subtitle, icon and activity class fill the
	 * foreground notification.
	 */
	private NotificationContent mNotificationContent;

	/**
	 * Built in initCallManager and nulled in onDestroy; every receiver that places calls or sends
	 * messages goes through it via getCallManager().
	 */
	private CallManager mCallManager;

	/**
	 * Update interval in milliseconds for location requests. It is set on registration success or
	 * by the NMEA receiver before startLocationListener reads it.
	 */
	private int mGpsInterval;

	/**
	 * Created in onStartCommand and used only to post and cancel mConnectionTimeout.
	 */
	private Handler mHandler;

	/**
	 * Target id for every outbound send, alert, call and NMEA report. It is set from the start
	 * intent and replaced by mDispatchCenterReceiver's update.
	 */
	private String mDispatchCenterId;

	/**
	 * Non-null only while location updates are registered; startLocationListener and
	 * stopLocationListener use it as the on/off flag.
	 */
	private LocationManager mLocationManager;

	/**
	 * Registered for both GPS and network providers, so fixes from either source produce an NMEA
	 * report.
	 */
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}

		@Override
		public void onProviderEnabled(String arg0) {}

		@Override
		public void onProviderDisabled(String arg0) {}

		@SuppressWarnings("deprecation")
		@Override
		public void onLocationChanged(Location location) {
			Log.i(LOG_TAG, "onLocationChanged");
			// A fresh RMC parser is created for each fix, so no field carries over from the
			// previous location.
			final SentenceFactory sf = SentenceFactory.getInstance();
			final RMCSentence s = (RMCSentence) sf.createParser(TalkerId.GP, "RMC");
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Calendar fields are read in UTC, as the RMC sentence expects.
			c.setTime(new Date(location.getTime()));
			// Altitude is passed into the Position as well, alongside latitude and longitude.
			s.setPosition(new Position(location.getLatitude(), location.getLongitude(), location.getAltitude()));
			// m/s to knots
			s.setSpeed(location.getSpeed() * 1.9438444F);
			s.setStatus(DataStatus.ACTIVE);
			// Calendar.MONTH counts from 0, so January (0) becomes month 1 as the NMEA date needs.
			s.setDate(new net.sf.marineapi.nmea.util.Date(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c
					.get(Calendar.DAY_OF_MONTH)));
			s.setTime(new Time(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
					.get(Calendar.SECOND)));
			// Sends the finished sentence text through sendNmea, which drops it if the call
			// manager or dispatch center id is missing.
			sendNmea(s.toSentence());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Only one service instance may exist at a time; onDestroy clears sInstance, so a fresh
		// instance can be created after a stop.
		if (sInstance != null) {
			throw new IllegalStateException();
		}
		sInstance = this;

		IntentFilter iF = new IntentFilter();
		iF.addAction(ACTION_DESTROY);
		registerInternalReceiver(mDestroyReceiver, iF);

		iF = new IntentFilter();
		iF.addAction(ACTION_TAKE_CALL);
		registerInternalReceiver(mTakeAudioCallReceiver, iF);

		iF = new IntentFilter();
		iF.addAction(ACTION_REJECT_CALL);
		registerInternalReceiver(mRejectAudioCallReceiver, iF);

		iF = new IntentFilter();
		// Cancel and clear share one receiver, which tells them apart by action.
		iF.addAction(ACTION_CANCEL_CALL);
		iF.addAction(ACTION_CLEAR_CALL);
		registerInternalReceiver(mCancelCallReceiver, iF);

		// Outgoing calls and group subscribe/unsubscribe share mOutgoingCallReceiver, which
		// handles them under the service lock.
		iF = new IntentFilter();
		iF.addAction(ACTION_CALL_RADIO);
		iF.addAction(ACTION_CALL_DISPATCHER);
		iF.addAction(ACTION_CALL_GROUP);
		iF.addAction(ACTION_SUBSCRIBE_GROUP);
		iF.addAction(ACTION_UNSUBSCRIBE_GROUP);
		registerInternalReceiver(mOutgoingCallReceiver, iF);

		iF = new IntentFilter();
		iF.addAction(ACTION_MESSAGE_RADIO);
		iF.addAction(ACTION_MESSAGE_GROUP);
		iF.addAction(ACTION_MESSAGE_DISPATCHER);
		registerInternalReceiver(mWriteMessageReceiver, iF);

		iF = new IntentFilter();
		iF.addAction(ACTION_REGISTER);
		registerInternalReceiver(mSendRegistrationReceiver, iF);

		iF = new IntentFilter();
		iF.addAction(ACTION_NMEA_CHNG);
		registerInternalReceiver(mNmeaStatusReceiver, iF);

		iF = new IntentFilter();
		iF.addAction(ACTION_DISPATCH_ID);
		registerInternalReceiver(mDispatchCenterChangeReceiver, iF);

		iF = new IntentFilter();
		iF.addAction(ACTION_ALARM);
		registerInternalReceiver(mAlarmReceiver, iF);

		iF = new IntentFilter();
		iF.addAction(ACTION_CALL_ALERT_RADIO);
		iF.addAction(ACTION_CALL_ALERT_DISP);
		registerInternalReceiver(mCallAlertReceiver, iF);

		Log.i(LOG_TAG, "onCreate");
	}

	/**
	 * On API 33 and later, receivers are registered with RECEIVER_NOT_EXPORTED so only this app's
	 * broadcasts reach them; older versions use the plain overload.
	 */
	private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Setting the package limits delivery to receivers in this app; every helper in this class
	 * sends its command this way.
	 */
	private static void sendInternalBroadcast(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "onStartCommand");
		String server = intent.getStringExtra(EXTRA_SERVER);
		final String sipId = intent.getStringExtra(EXTRA_USER);
		final String password = intent.getStringExtra(EXTRA_PASSWORD);
		final int port = intent.getIntExtra(EXTRA_PORT, -1);
		final String protocol = intent.getStringExtra(EXTRA_PROTOCOL);
		final int gpsInterval = intent.getIntExtra(EXTRA_GPS_INTERVAL, -1);
		// The dispatch center id and notification content are stored in fields even when a later
		// check throws.
		mDispatchCenterId = intent.getStringExtra(EXTRA_DISPATCH_ID);
		mNotificationContent = (NotificationContent) intent
				.getSerializableExtra(EXTRA_NOTIF);
		if (mDispatchCenterId == null || server == null || sipId == null
				|| password == null || protocol == null || port == -1) {
			throw new IllegalArgumentException();
		}

		mHandler = new Handler();
		// If registration is not done within 30000 ms (30 s), mConnectionTimeout broadcasts an
		// auth error and stops the service.
		mHandler.postDelayed(mConnectionTimeout, 30000);
		try {
			initCallManager(server, sipId, password, port, protocol,
					new SipRegistrationListener() {
						@Override
						public void onRegistrationFailed(
								String certainUri, int errorCode,
								String errorMessage) {
							// Failures are reported only while the service is running, so
							// callbacks after onDestroy broadcast nothing; error code -10 is never
							// broadcast.
							if ((errorCode != -10) && isRunning()) {
								Log.e(LOG_TAG, "onRegistrationFailed : ["
										+ errorCode + "] " + errorMessage);
								sendInternalBroadcast(SipService.this, SipService.buildErrorIntent(
										SipService.ACTION_AUTH_ERROR, errorCode,
										errorMessage));
							}
						}

						@Override
						public void onRegistrationDone(
								String certainUri, long expireTime) {
							Log.i(LOG_TAG, "onRegistrationDone");
							// Cancels the pending 30-second timeout so a successful registration
							// does not later trigger a stop.
							mHandler.removeCallbacks(mConnectionTimeout);
							// The ACTION_AUTH_OK broadcast carries back the exact settings that
							// succeeded, including the dispatch center id current at this moment.
							Intent i = new Intent(ACTION_AUTH_OK);
							i.putExtra(EXTRA_SERVER, server);
							i.putExtra(EXTRA_USER, sipId);
							i.putExtra(EXTRA_PASSWORD, password);
							i.putExtra(EXTRA_PORT, port);
							i.putExtra(EXTRA_PROTOCOL, protocol);
							i.putExtra(EXTRA_DISPATCH_ID, mDispatchCenterId);
							// Login details are saved only after the server accepts them, never on
							// failure.
							Preferences.saveLoginPassword(SipService.this, server, port, sipId, password,
									mDispatchCenterId);
							sendInternalBroadcast(SipService.this, i);
							// Registers the Job, Location, Text and Voice services with no radio
							// id. This goes out as an ACTION_REGISTER broadcast, so
							// mSendRegistrationReceiver takes its final else branch.
							SipService.sendRegisterMessage(SipService.this,
									com.ralsaren.sip.Service.Job, com.ralsaren.sip.Service.Location,
									com.ralsaren.sip.Service.Text, com.ralsaren.sip.Service.Voice);
							// The gps interval from the start intent is used as the update interval
							// and as the delay, in milliseconds, before location updates begin. A
							// value of 0 or less, including the -1 default, leaves location off.
							if (gpsInterval > 0) {
								mGpsInterval = gpsInterval;
							    // Example: with gpsInterval 5000, location updates start 5 s after
							    // registration and then request fixes every 5 s.
							    new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startLocationListener();
                                    }
                                }, gpsInterval);
							}
						}

						@Override
						public void onRegistering(String certainUri) {
							Log.i(LOG_TAG, "onRegistering");
						}
					});
		} catch (Exception e) {
			// Any exception from building or initialising the CallManager, such as ParseException
			// or SipException, becomes ACTION_AUTH_ERROR with code Integer.MAX_VALUE and the
			// exception message, followed by stopSelf.
			e.printStackTrace();
            sendInternalBroadcast(SipService.this, SipService.buildErrorIntent(
                    SipService.ACTION_AUTH_ERROR, Integer.MAX_VALUE,
                    e.getMessage()));
            stopSelf();
		}
		// The notification is still built after a start failure, so mNotificationContent must be
		// non-null for this line to succeed.
		Intent notificationIntent = new Intent(this, mNotificationContent.mClass);

		// Tapping the notification opens the activity class named in NotificationContent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		Notification not = new Notification.Builder(this)
				.setSmallIcon(mNotificationContent.mDrawableRes)
				.setContentTitle(mNotificationContent.mTitle)
				.setContentText(mNotificationContent.mSubtitle).setWhen(0)
				.setOngoing(true).setContentIntent(resultPendingIntent).build();
		// Running in the foreground keeps the SIP session alive while the app is in the
		// background.
		startForeground(NOTIF_ID, not);
		// START_STICKY is 1 and START_REDELIVER_INTENT is 3, so the OR yields 3; the system
		// redelivers the start intent after it kills the service.
		return START_REDELIVER_INTENT | START_STICKY;
	}

	private void sendNmea(String nmea) {
		// Sends nothing before initCallManager has run or after onDestroy, because mCallManager is
		// null then.
		if (mCallManager != null) {
			Log.i(LOG_TAG, "sendNmea: " + nmea);
			if (mDispatchCenterId != null) {
				mCallManager.sendNmea(mDispatchCenterId, nmea);
			} else {
				Log.i(LOG_TAG,
						"sendNmea : unable to send message : mDispatchCenterId = null");
			}
		}
	}

	/**
	 * Handles alerts to radios and dispatchers. A missing person id (-1) or a missing dispatch
	 * center id only logs an error.
	 */
	private BroadcastReceiver mCallAlertReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(LOG_TAG, "CallAlertReceiver : onReceive, action=" + action);
			// EXTRA_PERSON holds a Radio or Dispatcher id from sendCallAlert; -1 means the extra
			// was absent.
			long callerId = intent.getLongExtra(EXTRA_PERSON, -1);
			if (callerId != -1) {
				if (mDispatchCenterId != null) {
					if (action.equals(ACTION_CALL_ALERT_RADIO)) {
						mCallManager.sendRadioCallAlert(mDispatchCenterId,
								callerId);
					} else if (action.equals(ACTION_CALL_ALERT_DISP)) {
						mCallManager.sendDispatcherCallAlert(mDispatchCenterId,
								callerId);
					} else {
						Log.e(LOG_TAG,
								"CallAlertReceiver : unable to send message : action = "
										+ action);
					}
				} else {
					Log.e(LOG_TAG,
							"CallAlertReceiver : unable to send message : mDispatchCenterId = null");
				}
			} else {
				Log.e(LOG_TAG, "callerId=-1");
			}
		}
	};

	/**
	 * Chooses one of three sendRegister forms from the ids in the intent, which the three
	 * sendRegisterMessage overloads supply.
	 */
	private BroadcastReceiver mSendRegistrationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "SendRegistrationReceiver : onReceive");
			// Service ids come from Service.toIds in the helper and are turned back with
			// Service.fromIds.
			int[] intServicesIds = intent.getIntArrayExtra(EXTRA_SERVICES);
			long minRadioId = intent.getLongExtra(EXTRA_MIN_ID, -1);
			long maxRadioId = intent.getLongExtra(EXTRA_MAX_ID, -1);
			long certainRadioId = intent.getLongExtra(EXTRA_CERTAIN_ID, -1);
			if (mDispatchCenterId != null) {
				// Example: min 100 and max 200 register the range 100-200. Only certain 5
				// registers radio 5. No ids at all registers the services with no radio filter. A
				// range needs both ends; a lone min or max falls through to the other branches.
				if (minRadioId != -1 && maxRadioId != -1) {
					mCallManager.sendRegister(mDispatchCenterId, com.ralsaren.sip.Service.fromIds(intServicesIds),
							minRadioId, maxRadioId);
				} else {
					if (certainRadioId != -1) {
						mCallManager.sendRegister(mDispatchCenterId, com.ralsaren.sip.Service.fromIds(intServicesIds),
								certainRadioId);
					} else {
						mCallManager.sendRegister(mDispatchCenterId, com.ralsaren.sip.Service.fromIds(intServicesIds));
					}
				}
			} else {
				Log.i(LOG_TAG,
						"WriteMessageReceiver : unable to send message : mDispatchCenterId = null");
			}
		}
	};

	/**
	 * Routes text messages to a radio, group or dispatcher by action. All three need a person id
	 * other than -1 and a dispatch center id.
	 */
	private BroadcastReceiver mWriteMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(LOG_TAG, "WriteMessageReceiver : onReceive, action=" + action);
			// For the group action this value is the group id; writeMessageAllDispatchers sends 0
			// here, which passes the -1 check.
			long callerId = intent.getLongExtra(EXTRA_PERSON, -1);
			String subject = intent.getStringExtra(EXTRA_SUBJECT);
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			if (callerId != -1) {
				if (mDispatchCenterId != null) {
					if (action.equals(ACTION_MESSAGE_RADIO)) {
						mCallManager.sendRadioMessage(mDispatchCenterId, callerId,
								subject, message);
					} else if (action.equals(ACTION_MESSAGE_GROUP)) {
						mCallManager.sendGroupMessage(mDispatchCenterId, callerId,
								subject, message);
					} else if (action.equals(ACTION_MESSAGE_DISPATCHER)) {
						mCallManager.sendDispatcherMessage(mDispatchCenterId,
								callerId, subject, message);
					} else {
						Log.e(LOG_TAG,
								"WriteMessageReceiver : unable to send message : action = "
										+ action);
					}
				} else {
					Log.e(LOG_TAG,
							"WriteMessageReceiver : unable to send message : mDispatchCenterId = null");
				}
			} else {
				Log.e(LOG_TAG, "callerId=-1");
			}
		}
	};

	/**
	 * Applies a new NMEA interval at runtime. Example: 10000 restarts updates every 10 s, while 0
	 * or any negative value leaves them stopped.
	 */
	private BroadcastReceiver mNmeaStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			mGpsInterval = intent.getIntExtra(EXTRA_GPS_INTERVAL, -1);
			Log.i(LOG_TAG, "NmeaStatusReceiver : onReceive, interval="
					+ mGpsInterval);
			// Stopping first is needed because startLocationListener does nothing while
			// mLocationManager is set, so without it the new interval would never be applied.
			stopLocationListener();
			if (mGpsInterval > 0) {
				startLocationListener();
			}
		}
	};

	/**
	 * Stops the service in response to destroy(); onDestroy then releases the call manager,
	 * receivers and location updates.
	 */
	private BroadcastReceiver mDestroyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "DestroyReceiver : onReceive");
			SipService.this.stopSelf();
		}
	};

	/**
	 * Replaces the target dispatch center for all later sends. A missing extra sets it to null,
	 * which makes the message, alert and NMEA paths log and skip.
	 */
	private BroadcastReceiver mDispatchCenterChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "mDispatchCenterChangeReceiver : onReceive");
			mDispatchCenterId = intent.getStringExtra(EXTRA_DISPATCH_ID);
		}
	};

	/**
	 * Places outgoing calls and manages the single group subscription. It holds the service lock,
	 * the same one mTakeAudioCallReceiver uses, so starting a call and taking an incoming one
	 * never overlap.
	 */
	private BroadcastReceiver mOutgoingCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (SipService.this) {
				Log.i(LOG_TAG, "CallReceiver : onReceive");
				if (intent.getAction().equals(ACTION_CALL_GROUP)) {
					long groupId = (int) intent.getLongExtra(
							SipService.EXTRA_SIP_ID, -1);
					String systemId = intent
							.getStringExtra(SipService.EXTRA_GR_SYS_ID);
					// The subscription flag defaults to false; call(Context, Group) always sends
					// false.
					boolean groupSubsc = intent.getBooleanExtra(
							SipService.EXTRA_GR_SUBSCR, false);
					// A group call needs both the group id and its system id; otherwise both
					// values are logged and nothing is called.
					if (groupId != -1 && systemId != null) {
						SipService
								.this
								.getCallManager()
								.callGroup(SipService.this,
										mDispatchCenterId,
										groupId, systemId, groupSubsc);
					} else {
						Log.e(LOG_TAG, "groupId = " + groupId);
						Log.e(LOG_TAG, "systemId = " + systemId);
					}
				} else if (intent.getAction().equals(ACTION_CALL_RADIO)) {
					long radioId = (int) intent.getLongExtra(
							SipService.EXTRA_SIP_ID, -1);
					if (radioId != -1) {
						SipService.this.getCallManager().callRadio(
								SipService.this,
								mDispatchCenterId, radioId);
					} else {
						Log.e(LOG_TAG, "radioId = -1");
					}
				} else if (intent.getAction().equals(ACTION_CALL_DISPATCHER)) {
					long dispatcherId = intent.getLongExtra(
							SipService.EXTRA_SIP_ID, -1);
					if (dispatcherId != -1) {
                        SipService.this
								.getCallManager()
								.callDispatcher(SipService.this,
										mDispatchCenterId,
										dispatcherId);
					} else {
						Log.e(LOG_TAG, "dispatcherId = -1");
					}
				} else if (intent.getAction().equals(ACTION_SUBSCRIBE_GROUP)) {
					long groupId = (int) intent.getLongExtra(
							SipService.EXTRA_SIP_ID, -1);
					String systemId = intent
							.getStringExtra(SipService.EXTRA_GR_SYS_ID);
					if (groupId != -1 && systemId != null) {
						// Reads the group stored as subscribed to decide whether an existing
						// subscription must be ended first.
						Group group = Preferences
								.getSubscribedGroup(context);
						// With no stored group, or with the same group id and system id, it
						// subscribes directly. Example: stored group 7 on system "A" and a request
						// for 9 on "A" ends the current subscription, then subscribes to 9.
						if (group == null
								|| (group.getGroupId() == groupId && group
										.getSystemId().equals(systemId))) {
							Log.i(LOG_TAG, "subscribe:" + groupId);
							SipService
									.this
									.getCallManager()
									.subscribeGroup(
											SipService.this,
											mDispatchCenterId,
											groupId, systemId);
						} else {
							Log.i(LOG_TAG,
									"unsubscribe:" + group.getGroupId());
							Log.i(LOG_TAG, "subscribe:" + groupId);
							SipService.this.getCallManager()
									.endSubscription();
							SipService
									.this
									.getCallManager()
									.subscribeGroup(
											SipService.this,
											mDispatchCenterId,
											groupId, systemId);
						}
					} else {
						Log.e(LOG_TAG, "groupId = " + groupId);
						Log.e(LOG_TAG, "systemId = " + systemId);
					}
				} else if (intent.getAction().equals(ACTION_UNSUBSCRIBE_GROUP)) {
					// Ends the live subscription and clears the stored group, so the next
					// subscribe takes the direct path.
					SipService.this.getCallManager().endSubscription();
					Preferences.putSubscribedGroup(SipService.this, null);
				}
			}
		}
	};

	/**
	 * Fires 30 s after onStartCommand unless registration success removes it first. It broadcasts
	 * ACTION_AUTH_ERROR with code -5 and the text SipErrorCode gives for that code, then stops the
	 * service.
	 */
	private Runnable mConnectionTimeout = new Runnable() {
		@Override
		public void run() {
			Log.i(LOG_TAG, "ConnectionTimeout : run");
			sendInternalBroadcast(SipService.this, buildErrorIntent(ACTION_AUTH_ERROR,
					-5,
					SipErrorCode.toString(-5)));
			SipService.this.stopSelf();
		}
	};

	/**
	 * ACTION_CANCEL_CALL only turns push-to-talk off and keeps the call, while ACTION_CLEAR_CALL
	 * ends the call.
	 */
	private BroadcastReceiver mCancelCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "CancelCallReceiver : onReceive");
			if (intent.getAction().equals(ACTION_CANCEL_CALL)) {
				SipService.this.getCallManager().pttOff();
			} else if (intent.getAction().equals(ACTION_CLEAR_CALL)) {
				SipService.this.getCallManager().endCall();
			}
		}
	};

	/**
	 * Sends an alarm to the current dispatch center; unlike the message receivers, it does no null
	 * check on mDispatchCenterId here.
	 */
	private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "AlarmReceiver : onReceive");
			SipService.this.getCallManager().sendAlarmMessage(mDispatchCenterId);
		}
	};

	/**
	 * Declines the incoming call described by the CallInvite extra that rejectCall(Context,
	 * CallInvite) put in the intent.
	 */
	private BroadcastReceiver mRejectAudioCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "RejectAudioCallReceiver : onReceive");
			CallInvite intentToTake = (CallInvite) intent
					.getSerializableExtra(EXTRA_CALL_INVITE);
			getCallManager().rejectCall(intentToTake);
		}
	};

	/**
	 * Accepts the invite from takeAudioCall under the service lock, passing a new CallListener
	 * bound to this service and its call manager.
	 */
	private BroadcastReceiver mTakeAudioCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (SipService.this) {
				Log.i(LOG_TAG, "TakeAudioCallReceiver : onReceive");
				CallInvite intentToTake = (CallInvite) intent
						.getSerializableExtra(EXTRA_CALL_INVITE);
				getCallManager().tryTakeAudioCall(intentToTake,
						new CallListener(SipService.this, getCallManager(),
								true));
			}
		}
	};

	/**
	 * Builds the error intent without sending it. The action, code and message are also logged, so
	 * both internal failures and callers of this public method leave a log trail.
	 */
	public static Intent buildErrorIntent(String action, int errorCode,
			String errorMessage) {
		Log.e(LOG_TAG, "buildErrorIntent: ACTION = " + action + ", ERROR = ["
				+ errorCode + "] " + errorMessage);
		Intent i = new Intent(action);
		i.putExtra(EXTRA_ERROR_MSG, errorMessage);
		i.putExtra(EXTRA_ERROR_CODE, errorCode);
		return i;
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy");
		if (mCallManager != null) {
			mCallManager.destroy();
			mCallManager = null;
		}
		// mHandler is only created in onStartCommand, so this line relies on a start intent having
		// been handled.
		mHandler.removeCallbacks(mConnectionTimeout);
		// Each receiver registered in onCreate must be unregistered here; adding a receiver there
		// means adding its line here too.
		unregisterReceiver(mDestroyReceiver);
		unregisterReceiver(mTakeAudioCallReceiver);
		unregisterReceiver(mRejectAudioCallReceiver);
		unregisterReceiver(mCancelCallReceiver);
		unregisterReceiver(mOutgoingCallReceiver);
		unregisterReceiver(mWriteMessageReceiver);
		unregisterReceiver(mSendRegistrationReceiver);
		unregisterReceiver(mNmeaStatusReceiver);
		unregisterReceiver(mDispatchCenterChangeReceiver);
		unregisterReceiver(mAlarmReceiver);
		unregisterReceiver(mCallAlertReceiver);
		stopLocationListener();
		// Cleared last, after the call manager is gone, so isRunning() turns false and late
		// registration callbacks stay silent.
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "onBind");
		return null;
	}

	public static boolean isRunning() {
		return sInstance != null;
	}

	/**
	 * The server, user, password, port and protocol go straight to CallManager. Both
	 * PendingIntents are scoped to this package, and init also receives the registration listener
	 * whose callbacks drive onStartCommand's success and failure paths.
	 */
	private void initCallManager(String caption, String user, String password,
			int port, String protocol, SipRegistrationListener regListener)
			throws ParseException, SipException {
		mCallManager = new CallManager(caption, user, password, port, protocol);
		// setup mCallManager to use these properties
		PendingIntent pendingIntentCall = PendingIntent.getBroadcast(
				getBaseContext(), 0, new Intent(ACTION_BROADCAST_CALL).setPackage(getPackageName()),
				2);

		PendingIntent pendingIntentDisc = PendingIntent.getBroadcast(
				getBaseContext(), 0, new Intent(ACTION_BROADCAST_DISCONNECT).setPackage(getPackageName()),
				2);
		mCallManager.init(this, pendingIntentCall, pendingIntentDisc,
				regListener);
	}

	public CallManager getCallManager() {
		return mCallManager;
	}

	/**
	 * Serializable so it can travel as an intent extra from start() to onStartCommand; the fields
	 * are private and only read there.
	 */
	public static class NotificationContent implements Serializable {

		private static final long serialVersionUID = 1L;

		private String mTitle;

		private String mSubtitle;

		private int mDrawableRes;

		/**
		 * Activity opened by the notification's content intent.
		 */
		private Class<?> mClass;

		public NotificationContent(String title, String subtitle,
				int drawableRes, Class<?> activityClass) {
			mTitle = title;
			mSubtitle = subtitle;
			mDrawableRes = drawableRes;
			mClass = activityClass;
		}
	}

	/**
	 * Registers mLocationListener with each provider that exists, using mGpsInterval as the
	 * minimum time and 0 as the minimum distance. If mLocationManager is already set it does
	 * nothing, which prevents double registration.
	 */
	private void startLocationListener() {
		Log.i(LOG_TAG, "startLocationListener. mLocationManager=" + mLocationManager);
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						mGpsInterval, 0, mLocationListener);
			}
			if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						mGpsInterval, 0, mLocationListener);
			}
		}
	}

	/**
	 * Removes the listener from every provider at once and nulls the manager, so the next
	 * startLocationListener registers again with the current interval.
	 */
	private void stopLocationListener() {
		Log.i(LOG_TAG, "stopLocationListener. mLocationManager=" + mLocationManager);
		if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
		mLocationManager = null;
	}

	/**
	 * Hands the invite to mTakeAudioCallReceiver; this class's receivers exist only between
	 * onCreate and onDestroy.
	 */
	public static void takeAudioCall(Context context, CallInvite audioCall) {
		Intent i = new Intent(ACTION_TAKE_CALL);
		i.putExtra(EXTRA_CALL_INVITE, audioCall);
		sendInternalBroadcast(context, i);
	}

	public static void rejectCall(Context context, CallInvite audioCall) {
		Intent i = new Intent(ACTION_REJECT_CALL);
		i.putExtra(EXTRA_CALL_INVITE, audioCall);
		sendInternalBroadcast(context, i);
	}

	/**
	 * Turns push-to-talk off without ending the call; clearCall ends it.
	 */
	public static void cancelCall(Context context) {
		Intent i = new Intent(ACTION_CANCEL_CALL);
		sendInternalBroadcast(context, i);
	}

	public static void clearCall(Context context) {
		Intent i = new Intent(ACTION_CLEAR_CALL);
		sendInternalBroadcast(context, i);
	}
	
	/**
	 * Sends a call alert for the dispatcher's id to the current dispatch center.
	 */
	public static void sendCallAlert(Context context, Dispatcher dispatcher) {
		final Intent intent = new Intent(ACTION_CALL_ALERT_DISP);
		intent.putExtra(EXTRA_PERSON, dispatcher.getId());
		sendInternalBroadcast(context, intent);
	}
	
	public static void sendCallAlert(Context context, Radio radio) {
		final Intent intent = new Intent(ACTION_CALL_ALERT_RADIO);
		intent.putExtra(EXTRA_PERSON, radio.getId());
		sendInternalBroadcast(context, intent);
	}

	/**
	 * The radio's id goes in EXTRA_PERSON; mWriteMessageReceiver picks the radio path from the
	 * action.
	 */
	public static void sendMessage(Context context, Radio radio,
			String subject, String message) {
		final Intent intent = new Intent(ACTION_MESSAGE_RADIO);
		intent.putExtra(EXTRA_PERSON, radio.getId());
		intent.putExtra(EXTRA_SUBJECT, subject);
		intent.putExtra(EXTRA_MESSAGE, message);
		sendInternalBroadcast(context, intent);
	}
	
	/**
	 * For groups, EXTRA_PERSON carries the group id, not a person id.
	 */
	public static void sendMessage(Context context, Group group,
			String subject, String message) {
		final Intent intent = new Intent(ACTION_MESSAGE_GROUP);
		intent.putExtra(EXTRA_PERSON, group.getGroupId());
		intent.putExtra(EXTRA_SUBJECT, subject);
		intent.putExtra(EXTRA_MESSAGE, message);
		sendInternalBroadcast(context, intent);
	}
	
	public static void sendMessage(Context context, Dispatcher dispatcher,
			String subject, String message) {
		final Intent intent = new Intent(ACTION_MESSAGE_DISPATCHER);
		intent.putExtra(EXTRA_PERSON, dispatcher.getId());
		intent.putExtra(EXTRA_SUBJECT, subject);
		intent.putExtra(EXTRA_MESSAGE, message);
		sendInternalBroadcast(context, intent);
	}

    /**
     * Sends a dispatcher message with person id 0 instead of a specific dispatcher id.
     */
    public static void writeMessageAllDispatchers(Context context, String subject, String message) {
        final Intent intent = new Intent(ACTION_MESSAGE_DISPATCHER);
        intent.putExtra(EXTRA_PERSON, 0l);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_MESSAGE, message);
        sendInternalBroadcast(context, intent);
    }

    public static void sendAlarm(Context context) {
		final Intent intent = new Intent(ACTION_ALARM);
		sendInternalBroadcast(context, intent);
	}

    /**
     * Job status travels as a dispatcher message. Example: a job tagged 42 gives subject
     * "<JTS>#42" with the command string as the body.
     */
    public static void updateJobStatus(Context context, Job job, JobCommand command) {
        SipService.writeMessageAllDispatchers(context, "<JTS>#" + job.getTag(), command.getCommand());
    }

	/**
	 * Only EXTRA_CERTAIN_ID is set, so the receiver sees min and max as -1 and registers this
	 * single radio.
	 */
	public static void sendRegisterMessage(Context context, long radioId,
			com.ralsaren.sip.Service... services) {
		final Intent intent = new Intent(ACTION_REGISTER);
		intent.putExtra(EXTRA_CERTAIN_ID, radioId);
		intent.putExtra(EXTRA_SERVICES, com.ralsaren.sip.Service.toIds(services));
		sendInternalBroadcast(context, intent);
	}
	
	/**
	 * Both range ends are set, which is required for the receiver's range branch.
	 */
	public static void sendRegisterMessage(Context context, long minRadioId,
			long maxRadioId, com.ralsaren.sip.Service... services) {
		final Intent intent = new Intent(ACTION_REGISTER);
		intent.putExtra(EXTRA_MIN_ID, minRadioId);
		intent.putExtra(EXTRA_MAX_ID, maxRadioId);
		intent.putExtra(EXTRA_SERVICES, com.ralsaren.sip.Service.toIds(services));
		sendInternalBroadcast(context, intent);
	}
	
	/**
	 * With no ids at all, the receiver uses the sendRegister form without radio ids; registration
	 * success uses this overload.
	 */
	public static void sendRegisterMessage(Context context, com.ralsaren.sip.Service... services) {
		final Intent intent = new Intent(ACTION_REGISTER);
		intent.putExtra(EXTRA_SERVICES, com.ralsaren.sip.Service.toIds(services));
		sendInternalBroadcast(context, intent);
	}
	
	public static void unsubscribe(Context context) {
		final Intent intent = new Intent(ACTION_UNSUBSCRIBE_GROUP);
		sendInternalBroadcast(context, intent);
	}

	/**
	 * Handled by mOutgoingCallReceiver, which may end a different active subscription first.
	 */
	public static void subscribe(Context context, long groupId, String sysId) {
		final Intent intent = new Intent(ACTION_SUBSCRIBE_GROUP);
		intent.putExtra(EXTRA_SIP_ID, groupId);
		intent.putExtra(EXTRA_GR_SYS_ID, sysId);
		sendInternalBroadcast(context, intent);
	}
	
	public static void subscribe(Context context, Group group) {
		subscribe(context, group.getGroupId(), group.getSystemId());
	}
	
	/**
	 * Always requests a call without subscription by setting EXTRA_GR_SUBSCR to false.
	 */
	public static void call(Context context, Group group) {
		final Intent intent = new Intent(ACTION_CALL_GROUP);
		intent.putExtra(EXTRA_SIP_ID, group.getGroupId());
		intent.putExtra(EXTRA_GR_SYS_ID, group.getSystemId());
		intent.putExtra(EXTRA_GR_SUBSCR, false);
		sendInternalBroadcast(context, intent);
	}
	
	public static void call(Context context, Dispatcher dispatcher) {
		final Intent intent = new Intent(ACTION_CALL_DISPATCHER);
		intent.putExtra(EXTRA_SIP_ID, dispatcher.getId());
		sendInternalBroadcast(context, intent);
	}
	
	public static void call(Context context, Radio radio) {
		final Intent intent = new Intent(ACTION_CALL_RADIO);
		intent.putExtra(EXTRA_SIP_ID, radio.getId());
		sendInternalBroadcast(context, intent);
	}

	/**
	 * The caption becomes EXTRA_SERVER. onStartCommand rejects an intent missing any of the string
	 * settings or a port of -1, and a gpsInterval of 0 or less keeps location reporting off.
	 */
	public static void start(Context context, String caption,
			final String user, final String password, final int port,
			final String protocol, NotificationContent notification,
			int gpsInterval, String dispatchCenterId) {
		final Intent intent = new Intent(context, SipService.class);
		intent.putExtra(EXTRA_SERVER, caption);
		intent.putExtra(EXTRA_USER, user);
		intent.putExtra(EXTRA_PASSWORD, password);
		intent.putExtra(EXTRA_PORT, port);
		intent.putExtra(EXTRA_PROTOCOL, protocol);
		intent.putExtra(EXTRA_NOTIF, notification);
		intent.putExtra(EXTRA_GPS_INTERVAL, gpsInterval);
		intent.putExtra(EXTRA_DISPATCH_ID, dispatchCenterId);
		context.startService(intent);
	}

	/**
	 * Uses a broadcast rather than stopService, so it only takes effect while a running instance
	 * has its receiver registered.
	 */
	public static void destroy(Context context) {
		sendInternalBroadcast(context, new Intent(ACTION_DESTROY));
	}

	/**
	 * A positive interval restarts location updates at that rate; 0 or a negative value stops
	 * them.
	 */
	public static void setNmeaInterval(Context context, int interval) {
		final Intent intent = new Intent(ACTION_NMEA_CHNG);
		intent.putExtra(EXTRA_GPS_INTERVAL, interval);
		sendInternalBroadcast(context, intent);
	}

	/**
	 * Changes the target of later sends without restarting the SIP registration.
	 */
	public static void setDispatchCenterSipId(Context context, String sipId) {
		final Intent intent = new Intent(ACTION_DISPATCH_ID);
		intent.putExtra(EXTRA_DISPATCH_ID, sipId);
		sendInternalBroadcast(context, intent);
	}
}
