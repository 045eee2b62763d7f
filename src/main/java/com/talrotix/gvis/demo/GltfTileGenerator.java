package com.talrotix.gvis.demo;

import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.model.GvisModeler;
import com.talrotix.gvis.rect.GridRect;

import java.io.File;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a glTF tile from the loaded demo data
 * 
 */
public class GltfTileGenerator {
    
    private static final Logger LOG = LoggerFactory.getLogger(GltfTileGenerator.class);
    /**
     * Relative to the working directory, as is demo.yml.
     */
    private static final String OUT_PATH = "./out_gltf";

    private GvisModeler _modeler;
    
    /**
     * Entry method
     *
     * @param args CLI args
     */
    public static void main(String[] args) {

        // Any failure exits with status 1. "Job completed" is logged only on success.
        try {
            GltfTileGenerator _generator = new GltfTileGenerator();
            _generator.generateTile();
        } catch (Throwable ex) {
            LOG.error("Terminating with error!", ex);
            System.exit(1);
        }
        LOG.info("Job completed.");
    }

    /**
     * Create and setup gltf generator for seismic data
     * 
     * @throws Exception 
     */
    public GltfTileGenerator() throws Exception {

        //generate our config state
        ConfigSchemaYml _demoConfig = ConfigCommon.readYmlConfig();

        //setup the config based on the shared demo config
        GvisConfig _config = ConfigCommon.getConfig(_demoConfig);
        
        //setup our modeler
        _modeler = new GvisModeler(_config);
        
        //subsample LOD in the z (no decimation) and no segmentation
        _modeler.getOrthoResources().setSubSample(1, 1);
        // Must name the same column the loader computed statistics and metadata for.
        _modeler.getOrthoResources().setAttribute(null, _demoConfig.attribColumn);
    }

    /**
     * @return the modeler
     */
    public GvisModeler getModeler() {
        return _modeler;
    }
    
    /**
     * Get file by name, by making a gltf for this
     * 
     * @param _name the name to use
     * @return the handle to the output file location
     */
    public static File getFile(String _name) {
        // ".gltf" is appended to the name. Missing parent directories are created before the file
        // is returned.
        File _outFile = Paths.get(OUT_PATH, _name + ".gltf").toFile();

        //make sure directories exists before returning the file
        _outFile.getParentFile().mkdirs();
        return _outFile;
    }

    /**
     * Render out a glTF tile from the dataset
     * 
     * @throws Exception 
     */
    public void generateTile() throws Exception {
      
        // extract a tile from what is loaded in
        GridRect _rect = ConfigCommon.getRect();

        LOG.info("Generating tile for rectangle: {}", _rect.toString());
        // Uses the same rectangle the loader populated, so the tile covers exactly the loaded
        // data. Centering is set before the tile is added.
        _modeler.centerAbout(_rect);
        _modeler.addTile(_rect);

        // create the glTF file for display
        File _outFile = getFile("demo_tile");
        _modeler.writeGltf(_outFile);
    }

}
