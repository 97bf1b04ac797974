/*
 * Loads the shared typefaces from assets and opens one writable database when the process starts.
 * Other code reads the public Typeface fields and gets DAO sessions from this object.
 */
package uk.ac.raltanor.mysurrey;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;

import uk.ac.raltanor.mysurrey.Database.CLDaoMaster;
import uk.ac.raltanor.mysurrey.Database.DaoMaster;
import uk.ac.raltanor.mysurrey.Database.DaoSession;

public class MySurreyApplication extends Application {

    /**
     * Created once in onCreate, so getNewDaoSession can only be used after that.
     */
    private DaoMaster daoMaster;
    private SQLiteDatabase db;

    //Fonts:
    public Typeface GEORGIA_PRO_LIGHT;
    public Typeface HELVETICA_NEUE_CONDENSED_BOLD;
    public Typeface HELVETICA_NEUE_REGULAR;
    public Typeface HELVETICA_NEUE_MEDIUM;
    public Typeface HELVETICA_NEUE_LIGHT;

    @Override
    public void onCreate() {
        super.onCreate();

        //Setup fonts to be used around the app
        setupGlobalFonts();
        createDatabaseConnections();
    }

    @Override
    public void onTerminate() {
        // Closes the connection opened in createDatabaseConnections.
        db.close();

        super.onTerminate();
    }

    private void setupGlobalFonts() {
        GEORGIA_PRO_LIGHT = Typeface.createFromAsset(getAssets(), "GeorgiaPro-Light.otf");
        HELVETICA_NEUE_CONDENSED_BOLD = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Condensed-Bold.ttf");
        HELVETICA_NEUE_REGULAR = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Regular.ttf");
        HELVETICA_NEUE_MEDIUM = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Medium.ttf");
        HELVETICA_NEUE_LIGHT = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Light.ttf");
    }

    private void createDatabaseConnections() {
        // Opens the database named by CLConstants. Every session from getNewDaoSession is built
        // over this single handle.
        DaoMaster.OpenHelper helper = new CLDaoMaster.CLOpenHelper(this, CLConstants.MYSURREY_DATABASE, null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);

    }

    /**
     * Each call returns a new session over the same database.
     */
    public DaoSession getNewDaoSession() {
        return daoMaster.newSession();
    }
}
