/*
 * Starts TrboService through the application object. When the caller's application context is a
 * TrboApplication, it starts the service directly. Otherwise it starts this service, whose
 * onCreate runs in this app's own application, performs the start and then stops itself.
 */
package com.ralsaren.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ralsaren.android.core.TrboManager;

public class TrboServiceForeignStarter extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((TrboApplication) getApplication()).startTrboService(TrboService.class, TrboManager.class);
        stopSelf();
    }

    public static void startTrboService(Context context) {
        if (context.getApplicationContext() instanceof TrboApplication) {
            ((TrboApplication) context.getApplicationContext()).startTrboService(TrboService.class, TrboManager.class);
        } else {
            context.startService(new Intent(context, TrboServiceForeignStarter.class));
        }
    }
}
