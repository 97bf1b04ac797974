/*
 * Keeps at most one partial wake lock in a static field, which keeps the CPU running while it is
 * held. acquire first releases any lock still held, then creates and holds a new one. release does
 * nothing when no lock is held and always clears the field.
 */
package uk.ac.raltanor.mysurrey.Utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock while a pushed announcement is shown.
 */
public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MySurrey:WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
