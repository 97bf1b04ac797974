package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.ac.raltanor.mysurrey.CLSettings;

/**
 * Copies the bundled map tiles from assets into the external cache directory.
 */
public class APIMap extends APIHandler {

    private Context ctx;

    public APIMap(Context ctx) {
        super(ctx);

        this.ctx = ctx;
    }

    public void create_map_file() {

        // Save map file in a background thread so it doesn't get in the way.
        SaveMapFileBg bgFileSave = new SaveMapFileBg();
        bgFileSave.execute();

    }

    /**
     * Copies the bundled tiles asset to the given file a buffer at a time, until read reports the
     * asset's end. The map screens use it too when they find no cached file.
     */
    public static void copyMapAsset(Context context, File map) throws IOException {
        InputStream is = context.getAssets().open("MySurrey-Retina.mbtiles");
        FileOutputStream fos = new FileOutputStream(map);
        byte[] buffer = new byte[8192];
        int size;
        while ((size = is.read(buffer)) > 0) {
            fos.write(buffer, 0, size);
        }
        is.close();
        fos.close();
    }

    private class SaveMapFileBg extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // Don't recopy the map file each time the app is loaded.
            File map = new File(context.getExternalCacheDir() + "/MySurrey-Retina.mbtiles");

            // Detect if we're upgrading and the map might be different.
            Integer current_map_version = new CLSettings(ctx).mapVersion();
            // If the package lookup fails, this stays 0. A stored version other than 0 then forces
            // a copy.
            Integer new_version = 0;
            try {
                new_version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MySurreyApplication", "Failed to get App Version");
                e.printStackTrace();
            }

            // The file is copied when it is absent or when the app's versionCode differs from the
            // last one recorded.
            if (!map.exists() || !new_version.equals(current_map_version)) {

                Log.i("APIMap", "Creating map file in cache");

                try {
                    copyMapAsset(context, map);
                    // The new version is recorded once the copy is whole. Later runs then recopy
                    // only if the file is missing or the versionCode changes again.
                    new CLSettings(ctx).setMapVersion(new_version);
                } catch (Exception e) {
                    // Any read or write failure is rethrown as a RuntimeException from
                    // doInBackground.
                    throw new RuntimeException(e);
                }

                Log.i("APIMap", "Finished creating map file");
            } else {
                Log.i("APIMap", "Map file already cached so no need to create it!");
            }

            return null;
        }
    }
}
