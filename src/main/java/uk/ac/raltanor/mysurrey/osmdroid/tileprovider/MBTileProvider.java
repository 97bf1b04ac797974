package uk.ac.raltanor.mysurrey.osmdroid.tileprovider;

import java.io.File;
import java.util.Collections;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

import uk.ac.raltanor.mysurrey.osmdroid.tileprovider.modules.MBTileModuleProvider;
import uk.ac.raltanor.mysurrey.osmdroid.tileprovider.tilesource.MBTileSource;

public class MBTileProvider extends MapTileProviderArray
{

    /**
     * Creates a provider that serves tiles from the given MBTiles file,
     * using the receiver registrar for its module provider.
     *
     * @param aRegisterReceiver
     * @param file
     */

    public MBTileProvider(IRegisterReceiver aRegisterReceiver, File file)
    {
        // The cast to MBTileSource below holds because getTileSource() returns the source passed
        // here.
        super(MBTileSource.createFromFile(file), aRegisterReceiver);

        // module provider (offline tile sources only)
        MBTileModuleProvider mbTileProvider = new MBTileModuleProvider(aRegisterReceiver, file, (MBTileSource) getTileSource());
        @SuppressWarnings("deprecation")
        final MapTileModuleProviderBase[] providers = {mbTileProvider};
        // Registering the module in the array's list is what routes tile requests to the file, and
        // it is the only module added here.
        Collections.addAll(mTileProviderList, providers);
    }

}
