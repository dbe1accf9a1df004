package com.ralsaren.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

import com.ralsaren.android.core.database.Job;
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.preferences.Preferences;

import java.util.List;

public class NotificationUpdaterReceiver extends BroadcastReceiver {
  private static final int NOTIFICATION_ID_JOB = -1002;

  private static final int NOTIFICATION_ID_MESSAGE = -1001;

  public static boolean JOB_SHOWN = false;
  public static boolean MESSAGE_SHOWN = false;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals("com.ralsaren.action.ACTION_GOT_JOBS_MESSAGE")) {
        updateJobs(context);
    }
    else
    if (intent.getAction().equals("com.ralsaren.action.ACTION_GOT_TEXT_MESSAGE")) {
      updateMessages(context, true);
    }
  }

  public static void updateJobs(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    DatabaseHelper dbHelper = DatabaseHelper.get(context);
    List<Job> radioMessages = dbHelper.getUnreadJobs();
    if (radioMessages.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for (Job j: radioMessages) {
        String line = "#" + j.getTag();
        if (line.length() > 38) {
          sb.append(line.substring(0, 38)).append("...\n");
        }
        else {
          sb.append(line).append("\n");
        }
      }
      Notification.Style style = new Notification.BigTextStyle().bigText(sb.substring(0, sb.length() - 1));
      Intent resultIntent = new Intent(context, MainActivity.class);
      resultIntent.putExtra(MainActivity.DATA_KEY_SELECTED_TAB, 1);
      PendingIntent resultPendingIntent =
              PendingIntent.getActivity(
                      context,
                      0,
                      resultIntent,
                      PendingIntent.FLAG_UPDATE_CURRENT
              );
      Notification.Builder mBuilder = new Notification.Builder(context)
        .setSmallIcon(R.drawable.jobs_active)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(context.getString(R.string.new_jobs))
        .setNumber(radioMessages.size())
        .setStyle(style)
        .setWhen(0L)
        .setContentIntent(resultPendingIntent)
        .setOngoing(false);

      if (!Preferences.isSilent(context)) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
        mBuilder.setVibrate(new long[]{0, 300, 300, 600});
      }
      manager.notify(NOTIFICATION_ID_JOB, mBuilder.build());
      JOB_SHOWN = true;
    } else {
      manager.cancel(NOTIFICATION_ID_JOB);
      JOB_SHOWN = false;
    }
  }

  public static void updateMessages(Context context, boolean isSound) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    DatabaseHelper dbHelper = DatabaseHelper.get(context);
    List<TextMessage> textMessages = dbHelper.getUnreadMessages();
    if (textMessages.size() > 0) {
      int messagesCount = 0;
      StringBuilder sb = new StringBuilder();
      for (TextMessage m : textMessages) {
        // A text of a radio or a dispatcher names its sender; in a group, the sender that sent it.
        String from = m.getSenderName() != null ? m.getSenderName() : m.getDialogName();
        String line = (from != null ? from : context.getString(R.string.unknown)) + ": " + m.getText();
        messagesCount++;
        if (line.length() > 38) {
          sb.append(line.substring(0, 38)).append("...\n");
        } else {
          sb.append(line).append("\n");
        }
      }
      if (messagesCount > 0) {
        String text = sb.toString().trim();
        Notification.Style style = new Notification.BigTextStyle().bigText(text);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra(MainActivity.DATA_KEY_SELECTED_TAB, 3);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        Notification.Builder mBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.text_active)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.new_messages))
                .setNumber(messagesCount)
                .setStyle(style)
                .setWhen(0L)
                .setContentIntent(resultPendingIntent)
                .setOngoing(false);

        if (!Preferences.isSilent(context) && isSound) {
          Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          mBuilder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
          mBuilder.setVibrate(new long[]{0, 300, 300, 600});
        }
        manager.notify(NOTIFICATION_ID_MESSAGE, mBuilder.build());
        MESSAGE_SHOWN = true;
      }
    }
    else {
      manager.cancel(NOTIFICATION_ID_MESSAGE);
      MESSAGE_SHOWN = false;
    }
  }

  public static void clear(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(NOTIFICATION_ID_JOB);
    manager.cancel(NOTIFICATION_ID_MESSAGE);
  }
}
