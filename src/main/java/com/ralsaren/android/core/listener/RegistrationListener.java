/*
 * Handles SIP registration results and keeps the service's foreground notification current. A
 * failed registration is passed to the error hub as an auth error. A successful one saves the
 * login and may reset cached state: database tables are cleared and the extension is registered
 * again. It keeps the session only when protocol 2 or later reconnects while a private call or
 * subscription was active. disconnect closes all transfer sessions and broadcasts the disconnect.
 * The notification points to the reconnection screen when offline and that screen is enabled.
 */
package com.ralsaren.android.core.listener;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.ns.sip.BaseRegistrationListener;
import com.ralsaren.android.MainActivity;
import com.ralsaren.android.R;
import com.ralsaren.android.ReconnectionActivity;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.preferences.Preferences;

public class RegistrationListener extends BaseRegistrationListener {
	private final TrboManager mTrboManager;
	/**
	 * Passed to startForeground, which requires a non-zero id; reusing the same id replaces one
	 * notification instead of adding more.
	 */
	private static final int RALSAREN_NOTIFICATION_ID = Integer.MAX_VALUE;
	private final String mDispatchCenterId;

	public RegistrationListener(Service service, TrboManager trboManager, String server, String sipId, String password, int port, String dispatchCenterId) {
		super(service, server, sipId, password, port);
		mTrboManager = trboManager;
		mDispatchCenterId = dispatchCenterId;
	}

	@Override
	public void onRegistrationFailed(String localProfileUri, int errorCode,
                                     String errorMessage) {
		super.onRegistrationFailed(localProfileUri, errorCode, errorMessage);

		mTrboManager.getErrorHub().broadcastAuthSipErrorCode(getService(), errorCode, errorMessage);
	}

	@Override
	public void onRegistrationDone(String localProfileUri, long expiryTime) {
		// Both are sampled before the superclass handles the registration, so they describe the
		// state before it.
		boolean wasConnected = isConnected();
		boolean hadActiveCall = mTrboManager.hasActivePrivateCall() || mTrboManager.hasActiveSubscription();
		super.onRegistrationDone(localProfileUri, expiryTime);
		Preferences.saveLoginPassword(getService(), getServer(), getPort(), getSipId(), getPassword(), mDispatchCenterId);

		// Worked cases: protocol 1 always resets; protocol 2, previously connected, with an active
		// subscription keeps everything; protocol 2 with no active call or subscription resets and
		// ends calls.
		if (mTrboManager.getProtocolVersion() < 2 || !wasConnected || (hadActiveCall == false)) {
			DatabaseHelper dbHelper = DatabaseHelper.get(getService());
			dbHelper.clearDispatchers();
			dbHelper.clearGroups();
			dbHelper.clearRadios();
			dbHelper.clearJobCommands();

			//force end calls
			if (mTrboManager.getProtocolVersion() >= 2) {
				// Only protocol 2 or later ends calls and the subscription here; protocol 1 clears
				// the tables but leaves them running.
				mTrboManager.endCall();
				mTrboManager.endSubscription();
			}

			// Runs after the tables are cleared.
			mTrboManager.registerExtension();
		}
	}

	@Override
	public void disconnect() {
		super.disconnect();
		mTrboManager.getTransferManager().closeAllSessions(false);
		getService().sendBroadcast(new Intent("com.ralsaren.action.ACTION_BROADCAST_DISCONNECT"));
	}

	@Override
	protected void updateNotification() {
		Intent targetActivity;
		// The reconnection screen is chosen only when disconnected and the preference allows it;
		// otherwise the main screen opens.
		if (!isConnected() && Preferences.isReconnectionActivityEnabled(getService())) {
			targetActivity = new Intent(getService(), ReconnectionActivity.class);
		} else {
			targetActivity = new Intent(getService(), MainActivity.class);
		}
		PendingIntent notificationPendingIntent = PendingIntent.getActivity(getService(), 0, targetActivity, 0);

		int icon = R.drawable.app_icon_notification;
		// setOngoing stops the user swiping it away; setWhen(0) fixes the timestamp so updates
		// don't reorder it.
		Notification.Builder mBuilder = new Notification.Builder(getService())
				.setSmallIcon(icon)
				.setContentTitle(getService().getString(R.string.app_name))
				.setContentText(
						isConnected() ? getService().getString(R.string.format_logged_in_as, getSipId(), getServer()) : getService().getString(R.string.connection_lost))
				.setWhen(0)
				.setOngoing(true)
				.setContentIntent(notificationPendingIntent);

		getService().startForeground(RALSAREN_NOTIFICATION_ID, mBuilder.build());
	}
}
