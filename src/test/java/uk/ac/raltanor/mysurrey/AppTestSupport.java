package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import apistandin.UniversityApi;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import uk.ac.raltanor.mysurrey.Database.DaoSession;

/**
 * Starts the API stand-in on 127.0.0.1 and points the app's API setting at it, starts screens as
 * the app does, and waits for the app's requests and background syncs to finish.
 */
public abstract class AppTestSupport {
    protected UniversityApi api;

    @Before
    public void startTheApi() throws Exception {
        // Background syncs that an earlier test of this JVM left queued run out first, so that
        // none of them lands in this test.
        AtomicBoolean drained = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        waitFor(drained::get);
        ShadowLog.clear();
        api = startApi();
    }

    @After
    public void stopTheApi() {
        api.stop();
    }

    public static UniversityApi startApi() throws Exception {
        // Each test is a new start of the app, so the local broadcast manager that the previous
        // one left in this JVM, with its receivers and its application, is replaced at once by
        // one of this test's application: late work of the previous test then finds this one.
        java.lang.reflect.Constructor<LocalBroadcastManager> manager =
                LocalBroadcastManager.class.getDeclaredConstructor(android.content.Context.class);
        manager.setAccessible(true);
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, manager.newInstance(RuntimeEnvironment.getApplication()));

        UniversityApi api = UniversityApi.start();
        System.setProperty("mysurrey.api.url", api.apiUrl());
        return api;
    }

    /** Runs what is waiting on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }

    public static DaoSession session() {
        return ((MySurreyApplication) RuntimeEnvironment.getApplication()).getNewDaoSession();
    }

    /** The manifest's launcher activity, started as a user starts it. */
    public static LoginActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /** Waits until the start-up syncs have filled the database from the stand-in's data. */
    public static void waitForStartupSyncs() throws Exception {
        Callable<String> counts = () -> {
            DaoSession s = session();
            return "places " + s.getPlaceDao().count() + ", contacts " + s.getContactDao().count()
                    + ", staff " + s.getStaffDirectoryDao().count() + ", touchpoints " + s.getTouchPointDao().count()
                    + ", news " + s.getNewsEntryDao().count() + ", locations " + s.getTouchPointLocationDao().count()
                    + ", push token " + !new CLSettings(RuntimeEnvironment.getApplication()).devicePushToken().isEmpty();
        };
        try {
            waitFor(() -> counts.call().equals(
                    "places 3, contacts 4, staff 4, touchpoints 3, news 4, locations 2, push token true"));
        } catch (AssertionError e) {
            throw new AssertionError("start-up syncs incomplete: " + counts.call());
        }
    }

    /**
     * Reads the check each time the action's local broadcast arrives, right after the screens
     * that were already listening have handled it.
     */
    public static <T> List<T> onBroadcast(String action, Callable<T> check) {
        List<T> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    seen.add(check.call());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(action));
        return seen;
    }

    /**
     * Picks Refresh while the background syncs are held back until the screen's request has been
     * answered and what the answer sent at once has been delivered; returns what the check reads at
     * each of the action's broadcasts from the refresh on.
     */
    public <T> List<T> refreshHoldingSyncs(Activity screen, String request, String action, Callable<T> check) throws Exception {
        List<T> seen = onBroadcast(action, check);
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        int served = api.served(request);
        refresh(screen);
        waitFor(() -> api.served(request) > served);
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        hold.countDown();
        return seen;
    }

    /** Logs in through the login form: the first tap shows it, the second sends it. */
    public static void logIn(LoginActivity login, String username, String password) {
        login.findViewById(R.id.btnLogin).performClick();
        // The form fades in over half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Logs in as the stand-in's student and waits for the dashboard to be opened and for every
     * user group sync that the login started to be stored.
     */
    public LoginActivity loggedIn() throws Exception {
        LoginActivity login = launch();
        waitForStartupSyncs();
        logIn(login, "ab12345", "campus-pass-1");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        waitFor(() -> session().getUserGroupDao().count() == 2 && api.served("get_usergroups_for_user")
                == ShadowLog.getLogsForTag("APIUserGroups").stream()
                        .filter(log -> log.msg.equals("Finished synchronising user groups")).count());
        return login;
    }

    /** Enters as a guest once the start-up syncs have run, and opens a dashboard section. */
    public static <T extends Activity> T openAsGuest(int button, Class<T> screen) throws Exception {
        LoginActivity login = launch();
        waitForStartupSyncs();
        login.findViewById(R.id.btnGuest).performClick();
        HomeActivity home = next(login, HomeActivity.class);
        home.findViewById(button).performClick();
        return next(home, screen);
    }

    /** Logs in and opens a dashboard section. */
    public <T extends Activity> T openLoggedIn(int button, Class<T> screen) throws Exception {
        HomeActivity home = next(loggedIn(), HomeActivity.class);
        home.findViewById(button).performClick();
        return next(home, screen);
    }

    /** Picks Refresh from the screen's own options menu. */
    public static void refresh(Activity screen) {
        RoboMenu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(R.id.action_refresh);
        assertNotNull("no refresh in the menu", item);
        screen.onOptionsItemSelected(item);
    }

    /** The row view that a list shows for a position. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The list inside a list with sticky headers. */
    public static ListView stickyList(Activity screen, int id) {
        return ((StickyListHeadersListView) screen.findViewById(id)).getWrappedList();
    }

    /** The header text above a position of a list with sticky headers. */
    public static String stickyHeader(Activity screen, int id, int position) {
        StickyListHeadersListView sticky = (StickyListHeadersListView) screen.findViewById(id);
        return text(sticky.getAdapter().getHeaderView(position, null, sticky), R.id.txtHeader);
    }

    /** Taps a row of a list. */
    public static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Starts the screen that the given one asked for, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
