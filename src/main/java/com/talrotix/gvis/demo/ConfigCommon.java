package com.talrotix.gvis.demo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.GPUdbException;
import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.rect.GridRect;

import java.io.File;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidationException;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setup demo config
 * 
 */
public class ConfigCommon {

    // constants    
    protected static final int LAYER_TOP = 299;
    /**
     * LAYER_SIZE equals LAYER_TOP minus LAYER_BOTTOM, so change the three together. The loader
     * writes every layer in this inclusive range.
     */
    protected static final int LAYER_BOTTOM = 1;
    protected static final int LAYER_SIZE = 298;
    
    private static final Logger LOG = LoggerFactory.getLogger(ConfigCommon.class);
    /**
     * A relative path, resolved against the process working directory.
     */
    private final static File YML_CONFIG_FILE = new File("demo.yml");

    /**
     * Create config from demo
     * 
     * @param _demoConfig from demo file
     * @return gvis config
     * @throws Exception 
     */
    public static GvisConfig getConfig(ConfigSchemaYml _demoConfig) throws Exception {
        
        //make our database connection
        GPUdb _dbc = ConfigCommon.getDbc(_demoConfig.talrotixConnection);
        // Opens its own connection, separate from the one the loader uses.
        GvisConfig _config = new GvisConfig(_dbc);

        // disable all caching for simplicity
        _config._fileCacheEnabled = false;
        _config._projectionCacheEnabled = false;
        _config._serviceCacheEnabled = false;

        // These bounds must match the layers the loader writes, or part of the data falls outside
        // the model.
        _config._layerTop = LAYER_TOP;
        _config._layerBottom = LAYER_BOTTOM;
        _config._modelHeight = 20000;

        // tell system what we used
        _config._volTable = _demoConfig.table;
        return _config;
    }
    
    /**
     * Get model rectangle
     * 
     * @return the test model rect
     */
    public static GridRect getRect() {
        //grab a rect and scale it; remove divisor to spread things out for a better demo, we model small here
        GridRect _rect = new GridRect(897500, 514100, 196800, 98200);
        // Keeps the origin and takes a quarter of each side, e.g. 196800 wide becomes 49200 and
        // 98200 high becomes 24550. The loader and the tile generator both call this, so a change
        // here moves both.
        GridRect _smallRect = new GridRect(_rect.getX(), _rect.getY(), _rect.getWidth() / 4, _rect.getHeight() / 4);
        _smallRect = _smallRect.normScale(100, 100);   //// make 1m resolution for lowest lod merge
        
        return _smallRect;
    }
    
    /**
     * Get database connection from config
     * 
     * @param _config the talrotix configuration
     * @return database connection
     * @throws GPUdbException 
     */
    public static GPUdb getDbc(ConfigSchemaYml.TalrotixConfig _config) throws GPUdbException {
        // Only the user and URL are logged, never the password.
        LOG.info("Connecting to Talrotix: {}@{}", _config.user, _config.url);

        GPUdbBase.Options _opts = new GPUdbBase.Options();
        _opts.setUsername(_config.user);
        _opts.setPassword(_config.password);
        return new GPUdb(_config.url, _opts);
    }
    
    /**
     * Read the known demo yaml configuration file for settings
     * 
     * @return the schema from the yaml file
     * @throws Exception 
     */
    public static ConfigSchemaYml readYmlConfig() throws Exception {
        return readYmlConfig(YML_CONFIG_FILE);
    }

    /**
     * Read specified demo yaml configuration file for settings
     * 
     * @param _ymlFile the yaml file to read from
     * @return the schema state as read from the yaml file
     * @throws Exception 
     */
    public static ConfigSchemaYml readYmlConfig(File _ymlFile) throws Exception {

        // Fails before parsing so the message shows the absolute path that was searched.
        if(!_ymlFile.exists()) {
            String _msg = String.format("Config file not found: %s", _ymlFile.getAbsolutePath());
            throw new Exception(_msg);
        }        
        LOG.info("Got config file: {}", _ymlFile.getAbsolutePath());

        ObjectMapper _mapper = new ObjectMapper(new YAMLFactory());
        ConfigSchemaYml _config = _mapper.readValue(_ymlFile, ConfigSchemaYml.class);

        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        Set<ConstraintViolation<ConfigSchemaYml>> constraintViolations = validator.validate(_config);
        // Only the first violation is reported, so fixing one field can reveal another.
        if (constraintViolations.size() > 0) {
            ConstraintViolation<ConfigSchemaYml> _violation = constraintViolations.iterator().next();
            String _msg = String.format("Error in file=<%s>, field=<%s>: %s", _ymlFile.getName(), _violation.getPropertyPath(), _violation.getMessage());
            throw new ValidationException(_msg);
        }

        return _config;
    }
}
