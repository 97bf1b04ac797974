package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import apistandin.UniversityApi;

/**
 * Starts the API stand-in on 127.0.0.1 and points the app's API setting at it, and waits for the
 * app's requests and background syncs to finish.
 */
public class AppTestSupport {

    public static UniversityApi startApi() throws Exception {
        UniversityApi api = UniversityApi.start();
        System.setProperty("mysurrey.api.url", api.apiUrl());
        return api;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
