/*
 * Follows picture attachments of chat texts end to end against a DispatchServer, after logging in
 * with camera and storage permissions. A photo taken through the attachment panel, or a picture
 * picked from the gallery, is sent with a text. Its Attachment record is followed until marked
 * transferred, then the bytes on disk are compared with the server's copy. A received picture is
 * downloaded on request and checked the same way. Packet loss and refused transfers set on the
 * server exercise the resend at the finish and the manual upload button, and the bubble is found
 * by walking the view tree for the AttachmentViewTransfer.
 */
package com.ralsaren.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralsaren.android.chat.WriteMessageActivity;
import com.ralsaren.android.chat.attachment.AttachmentDialog;
import com.ralsaren.android.chat.attachment.AttachmentViewTransfer;
import com.ralsaren.android.core.database.Attachment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

import standin.dispatch.DispatchServer;

/** Pictures attached to texts, moved in the stand-in's file sessions. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends ServerTestBase {

    @Before
    public void logInWithStorage() throws Exception {
        // Granted before logging in, for the whole test.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        logIn();
    }

    @Test
    public void aPhotoSentWithATextReachesTheServerWholeOverTcpAndUdp() throws Exception {
        // The same flow runs once per data protocol, in the same logged-in session.
        for (String protocol : new String[] {"tcp", "udp"}) {
            mServer.setting("dataProtocol", protocol);
            // the first packet is lost: the server reports it at the finish and gets it again
            mServer.dropPackets(1);
            WriteMessageActivity chat = chat();
            takePhoto(chat);
            send(chat, "look " + protocol);
            Attachment attachment = attachmentOf("look " + protocol);
            // await retries until the transfer flag turns true; only then are the file on disk and
            // the server's copy compared byte for byte.
            await(attachment::getTransferred);
            assertArrayEquals(Files.readAllBytes(new File(attachment.getPath()).toPath()), mServer.file(attachment.getAttachId()));
            int finishes = 0;
            // Drains every dataSession message, each wait lasting up to 500 ms, and counts those
            // whose mode is finish; two are expected per upload because of the dropped packet.
            for (DispatchServer.Received received; (received = mServer.takeReceived("dataSession", 500)) != null; )
                finishes += "finish".equals(received.value("mode")) ? 1 : 0;
            assertEquals(2, finishes);
            // the bubble of the delivered text shows the picture once it is sent (its progress until then)
            String delivered = mApp.getString(R.string.send_message_status_delivered);
            // Both the picture and the delivered status must be on screen; await retries until
            // both hold.
            await(() -> preview(chat).getVisibility() == View.VISIBLE
                    && ScreensTest.texts(chat.getWindow().getDecorView()).contains(delivered));
        }
    }

    @Test
    public void anUploadThatKeepsFailingWaitsForTheUploadButton() throws Exception {
        // Every transfer is refused until this is turned off again below.
        mServer.setTransfersRefused(true);
        WriteMessageActivity.start(mApp, WriteMessageActivity.MODE_RADIO, 72);
        // Built through an ActivityController so the same chat can be recreated below, as on a
        // rotation.
        ActivityController<WriteMessageActivity> controller = Robolectric.buildActivity(WriteMessageActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        WriteMessageActivity chat = controller.get();
        // the gallery's part: it hands over a picture
        File picked = new File(mApp.getCacheDir(), "picked.jpg");
        // A real JPEG of the red 640×480 picture, so the chat gets a decodable image.
        try (OutputStream out = new java.io.FileOutputStream(picked)) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The chat starts its pick request, which is answered at once with the file's Uri, as a
        // gallery would answer it.
        chat.pickImageCheckingPermission();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // the picture stays attached when the screen is turned
        chat = controller.recreate().get();
        send(chat, "refused");
        Attachment attachment = attachmentOf("refused");
        // After repeated failures the attachment waits for a manual transfer; by then at least 10
        // attempts must have been made.
        await(attachment::getTransferManually);
        assertTrue(attachment.getAttemptsCount() >= 10);
        View upload = ScreensTest.withText(chat.getWindow().getDecorView(), mApp.getString(R.string.attachment_upload));
        await(() -> upload.getVisibility() == View.VISIBLE);

        mServer.setTransfersRefused(false);
        // The click starts the upload again, now with transfers allowed.
        upload.performClick();
        await(attachment::getTransferred);
        assertArrayEquals(Files.readAllBytes(new File(attachment.getPath()).toPath()), mServer.file(attachment.getAttachId()));
    }

    @Test
    public void aPictureReceivedIsDownloadedWholeOnRequestAndOpens() throws Exception {
        byte[] picture = new byte[5000];
        // Seed 7 makes the 5000 bytes the same on every run.
        new Random(7).nextBytes(picture);
        mServer.holdFile("sunset-1", picture);
        // attach names the held file's id and the file name; the text must be stored before the
        // chat is opened.
        mServer.sendMessage("extention=textMessage\r\nsource=radio:72:John Doe\r\ntext=sunset\r\nattach=sunset-1 \"sunset.jpg\"\r\n");
        await(() -> sent("sunset") != null);
        WriteMessageActivity chat = chat();
        // two packets lost: the client reports them at the finish and gets them again
        mServer.dropPackets(2);
        // The download starts only on request, through the button carrying the download text.
        View download = ScreensTest.withText(chat.getWindow().getDecorView(), mApp.getString(R.string.attachment_download));
        download.performClick();
        Attachment attachment = mDb.getAttachmentByAttachId("sunset-1");
        await(attachment::getTransferred);
        File file = new File(attachment.getPath());
        // The file must land in a folder named after the sender under the app's directory, with
        // the name the message gave; canonical paths make the comparison independent of how each
        // path is spelled.
        assertEquals(new File(mApp.getRalsarenDir(), "John Doe/sunset.jpg").getCanonicalPath(), file.getCanonicalPath());
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));

        // the bubble showed the download's progress up to its end, then the picture
        assertTrue(ScreensTest.texts(find(chat.getWindow().getDecorView())).contains("100"));
        await(() -> preview(chat).getVisibility() == View.VISIBLE);
        preview(chat).performClick();
        // The click starts a chooser whose EXTRA_INTENT is the view intent for the file's Uri.
        Intent view = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
    }

    private WriteMessageActivity chat() {
        // Starts the chat with radio 72 as callers do, then builds the activity from the intent
        // that was recorded as started.
        WriteMessageActivity.start(mApp, WriteMessageActivity.MODE_RADIO, 72);
        return Robolectric.buildActivity(WriteMessageActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
    }

    /**
     * "Take a photo" in the attachment panel (opened here as the chat opens it over the keyboard),
     * and the camera's part: it writes a photo where it is asked to.
     */
    private void takePhoto(WriteMessageActivity chat) throws Exception {
        // A camera activity is registered so that an image-capture intent resolves.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AttachmentDialog panel = new AttachmentDialog();
        panel.setHeight(400);
        panel.showAllowingStateLoss(chat.getSupportFragmentManager(), "panel");
        // Running the main looper's queue lets the dialog create its view before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cells = (RecyclerView) panel.getView().findViewById(R.id.recyclerView1);
        // A RecyclerView adds no child views until measured and laid out, so getChildAt(0) would
        // be null without this.
        cells.measure(0, 0);
        cells.layout(0, 0, 1000, 400);
        cells.getChildAt(0).findViewById(R.id.button1).performClick();
        android.widget.ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first entry of the list dialog; the chat then starts the capture intent for a
        // result.
        choices.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
        // The photo is written to the Uri the chat put in EXTRA_OUTPUT, then RESULT_OK with no
        // data is delivered, as a camera returns it.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(1, chat.getAttachmentList().size());
        // a photo deleted from the panel is not sent
        panel.notifyDataSetChanged();
        // Measured and laid out again after the refresh, so the first cell shows the photo with
        // its delete view.
        cells.measure(0, 0);
        cells.layout(0, 0, 1000, 400);
        cells.getChildAt(0).findViewById(R.id.imageView2).performClick();
        assertEquals(0, chat.getAttachmentList().size());
        // and taken again
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }

    private static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        return picture;
    }

    private void send(WriteMessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.editText1)).setText(text);
        chat.findViewById(R.id.button3).performClick();
    }

    private Attachment attachmentOf(String text) throws Exception {
        // Waits until the text is stored with exactly one attachment, then gives that attachment.
        await(() -> sent(text) != null && sent(text).getAttachmentList().size() == 1);
        return sent(text).getAttachmentList().get(0);
    }

    /** The picture of the chat's (one) attachment, in its bubble. */
    private static View preview(WriteMessageActivity chat) {
        // The picture is taken to be the first child of the first AttachmentViewTransfer in the
        // window.
        return ((ViewGroup) find(chat.getWindow().getDecorView())).getChildAt(0);
    }

    private static View find(View view) {
        // Depth-first: gives the first AttachmentViewTransfer found, or null if the tree holds
        // none.
        if (view instanceof AttachmentViewTransfer)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
