/*
 * Runs the core service end to end under Robolectric against a local SIP dispatch server, mServer,
 * and checks the client's database, mDb; both fields, logIn, await and take come from
 * ServerTestBase. Each test logs in or starts the service, then drives one side. The service's
 * static helpers send texts, alerts, calls and positions, while the server's sendMessage,
 * callClient and floor settings act as radios and dispatchers. Results are read on both ends: the
 * server's queue of requests, and the client's rows, notifications, started activities and
 * broadcasts. The server sends its follow-up messages, such as registerChanged and acks, from
 * threads of its own, so checks that depend on them poll through await.
 */
package com.ralsaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.JobCommand;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.core.extention.License;
import com.ralsaren.android.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.dispatch.DispatchServer;

/** The core service bound as the application binds it, against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class TrboServiceTest extends ServerTestBase {
    @Test
    public void logInAppliesTheRegisterReplyAndTheRosterAndLogOutUnregisters() throws Exception {
        logIn();
        assertTrue(mApp.isConnected());
        // The version and the location interval come from the roster file's settings, echoed in
        // the server's register reply.
        assertEquals(3, mApp.getProtocolVersion());
        // The server grants no licence, so location stays off.
        assertFalse(mApp.isLicenseAllowed(License.Location));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification must already be posted right after login; the reconnection
        // test reads the same id.
        assertNotNull(shadowOf(nm).getNotification(Integer.MAX_VALUE));

        // Online and offline states, groups, dispatchers and job commands all arrive in the
        // registerChanged message that the server sends after its register reply.
        assertTrue(mDb.getRadio(72).getOnline());
        assertFalse(mDb.getRadio(414).getOnline());
        assertEquals(3, mDb.getGroupList(null).size());
        assertEquals("Operator", mDb.getDispatcher(7).getDisplayName());
        assertEquals("inprogress", mDb.getFirstJobCommandByCommandText("3062").getStatus());
        await(() -> broadcast(TrboService.ACTION_REGISTER_RADIO));

        mApp.destroyTrboService();
        // Unregistering sends a REGISTER with expiry 0, which clears the server's contact, so
        // isClientRegistered turns false.
        await(() -> !mServer.isClientRegistered());
    }

    @Test
    public void aWrongPasswordIsAnAuthError() throws Exception {
        // The account and host are right, so the server's digest check fails only on the password.
        Preferences.saveLoginPassword(mApp, "127.0.0.1", Preferences.getPort(mApp), "1001", "wrong", "dispatch");
        mApp.startTrboService(TrboService.class, TrboManager.class);
        await(() -> broadcast(TrboErrorHub.ACTION_AUTH_ERROR));
        assertFalse(mApp.isConnected());
    }

    @Test
    public void textsAreDeliveredAcknowledgedAndReceived() throws Exception {
        logIn();
        // A group target needs a roster line, or the server answers 404.
        TrboService.sendMessage(mApp, new Subscriber(1, Subscriber.TYPE_GROUP, "00000000-0000-0000-0000-000000000001", "Cleaners"), "", "to cleaners", null);

        TrboService.sendMessage(mApp, new Subscriber(72, Subscriber.TYPE_RADIO, null, "John Doe"), "", "to john", null);
        TrboService.sendMessage(mApp, new Subscriber(7, Subscriber.TYPE_DISPATCHER, null, "Operator"), "", "to operator", null);
        TrboService.sendMessage(mApp, new Subscriber(414, Subscriber.TYPE_RADIO, null, "Will Smith"), "", "to will", null);
        // Radio 999 has no roster line, so this message gets 404, while radio 414 is in the roster
        // but not Online, so its textMessageAck has success=0.
        TrboService.sendMessage(mApp, new Subscriber(999, Subscriber.TYPE_RADIO, null, "Nobody"), "", "to nobody", null);
        // the radio's 200 gives 2, its textMessageAck 3; a failed ack or a refused delivery 4
        await(() -> sent("to cleaners").getSendStatus() == 3 && sent("to john").getSendStatus() == 3 && sent("to operator").getSendStatus() == 3
                && sent("to will").getSendStatus() == 4 && sent("to nobody").getSendStatus() == 4);
        assertEquals("The radio is offline", sent("to will").getErrorMessage());
        assertNull(sent("to john").getRequestId());

        // The server returns the client's status code for its MESSAGE, or -1 if none comes within
        // 5 seconds.
        assertEquals(200, mServer.sendMessage("extention=textMessage\r\nsource=radio:72:John Doe\r\ntext=from john\r\n"));
        await(() -> sent("from john") != null);
        // An incoming text is filed under the sending radio's id, taken from source=radio:72.
        assertEquals(72, sent("from john").getDialogId());
        assertTrue(broadcast(TrboService.ACTION_GOT_TEXT_MESSAGE));
        // the new-message notification opens MainActivity
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(-1001) != null);
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(-1001).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        assertEquals(200, mServer.sendMessage("extention=textMessage\r\nsource=dispatcher:7:Operator\r\nsubject=<JTS>#job1\r\ntext=Clean the hall\r\n"));
        await(() -> mDb.getJob("job1") != null);
        Job job = mDb.getJob("job1");
        assertNull(sent("Clean the hall"));
        JobCommand inProgress = mDb.getFirstJobCommandByCommandText("3062");
        // Reports the job's status back as the text of an in-progress job command.
        TrboService.updateJobStatus(mApp, job, inProgress);
        await(() -> inProgress.getStatus().equals(mDb.getJob("job1").getStatus()));
        String body;
        // The server keeps every MESSAGE in one queue, including the five texts sent above, so
        // textMessage requests are skipped until the job's reply.
        do {
            body = take("textMessage").body;
        } while (!body.contains("<JTS>#job1"));
        // Dispatcher 0 is the server's target for all dispatchers, which it accepts even with no
        // roster line.
        assertTrue(body.contains("text=3062") && body.contains("target=dispatcher:0:"));
    }

    @Test
    public void alertsAndAlarmsGoBothWays() throws Exception {
        logIn();
        TrboService.sendCallAlert(mApp, new Subscriber(72, Subscriber.TYPE_RADIO, null, "John Doe"));
        // The server accepts the alert because radio 72 is in its roster, then sends a
        // callAlertAck with success=1.
        assertTrue(take("callAlert").body.contains("target=radio:72:"));
        await(() -> broadcast(TrboErrorHub.ACTION_BROADCAST_ERROR));

        // The server plays radio 72 alerting the client; the client shows it by starting an
        // activity.
        assertEquals(200, mServer.sendMessage("extention=callAlert\r\nsource=radio:72:John Doe\r\n"));
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent alert = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TrboService.ACTION_GOT_CALL_ALERT, alert.getAction());

        assertEquals(200, mServer.sendMessage("extention=alarm\r\nsource=radio:414:Will Smith\r\n"));
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        // The alarm raises its own activity and also sets the radio's alarm flag in the database.
        assertEquals(TrboService.ACTION_GOT_ALARM, shadowOf(mApp).getNextStartedActivity().getAction());
        assertTrue(mDb.getRadio(414).getAlarm());

        // another installed app neither sends the service a request nor hears one
        android.content.pm.PackageInfo otherApp = new android.content.pm.PackageInfo();
        otherApp.packageName = "com.example.other";
        otherApp.applicationInfo = new android.content.pm.ApplicationInfo();
        otherApp.applicationInfo.packageName = otherApp.packageName;
        // Any uid other than the app's own gives the second package a separate identity.
        otherApp.applicationInfo.uid = 10099;
        shadowOf(mApp.getPackageManager()).installPackage(otherApp);
        Context other = mApp.createPackageContext("com.example.other", 0);
        // The broadcast comes from the other package, so if the service acted on it a second alarm
        // would reach the server.
        other.sendBroadcast(new Intent("com.ralsaren.action.ACTION_SEND_ALARM"));
        shadowOf(Looper.getMainLooper()).idle();
        final List<Intent> heard = new ArrayList<>();
        other.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.ralsaren.action.ACTION_SEND_ALARM"));
        // Only this alarm may arrive: take consumes it, and takeReceived then finds none within a
        // second.
        TrboService.sendAlarm(mApp);
        assertNotNull(take("alarm"));
        assertNull(mServer.takeReceived("alarm", 1000));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void positionsCheckAndUnregisterFromTheServer() throws Exception {
        logIn();
        // The NMEA sentence follows the radio id 513; GGA latitude 4807.038 N is 48 degrees plus
        // 7.038/60, so 48.1173.
        assertEquals(200, mServer.sendMessage("extention=locationChanged\r\nnmea=513 \"$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\"\r\n"));
        await(() -> mDb.getRadio(513).getLat() != null);
        Radio radio = mDb.getRadio(513);
        assertEquals(48.1173, radio.getLat(), 1e-4);

        // The check message needs only the client's 200.
        assertEquals(200, mServer.sendMessage("extention=check\r\n"));
        // unregister closes and opens the manager again: it registers anew
        assertEquals(200, mServer.sendMessage("extention=unregister\r\n"));
        assertNotNull(take("register"));
    }

    @Test
    public void aSubscribedGroupTakesThePttKeysAndTheFloorCanBeRefused() throws Exception {
        logIn();
        // The group call needs the microphone, so the permission is granted before subscribing.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        TrboService.subscribe(mApp, new Subscriber(1, Subscriber.TYPE_GROUP, "00000000-0000-0000-0000-000000000001", "Cleaners"));
        await(() -> broadcast(TrboService.ACTION_SUBSCR_ESTABLISHED));
        // Subscribing sends the client's INVITE, which the server holds as its single call.
        assertEquals(1, mServer.getCalls().size());

        // a rugged phone's PTT key, through the manifest's receiver
        mApp.sendBroadcast(new Intent("com.runbo.ptt.key.down"));
        // Each PTT press becomes an in-dialog request with the voiceCall extension, which the
        // server answers by its floor rules.
        assertTrue(take("voiceCall").body.contains("ptt=ON"));
        mApp.sendBroadcast(new Intent("com.runbo.ptt.key.up"));
        assertTrue(take("voiceCall").body.contains("ptt=OFF"));

        // From here the server answers a ptt=ON request with the refusal status set below.
        mServer.setFloorBusy(true);
        // an answer with no rule of its own frees the floor again
        mServer.setFloorRefusal(500);
        mApp.sendBroadcast(new Intent("com.runbo.ptt.key.down"));
        assertTrue(take("voiceCall").body.contains("ptt=ON"));
        // State 0 shows the 500 left the floor free.
        await(() -> lastPttState() == 0);
        mApp.sendBroadcast(new Intent("com.runbo.ptt.key.up"));

        mServer.setFloorRefusal(486);
        mApp.sendBroadcast(new Intent("com.runbo.ptt.key.down"));
        assertTrue(take("voiceCall").body.contains("ptt=ON"));
        // refused during the call: the state becomes 4
        await(() -> lastPttState() == 4);

        // an SOS key held sends the alarm
        mApp.sendBroadcast(new Intent("com.sonim.intent.action.SOS_KEY_DOWN"));
        // Advancing the main looper one second lets the held SOS key count as held.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(take("alarm"));
    }

    @Test
    public void aCellularCallPausesTheGroupAndItsEndResumesIt() throws Exception {
        logIn();
        shadowOf(mApp).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Registers the receiver that reacts to phone state changes.
        mApp.registerTrboPhonecallReceiver();
        TrboService.subscribe(mApp, new Subscriber(1, Subscriber.TYPE_GROUP, "00000000-0000-0000-0000-000000000001", "Cleaners"));
        await(() -> mServer.getCalls().size() == 1);
        mApp.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Going off-hook makes the client leave the group, and its BYE removes the call from the
        // server.
        await(() -> mServer.getCalls().isEmpty());
        mApp.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_IDLE));
        // Going idle again sends a new INVITE for the group.
        await(() -> mServer.getCalls().size() == 1);
    }

    @Test
    public void afterBootTheServiceStartsOnlyWithRunOnStartup() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without the run-on-startup preference, boot must not start the service.
        assertFalse(mApp.isServiceRunning());
        // commit writes the preference at once, before the next boot broadcast reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.preference_enable_run_on_startup), true).commit();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> mServer.isClientRegistered() && mApp.isConnected());
    }

    @Test
    public void positionsAreSentInLocationInfoAndDeletedOnceDelivered() throws Exception {
        logIn();
        // no Location licence is granted: what the register reply would do with one, done here
        java.lang.reflect.Field field = TrboApplication.class.getDeclaredField("mTrboService");
        field.setAccessible(true);
        ((TrboService) field.get(mApp)).mTrboManager.setLocationInterval(30000);
        shadowOf(mApp).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled so that the listener can start on either.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        TrboService.startLocationListener(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1173);
        location.setLongitude(11.5166);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
        // The position reaches the server as a locationInfo message carrying an NMEA sentence.
        assertTrue(take("locationInfo").body.contains("nmea=$GP"));
        // A location row is removed only after its message is delivered, so an empty list proves
        // the 200 was handled.
        await(() -> mDb.getLocationDataList(10).isEmpty());
    }

    @Test
    public void aLostServerLeadsToTheReconnectionScreenAndIsRegisteredAgainWhenBack() throws Exception {
        // A short registration interval makes the client try the lost server again soon, and the
        // reconnect preference makes the notification open the reconnection screen.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.preference_registration_interval), "2")
                .putBoolean(mApp.getString(R.string.preference_enable_reconnect_activity), true).commit();
        logIn();
        // The port is kept so that the new server listens where the client already points.
        int port = Preferences.getPort(mApp);
        // Stopping closes the server's calls and file sessions and halts its SIP stack, so the
        // client's next request goes unanswered.
        mServer.stop();
        await(() -> !mApp.isConnected());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent target = shadowOf(shadowOf(nm).getNotification(Integer.MAX_VALUE).contentIntent).getSavedIntent();
        assertEquals(ReconnectionActivity.class.getName(), target.getComponent().getClassName());

        // A fresh server with the same roster file takes the client's next REGISTER.
        mServer = new DispatchServer("127.0.0.1", port, new File("stubs/roster.txt"));
        mServer.start();
        await(() -> mApp.isConnected() && mServer.isClientRegistered());
        // reported once: no second disconnect, no registration error
        int disconnects = 0;
        // An auth error here would mean the reconnect was taken for a bad login.
        for (Intent intent : broadcasts()) {
            assertNotEquals(com.ralsaren.android.core.TrboErrorHub.ACTION_AUTH_ERROR, intent.getAction());
            if ("com.ralsaren.action.ACTION_BROADCAST_DISCONNECT".equals(intent.getAction()))
                disconnects++;
        }
        assertEquals(1, disconnects);
    }

    @Test
    public void aRadioCallsTheClientWhichTakesTheCallAndOpensThePttBox() throws Exception {
        logIn();
        // without the microphone the call is rejected
        java.util.concurrent.Future<DispatchServer.Call> refused = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> mServer.callClient("radio:72:John Doe"));
        await(() -> refused.isDone());
        // The server returns null for any final answer other than 200.
        assertNull(refused.get());
        shadowOf(mApp).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        java.util.concurrent.Future<DispatchServer.Call> ringing = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> mServer.callClient("radio:72:John Doe"));
        await(() -> ringing.isDone());
        DispatchServer.Call call = ringing.get();
        assertNotNull(call);
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent box = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TrboService.ACTION_GOT_INCOMING_CALL, box.getAction());
        // The started activity gets the calling radio as a Subscriber extra.
        assertEquals(72, ((Subscriber) box.getParcelableExtra(TrboService.EXTRA_SUBSCRIBER)).getId());
        // the radio talks, then ends the call
        assertEquals(200, mServer.sendInDialog(call, "INVITE", "extention=voiceCall\r\nsource=radio:72:John Doe\r\nptt=ON\r\n"));
        await(() -> lastPttState() == 3);
        // hangUp sends BYE and drops the call and its RTP socket from the server.
        assertEquals(200, mServer.hangUp(call));
        await(() -> broadcast(TrboService.ACTION_CALL_ENDED));
    }

    @Test
    public void aPrivateCallPausesTheGroupWhichResumesAfterIt() throws Exception {
        logIn();
        shadowOf(mApp).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        TrboService.subscribe(mApp, new Subscriber(1, Subscriber.TYPE_GROUP, "00000000-0000-0000-0000-000000000001", "Cleaners"));
        await(() -> mServer.getCalls().size() == 1);
        // The group call's id tells it apart from the private call that replaces it.
        String group = mServer.getCalls().get(0).callId;
        TrboService.call(mApp, new Subscriber(72, Subscriber.TYPE_RADIO, null, "John Doe"), false);
        // The group is left before the private call starts, so the server still holds exactly one
        // call, under a new id.
        await(() -> mServer.getCalls().size() == 1 && !mServer.getCalls().get(0).callId.equals(group)
                && broadcast(TrboService.ACTION_CALL_ESTABLISHED));
        TrboService.endCall(mApp);
        // After the private call the group's INVITE comes again; its offer body carries the group
        // target.
        await(() -> mServer.getCalls().size() == 1 && mServer.getCalls().get(0).offer.contains("group:1:"));
    }
}
