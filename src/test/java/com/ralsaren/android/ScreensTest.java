/*
 * Drives the app's screens under Robolectric while logged in to a DispatchServer. Most activities
 * are built from the Intent the app itself recorded as started, then driven by clicking, typing or
 * touching their views. Results are read from what the server received or recorded, from the
 * database through mDb, and from the visible texts gathered by walking the view tree with texts
 * and withText. Changes arriving from the server or other threads are awaited rather than read at
 * once. Audio cases point the streamer's microphone and speaker properties at files and reuse
 * RtpSessionTest's tone and Goertzel helpers.
 */
package com.ralsaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsaren.android.alert.AlarmActivity;
import com.ralsaren.android.alert.CallAlertActivity;
import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.jobs.JobActivity;
import com.ralsaren.android.preferences.Preferences;
import com.ralsaren.android.preferences.PreferencesActivity;
import com.ns.android.streamer.rtp.RtpSessionTest;

import org.junit.Test;

import standin.dispatch.DispatchServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens, each started by the intent its caller builds, logged in to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServerTestBase {

    @Test
    public void launchLogsInAndOpensMain() throws Exception {
        // The log-in screen is the entry point, so it is built directly, not from a started
        // intent.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ((EditText) launch.findViewById(R.id.editTextPassword)).setText("wrong");
        launch.findViewById(R.id.buttonLogin).performClick();
        TextView error = (TextView) launch.findViewById(R.id.textViewError);
        // A refused password may be reported as 401, 403 or 407, so the error text is accepted
        // with any of the three.
        await(() -> error.getText().toString().contains("401") || error.getText().toString().contains("407")
                || error.getText().toString().contains("403"));

        ((EditText) launch.findViewById(R.id.editTextPassword)).setText("secret");
        launch.findViewById(R.id.buttonLogin).performClick();
        // A successful log-in finishes this screen and starts MainActivity, whose recorded intent
        // then builds it.
        await(() -> launch.isFinishing());
        Intent main = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFalse(activity.isFinishing());
        // The roster's group name must be among the visible texts of the main screen.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Cleaners (Site North)"));

        // the alarm button asks first
        activity.findViewById(R.id.floating_action_button).performClick();
        // Running the main looper's queue lets the confirmation dialog show before its positive
        // button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Only after the confirmation does an alarm message reach the server.
        assertNotNull(take("alarm"));

        // Exit unregisters and goes back to the log-in
        activity.onItemClick(null, 0, new com.mikepenz.materialdrawer.model.PrimaryDrawerItem().withIdentifier(MainActivity.SECTION_EXIT));
        // Exit goes through onItemClick with a drawer item carrying the exit identifier, as the
        // drawer calls it.
        assertEquals(LaunchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        await(() -> !mServer.isClientRegistered());
        // After exit, the server no longer counts the client as registered and the service has
        // stopped.
        assertFalse(mApp.isServiceRunning());
    }

    @Test
    public void theRadioSectionSearchesItsListAndItsRowsCallAlertWriteAndOpenTheRadio() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // no licence: the drawer has no Jobs, Maps or Text section
        String drawer = texts(main.findViewById(R.id.material_drawer_slider_layout));
        assertTrue(drawer.contains(mApp.getString(R.string.shutdown)));
        // texts() ends every text with a newline, so appending one matches a text ending in the
        // section's name, not one that merely begins with it.
        for (int section : new int[] {R.string.jobs, R.string.maps, R.string.text})
            assertFalse(drawer.contains(mApp.getString(section) + "\n"));

        android.support.v4.app.Fragment section = main.getSupportFragmentManager().findFragmentByTag(SubscriberSelectFragment.class.getCanonicalName());
        // Tab 1 lists radios; all three are there before the search.
        android.support.v7.widget.RecyclerView list = list(main, section, 1);
        assertEquals(3, list.getAdapter().getItemCount());
        // The filtered count is awaited rather than read at once.
        searchView(main).setQuery("smith", false);
        await(() -> list.getAdapter().getItemCount() == 1);
        // Laid out again so the one remaining row exists as a child view.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        android.view.View row = list.getChildAt(0);
        // On this row, button1 sends a call alert to radio 414, button2 opens a chat with it, and
        // a click on the row opens its conversation screen.
        row.findViewById(R.id.button1).performClick();
        assertTrue(take("callAlert").body.contains("target=radio:414:"));
        row.findViewById(R.id.button2).performClick();
        Intent chat = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WriteMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(414, chat.getLongExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, 0));
        row.performClick();
        Intent box = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), box.getComponent().getClassName());
        assertEquals(414, ((Subscriber) box.getParcelableExtra(TrboService.EXTRA_SUBSCRIBER)).getId());

        // a tab chosen while a query is typed shows its result; once the search is closed, every tab lists all
        searchView(main).setQuery("zebra", false);
        // Tab 0 is chosen while "zebra" is in the box, so it must show its filtered result:
        // nothing.
        android.support.v7.widget.RecyclerView groups = list(main, section, 0);
        assertEquals(0, groups.getAdapter().getItemCount());
        searchView(main).setQuery("", false);
        // Clearing and closing the search must bring all three rows back on both tabs.
        searchView(main).setIconified(true);
        assertEquals(3, groups.getAdapter().getItemCount());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** The list under a tab of the radio section (hosted by MainActivity or by the recipient picker). */
    private static android.support.v7.widget.RecyclerView list(android.app.Activity host, android.support.v4.app.Fragment section, int tab) {
        ((android.support.design.widget.TabLayout) host.findViewById(R.id.tabLayout1)).getTabAt(tab).select();
        // Index 0 is the group tab, 1 the radio tab and 2 the dispatcher tab; the tab is selected
        // before its fragment is looked up.
        String[] tags = {com.ralsaren.android.radio.GroupFragment.class.getName(), com.ralsaren.android.radio.RadioFragment.class.getName(),
                com.ralsaren.android.radio.DispatcherFragment.class.getName()};
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) section.getChildFragmentManager()
                .findFragmentByTag(tags[tab]).getView().findViewById(android.R.id.list);
        // Measured and laid out to 1000×1000 so the RecyclerView creates its row views.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    @Test
    public void theRecipientPickerListsTheRosterAndOpensTheChatChosen() throws Exception {
        logIn();
        // For each tab, the chat mode and id its first row should open.
        int[][] chosen = {{WriteMessageActivity.MODE_GROUP, 1}, {WriteMessageActivity.MODE_RADIO, 513}, {WriteMessageActivity.MODE_DISPATCHER, 7}};
        for (int tab = 0; tab < 3; tab++) {
            // A fresh picker per tab, since a pick finishes the picker.
            com.ralsaren.android.chat.NewMessageActivity picker = Robolectric.buildActivity(com.ralsaren.android.chat.NewMessageActivity.class,
                    new Intent(mApp, com.ralsaren.android.chat.NewMessageActivity.class)).setup().get();
            assertEquals(3, ((android.support.design.widget.TabLayout) picker.findViewById(R.id.tabLayout1)).getTabCount());
            list(picker, picker.getSupportFragmentManager().findFragmentById(android.R.id.content), tab).getChildAt(0).performClick();
            Intent chat = shadowOf(mApp).getNextStartedActivity();
            assertEquals(WriteMessageActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(chosen[tab][0], chat.getIntExtra(WriteMessageActivity.EXTRA_MODE, -1));
            assertEquals(chosen[tab][1], chat.getLongExtra(WriteMessageActivity.EXTRA_RECEPIENT_ID, 0));
            assertTrue(picker.isFinishing());
        }
    }

    @Test
    public void aTextWrittenInTheChatReachesTheServer() throws Exception {
        logIn();
        Intent intent = new Intent(mApp, WriteMessageActivity.class);
        // Mode 2 with id 72, as a caller starts the chat with a radio.
        WriteMessageActivity.start(mApp, 2, 72);
        intent = shadowOf(mApp).getNextStartedActivity();
        WriteMessageActivity chat = Robolectric.buildActivity(WriteMessageActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.editText1)).setText("hello john");
        chat.findViewById(R.id.button3).performClick();
        // take gives the next textMessage the server received; the typed text travels as text= in
        // its body.
        assertTrue(take("textMessage").body.contains("text=hello john"));
        // Status 3 is the value the test awaits for an acknowledged text.
        await(() -> sent("hello john").getSendStatus() == 3);
        // the bubble shows the text and, once acknowledged, that it was delivered
        String delivered = mApp.getString(R.string.send_message_status_delivered);
        await(() -> texts(chat.getWindow().getDecorView()).contains("hello john")
                && texts(chat.getWindow().getDecorView()).contains(delivered));

        // a text from John while the dialog is open appears and is marked read
        mServer.sendMessage("extention=textMessage\r\nsource=radio:72:John Doe\r\ntext=hi there\r\n");
        // The incoming text must be shown and marked read while the chat is open.
        await(() -> texts(chat.getWindow().getDecorView()).contains("hi there") && sent("hi there").getRead());
        // own bubbles on the right, incoming ones on the left
        android.view.View listView = chat.findViewById(R.id.listView1);
        android.view.View own = (android.view.View) withText(listView, "hello john").getParent();
        android.view.View incoming = (android.view.View) withText(listView, "hi there").getParent();
        assertTrue(own instanceof com.ralsaren.android.chat.ChatBubbleView);
        // The own bubble's right edge, measured from the list, equals the list's width; the
        // incoming one starts at 0.
        assertEquals(listView.getWidth(), ((android.view.View) own.getParent()).getLeft() + own.getRight());
        assertEquals(0, ((android.view.View) incoming.getParent()).getLeft() + incoming.getLeft());

        // texts of two days: a section each
        assertEquals(3, ((android.widget.ListView) chat.findViewById(R.id.listView1)).getAdapter().getCount());
        // The incoming text is dated 24 hours earlier and stored again; after the broadcast the
        // count must grow from 3 to 4, one more for the extra day.
        com.ralsaren.android.core.database.TextMessage yesterday = sent("hi there");
        yesterday.setDate(new java.util.Date(yesterday.getDate().getTime() - 24L * 3600 * 1000));
        mDb.insertOrReplace(yesterday);
        // The broadcast, with the looper run after it, makes the open chat reload from the
        // database.
        mApp.sendBroadcast(new Intent(TrboService.ACTION_TEXT_DELIVERY_CHANGE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.ListAdapter bubbles = ((android.widget.ListView) chat.findViewById(R.id.listView1)).getAdapter();
        assertEquals(4, bubbles.getCount());

        // to the group, the dispatcher, and a radio that is offline (refused)
        write(3, 1, "hello cleaners");
        write(1, 7, "hello operator");
        write(2, 414, "hello will");
        // The offline radio's text must end at status 4, the other two at 3.
        await(() -> sent("hello cleaners").getSendStatus() == 3 && sent("hello operator").getSendStatus() == 3
                && sent("hello will").getSendStatus() == 4);
        // Drains everything the server received, each wait up to 200 ms, so the check below sees
        // only what comes after.
        while (mServer.takeReceived(null, 200) != null) {
            // what the server has received so far
        }

        // an empty text is not sent
        ((EditText) chat.findViewById(R.id.editText1)).setText("");
        chat.findViewById(R.id.button3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No textMessage may arrive within one second of sending an empty box.
        assertEquals(null, mServer.takeReceived("textMessage", 1000));
    }

    @Test
    public void aJobTakesTheRosterCommandOfItsNextStatus() throws Exception {
        logIn();
        // Confirmations off, so a status button acts at once.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(mApp.getString(R.string.preference_job_update_confirmations), false).commit();
        // A dispatcher text whose subject begins with <JTS># creates job2.
        mServer.sendMessage("extention=textMessage\r\nsource=dispatcher:7:Operator\r\nsubject=<JTS>#job2\r\ntext=Fix the door\r\n");
        await(() -> mDb.getJob("job2") != null);
        // The job screen is opened by the job's database id.
        Intent intent = new Intent(mApp, JobActivity.class).putExtra(JobActivity.EXTRA_KEY_ID, mDb.getJob("job2").getId());
        JobActivity job = Robolectric.buildActivity(JobActivity.class, intent).setup().get();
        job.findViewById(R.id.button1).performClick();
        String body;
        // Other texts may reach the server first; the loop takes them until the one for job2
        // appears.
        do {
            body = take("textMessage").body;
        } while (!body.contains("<JTS>#job2"));
        assertTrue(body.contains("text=3061"));
        // The stored status turns accepted some time after the click, so it is awaited.
        await(() -> "accepted".equals(mDb.getJob("job2").getStatus()));
        // accepted: in progress and reject are the moves left
        assertEquals(android.view.View.GONE, job.findViewById(R.id.button1).getVisibility());
        assertEquals(android.view.View.VISIBLE, job.findViewById(R.id.button4).getVisibility());

        // with confirmations, a dialog comes first
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.preference_job_update_confirmations), true).commit();
        // With confirmations on, the click only opens a dialog; the status stays accepted until
        // its positive button is pressed.
        job.findViewById(R.id.button4).performClick();
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("accepted", mDb.getJob("job2").getStatus());
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "inprogress".equals(mDb.getJob("job2").getStatus()));

        // a status without a command in the roster leaves the job as it was, and says so
        mDb.clearJobCommands();
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.preference_job_update_confirmations), false).commit();
        // With no commands left, button3 leaves the status as it was and shows a dialog whose
        // message mentions "empty".
        job.findViewById(R.id.button3).performClick();
        assertEquals("inprogress", mDb.getJob("job2").getStatus());
        assertTrue(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("empty"));

        com.ralsaren.android.core.database.Job rejected = mDb.getJob("job2");
        rejected.setStatus("rejected");
        mDb.update(rejected);
        // Built again so the screen reflects the rejected status; button5 then removes the job
        // from the database.
        job = Robolectric.buildActivity(JobActivity.class, intent).setup().get();
        job.findViewById(R.id.button5).performClick();
        assertEquals(null, mDb.getJob("job2"));
    }

    @Test
    public void anAlarmAndACallAlertOpenTheirScreens() throws Exception {
        logIn();
        // The server's alarm makes the app start a screen; the test waits for it and points the
        // intent at AlarmActivity before building it.
        mServer.sendMessage("extention=alarm\r\nsource=radio:72:John Doe\r\n");
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        intent.setClass(mApp, AlarmActivity.class);
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        // The radio is marked in alarm while the screen is up; button2 clears the mark and closes
        // the screen.
        assertTrue(mDb.getRadio(72).getAlarm());
        assertFillsTheWindow(alarm, "John Doe", "72");
        alarm.findViewById(R.id.button2).performClick();
        assertTrue(alarm.isFinishing());
        assertFalse(mDb.getRadio(72).getAlarm());

        mServer.sendMessage("extention=callAlert\r\nsource=radio:72:John Doe\r\n");
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        intent = shadowOf(mApp).getNextStartedActivity();
        intent.setClass(mApp, CallAlertActivity.class);
        CallAlertActivity alert = Robolectric.buildActivity(CallAlertActivity.class, intent).setup().get();
        assertFillsTheWindow(alert, "John Doe", "72");
        alert.findViewById(R.id.button2).performClick();
        // Turning down the call alert sends a text addressed to radio 72.
        assertTrue(take("textMessage").body.contains("target=radio:72:"));
        // accepted, it opens the PTT box of the radio
        alert = Robolectric.buildActivity(CallAlertActivity.class, intent).setup().get();
        alert.findViewById(R.id.button1).performClick();
        Intent box = shadowOf(alert).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), box.getComponent().getClassName());
        assertTrue(alert.isFinishing());
    }

    /** The alert's screen fills its window: sender's name and number, and both buttons at its bottom. */
    private static void assertFillsTheWindow(android.app.Activity alert, String... sender) {
        // Runs pending work so sizes and positions are laid out before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View content = alert.findViewById(android.R.id.content);
        // The content must be taller than 400 px.
        assertTrue(content.getHeight() > 400);
        android.view.View header = alert.findViewById(R.id.pttBoxHeader1);
        // The header's bottom must lie below that of linearLayout1.
        assertTrue(header.getBottom() > alert.findViewById(R.id.linearLayout1).getBottom());
        for (String text : sender)
            assertTrue(texts(header).contains(text));
        // Each button must be wider than 100 px, and its bottom edge, in window coordinates, must
        // sit exactly at the content's height.
        for (int id : new int[] {R.id.button1, R.id.button2}) {
            android.view.View button = alert.findViewById(id);
            assertTrue(button.getWidth() > 100 && button.getHeight() > 0);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertEquals(content.getHeight(), at[1] + button.getHeight());
        }
    }

    @Test
    public void aNewRegistrationIntervalReregisters() throws Exception {
        // Interval "2" is set before log-in; the server must then record expires 12, and after
        // reregister with 3, expires 13.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.preference_registration_interval), "2").commit();
        logIn();
        await(() -> mServer.getRegisteredExpires() == 12);
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
        // The settings screen must offer the codec preference.
        assertNotNull(settings.get().findPreference(mApp.getString(R.string.preference_codecs)));
        // the next registration carries the new interval
        TrboService.reregister(mApp, 3);
        await(() -> mServer.getRegisteredExpires() == 13);
    }

    @Test
    public void thePttBoxCallsARadioAndTheServerEndsIt() throws Exception {
        logIn();
        // Recording permission is granted before the PTT box opens.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Subscriber john = new Subscriber(72, Subscriber.TYPE_RADIO, null, "John Doe");
        ConversationActivity.start(mApp, john);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        // the user leaves the screen and comes back to it before calling
        ConversationActivity box = Robolectric.buildActivity(ConversationActivity.class, intent).setup()
                .pause().stop().start().resume().get();
        android.view.View ptt = box.findViewById(R.id.button1);
        // the first press makes the call, the next ones take and release the floor
        press(ptt, true);
        await(() -> broadcast(TrboService.ACTION_CALL_ESTABLISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once the call is set up, the second text line must name a private call.
        assertEquals(mApp.getString(R.string.session_private_call), ((TextView) box.findViewById(R.id.textView2)).getText().toString());
        // The first call the server recorded; its offer must name radio 72.
        DispatchServer.Call call = mServer.getCalls().get(0);
        assertTrue(call.offer.contains("radio:72:"));
        press(ptt, false);
        // After the first release, the button must be enabled again and the last PTT state
        // broadcast be 0 before the next press.
        await(() -> ptt.isEnabled() && lastPttState() == 0);
        press(ptt, true);
        // Each later press and release sends an in-dialog voiceCall, with ptt=ON and then ptt=OFF.
        assertTrue(take("voiceCall").body.contains("ptt=ON"));
        await(() -> lastPttState() == 2);
        press(ptt, false);
        assertTrue(take("voiceCall").body.contains("ptt=OFF"));
        // The server hangs up, which is answered 200, and the app must broadcast the end of the
        // call.
        assertEquals(200, mServer.hangUp(call));
        await(() -> broadcast(TrboService.ACTION_CALL_ENDED));
    }

    @Test
    public void inAGroupThePttBoxSendsTheMicrophoneAndPlaysTheRadioThatTalks() throws Exception {
        // PCMU, which the stand-in decodes; a tone in the microphone, the speaker a file
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit().putStringSet(
                mApp.getString(R.string.preference_codecs), new java.util.HashSet<>(java.util.Arrays.asList("PCMU/8000"))).commit();
        java.io.File microphone = new java.io.File(mApp.getCacheDir(), "microphone.pcm");
        java.io.File speaker = new java.io.File(mApp.getCacheDir(), "speaker.pcm");
        // Twenty seconds of tone, 160000 samples, written in the native-order format the
        // streamer's files use.
        java.nio.file.Files.write(microphone.toPath(), RtpSessionTest.pcm(RtpSessionTest.tone(8000 * 20)));
        System.setProperty("ns.streamer.microphone", microphone.getPath());
        System.setProperty("ns.streamer.speaker", speaker.getPath());
        logIn();
        shadowOf(mApp).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Group 1; its subscription is awaited before the first press.
        ConversationActivity.start(mApp, new Subscriber(1, Subscriber.TYPE_GROUP, "00000000-0000-0000-0000-000000000001", "Cleaners"));
        ConversationActivity box = Robolectric.buildActivity(ConversationActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        await(() -> broadcast(TrboService.ACTION_SUBSCR_ESTABLISHED));

        // the press calls the group, asking for the floor
        android.view.View ptt = box.findViewById(R.id.button1);
        press(ptt, true);
        // The press must reach PTT state 2, with a state 1 broadcast somewhere along the way.
        await(() -> lastPttState() == 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The sender line must name the user.
        assertEquals(mApp.getString(R.string.format_sender, mApp.getString(R.string.you)),
                ((TextView) box.findViewById(R.id.textView3)).getText().toString());
        assertTrue(pttStates().contains(1));
        DispatchServer.Call group = mServer.getCalls().get(0);
        assertTrue(group.offer.contains("group:1:"));
        // The server must hear over 8000 samples, one second at 8000 Hz, before the release; most
        // of their energy must then be at 1000 Hz.
        await(() -> group.heard().length > 8000);
        press(ptt, false);
        await(() -> lastPttState() == 0);
        assertTrue("share", RtpSessionTest.toneShare(group.heard()) > 0.8);

        // John talks: the screen names him, the speaker plays him
        java.util.concurrent.Future<?> john = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            // talk sends three seconds of tone (24000 samples) as a roster radio, on its own
            // thread so the screen can be watched meanwhile.
            mServer.talk(group, "radio:72:John Doe", RtpSessionTest.tone(8000 * 3));
            return null;
        });
        // While the server talks, PTT state 3 and the radio's name must show.
        await(() -> lastPttState() == 3 && texts(box.getWindow().getDecorView()).contains("John Doe"));
        await(john::isDone);
        // get() rethrows anything talk threw.
        john.get();
        // The speaker file holds what the app played; it must be over a second long and mostly
        // tone.
        short[] played = RtpSessionTest.samples(speaker);
        assertTrue("played " + played.length, played.length > 8000);
        assertTrue("share", RtpSessionTest.toneShare(played) > 0.8);
    }

    private java.util.List<Integer> pttStates() {
        // The PTT states of every ACTION_CALL_PTT_CHANGED broadcast so far, in order; -1 where the
        // extra is missing.
        java.util.List<Integer> states = new java.util.ArrayList<>();
        for (Intent intent : broadcasts())
            if (TrboService.ACTION_CALL_PTT_CHANGED.equals(intent.getAction()))
                states.add(intent.getIntExtra(TrboService.EXTRA_PTT_STATE, -1));
        return states;
    }

    @Test
    public void theMapShowsTheRadiosWithAPositionAsTheFilterChooses() throws Exception {
        logIn();
        // without Play services and the store, the stub
        assertTrue(com.ralsaren.android.maps.MapFragmentHelper.checkAndCreateMapFragmentMain(mApp) instanceof com.ralsaren.android.maps.MapFragmentStub);
        // Once the package is installed the map fragment is set up, and map type "2" must give a
        // satellite map.
        installPlayServices();
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.preference_map_type), "2").commit();
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        com.ralsaren.android.maps.MapFragmentMain map = new com.ralsaren.android.maps.MapFragmentMain();
        // commitNow attaches the map at once, so its markers can be read right after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        // Both radios with a position must have a marker; titles() sorts them so marker order does
        // not matter.
        assertEquals(java.util.Arrays.asList("John Doe", "Will Smith"), titles(map));
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());

        // Filters 1 and 4 must each leave a different single radio; the location broadcast makes
        // the map apply the filter.
        Preferences.putMapFilter(mApp, 1);
        mApp.sendBroadcast(new Intent(TrboService.ACTION_GOT_LOCATION_CHANGED));
        await(() -> titles(map).equals(java.util.Arrays.asList("John Doe")));
        Preferences.putMapFilter(mApp, 4);
        mApp.sendBroadcast(new Intent(TrboService.ACTION_GOT_LOCATION_CHANGED));
        await(() -> titles(map).equals(java.util.Arrays.asList("Will Smith")));

        // a new position moves the marker; its info window opens the PTT box
        mServer.sendMessage("extention=locationChanged\r\nnmea=414 \"$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\"\r\n");
        // The sentence's longitude 011°31.000' E is 11 + 31/60 ≈ 11.5167 and its latitude
        // 48°07.038' N is about 48.1173; the marker is awaited within 1e-3 of that longitude.
        await(() -> Math.abs(map.getMap().getMarkers().get(0).getPosition().longitude - 11.5166) < 1e-3);
        // Only one marker is left under the filter, so index 0 is the one whose info window is
        // clicked.
        map.getMap().clickInfoWindow(map.getMap().getMarkers().get(0));
        assertEquals(ConversationActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theActiveRadiosEntryIsEnabledOnlyWhileRadiosAreRegistered() throws Exception {
        logIn();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        android.preference.Preference entry = settings.findPreference(mApp.getString(R.string.preference_active_radios));
        // The entry starts enabled; unregistering all three roster radios must disable it, and
        // registering 72 again must enable it.
        assertTrue(entry.isEnabled());
        mServer.sendMessage("extention=registerChanged\r\nunregisterRadio=72 \"John Doe\" Online \"\"\r\n"
                + "unregisterRadio=513 \"Android One\" Online \"\"\r\nunregisterRadio=414 \"Will Smith\" Offline \"\"\r\n");
        await(() -> !entry.isEnabled());
        mServer.sendMessage("extention=registerChanged\r\nregisterRadio=72 \"John Doe\" Online \"\"\r\n");
        await(entry::isEnabled);
    }

    @Test
    public void theActiveRadioRangeIsPreviewedAppliedAndReset() throws Exception {
        logIn();
        RadiosRangeSettingActivity range = Robolectric.buildActivity(RadiosRangeSettingActivity.class).setup().get();
        android.support.v7.widget.RecyclerView preview = (android.support.v7.widget.RecyclerView) range.findViewById(R.id.listView1);
        // All three radios are in range at first.
        assertEquals(3, preview.getAdapter().getItemCount());
        // the upper thumb dragged to the lower end: 72 to 72
        android.view.View bar = ((android.view.ViewGroup) range.findViewById(R.id.frameLayout1)).getChildAt(0);
        // Pressing at the bar's right end takes the upper thumb; releasing at x 0 drags it to the
        // lower end, so the range shrinks to 72 alone.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, bar.getWidth(), 1, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 0, 1, 0));
        assertEquals(1, preview.getAdapter().getItemCount());
        withText(range.getWindow().getDecorView(), mApp.getString(R.string.apply)).performClick();
        // Apply must send a register message whose radio range, parsed by TrboParser, reads "72".
        assertEquals("72", ((com.ralsaren.android.core.extention.message.messages.Register) com.ralsaren.android.core.extention.message.TrboParser
                .getInstance().parse(take("register").body)).getRadioRange().toString());
        // the server answers with the roster of that range
        await(() -> mDb.getRadioList().size() == 1);
        // The chosen upper end is stored; reset must clear it to null and register again with
        // range "*".
        assertEquals(Long.valueOf(72), Preferences.getMaxActiveRadioId(mApp));
        assertTrue(range.isFinishing());

        // Reset, on the screen opened again
        RadiosRangeSettingActivity reset = Robolectric.buildActivity(RadiosRangeSettingActivity.class).setup().get();
        // found by its text: the radio rows hold views with the same id
        withText(reset.getWindow().getDecorView(), mApp.getString(R.string.reset)).performClick();
        assertEquals(null, Preferences.getMaxActiveRadioId(mApp));
        assertEquals("*", ((com.ralsaren.android.core.extention.message.messages.Register) com.ralsaren.android.core.extention.message.TrboParser
                .getInstance().parse(take("register").body)).getRadioRange().toString());
    }

    @Test
    public void jobsShowInTheCurrentListAndInTheLogOnceDone() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.ralsaren.android.jobs.JobsFragment jobs = (com.ralsaren.android.jobs.JobsFragment) main.getSupportFragmentManager()
                .findFragmentByTag(com.ralsaren.android.jobs.JobsFragment.class.getCanonicalName());
        // Two jobs from the dispatcher, both expected in the current list.
        mServer.sendMessage("extention=textMessage\r\nsource=dispatcher:7:Operator\r\nsubject=<JTS>#job3\r\ntext=Paint the fence\r\n");
        mServer.sendMessage("extention=textMessage\r\nsource=dispatcher:7:Operator\r\nsubject=<JTS>#job4\r\ntext=Mow the lawn\r\n");
        await(() -> jobCount(jobs, "current") == 2);
        // the search view's text, forwarded by MainActivity to the shown section (Jobs needs the Job licence)
        android.support.v7.widget.SearchView search = searchView(main);
        search.setQuery("fence", false);
        // onQueryTextChange and onClose are called directly on the fragment, besides setting the
        // view's query.
        jobs.onQueryTextChange("fence");
        await(() -> jobCount(jobs, "current") == 1);
        search.setQuery("", false);
        jobs.onClose();
        await(() -> jobCount(jobs, "current") == 2);
        com.ralsaren.android.core.database.Job job = mDb.getJob("job3");
        // The completed job must move from the current list to the log once the update broadcast
        // is sent.
        job.setStatus("completed");
        mDb.update(job);
        mApp.sendBroadcast(new Intent(TrboService.ACTION_UPDATE_JOBS_MESSAGE));
        await(() -> jobCount(jobs, "current") == 1 && jobCount(jobs, "log") == 1);
    }

    private static android.support.v7.widget.SearchView searchView(MainActivity main) {
        // The search view is the action view of the toolbar menu's search item.
        return (android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(
                ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search));
    }

    private static int jobCount(com.ralsaren.android.jobs.JobsFragment jobs, String tab) {
        // tab is the child fragment's tag, "current" or "log"; the count is that list's adapter
        // size.
        android.view.View list = jobs.getChildFragmentManager().findFragmentByTag(tab).getView().findViewById(android.R.id.list);
        return ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount();
    }

    @Test
    public void loggingWritesTheLogFileUntilItIsTurnedOff() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        android.preference.CheckBoxPreference logging = (android.preference.CheckBoxPreference)
                settings.findPreference(mApp.getString(R.string.preference_enable_logging));
        java.io.File file = mApp.getLogFile();
        // The listener is called directly with true, as the checkbox calls it; one logged line
        // must then make the file non-empty and the summary show its path.
        logging.getOnPreferenceChangeListener().onPreferenceChange(logging, true);
        org.slf4j.LoggerFactory.getLogger(ScreensTest.class).info("first line");
        long length = file.length();
        assertTrue(length > 0);
        assertTrue(logging.getSummary().toString().contains(file.getAbsolutePath()));
        logging.getOnPreferenceChangeListener().onPreferenceChange(logging, false);
        org.slf4j.LoggerFactory.getLogger(ScreensTest.class).info("second line");
        // Turned off, a logged line must leave the file's length unchanged.
        assertEquals(length, file.length());
    }

    @Test
    public void anAlarmFromOutsideTheRosterShowsTheNameItCarriesAndOpensThePttBox() throws Exception {
        logIn();
        // Radio 999 is not in the roster; the screen must show the name carried in the message's
        // source field.
        mServer.sendMessage("extention=alarm\r\nsource=radio:999:Ghost Rider\r\n");
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mApp).getNextStartedActivity().setClass(mApp, AlarmActivity.class);
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        assertFillsTheWindow(alarm, "Ghost Rider");
        // button1 must open the conversation screen.
        alarm.findViewById(R.id.button1).performClick();
        assertEquals(ConversationActivity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndTheChangelog() throws Exception {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TextView version = (TextView) info.findViewById(R.id.textView2);
        assertTrue(version.getText().toString().contains("1.0"));
        // A click on the version text must show the changelog dialog once the looper has run.
        version.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ChangelogDialog changelog = (ChangelogDialog) info.getFragmentManager().findFragmentByTag(ChangelogDialog.class.getCanonicalName());
        assertTrue(changelog.getDialog().isShowing());
    }

    @Test
    public void everyCodecDeselectedIsRefusedAndTheChosenOnesReachTheStreamer() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        android.preference.MultiSelectListPreference codecs = (android.preference.MultiSelectListPreference)
                settings.findPreference(mApp.getString(R.string.preference_codecs));
        // An empty selection is refused, with a toast saying why.
        assertFalse(codecs.getOnPreferenceChangeListener().onPreferenceChange(codecs, new java.util.HashSet<String>()));
        assertEquals(mApp.getString(R.string.you_must_select_at_least_one_codec), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        java.util.Set<String> pcmu = new java.util.HashSet<>(java.util.Arrays.asList("PCMU/8000"));
        assertTrue(codecs.getOnPreferenceChangeListener().onPreferenceChange(codecs, pcmu));
        // The listener only approves; setValues stores the set, which AudioCodecPreferences then
        // reads back as one codec, PCMU.
        codecs.setValues(pcmu);
        java.util.List<com.ns.android.streamer.codec.AudioCodec> chosen = new com.ns.android.streamer.codec.AudioCodecPreferences(mApp).getAudioCodecs();
        assertEquals(1, chosen.size());
        assertEquals("PCMU/8000", chosen.get(0).rtpmap());
    }

    /** Writes a text in the chat opened as its callers open it (mode 1 dispatcher, 2 radio, 3 group). */
    private void write(int mode, long id, String text) throws Exception {
        // Starts the chat as callers do, builds it from the recorded intent, and waits until the
        // sent text is shown.
        WriteMessageActivity.start(mApp, mode, id);
        WriteMessageActivity chat = Robolectric.buildActivity(WriteMessageActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        ((EditText) chat.findViewById(R.id.editText1)).setText(text);
        chat.findViewById(R.id.button3).performClick();
        await(() -> texts(chat.getWindow().getDecorView()).contains(text));
    }

    static android.view.View withText(android.view.View view, String text) {
        // contentEquals compares characters, so styled text matches too; the search is
        // depth-first, the first match wins, and null means none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static String texts(android.view.View view) {
        StringBuilder texts = new StringBuilder();
        // Pre-order: a view's own text, then its children's, each followed by a newline.
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** The device's part: Play services present (unsigned here), so the map is set up. */
    private void installPlayServices() {
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Integer.MAX_VALUE is at least any version code a check can require.
        gms.versionCode = Integer.MAX_VALUE;
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(mApp.getPackageManager()).installPackage(gms);
    }

    @Test
    public void theConversationMapCentresOnItsRadio() throws Exception {
        logIn();
        installPlayServices();
        ConversationActivity.start(mApp, new Subscriber(72, Subscriber.TYPE_RADIO, null, "John Doe"));
        ConversationActivity box = Robolectric.buildActivity(ConversationActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.ralsaren.android.maps.MapFragmentConversation map = (com.ralsaren.android.maps.MapFragmentConversation)
                box.getSupportFragmentManager().findFragmentById(R.id.frameLayout2);
        // The camera must centre on radio 72's stored position to within 1e-3 degrees, with its
        // marker titled by the radio's name.
        assertEquals(48.1173, map.getMap().getCameraPosition().target.latitude, 1e-3);
        assertEquals(11.5166, map.getMap().getCameraPosition().target.longitude, 1e-3);
        assertEquals("John Doe", map.getMap().getMarkers().get(0).getTitle());

        // zero coordinates stand for no position
        com.ralsaren.android.core.database.Radio radio = mDb.getRadio(72);
        // Zero latitude and longitude count as no position, so after updateMarkers no marker may
        // be left.
        radio.setLat(0d);
        radio.setLng(0d);
        mDb.update(radio);
        map.updateMarkers();
        assertTrue(map.getMap().getMarkers().isEmpty());
    }

    private static java.util.List<String> titles(com.ralsaren.android.maps.MapFragmentMain map) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (com.google.android.gms.maps.model.Marker marker : map.getMap().getMarkers())
            titles.add(marker.getTitle());
        // Sorted, so comparisons ignore the order the map keeps its markers in.
        java.util.Collections.sort(titles);
        return titles;
    }

    private static void press(android.view.View button, boolean down) {
        // One touch event at (1, 1), with times 0, down or up, sent through dispatchTouchEvent;
        // the PTT button acts on press and release separately, which a click would not give.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
                down ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
