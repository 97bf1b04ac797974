package uk.ac.raltanor.mysurrey.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The app's own DaoMaster additions: the open helper that MySurreyApplication opens the database
 * with.
 */
public class CLDaoMaster {

    /**
     * Only schema version 1 exists, so an upgrade rebuilds the tables as DevOpenHelper does.
     */
    public static class CLOpenHelper extends DaoMaster.OpenHelper {
        public CLOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }
}
