/*
 * Serves map tiles to osmdroid from one MBTiles file on disk, with no network use. The constructor
 * opens the file's archive once. osmdroid then runs TileLoader on its filesystem thread pool, and
 * each load reads a tile's bytes from that archive and turns them into a drawable through the
 * MBTileSource. The provider also reports that source's zoom range. detach closes the archive and
 * then detaches the base class.
 */
package uk.ac.raltanor.mysurrey.osmdroid.tileprovider.modules;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import uk.ac.raltanor.mysurrey.osmdroid.tileprovider.tilesource.MBTileSource;

/**
 * Loads each requested tile from an MBTiles file, through osmdroid's MBTilesFileArchive.
 */
public class MBTileModuleProvider extends MapTileModuleProviderBase
{

    protected MBTilesFileArchive archive;
    protected MBTileSource tileSource;

    public MBTileModuleProvider(IRegisterReceiver receiverRegistrar, File file, MBTileSource tileSource)
    {
        // Uses osmdroid's own thread count and queue limit for filesystem-backed providers.
        super(NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);

        this.tileSource = tileSource;
        // The archive stays open for the provider's lifetime and is closed only in detach.
        archive = MBTilesFileArchive.getDatabaseFileArchive(file);
    }

    @Override
    protected String getName()
    {
        return "MBTiles File Archive Provider";
    }

    @Override
    protected String getThreadGroupName()
    {
        return "mbtilesarchive";
    }

    @Override
    protected Runnable getTileLoader()
    {
        return new TileLoader();
    }

    @Override
    public boolean getUsesDataConnection()
    {
        // Returning false tells osmdroid this provider works without a data connection.
        return false;
    }

    @Override
    public int getMinimumZoomLevel()
    {
        return tileSource.getMinimumZoomLevel();
    }

    @Override
    public int getMaximumZoomLevel()
    {
        return tileSource.getMaximumZoomLevel();
    }

    /**
     * Tiles come from the one file this provider was made with, so its source stays.
     */
    @Override
    public void setTileSource(ITileSource source)
    {
    }

    @Override
    public void detach()
    {
        archive.close();
        super.detach();
    }

    protected class TileLoader extends MapTileModuleProviderBase.TileLoader
    {

        @Override
        protected Drawable loadTile(MapTileRequestState state) throws CantContinueException
        {
            InputStream in = archive.getInputStream(tileSource, state.getMapTile());
            if (in == null) {
                // A null stream means the file holds no tile for this position and zoom, so
                // nothing is decoded and null is returned.
                return null;
            }
            try {
                return tileSource.getDrawable(in);
            } catch (BitmapTileSourceBase.LowMemoryException e) {
                // Running low on memory while decoding is rethrown as CantContinueException,
                // osmdroid's signal that this loader cannot go on, rather than being treated as a
                // missing tile.
                throw new CantContinueException(e);
            } finally {
                // The stream is closed whether decoding returned or threw, so every tile read
                // releases its stream.
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing is left to release.
                }
            }
        }
    }
}
