/*
 * Maps numeric levels to colours and packed ARGB pixels. create builds a gradient array, either
 * 256 HSB hues or 100 colours from a ColorBrewer palette. getColor normalizes a level as (level −
 * offset) × scale, passes it through a logistic curve into (0,1) and picks the nearest array
 * entry. getArgb adds optional contour shading from a z position, darkening the colour near every
 * 100 units. Scale and offset start at 1 and 0 after reset, and setNormalize or setNormParams
 * change them per instance; copy shares the colour array but starts with fresh settings.
 */
package com.talrotix.gvis.resource;

import java.awt.Color;

import org.jcolorbrewer.ColorBrewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradientFactory {
    
    // =================================
    // Static Members
    // =================================
    
    private static final Logger LOG = LoggerFactory.getLogger(GradientFactory.class);
    
    public static final String GRADIENT_HSB = "HSB";

    public static GradientFactory create(String _paletteName) throws Exception {
        Color[] _colorGrad;
        if (_paletteName.equals(GRADIENT_HSB)) {
            // Hue runs from 0 up to 255/256 with fixed saturation 0.75 and brightness 0.95. For
            // example, index 128 has hue 0.5.
            _colorGrad = calcHsbGradient(256);
        } else {
            ColorBrewer _palette = ColorBrewer.valueOf(_paletteName);
            if (_palette == null)
                throw new Exception("Could not find palette for name: " + _paletteName);
            _colorGrad = _palette.getColorPalette(100);
        }
        return new GradientFactory(_paletteName, _colorGrad);        
    }
    
    private static Color[] calcHsbGradient(int _size) {
        Color[] _colorGrad = new Color[_size];
        for( int _idx=0; _idx < _size; _idx++) {
            float _hue =  ((float)_idx / _size);
            int _levelRgb = Color.HSBtoRGB(_hue, 0.75f, 0.95f);
            _colorGrad[_idx] = new Color(_levelRgb);
        }
        return _colorGrad;
    }
    
    
    // =================================
    // Static Members
    // =================================
    
    static final int CONTOUR_SPACING = 100;
    static final int CONTOUR_EDGE = 100;
    static final int CONTOUR_WIDTH = 20;
    
    
    // =================================
    // Members
    // =================================
    
    private final Color[] _colorGrad;
    private       boolean _showContour;
    
    private       double  _scale;
    private       double  _offset;
    
    private       String  _name;
    
    
    // =================================
    // Constructors
    // =================================
    
    public GradientFactory(String _name, Color[] _colorGrad) {
        this._colorGrad = _colorGrad;
        this._name = _name;
        // Starts from scale 1, offset 0 and no contour, so getNormalize is then the plain logistic
        // of the level.
        reset();
    }
    
    // =================================
    // Public Methods
    // =================================
    
    public String getName() {
        return _name;
    }
    
    /**
     * A factory of the same colours with its own normalization and contour settings.
     */
    public GradientFactory copy() {
        // The colour array is passed by reference, not cloned; only the normalization and contour
        // fields are new.
        return new GradientFactory(_name, _colorGrad);
    }
    
    public void reset() {
        _showContour = false;
        _scale   = 1.0;
        _offset  = 0.0;
    }
    
    public void setNormalize(double _mean, double _stdv, double _skew) {
        // Offset by the mean and scale by one stdv before the logistic maps the level to [0,1].
        _scale = 1.0 / _stdv;
        // Example: mean 10, stdv 2, skew 0.5 gives scale 0.5 and offset 11. A level of 13 then
        // maps to logistic(1) ≈ 0.731, which picks index 187 of 256. An stdv of 0 makes the scale
        // infinite.
        _offset = _mean + _stdv*_skew; // skew shifts the mid point
        LOG.info( "Auto-normalize: {}", String.format("(mean=%.6f, stdv=%.6f, skew=%.6f) -> (scale=%.6f, offset=%.6f)", 
                _mean, _stdv, _skew, _scale, _offset));
    }
    
    public void setNormParams(double _scale, double _offset) {
        this._scale  = _scale;
        this._offset = _offset;
    }
    
    public void setShowContour(boolean _showContour) {
        this._showContour = _showContour;
    }
    
    public Color getColor(double _level) {
        double _normLevel = getNormalize(_level);
        return lookupColor(_normLevel);
    }
    
    public double getNormalize(double _level) {
        double _result = (_level - _offset) * _scale;
        // A level equal to the offset maps to 0.5, the middle colour, and the curve approaches but
        // never reaches 0 or 1.
        _result = logistic(_result); // bounds [0,1] smoothly with good separation
        return _result;
    }
    
    public Color lookupColor(double _level) {
        // Expects a level in [0,1]. With 256 colors, 0.5 picks index 128. Levels that round to the
        // length take the last colour; for example, 0.999 rounds to 256 and gives index 255.
        int _gradIdx = Math.min((int)Math.round(_level * (_colorGrad.length)), _colorGrad.length - 1);
        return _colorGrad[_gradIdx];
    }
    
    public int getArgb(double _zPos, double _level) {
        double _intensity = 1.0;
        // Without contours the intensity stays 1, so the colour is unchanged.
        if (_showContour)
            _intensity = contourDetect(_zPos);
        Color _color = getColor(_level);
        // Alpha is fixed at fully opaque, which toArgb turns into 255.
        float _alpha = 1.0f;
        return toArgb(_color, _alpha, (float)_intensity);
    }
    
    // =================================
    // Private Methods
    // =================================
    
    private static int toArgb(Color _color, float _alpha, float _intensity) {
        int _alphaInt = Math.round(_alpha * 255.0f);
        if (_alphaInt > 255) 
            _alphaInt = 255;
        else if (_alphaInt < 0 )
            _alphaInt = 0;
        // Intensity scales each channel. With intensity in (0,1] and channels in 0–255, each
        // result stays within one byte before masking.
        int _red   = Math.round(_color.getRed() * _intensity);
        int _green = Math.round(_color.getGreen() * _intensity);
        int _blue  = Math.round(_color.getBlue() * _intensity);
        
        // Set the RGB bits
        int _rgb = (_red   << 16) & 0x00ff0000
                 | (_green << 8)  & 0x0000ff00
                 | _blue          & 0x000000FF;
        
        // Set the Alpha bits
        int _rgba = (_alphaInt << 24) & 0xFF000000
                  | _rgb & 0x00FFFFFF;
        
        return _rgba;
    }
    
    private static double contourDetect(double _zPos) {
        // Map to [-.5,.5] so distance from nearest value
        double _spacing = _zPos / CONTOUR_SPACING;
        // Gives twice the distance to the nearest multiple of 100, in [0,1]. For example, z = 250
        // gives 1.0, and z = 200 gives 0.
        double _dist = Math.abs(_spacing - Math.round(_spacing)) * 2.0;
        
        // Shift so points close to a contour line fall below zero and get darkened
        _dist -= 2.0/CONTOUR_EDGE;
    
        // With CONTOUR_EDGE 100: z = 200 gives logistic(−2) ≈ 0.12, which is dark, z = 201 gives
        // 0.5, and z = 250 gives logistic(98) ≈ 1. Only points within about one unit of a contour
        // are noticeably darkened.
        return logistic( _dist * CONTOUR_EDGE );
    }
    
    protected static double logistic(double _exp) {
        return 1.0 / (1.0+Math.exp(-1.0*_exp));
    }

}
