package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.loopj.android.http.AsyncHttpClient;

import uk.ac.raltanor.mysurrey.CLConstants;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.MySurreyApplication;

/**
 * One AsyncHttpClient is static and shared by every handler. Each handler instance gets its own
 * DaoSession.
 */
public abstract class APIHandler {
    protected Context context;
    protected DaoSession daoSession;
    protected static AsyncHttpClient client = new AsyncHttpClient();
    private SQLiteDatabase db;

    /**
     * Every handler posts to this one address: CLConstants.MYSURREY_API_URL, unless the system
     * property mysurrey.api.url names another. It is read each time a request is sent.
     */
    protected static String apiURL() {
        return System.getProperty("mysurrey.api.url", CLConstants.MYSURREY_API_URL);
    }

    public APIHandler(Context ctx) {
        context = ctx;
        // Create a new daoSession and start an async session on it.
        daoSession = ((MySurreyApplication) context.getApplicationContext()).getNewDaoSession();
        daoSession.startAsyncSession();
    }
}
