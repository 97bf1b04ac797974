/*
 * Builds an osmdroid tile source from an MBTiles SQLite file. createFromFile opens the file
 * read-only and reads the name, format and zoom range from the metadata table. It then measures
 * the width of one stored tile to get the tile size and closes the database before returning. The
 * source keeps no open handle, and reading tiles is left to whatever archive uses it.
 */
package uk.ac.raltanor.mysurrey.osmdroid.tileprovider.tilesource;

import java.io.File;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * The tile source of an MBTiles file: its name, zoom range and tile size are read from the file.
 */
public class MBTileSource extends BitmapTileSourceBase
{

    protected MBTileSource(String name, int minZoom, int maxZoom, int tileSizePixels, String imageFilenameEnding)
    {
        super(name, ResourceProxy.string.offline_mode, minZoom, maxZoom, tileSizePixels, imageFilenameEnding);
    }

    /**
     * Reads the name, format and zoom levels from the file's metadata table, and the tile size
     * from its first tile.
     */
    public static MBTileSource createFromFile(File file)
    {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // Missing keys fall back to defaults: the file name, png, and zoom 0 at both ends. A
            // file with no zoom rows therefore gives a source whose range is 0 to 0.
            String name = metadata(db, "name", file.getName());
            String format = metadata(db, "format", "png");
            // A value that is not an integer makes parseInt throw NumberFormatException. The outer
            // finally still closes the database.
            int minZoom = Integer.parseInt(metadata(db, "minzoom", "0"));
            int maxZoom = Integer.parseInt(metadata(db, "maxzoom", "0"));

            // 256 is kept when the tiles table is empty or the first blob cannot be decoded,
            // because outWidth then stays below 1.
            int tileSize = 256;
            Cursor cursor = db.rawQuery("SELECT tile_data FROM tiles LIMIT 1", null);
            try {
                if (cursor.moveToFirst()) {
                    byte[] tile = cursor.getBlob(0);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the image header is read, so the width is found without allocating a
                    // bitmap. For example, a 512-pixel tile gives a tileSize of 512.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(tile, 0, tile.length, options);
                    if (options.outWidth > 0) {
                        tileSize = options.outWidth;
                    }
                }
            } finally {
                cursor.close();
            }

            // The format gets a leading dot, so "jpg" becomes ".jpg".
            return new MBTileSource(name, minZoom, maxZoom, tileSize, "." + format);
        } finally {
            db.close();
        }
    }

    private static String metadata(SQLiteDatabase db, String key, String defaultValue)
    {
        // The key is passed as a bound argument, and only the first matching row is used.
        Cursor cursor = db.rawQuery("SELECT value FROM metadata WHERE name = ?", new String[]{key});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }
}
