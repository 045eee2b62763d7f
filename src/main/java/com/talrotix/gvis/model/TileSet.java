/*
 * Splits a grid rectangle into xDiv by yDiv tiles and has a GvisModeler build each one. The tiles
 * become either separate glTF entries in a zip archive or one combined model. Both render paths
 * switch the modeler's ortho resources into batch mode first. They then visit tiles with x as the
 * outer loop and y as the inner one, each through getModel.
 */
package com.talrotix.gvis.model;

import com.talrotix.gvis.rect.GridRect;
import com.talrotix.mesh.GltfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileSet
{
    private static final Logger LOG = LoggerFactory.getLogger(TileSet.class);

    protected final int _xDiv;
    protected final int _yDiv;
    protected final GridRect _xyRect;

    public TileSet(GridRect xyRect, int xDiv, int yDiv)
    {
        _xyRect = xyRect;
        _xDiv = xDiv;
        _yDiv = yDiv;
    }
    public int getXDivisions() { return(_xDiv); }
    public int getYDivisions() { return(_yDiv); }
    public GridRect getRect() { return(_xyRect); }


    /**
     * Tile (xIdx, yIdx) is the sub-rectangle that getSubRect returns for the division counts. When
     * center is true the modeler is recentred on that tile alone, so each tile gets its own
     * origin.
     */
    public void getModel(GvisModeler modeler, int xIdx, int yIdx, boolean center)
        throws Exception
    {
        GridRect subRect = _xyRect.getSubRect(xIdx, yIdx, _xDiv, _yDiv);
        modeler.setAlphaMode(GltfWriter.AlphaMode.OPAQUE);

        if(center) { modeler.centerAbout(subRect); }
        LOG.info("Creating tile[{},{}]: {}", xIdx, yIdx, subRect.formatBounds());
        modeler.addTile(subRect);
    }


    public void renderToFiles(GvisModeler modeler, File outZip)
        throws Exception
    {
        LOG.info("Creating tile set: {}", getRect().formatBounds());
        modeler.getOrthoResources().setBatchMode(true);
        String baseName = FilenameUtils.getBaseName(outZip.getName());
        try(FileOutputStream fOut = new FileOutputStream(outZip)) {
            long startTime = System.currentTimeMillis();
            try(ZipOutputStream zOut = new ZipOutputStream(fOut)) {
                for(int xIdx = 0; xIdx < getXDivisions(); xIdx++) {
                    for(int yIdx = 0; yIdx < getYDivisions(); yIdx++) {
                        getModel(modeler, xIdx, yIdx, true);
                        // Entry names join the zip's base name with the tile indexes. For example,
                        // out.zip with 2x2 divisions yields out-0-0.gltf, out-0-1.gltf,
                        // out-1-0.gltf and out-1-1.gltf.
                        String fileName = String.format("%s-%d-%d.gltf", baseName, xIdx, yIdx);
                        modeler.writeGltf(zOut, fileName);
                    }
                }
            }
            // Logged after the zip stream has closed, so the elapsed time includes finishing the
            // archive.
            PlaneSet.logTime(System.currentTimeMillis() - startTime);
        }

        LOG.info("Wrote: {}", outZip.getAbsolutePath());
    }

    public void renderComposite(GvisModeler modeler)
        throws Exception
    {
        LOG.info("Creating tile set: {}", getRect().formatBounds());
        modeler.getOrthoResources().setBatchMode(true);

        // Centred once on the whole rectangle, and tiles are then added with center false, so all
        // tiles share one frame and line up.
        modeler.centerAbout(getRect());
        for(int xIdx = 0; xIdx < getXDivisions(); xIdx++) {
            for(int yIdx = 0; yIdx < getYDivisions(); yIdx++) {
                getModel(modeler, xIdx, yIdx, false);
            }
        }
    }
}
