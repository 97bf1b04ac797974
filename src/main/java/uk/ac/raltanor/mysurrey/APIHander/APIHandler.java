package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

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
    protected static AsyncHttpClient client = new AsyncHttpClient() {
        /**
         * The library hands every request one shared HttpContext, in which concurrent requests
         * overwrote each other's connection and failed with "Adapter is detached"; each request
         * gets a context of its own over the shared one. The library also reaches a response
         * handler only through a weak reference until the answer is handled, and nothing else
         * keeps the handlers here, so a garbage collection in between lost the answer: in
         * synchronous mode the answer is taken on the request's own thread, and the parsed JSON
         * is still handed to the main thread.
         */
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                            String contentType, ResponseHandlerInterface responseHandler, Context context) {
            responseHandler.setUseSynchronousMode(true);
            return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };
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
