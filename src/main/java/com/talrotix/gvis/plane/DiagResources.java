/*
 * Rasterizes a diagonal slice through a volume. setDiagParams turns the source rectangle into a
 * line slope and intercept on the query builder. An optional level-of-detail projection narrows an
 * override table, and createDiagProjection then keeps only rows on that line for the rasterizer to
 * load. The later projection steps refer to the builder parameters through ${...} placeholders, so
 * the parameter step must run first.
 */
package com.talrotix.gvis.plane;

import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.qbuilder.GenericRecordResults;
import com.talrotix.qbuilder.QueryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagResources
    extends PlaneResourcesBase
{
    private static final Logger LOG = LoggerFactory.getLogger(DiagResources.class);

    /**
     * When set, an override table is first reduced to a level-of-detail projection before the
     * diagonal query runs.
     */
    private final boolean _cacheLod;

    public DiagResources(GvisConfig config) throws Exception
    {
        super(config);
        _rasterizer.setShowLabel(config._showDiagLabel);
        _cacheLod = config._diagCacheLod;
    }

    public boolean loadDiagRaster(GridRect srcRect, String overrideTable) throws Exception
    {
        LOG.debug("loadDiagRaster: {} ({})", srcRect.formatBounds(), overrideTable);

        final PlaneQueryBuilder qb = new PlaneQueryBuilder(_dbc);
        setDiagParams(qb, srcRect);

        String sourceTable;
        long startTime = System.currentTimeMillis();
        // A null override reads the volume table with no LOD step; otherwise the override is used
        // directly or through its LOD projection.
        if(overrideTable == null) {
            sourceTable = getVolTable();
        } else if(_cacheLod) {
            sourceTable = createLodProjection(qb, overrideTable);
        } else {
            sourceTable = overrideTable;
        }

        GenericRecordResults rasterResults = createDiagProjection(qb, sourceTable);

        // Exec time covers building the projections, and fetch time below covers loading the
        // records into the image.
        float execSeconds = (System.currentTimeMillis() - startTime)/1000.0f;

        startTime = System.currentTimeMillis();
        final long recordCount = _rasterizer.loadImageBuffer(rasterResults);
        float fetchSeconds = (System.currentTimeMillis() - startTime)/1000.0f;
        LOG.info("Total Records: {} (fetch/exec/total {}/{}/{} sec)", recordCount, fetchSeconds, execSeconds, fetchSeconds+execSeconds);

        // False signals an empty result; loadImageBuffer returns without filling the buffer in
        // that case.
        if(recordCount == 0) return(false);
        return(true);
    }

    private GridRect setDiagParams(PlaneQueryBuilder qb, GridRect srcRect) throws Exception
    {
        final int scaleXY = getSubSample("scan_x");
        GridRect normRect = srcRect.normScale(scaleXY, scaleXY);
        LOG.info("after normalization: ({}) {}", normRect, normRect.formatBounds());
        String uCol, xCol;
        // Slope is rise over run of the normalized rectangle. For example, width 10 and height 30
        // give 3, which takes the steep branch: scan_y becomes the raster column, slope becomes
        // 1/3 and the X and Y bounds are swapped.
        double slope = (double)normRect.getHeight()/normRect.getWidth();
        if(Math.abs(slope) <= 1) {
            uCol = "scan_x";
            xCol = "scan_y";
        } else {
            // steep line: swap axes so the slope stays within [-1, 1]
            uCol = "scan_y";
            xCol = "scan_x";
            slope = 1.0/slope;
            normRect = GridRect.fromBounds(normRect.getY(), normRect.getX(), normRect.getYEnd(), normRect.getXEnd());
        }
        LOG.debug("after col assignment: ({}) {}", normRect, normRect.formatBounds());

        // With the line written as x = slope*u - xIntercept, this value makes it pass through the
        // rectangle's start corner (u = X gives x = Y).
        double xIntercept = slope * normRect.getX() - normRect.getY();
        LOG.debug("slope={} xIntercept={}", slope, xIntercept);

        boolean flipX = false;
        // A negative extent means the line runs backwards, so the rectangle is mirrored to put
        // start below end. Only the X mirror is passed to the rasterizer, so image columns follow
        // the line's original order.
        if(normRect.getWidth() < 0) {
            normRect = normRect.flipX();
            flipX = true;
        }

        if(normRect.getHeight() < 0) {
            normRect = normRect.flipY();
        }

        LOG.debug("Final _normRect: ({}) {}", normRect, normRect.formatBounds());

        qb.addParam("slope", slope);
        qb.addParam("xIntercept", xIntercept);

        qb.setColParams("x", xCol, normRect.getY(), normRect.getYEnd(), scaleXY);

        // Raster columns span the line's u range, and rows span the layers from bottom to top.
        GridRect rasterRect = GridRect.fromBounds(normRect.getX(), getLayerBottom(), normRect.getXEnd(), getLayerTop());
        initRasterizer(qb, uCol, "layer", rasterRect);
        _rasterizer.setFlip(flipX, false);

        return(normRect);
    }

    private String createLodProjection(PlaneQueryBuilder qb, String sourceTable)
        throws Exception
    {
        qb.reset();
        qb.addParam("lod", getLod());
        qb.addParam("lodCol", "lod");
        qb.addSourceTable(sourceTable);
        qb.addColumn("lod");
        qb.addColumn("hash_x");
        qb.addColumn("hash_y");
        qb.addColumn("scan_x");
        qb.addColumn("scan_y");
        qb.addColumn("layer");
        qb.addColumn("z");
        qb.addColumn("${attribCol}");
        // Keeps rows whose lod is at least the requested level. Placeholders such as ${attribCol}
        // resolve from builder parameters that this method does not bind.
        qb.addPredicate("${lodCol} >= ${lod}");

        // The table name includes the lod and the attribute, so each level and attribute gets its
        // own projection.
        String lodTable = qb.replace(sourceTable + "_lod${lod}_${attribCol}");
        qb.createProjection(lodTable, _existingTable);

        return(lodTable);
    }

    private GenericRecordResults createDiagProjection(PlaneQueryBuilder qb, String sourceTable)
        throws Exception
    {
        qb.reset();
        qb.addSourceTable(sourceTable);
        qb.addRasterColumns();
        qb.addFilterBounds("vCol", "vStart", "vEnd");
        qb.addFilterBounds("uCol", "uStart", "uEnd");
        qb.addFilterBounds("xCol", "xStart", "xEnd");
        qb.addFilterSubsample();
        // Keeps only rows whose x column equals the line's value at that u, truncated toward zero
        // to a multiple of uScale.
        qb.addPredicate("${xCol} = truncate((${slope}*${uCol} - ${xIntercept})/${uScale}, 0)*${uScale}");

        // The name encodes the raster key and the bounds, so a repeated request maps to the same
        // table name.
        String diagTable = qb.replace(sourceTable + "_${rasterKey}_${uStart}_${xStart}_${uEnd}_${xEnd}");
        QueryBuilder qbResults = qb.createProjection(diagTable, _existingTable);
        return(qbResults.getResults());
    }
}
