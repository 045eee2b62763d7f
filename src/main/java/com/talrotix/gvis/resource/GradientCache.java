/*
 * Holds one GradientFactory per palette name for the whole process, created lazily through
 * getInstance. Lookups treat a null or empty name as HSB. The returned factory is shared by every
 * caller of the same name, which is why AttributeMetadata copies it before changing normalization.
 */
package com.talrotix.gvis.resource;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradientCache {
    
    // =================================
    // Static Members
    // =================================
    
    private static final Logger LOG = LoggerFactory.getLogger(GradientCache.class);
    
    private static GradientCache SINGLETON = null;
    
    /**
     * Lazily creates the single shared instance on first call.
     */
    public static GradientCache getInstance() throws Exception {
        if (SINGLETON == null)
            SINGLETON = new GradientCache();
        return SINGLETON;
    }
    

    // =================================
    // Members
    // =================================
    
    private final Map<String,GradientFactory> _colorCache = new HashMap<>();
    
    
    // =================================
    // Public Methods
    // =================================
    
    public GradientFactory lookupColorFactory(String _cfName) throws Exception {
        String _actualName = _cfName;
        // Null and empty both resolve to the key HSB, so they share one entry with an explicit HSB
        // request.
        if ((_actualName == null) || (_actualName.isEmpty()))
            _actualName = GradientFactory.GRADIENT_HSB;

        GradientFactory _result = _colorCache.get(_actualName);
        if (_result != null)
            return _result;
        LOG.info("Caching new ColorFactory for: {}", _actualName);
        // If create throws for an unknown palette, nothing is stored and the exception reaches the
        // caller.
        _result = GradientFactory.create(_actualName);
        _colorCache.put(_actualName, _result);
        return _result;
    }
    
}
