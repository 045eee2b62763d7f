/*
 * Loads the wells inside a grid rectangle from a GPUdb database and gathers each well's depth
 * samples, attribute values and formation elevations. getWells turns the rectangle into WGS84
 * bounds and projects the matching wells into a named table. It then joins that table with the
 * depth and formation tables, filling a map keyed by API number, and finally has each WellData
 * turn its builders into arrays. setAttribute must run before getWells, because the depth join
 * reads the attribute column and basin prefix it stores.
 */
package com.talrotix.gvis.resource;

import com.gpudb.GPUdb;
import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.gvis.rect.WGS84Rect;
import com.talrotix.qbuilder.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.DoubleStream;

import org.osgeo.proj4j.ProjCoordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WellResources
{
    private static final Logger LOG = LoggerFactory.getLogger( WellResources.class );

    private static final String WELL_DATA =  "well_info";
    private static final String WELL_DEPTH =  "well_depth";
    private static final String WELL_FORMATION =  "well_formation";
    /**
     * Base stride for depth sub-sampling; setSubSample multiplies it by its factor.
     */
    private static final int MIN_WELL_SCALE = 50;

    private final GPUdb _dbc;
    private int _wellScale = MIN_WELL_SCALE;
    /**
     * Stays null until setAttribute loads it.
     */
    private GradientFactory _wellColors;

    private String _attribName = null;
    private String _basinId = null;

    public WellResources(GvisConfig _config ) throws Exception
    {
        _dbc = _config._dbc;
    }

    public GradientFactory getColorFactory()
    {
        return _wellColors;
    }

    private String getTable( String _baseName )
    {
        // With no basin the base name is used as is; with basin "b1", "well_depth" becomes
        // "b1_well_depth".
        if( _basinId == null )
            return _baseName;
        return String.format("%s_%s",_basinId,_baseName);
    }

    public void setAttribute( String _basinId
                              , String _attribName ) throws Exception
    {
        this._attribName = _attribName;
        this._basinId = _basinId;

        // The basin is assigned just above, so getTable already points at the prefixed depth table
        // when the gradient is looked up.
        _wellColors = AttributeCache.getInstance( _dbc )
                                    .getColorGradient( getTable( WELL_DEPTH ), _attribName );
    }

    public void setSubSample( int _scale )
    {
        LOG.info( "Well setScale: {}", _scale );
        // For example, scale 3 gives a stride of 150, so createWellJoin keeps only depth rows
        // whose index is a multiple of 150.
        _wellScale = MIN_WELL_SCALE * _scale;
    }

    public List<WellData> getWells( GridRect _rect ) throws Exception
    {
        Map<Long,WellData> _wellMap = new HashMap<>();

        // The later joins read the projected table whose name this returns, so the order of these
        // three calls matters.
        String _wellTable = loadWellData( _wellMap, _rect );
        createWellJoin( _wellMap, _wellTable );
        loadFormations( _wellMap, _wellTable );

        List<WellData> _result = new ArrayList<>( _wellMap.values() );

        LOG.info( "Loading wells..." );
        for( WellData _wellInfo : _result )
        {
            // A well without depth rows makes build throw, which aborts the whole call rather than
            // skipping that well.
            _wellInfo.build();
            LOG.debug( _wellInfo.toString() );
        }

        return _result;
    }

    private String loadWellData( Map<Long,WellData> _wellMap
                                 , GridRect _rect ) throws Exception
    {

        // The grid rectangle is converted so its bounds can be compared with the lat and lon
        // columns; all four bounds are inclusive.
        WGS84Rect _wgsRect = new WGS84Rect(_rect);

        //-- Find wells within the current range:
        LOG.debug("Get wells: {}",_wgsRect);

        QueryBuilder _qb = new QueryBuilder( _dbc );
        _qb.addSourceTable( getTable(WELL_DATA) );

        _qb.addColumn( "api" );
        _qb.addColumn( "lat" );
        _qb.addColumn( "lon" );

        _qb.addPredicate( String.format("lat >= %f",_wgsRect.getY()) );
        _qb.addPredicate( String.format("lat <= %f",_wgsRect.getYEnd()) );

        _qb.addPredicate( String.format("lon >= %f",_wgsRect.getX()) );
        _qb.addPredicate( String.format("lon <= %f",_wgsRect.getXEnd()) );

        // For basin "b1" and corners (10,20) to (30,40) the name is "WELL_b1_10_20_30_40"; with no
        // basin set, String.format writes "null" in its place.
        String _wellTable = String.format( "WELL_%s_%d_%d_%d_%d", _basinId
                                           , _rect.getX()
                                           , _rect.getY()
                                           , _rect.getXEnd()
                                           , _rect.getYEnd() );

        // CLEAR lets a repeated request for the same rectangle and basin rebuild the table under
        // the same name.
        QueryBuilder _results = _qb.createProjection( _wellTable
                                                      , QueryBuilder.ExistingTable.CLEAR );

        _results.getResults().forEachEx( _rec ->
                                         {
                                             long _api = _rec.getLong(0);
                                             double _lat = _rec.getDouble(1);
                                             double _lon = _rec.getDouble(2);

                                             WellData _data = new WellData( _api, _lon, _lat );

                                             // The map is keyed by API, so a second row with the
                                             // same API throws instead of silently replacing the
                                             // first well.
                                             if ( _wellMap.put(_api, _data) != null )
                                             {
                                                 String _msg = String.format("Duplcate API found in %s: %d"
                                                                             , WELL_DATA
                                                                             , _api );
                                                 throw new Exception( _msg );
                                             }
                                         });
        return _wellTable;
    }

    private String createWellJoin( Map<Long,WellData> _wellMap
                                       , String _wellTable   ) throws Exception
    {
        //-- Create a join table of wells and their depth data:
        QueryBuilder _qb = new QueryBuilder( _dbc );
        _qb.addSourceTable( _wellTable + " as w"  );
        _qb.addSourceTable( getTable(WELL_DEPTH)  + " as d" );

        _qb.addColumn( "w.api", "api" );
        _qb.addColumn( "d.depth", "depth" );
        _qb.addColumn( "d." + _attribName, _attribName );

        _qb.addPredicate( "w.api = d.api"  );

        // This keeps every _wellScale-th sample, chosen by the depth table's index column.
        _qb.addPredicate( String.format( "mod(d.index, %d) = 0", _wellScale) );

        // The attribute and stride are part of the name, so different settings produce separate
        // join tables.
        String _depthTable = String.format( "%s_%s_%d", _wellTable, _attribName, _wellScale );

        QueryBuilder _results = _qb.createJoinTable( _depthTable
                                                     , QueryBuilder.ExistingTable.CLEAR);

        //-- Populate our lookup table:
        _results.addOrderBy("api");
        // Ordering by api and then depth fixes the order in which samples reach each well's
        // builder, and getMinDepth and getMaxDepth read the ends of that order.
        _results.addOrderBy("depth");

        _results.getResults().forEachEx( _rec ->
                                         {
                                             long _api = _rec.getLong(0);
                                             float _depth = _rec.getFloat(1);
                                             Float _attribute = _rec.getFloat(2);
                                             // A missing attribute becomes NaN, so the depth and
                                             // attribute arrays keep the same length and stay
                                             // index-aligned.
                                             if( _attribute == null )
                                                 _attribute = Float.NaN;
                                             WellData _data = _wellMap.get( _api );
                                             // Every joined row must belong to a well loaded by
                                             // loadWellData; any other API fails the load.
                                             if( _data == null )
                                                 throw new Exception( "Api not found: "+_api );
                                             // The depth is negated before storing, so 1200 is
                                             // stored as -1200.
                                             _data.addDepth( _depth * -1.0f, _attribute );
                                         });

        return _depthTable;
    }

    private void loadFormations( Map<Long,WellData> _wellMap
                                 , String _wellTable  ) throws Exception
    {
        QueryBuilder _qb = new QueryBuilder( _dbc );
        _qb.addSourceTable( _wellTable + " as w"  );
        _qb.addSourceTable( getTable(WELL_FORMATION) + " as f" );

        _qb.addColumn( "w.api", "api" );
        _qb.addColumn( "f.elevation", "elevation" );

        _qb.addPredicate( "w.api = f.api"  );

        String _formationJoin = String.format( "%s_F", _wellTable );

        QueryBuilder _results = _qb.createJoinTable( _formationJoin
                                                     , QueryBuilder.ExistingTable.CLEAR);

        _results.getResults().forEachEx( _rec ->
                                         {
                                             long _api = _rec.getLong(0);
                                             // The elevation is read as an int, negated, and then
                                             // widened to double by addFormation.
                                             int _depth = _rec.getInt(1);

                                             WellData _data = _wellMap.get( _api );
                                             if( _data == null )
                                                 throw new Exception( "Api not found: "+_api );
                                             _data.addFormation( _depth * -1 );
                                         });
    }

    /**
     * Holds one well: the collector methods fill the builders during the joins, and build turns
     * them into the public arrays, which stay null until then.
     */
    public static class WellData
    {
        public final long _api;
        public final double _xWgs84, _yWgs84;  //-- WGS84
        public final int _x, _y;    //-- projected from WGS84

        public double [] _depths;
        public double [] _attributes;
        public double [] _formations;

        /**
         * A DoubleStream.Builder can be built only once and takes no values after that, so every
         * addDepth and addFormation call must come before a single build.
         */
        private DoubleStream.Builder _depthBuilder = DoubleStream.builder();
        private DoubleStream.Builder _attribBuilder = DoubleStream.builder();
        private DoubleStream.Builder _formationBuilder = DoubleStream.builder();


        protected WellData(  long _api
                             , double _xWgs84
                             , double _yWgs84  )
        {
            this._api = _api;
            this._xWgs84 = _xWgs84;
            this._yWgs84 = _yWgs84;

            ProjCoordinate _pMer1 = new ProjCoordinate( this._xWgs84, this._yWgs84 );
            // The WGS84 point is transformed with WGS84Rect.FROM_WGS84, and the result is rounded
            // to the nearest integer.
            ProjCoordinate _pNad1 = WGS84Rect.FROM_WGS84.transform(_pMer1, new ProjCoordinate());

            _x = (int) Math.round(_pNad1.x);
            _y = (int) Math.round(_pNad1.y);
        }

        @Override
        public String toString()
        {
            // This reads _depths, so it works only after build has succeeded.
            return String.format("API=%d (%d,%d) depths=[%f, %f](size=%d)", _api, _x, _y
                                 , getMinDepth()
                                 , getMaxDepth()
                                 , _depths.length );
        }


        //-- This assumes depth is in ascending order:
        public double getMinDepth()
        {
            // This is the first element in builder order, which depends on the order in which
            // createWellJoin adds the depths.
            return _depths[0];
        }

        public double getMaxDepth()
        {
            return _depths[_depths.length-1];
        }

        protected void addDepth( float _depth,  float _attribute )
        {
            _depthBuilder.add(_depth);
            // Each depth gets exactly one attribute value, which keeps the two arrays paired by
            // index.
            _attribBuilder.add(_attribute);
        }

        protected void addFormation( double _depth )
        {
            _formationBuilder.add(_depth);
        }

        protected void build() throws Exception
        {
            _depths = _depthBuilder.build().toArray();
            _attributes = _attribBuilder.build().toArray();
            _formations = _formationBuilder.build().toArray();

            // All three arrays are built before this check, so the builders are used up even when
            // it throws.
            if(_depths.length == 0)
                throw new Exception("API has no depth data: "+_api);
        }
    }
}
