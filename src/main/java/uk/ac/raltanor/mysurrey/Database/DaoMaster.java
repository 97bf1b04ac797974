/*
 * Builds and removes the SQLite schema for fifteen entity tables and registers their DAO classes
 * with the greenDAO master. createAllTables and dropAllTables call each DAO's static table method
 * in the same fixed order. OpenHelper runs createAllTables when Android first creates the database
 * file. On a version increase, DevOpenHelper drops every table and recreates it, so all stored
 * rows are lost. The constructor records one DaoConfig per DAO class in daoConfigMap, and
 * newSession hands that map to each DaoSession so that every session builds its DAOs from the same
 * configs.
 */
package uk.ac.raltanor.mysurrey.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to SQLiteOpenHelper, which compares it with the version stored in the database
     * file to decide whether onUpgrade runs, and to the master; raising it while DevOpenHelper is
     * in use wipes every table.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, the create statement for a table that already exists throws;
        // true adds IF NOT EXISTS so repeated calls leave existing tables alone.
        ContactDao.createTable(db, ifNotExists);
        ContactDetailDao.createTable(db, ifNotExists);
        UserGroupDao.createTable(db, ifNotExists);
        UsefulLinkDao.createTable(db, ifNotExists);
        AnnouncementDao.createTable(db, ifNotExists);
        NewsFeedDao.createTable(db, ifNotExists);
        NewsEntryDao.createTable(db, ifNotExists);
        StaffDirectoryDao.createTable(db, ifNotExists);
        PlaceCategoryDao.createTable(db, ifNotExists);
        PlaceDao.createTable(db, ifNotExists);
        TouchPointLocationDao.createTable(db, ifNotExists);
        TouchPointDao.createTable(db, ifNotExists);
        PlaceFloorPlanDao.createTable(db, ifNotExists);
        PlaceServiceDao.createTable(db, ifNotExists);
        PlaceOpeningHoursDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that was never created does not throw, which
        // matters when an older schema lacked some tables.
        ContactDao.dropTable(db, ifExists);
        ContactDetailDao.dropTable(db, ifExists);
        UserGroupDao.dropTable(db, ifExists);
        UsefulLinkDao.dropTable(db, ifExists);
        AnnouncementDao.dropTable(db, ifExists);
        NewsFeedDao.dropTable(db, ifExists);
        NewsEntryDao.dropTable(db, ifExists);
        StaffDirectoryDao.dropTable(db, ifExists);
        PlaceCategoryDao.dropTable(db, ifExists);
        PlaceDao.dropTable(db, ifExists);
        TouchPointLocationDao.dropTable(db, ifExists);
        TouchPointDao.dropTable(db, ifExists);
        PlaceFloorPlanDao.dropTable(db, ifExists);
        PlaceServiceDao.dropTable(db, ifExists);
        PlaceOpeningHoursDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because onUpgrade is not implemented here; a subclass has to decide how to
     * move data between schema versions.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // False is enough here because onCreate runs only on a freshly created database, so
            // any existing table would signal a real error.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Dropping with ifExists true and then calling onCreate rebuilds every table empty;
            // going from version 1 to 2, for example, discards all rows rather than migrating
            // them.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * registerDaoClass builds a DaoConfig for each class against this db and stores it in
     * daoConfigMap keyed by DAO class; DaoSession looks each class up there, so every DAO it
     * builds must also be registered here.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ContactDetailDao.class);
        registerDaoClass(UserGroupDao.class);
        registerDaoClass(UsefulLinkDao.class);
        registerDaoClass(AnnouncementDao.class);
        registerDaoClass(NewsFeedDao.class);
        registerDaoClass(NewsEntryDao.class);
        registerDaoClass(StaffDirectoryDao.class);
        registerDaoClass(PlaceCategoryDao.class);
        registerDaoClass(PlaceDao.class);
        registerDaoClass(TouchPointLocationDao.class);
        registerDaoClass(TouchPointDao.class);
        registerDaoClass(PlaceFloorPlanDao.class);
        registerDaoClass(PlaceServiceDao.class);
        registerDaoClass(PlaceOpeningHoursDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope caches entities by key, so loading the same row twice within one session
        // returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // The caller picks the scope, for example IdentityScopeType.None to get a fresh object on
        // every load.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
