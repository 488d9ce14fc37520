/*
 * start() asks the system to run this service, logging rather than throwing when that is refused
 * with a RuntimeException. Each start loads the native library, stops itself for that start id and
 * asks not to be restarted. Binding returns null.
 */
package io.github.garreria.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

// Starts the game's process ahead of a launch by loading its native library.
public final class GameWarmup extends Service {
    static void start(Context context) {
        try {
            context.startService(new Intent(context, GameWarmup.class));
        } catch (RuntimeException e) {
            Log.w("EmblemDS", "Warming the game's process", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.loadLibrary("garreria_android");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
