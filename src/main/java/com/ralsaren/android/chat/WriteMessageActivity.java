/*
 * Opens and runs a chat with one recipient. start puts the mode and id into the intent. onCreate
 * reads them, builds the Subscriber from the database, adds the message fragment with it, and sets
 * the toolbar title and icon. The camera and gallery paths first check permissions, then launch
 * another app. onActivityResult turns the returned file into an Attachment in the list shared with
 * the fragment, and updateCount then refreshes that fragment. onSaveInstanceState stores the mode,
 * the id, the pending photo path and the attachment paths, and onCreate restores them.
 */
package com.ralsaren.android.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ns.sip.util.FileUtils;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboActivity;
import com.ralsaren.android.TrboApplication;
import com.ralsaren.android.TrboService;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.preferences.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Chat screen for one recipient, chosen by mode plus id, either from the launching intent or from
 * saved state; it hosts WriteMessageFragment for that subscriber and keeps the pictures attached
 * to the text being written.
 */
public class WriteMessageActivity extends TrboActivity {
	/**
	 * These keys are used both as intent extras and as saved-state keys, so onCreate reads the
	 * same names from either source.
	 */
	public static final String EXTRA_RECEPIENT_ID = WriteMessageActivity.class.getCanonicalName() + ".EXTRA_RECEPIENT_ID";
	public static final String EXTRA_MODE = WriteMessageActivity.class.getCanonicalName() + ".EXTRA_MODE";
	private static final String STATE_PHOTO_FILE = WriteMessageActivity.class.getCanonicalName() + ".STATE_PHOTO_FILE";
	private static final String STATE_ATTACHMENT_PATHS = WriteMessageActivity.class.getCanonicalName() + ".STATE_ATTACHMENT_PATHS";
	/**
	 * Zero means no mode, and onCreate throws when it reads it. Every launch must therefore pass
	 * one of the three modes below.
	 */
	private static final int MODE_DEFAULT = 0;
	public static final int MODE_DISPATCHER = 1;
	public static final int MODE_RADIO = 2;
	public static final int MODE_GROUP = 3;
	/**
	 * This default is used when the id is missing and is not checked, so a missing id opens a chat
	 * with id 0.
	 */
	private static final long RECEPIENT_ID_DEFAULT = 0;
	/**
	 * Each code is used both for the permission request and for the activity result.
	 * onActivityResult acts only on the first two.
	 */
	private static final int REQUEST_TAKE_PICTURE = 1;
	private static final int REQUEST_PICK_IMAGE = 2;
	private static final int REQUEST_DOWNLOAD = 3;
	private long mRecepientId;
	private int mMode;
	/**
	 * The pictures attached to the text being written. It is rebuilt from saved paths whenever the
	 * activity is recreated.
	 */
	private final ArrayList<Attachment> mAttachmentList = new ArrayList<>();
	/**
	 * The file the camera app is told to write into. It is saved with the state because the
	 * activity may be rebuilt before the camera result arrives.
	 */
	private File mPhotoFile;

	/** Opens the chat with the radio, group (by its group id) or dispatcher of the mode. */
	public static void start(Context context, int mode, long recepientId) {
		Intent intent = new Intent(context, WriteMessageActivity.class);
		intent.putExtra(EXTRA_RECEPIENT_ID, recepientId);
		intent.putExtra(EXTRA_MODE, mode);
		context.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preference is checked on each resume, so a changed setting applies when the user
		// returns.
		if (Preferences.isKeepScreenOn(this)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_message);
		// Only a fresh start reads the intent; a recreated activity uses its saved values instead.
		if (savedInstanceState == null) {
			mRecepientId = getIntent().getLongExtra(EXTRA_RECEPIENT_ID, RECEPIENT_ID_DEFAULT);
			mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_DEFAULT);
			if (mMode == MODE_DEFAULT) {
				throw new IllegalStateException();
			}
		} else {
			mRecepientId = savedInstanceState.getLong(EXTRA_RECEPIENT_ID, RECEPIENT_ID_DEFAULT);
			mMode = savedInstanceState.getInt(EXTRA_MODE, MODE_DEFAULT);
			String photoPath = savedInstanceState.getString(STATE_PHOTO_FILE);
			if (photoPath != null) {
				mPhotoFile = new File(photoPath);
			}
			// The pictures attached so far stay attached when the screen is recreated.
			for (String path : savedInstanceState.getStringArrayList(STATE_ATTACHMENT_PATHS)) {
				mAttachmentList.add(newAttachment(new File(path)));
			}
			// Restored state without a mode throws IllegalArgumentException, unlike the
			// IllegalStateException thrown on a fresh launch.
			if (mMode == MODE_DEFAULT) {
				throw new IllegalArgumentException();
			}
		}

		DatabaseHelper dbHelper = DatabaseHelper.get(this);
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores it with its arguments, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			Fragment placeholder = new WriteMessageFragment();
			Bundle extraBundle = new Bundle();
			List<Group> groups = dbHelper.getGroupList(mRecepientId);
			// A group is known by its group id here, so it is the first one of that id in the
			// roster, or one without a system when the roster no longer has it.
			Subscriber subscriber = mMode == MODE_GROUP
					? (groups.isEmpty() ? new Subscriber(mRecepientId, Subscriber.TYPE_GROUP, null, null) : Subscriber.fromGroup(groups.get(0)))
					: mMode == MODE_RADIO ? new Subscriber(mRecepientId, Subscriber.TYPE_RADIO, null, nameOf(dbHelper.getRadio(mRecepientId)))
					: new Subscriber(mRecepientId, Subscriber.TYPE_DISPATCHER, null, nameOf(dbHelper.getDispatcher(mRecepientId)));
			// A radio or dispatcher gets its display name, or the unknown string when the database
			// has no row for that id.
			extraBundle.putParcelable(WriteMessageFragment.EXTRA_SUBSCRIBER, subscriber);
			placeholder.setArguments(extraBundle);
			getSupportFragmentManager().beginTransaction().add(R.id.container, placeholder).commit();
		}

		// The layout's toolbar becomes the action bar, so the title and icon set below appear on
		// it.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (mMode == MODE_GROUP) {
				List<Group> groups = dbHelper.getGroupList(mRecepientId);
				// This is the same first group of that id as the fragment's subscriber. With no
				// group, the default title stays.
				Group group = groups.isEmpty() ? null : groups.get(0);
				if (group != null) {
					setTitle(group.getName());
				}

				// The icon is the cached image at person_icon_size. It is set only above API level
				// 14 and only when the group exists.
				if (Build.VERSION.SDK_INT > 14 && group != null) {
					getSupportActionBar().setIcon(
							new BitmapDrawable(getResources(), TrboApplication.getImageCache(this).load(
									group,
									this,
									getResources().getDimensionPixelSize(R.dimen.person_icon_size))));
				}
			} else if (mMode == MODE_RADIO) {
				Radio radio = dbHelper.getRadio(mRecepientId);
				// An unknown radio still gets a title, the unknown string, but no icon.
				setTitle(nameOf(radio));

				if (Build.VERSION.SDK_INT > 14 && radio != null) {
					getSupportActionBar().setIcon(
							new BitmapDrawable(getResources(), TrboApplication.getImageCache(this).load(
									radio,
									this,
									getResources().getDimensionPixelSize(R.dimen.person_icon_size))));
				}
			} else if (mMode == MODE_DISPATCHER) {
				Dispatcher dispatcher = dbHelper.getDispatcher(mRecepientId);
				setTitle(nameOf(dispatcher));

				if (Build.VERSION.SDK_INT > 14) {
				}
			}
		}
	}

	/**
	 * Gives the display name, or the unknown string resource when the lookup returned null.
	 */
	private String nameOf(Radio radio) {
		return radio != null ? radio.getDisplayName() : getString(R.string.unknown);
	}

	private String nameOf(Dispatcher dispatcher) {
		return dispatcher != null ? dispatcher.getDisplayName() : getString(R.string.unknown);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(EXTRA_RECEPIENT_ID, mRecepientId);
		outState.putInt(EXTRA_MODE, mMode);
		// The pending photo path is saved even before the camera returns, so onActivityResult can
		// still find the file after recreation.
		if (mPhotoFile != null) {
			outState.putString(STATE_PHOTO_FILE, mPhotoFile.getAbsolutePath());
		}
		// Only paths are saved. onCreate rebuilds each attachment with newAttachment, so every
		// other field goes back to the values set there.
		ArrayList<String> attachmentPaths = new ArrayList<>();
		for (Attachment attachment : mAttachmentList) {
			attachmentPaths.add(attachment.getPath());
		}
		outState.putStringArrayList(STATE_ATTACHMENT_PATHS, attachmentPaths);
	}

	public List<Attachment> getAttachmentList() {
		// Returns the live list, not a copy, so changes made through it are what
		// onSaveInstanceState saves.
		return mAttachmentList;
	}

	public void updateCount() {
		// The fragment is found by its container id. If none is attached yet, nothing is
		// refreshed.
		WriteMessageFragment fragment = (WriteMessageFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null) {
			fragment.updateCount();
		}
	}

	/** Takes a photo with the camera app into the working folder, once storage may be written. */
	public void takePictureCheckingPermissions() {
		// If any permission is missing, the permissions are requested and nothing is launched in
		// this call.
		if (checkPermissions(REQUEST_TAKE_PICTURE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			File dir = getTrboApplication().getRalsarenDir();
			dir.mkdirs();
			// The name carries the current time in milliseconds and is passed with the folder to
			// FileUtils.generateIncrementalFileName.
			mPhotoFile = FileUtils.generateIncrementalFileName(dir, "photo_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes through a content URI from the files FileProvider authority. The
			// write-grant flag lets the camera app write to it.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.ralsaren.android.files", mPhotoFile));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_TAKE_PICTURE);
		}
	}

	/** Picks a picture with the gallery app. */
	public void pickImageCheckingPermission() {
		if (checkPermissions(REQUEST_PICK_IMAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK_IMAGE);
		}
	}

	/** Downloads a received attachment, once storage may be written. */
	public void downloadAttachmentCheckingPermissions(Attachment attachment) {
		if (checkPermissions(REQUEST_DOWNLOAD, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			TrboService.downloadAttachment(this, attachment);
		}
	}

	/** True when every permission is granted; otherwise they are asked for. */
	private boolean checkPermissions(int requestCode, String... permissions) {
		// Checking stops at the first missing permission. All permissions of the call are then
		// requested together under the request code.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, requestCode);
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results add nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		File file = null;
		if (requestCode == REQUEST_TAKE_PICTURE) {
			// The photo is in the file chosen before the camera was launched, not in the returned
			// data.
			file = mPhotoFile;
		} else if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
			// A picked image is copied into the working folder so the attachment has a file path
			// of its own. A failed copy gives null.
			file = copyToWorkingFolder(data.getData());
		}
		// The existence check skips a camera result whose file was never written.
		if (file != null && file.exists()) {
			mAttachmentList.add(newAttachment(file));
			updateCount();
		}
	}

	/** A picture attached to the text being written, not yet sent. */
	private static Attachment newAttachment(File file) {
		// The name and absolute path come from the file; every other argument is a fixed value.
		return new Attachment(null, null, file.getName(), false, true, file.getAbsolutePath(),
				(short) 0, false, true, 0L);
	}

	private File copyToWorkingFolder(Uri uri) {
		File dir = getTrboApplication().getRalsarenDir();
		dir.mkdirs();
		// Uses the last path component of the URI's last segment, so a segment "a/b.jpg" gives
		// "b.jpg". With no segment the name is "image".
		String name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "image";
		File file = FileUtils.generateIncrementalFileName(dir, name);
		// Try-with-resources closes both streams. openInputStream may return null, and in.read
		// then throws the NullPointerException caught below.
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte blocks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return file;
		} catch (IOException | NullPointerException ex) {
			// Any failure is logged at debug level and returns null, which onActivityResult treats
			// as no attachment.
			LoggerFactory.getLogger(getClass()).debug("", ex);
			return null;
		}
	}
}
