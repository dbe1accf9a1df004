/*
 * Turns a call invite into an activity launch: when the invite carries both mode and id, process
 * starts the incoming-call activity with the invite, id and mode as extras, and otherwise launches
 * nothing.
 */
package com.ralsaren;

import android.content.Context;
import android.content.Intent;

public class IncomingCallProcessor
{
    /* Data */

    private static final String TAG = IncomingCallProcessor.class.getCanonicalName();

    /* Actions */

    public static synchronized void process(Context context, CallInvite callInvite)
    {
        Log.i(TAG, "process");

        // Exceptions from the launch, such as no activity handling the action, are caught and
        // printed so the caller's thread keeps running.
        try
        {
            if (callInvite.isExtention())
            {
                Log.i(TAG, "process:isExtention = true");

                int mode = callInvite.getMode();
                long id = callInvite.getId();

                final Intent intentActivity = new Intent("com.ralsaren.action.ACTION_GOT_INCOMING_CALL");

                intentActivity.putExtra("com.ralsaren.extras.EXTRA_CALL_INVITE", callInvite);

                intentActivity.putExtra("com.ralsaren.extras.EXTRA_ID", id);
                intentActivity.putExtra("com.ralsaren.extras.EXTRA_MODE", mode);
                // NEW_TASK lets the activity start from a non-activity context, and NO_HISTORY
                // with EXCLUDE_FROM_RECENTS keeps it out of the back stack and the recent tasks
                // list.
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                context.startActivity(intentActivity);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
