/*
 * Rectangle in longitude (x) and latitude (y) doubles, converted to and from GridRect through two
 * proj4j transforms built once when the class loads. Conversion in either direction projects only
 * the start and end corners and rebuilds width and height from their difference, so the result is
 * the box spanned by those two points. toGrid rounds projected values to whole grid units, so a
 * round trip can move edges by that rounding.
 */
package com.talrotix.gvis.rect;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WGS84Rect implements BaseRect {
    private static final Logger LOG = LoggerFactory.getLogger(WGS84Rect.class);
    public static final CoordinateTransform TO_WGS84;
    public static final CoordinateTransform FROM_WGS84;

    static {
        // The source system is named CRS_NAD27 and the target CRS_WGS84, both looked up by EPSG
        // code; TO_WGS84 and FROM_WGS84 are the two directions between them and are shared by
        // every instance.
        final CRSFactory CRS_FACTORY = new CRSFactory();
        final CoordinateTransformFactory TRANS_FACTORY = new CoordinateTransformFactory();
        final CoordinateReferenceSystem CRS_NAD27 = CRS_FACTORY.createFromName("EPSG:32039");
        final CoordinateReferenceSystem CRS_WGS84 = CRS_FACTORY.createFromName("EPSG:4326");
        LOG.debug("Projection: {} -> {}", CRS_NAD27.getName(), CRS_WGS84.getName());

        TO_WGS84 = TRANS_FACTORY.createTransform(CRS_NAD27, CRS_WGS84);
        FROM_WGS84 = TRANS_FACTORY.createTransform(CRS_WGS84, CRS_NAD27);
    }


    public static WGS84Rect fromBounds(double _long1, double _lat1, double _long2, double lat2) {
        // Sizes are the second bound minus the first, so reversed bounds give a negative width or
        // height.
        return new WGS84Rect(_long1, _lat1, _long2 - _long1, lat2 - _lat1);

    }

    private final double _x;
    private final double _y;
    private final double _width;
    private final double _height;

    public WGS84Rect(GridRect _rect) {
        final ProjCoordinate _pNad1 = new ProjCoordinate(_rect.getX(), _rect.getY());
        final ProjCoordinate _pNad2 = new ProjCoordinate(_rect.getXEnd(), _rect.getYEnd());
        // A fresh target coordinate is passed to each transform call so the two results do not
        // overwrite each other.
        final ProjCoordinate _pMer1 = TO_WGS84.transform(_pNad1, new ProjCoordinate());
        final ProjCoordinate _pMer2 = TO_WGS84.transform(_pNad2, new ProjCoordinate());
        this._x = _pMer1.x;
        this._y = _pMer1.y;
        // Width and height are taken after projection, so they are spans in degrees and come out
        // negative wherever the projected end lies below the projected start.
        this._width = _pMer2.x - _pMer1.x;
        this._height = _pMer2.y - _pMer1.y;
        LOG.debug("Project to WGS84: {} -> {}", _rect.formatBounds(), formatBounds());
    }

    public WGS84Rect(double _long, double _lat, double _width, double _height) {
        this._x = _long;
        this._y = _lat;
        this._width = _width;
        this._height = _height;
    }

    @Override
    public Double getXEnd() {
        return _x + _width;
    }

    @Override
    public Double getYEnd() {
        return _y + _height;
    }

    @Override
    public Double getX() {
        return _x;
    }

    @Override
    public Double getY() {
        return _y;
    }

    @Override
    public Double getWidth() {
        return _width;
    }

    @Override
    public Double getHeight() {
        return _height;
    }

    @Override
    public Double getXCenter() {
        return (getX() + getXEnd()) / 2.0;
    }

    @Override
    public Double getYCenter() {
        return (getY() + getYEnd()) / 2.0;
    }

    @Override
    public GridRect toGrid() {
        final ProjCoordinate _pMer1 = new ProjCoordinate(_x, _y);
        final ProjCoordinate _pMer2 = new ProjCoordinate(getXEnd(), getYEnd());
        final ProjCoordinate _pNad1 = FROM_WGS84.transform(_pMer1, new ProjCoordinate());
        final ProjCoordinate _pNad2 = FROM_WGS84.transform(_pMer2, new ProjCoordinate());
        // Each corner is rounded on its own before the sizes are taken, so width is the difference
        // of the rounded ends: ends projecting to 10.4 and 20.6 give x=10, width 11.
        final int _xNad1 = (int) Math.round(_pNad1.x);
        final int _yNad1 = (int) Math.round(_pNad1.y);
        final int _xNad2 = (int) Math.round(_pNad2.x);
        final int _yNad2 = (int) Math.round(_pNad2.y);
        final GridRect _gridRect = new GridRect(_xNad1, _yNad1, _xNad2 - _xNad1, _yNad2 - _yNad1);
        LOG.debug("Project from WGS84: {} -> {}", _gridRect.formatBounds(), formatBounds());
        return _gridRect;
    }

    @Override
    public WGS84Rect getSubRect(int _xPos, int _yPos, int _xDiv, int _yDiv) {
        // Double division gives fractional slices with no remainder lost, unlike GridRect; a zero
        // divisor yields infinite or NaN sizes instead of throwing.
        final double _sliceWidth = getWidth() / _xDiv;
        final double _sliceHeight = getHeight() / _yDiv;
        final double _xMer = _xPos * _sliceWidth + getX();
        final double _yMer = _yPos * _sliceHeight + getY();
        return new WGS84Rect(_xMer, _yMer, _sliceWidth, _sliceHeight);
    }

    public String formatBounds() {
        return String.format("min(long=%.6f,lat=%.6f) max(long=%.6f,lat=%.6f)", _x, _y, getXEnd(), getYEnd());
    }

    @Override
    public String toString() {
        return String.format("[%.6fx%.6f]@(%.6f,%.6f)", _width, _height, _x, _y);
    }

}
