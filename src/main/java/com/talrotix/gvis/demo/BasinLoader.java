package com.talrotix.gvis.demo;

import com.gpudb.BulkInserter;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.GPUdbException;
import com.gpudb.RecordObject;
import com.gpudb.Type;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.gvis.rect.TileHash;
import com.talrotix.gvis.rect.WGS84Rect;
import com.talrotix.gvis.resource.AttributeMetadata;
import com.talrotix.mesh.noise.NoiseGenerator;

import java.util.HashMap;
import java.util.Map;

import org.osgeo.proj4j.ProjCoordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a synthetic seismic basin into the "_lod0" table. It writes two horizontal layers and four
 * vertical slices on the rectangle edges, sampled every 100 grid units in x and y and at every
 * layer from LAYER_BOTTOM to LAYER_TOP.
 */
public class BasinLoader {

    private static final Logger LOG = LoggerFactory.getLogger(BasinLoader.class);
    private static final int BATCH_SIZE = 1000;        

    // Scale factors for the synthetic seismic data profile
    private static final double DATA_ATTRIB_SCALE = 10.0;
    private static final double DATA_Z_SCALE = 300;

    //setup opensimplex for basing
    private final NoiseGenerator.OpenSimplex _attribGenerator;
    private final NoiseGenerator.OpenSimplex _terrainGenerator;

    private final GPUdb _dbc;
    private final ConfigSchemaYml _demoConfig;
    private final String _dataTable;

    private BulkInserter<BasinLoaderRecord> _bi;
    private double _dataScaleXY;
    private double _dataScaleLayer;

    /**
     * Incremented once per generated record across every layer and slice, so it is unique within
     * one run. Progress is logged when the running count is a multiple of 50,000.
     */
    private int _pointIndex = 0;    

    /**
     * Entry method
     *
     * @param args CLI args
     */
    public static void main(String[] args) throws Exception {
        try {
            long _seed = 0;
            if (args.length > 0) {
                // The seed must fit an int. A non-numeric argument throws, is caught below, and
                // the process exits with status 1.
                _seed = Integer.parseInt(args[0]);
            }
            BasinLoader _loader = new BasinLoader(_seed);
            _loader.startLoad();
        } catch (Throwable ex) {
            LOG.error("Terminating with error!", ex);
            System.exit(1);
        }
        LOG.info("Job completed.");
    }

    /**
     * Create basin model loader
     * 
     * @param _seed simplex generator seed
     * @throws Exception 
     */
    public BasinLoader(long _seed) throws Exception {

        LOG.info("Using generator seed: {}", _seed);
        _attribGenerator = new NoiseGenerator.OpenSimplex(_seed);
        // Both generators share the same seed. They differ only in the octave and persistence
        // settings below and in the layer offset used when sampling terrain.
        _terrainGenerator = new NoiseGenerator.OpenSimplex(_seed);

        //generate our config state
        _demoConfig = ConfigCommon.readYmlConfig();

        //construct Talrotix connection
        _dbc = ConfigCommon.getDbc(_demoConfig.talrotixConnection);

        //setup references
        _dataTable = _demoConfig.table + "_lod0";

        // setup opensimplex for use, settings are arbitrary
        _attribGenerator.setOctaves(6);
        _attribGenerator.setPersistence(0.6);
        _terrainGenerator.setOctaves(3);
        _terrainGenerator.setPersistence(0.4);
    }

    /**
     * Generate basin model by creating and populating layers and vertical slices
     * 
     * @throws Exception 
     */
    public void startLoad() throws Exception {

        GridRect _rect = ConfigCommon.getRect();
        // One factor serves both x and y, so the noise is not stretched along either axis. For
        // example, a height of 20000 gives 10 / 20000 = 0.0005 noise units per grid unit. The
        // layer factor is 10 / 299, about 0.0334 per layer.
        _dataScaleXY = DATA_ATTRIB_SCALE / _rect.getHeight().intValue();
        _dataScaleLayer = DATA_ATTRIB_SCALE / ConfigCommon.LAYER_TOP;

        //Clear out existing data and then create the table
        createTable(_dataTable);
        // The type is read back from the table just created, so the inserter matches the
        // server-side column layout.
        Type _type = Type.fromTable(_dbc, _dataTable);
        _bi = new BulkInserter<>(_dbc, _dataTable, _type, BATCH_SIZE, null);

        //populate 2 corner layers 299 and 1
        createLayer(ConfigCommon.LAYER_TOP, _rect);
        // Layers go in before slices. Edge points where a slice meets a layer, and the corner
        // columns shared by XZ and YZ slices, are generated more than once. Those records differ
        // only in pointIndex.
        createLayer(ConfigCommon.LAYER_BOTTOM, _rect);
                
        //populate 2 vertical slices on XZ plane
        createVerticalXZ(_rect.getY(), _rect);
        createVerticalXZ(_rect.getYEnd(), _rect);

        //populate 2 vertical slices on YZ plane
        createVerticalYZ(_rect.getX(), _rect);
        createVerticalYZ(_rect.getXEnd(), _rect);

        // generate attrib stats
        AttributeMetadata.AttribInfo _attribs = AttributeMetadata.generateStats(
                _dbc,
                _dataTable,
                _demoConfig.attribColumn
        );
        // override colormap choice
        _attribs.colormap = "HSB";

        // Update metadata for accountings
        Map<String, AttributeMetadata.AttribInfo> _attribMap = new HashMap<>();
        _attribMap.put(_demoConfig.attribColumn, _attribs);
        AttributeMetadata.setMetadata(_dbc, _dataTable, _attribMap);

        LOG.info("Loading done!");
    }

    /**
     * Fills the plane at the fixed x position _slicePos. It steps y by 100 from getY to getYEnd
     * inclusive, writing every layer at each step.
     */
    private void createVerticalYZ(int _slicePos, GridRect _rect) throws BulkInserter.InsertException {

        LOG.info("Populating YZ for: y={} start={} end={}", _slicePos, _rect.getY(), _rect.getYEnd());

        //// raster size of the vertical slice
        int _rasterSizeY = (_rect.getHeight().intValue() / 100) + 1;
        LOG.info("Layer Size: <{}x{}>={}", _rasterSizeY, ConfigCommon.LAYER_TOP, _rasterSizeY * ConfigCommon.LAYER_TOP);

        //// loop for Y, then we do Z chunk for all data
        for (int _yPos = _rect.getY(); _yPos <= _rect.getYEnd(); _yPos += 100) {
            for (int _layerPos = ConfigCommon.LAYER_BOTTOM; _layerPos <= ConfigCommon.LAYER_TOP; _layerPos++) {
                BasinLoaderRecord _rec = getRecord(_slicePos, _yPos, _layerPos);
                _bi.insert(_rec);

                if ((_pointIndex % 50_000) == 0) {
                    LOG.info("Inserted rows: {}", _pointIndex);
                }
            }
        }
        // Flushing writes the partial final batch before the count is reported. getCountInserted
        // is cumulative over all earlier layers and slices, not just this one.
        _bi.flush();
        LOG.info("Completed YZ. (rows={})", _bi.getCountInserted());
    }

    /**
     * Fills the plane at the fixed y position _slicePos, stepping x by 100 across the full width
     * and writing every layer.
     */
    private void createVerticalXZ(int _slicePos, GridRect _rect) throws BulkInserter.InsertException {

        LOG.info("Populating XZ for: y={} start={} end={}", _slicePos, _rect.getX(), _rect.getXEnd());

        //// raster size of the vertical slice
        int _rasterSizeX = (_rect.getWidth().intValue() / 100) + 1;
        LOG.info("Layer Size: <{}x{}>={}", _rasterSizeX, ConfigCommon.LAYER_TOP, _rasterSizeX * ConfigCommon.LAYER_TOP);

        //// loop for X, then we do Z chunk for all data
        for (int _xPos = _rect.getX(); _xPos <= _rect.getXEnd(); _xPos += 100) {
            for (int _layerPos = ConfigCommon.LAYER_BOTTOM; _layerPos <= ConfigCommon.LAYER_TOP; _layerPos++) {
                BasinLoaderRecord _rec = getRecord(_xPos, _slicePos, _layerPos);
                _bi.insert(_rec);

                if ((_pointIndex % 50_000) == 0) {
                    LOG.info("Inserted rows: {}", _pointIndex);
                }
            }
        }
        _bi.flush();
        LOG.info("Completed XZ. (rows={})", _bi.getCountInserted());
    }

    /**
     * Fills one horizontal layer over the whole rectangle on a 100-unit grid, with both ends
     * inclusive.
     */
    private void createLayer(int _layer, GridRect _rect) throws GPUdbException {

        LOG.info("Populating layer for: layer={} area={}", _layer, _rect.formatBounds());

        //generate raster for all points underneath a given scan layer
        int _rasterSizeX = (_rect.getWidth().intValue() / 100) + 1;
        int _rasterSizeY = (_rect.getHeight().intValue() / 100) + 1;
        LOG.info("Layer Size: <{}x{}>={}", _rasterSizeX, _rasterSizeY, _rasterSizeX * _rasterSizeY);

        //// loop for X, then we do Y chunk
        for (int _xPos = _rect.getX(); _xPos <= _rect.getXEnd(); _xPos += 100) {
            for (int _yPos = _rect.getY(); _yPos <= _rect.getYEnd(); _yPos += 100) {
                BasinLoaderRecord _rec = getRecord(_xPos, _yPos, _layer);
                _bi.insert(_rec);

                if ((_pointIndex % 50_000) == 0) {
                    LOG.info("Inserted rows: {}", _pointIndex);
                }
            }
        }
        _bi.flush();
        LOG.info("Completed layer. (rows={})", _bi.getCountInserted());
    }

    /**
     * Every field except pointIndex depends only on the arguments. The same coordinates always
     * yield the same attribute, depth and position.
     */
    private BasinLoaderRecord getRecord(int _xPos, int _yPos, int _layer) {

        int _lod = 0;
        TileHash _hash = TileHash.fromCoords(_lod, _xPos, _yPos);

        // artificial data densification to reduce loading, works on xy or xz or yz planes        
        int _layerStripe = _layer / 6;
        _layerStripe *= 6;

        // generate a density stripe effect based on opensimplex
        double _attribStripe = _attribGenerator.getNoise(
                _xPos * _dataScaleXY / 4.0,
                _yPos * _dataScaleXY / 4.0,
                _layerStripe * _dataScaleLayer / 4.0
        );

        // add a little noise according to the height of the scan element
        int _randOffset = (_layerStripe * _layerStripe) % 20;
        double _attribNoise = _attribGenerator.getNoise(
                _xPos * _dataScaleXY / 4.0,
                _yPos * _dataScaleXY / 4.0,
                (_layer + _randOffset) * _dataScaleLayer / 4.0
        );
        double _attribData = (_attribStripe + _attribNoise) / 3.0;

        // generate a displacement amount
        double _terrainData = _terrainGenerator.getNoise(
                _xPos * _dataScaleXY / 4.0,
                _yPos * _dataScaleXY / 4.0,
                (_layer + 30) * _dataScaleLayer / 4.0
        );

        // project points to Mercator WGS84 loosely for all coords
        ProjCoordinate _pNad1 = new ProjCoordinate(_xPos, _yPos);
        ProjCoordinate _pMer1 = WGS84Rect.TO_WGS84.transform(_pNad1, new ProjCoordinate());

        //point is the loader record
        BasinLoaderRecord _rec = new BasinLoaderRecord();
        _rec.hash_x = _hash._xHash;
        _rec.hash_y = _hash._yHash;
        _rec.layer = _layer;
        // Must stay 0 to agree with the hash level above and the "_lod0" table suffix.
        _rec.lod = 0;
        _rec.pointIndex = _pointIndex++;
        _rec.porosity = (float) _attribData;
        _rec.scan_x = _xPos;
        _rec.scan_y = _yPos;
        _rec.x = (float) _pMer1.x;
        _rec.y = (float) _pMer1.y;
        // Example: layer 100 with terrain noise 0.1 gives z = 100 + 300 * 0.1 = 130.
        _rec.z = (float) (_layer + DATA_Z_SCALE * _terrainData);

        return _rec;
    }

    /**
     * Clears any existing table first, without failing when it is absent. A rerun therefore
     * replaces all earlier data.
     */
    private void createTable(String _tableName) throws GPUdbException {
                
        Map<String, String> _options = GPUdbBase.options("no_error_if_not_exists", "true");

        LOG.info("Clearing table <{}>", _tableName);
        _dbc.clearTable(_tableName, "", _options);

        String _typeId = RecordObject.createType(BasinLoaderRecord.class, _dbc);
        LOG.info("Creating table <{}> with type ID <{}>", _tableName, _typeId);

        _options = GPUdbBase.options("collection_name", _demoConfig.schema);
        _dbc.createTable(_tableName, _typeId, _options);
    }
}
