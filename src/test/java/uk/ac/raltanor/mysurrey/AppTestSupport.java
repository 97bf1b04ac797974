package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import java.time.Duration;
import java.util.concurrent.Callable;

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
        api = startApi();
    }

    @After
    public void stopTheApi() {
        api.stop();
    }

    public static UniversityApi startApi() throws Exception {
        // Each test is a new start of the app, so the local broadcast manager that the previous
        // one left in this JVM, with its receivers, is dropped.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        UniversityApi api = UniversityApi.start();
        System.setProperty("mysurrey.api.url", api.apiUrl());
        return api;
    }

    /** Runs what is waiting on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        waitFor(() -> {
            DaoSession s = session();
            return s.getPlaceDao().count() == 3 && s.getContactDao().count() == 4
                    && s.getStaffDirectoryDao().count() == 4 && s.getTouchPointDao().count() == 3
                    && s.getNewsEntryDao().count() == 4 && s.getTouchPointLocationDao().count() == 2
                    && new CLSettings(RuntimeEnvironment.getApplication()).devicePushToken().length() > 0;
        });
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

    /** Logs in as the stand-in's student and waits for the dashboard to be opened. */
    public static LoginActivity loggedIn() throws Exception {
        LoginActivity login = launch();
        waitForStartupSyncs();
        logIn(login, "ab12345", "campus-pass-1");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        waitFor(() -> session().getUserGroupDao().count() == 2);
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
    public static <T extends Activity> T openLoggedIn(int button, Class<T> screen) throws Exception {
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
