/*
 * Turns query results into an ARGB image plus a matching depth grid, then writes the image as PNG
 * or JPEG with an optional caption. Callers size the buffers with setSize and set a color factory
 * before calling loadImageBuffer. That method splits the result rows into fixed ranges and reads
 * them with parallel GridRasterizerJob tasks; each job colors one pixel per record and stores its
 * z in the depth grid. Flip flags mirror pixel positions as records are placed. reset clears the
 * buffers, the flips and the color factory between uses.
 */
package com.talrotix.gvis.plane;

import com.gpudb.GPUdb;
import com.gpudb.Record;
import com.talrotix.gvis.GvisConfig;
import com.talrotix.gvis.resource.GradientFactory;
import com.talrotix.qbuilder.GenericRecordResults;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridRasterizer
{
    public  enum ImageFormat { PNG, JPEG }
    private static final Logger LOG = LoggerFactory.getLogger(GridRasterizer.class);

    private static final int COMPRESSION_LEVEL = 5;
    private static final int NUM_THREADS = 6;

    private static final Font FONT;
    /**
     * Measured once from a 1x1 image in the first constructor and shared by all instances;
     * drawText depends on it being set.
     */
    private static FontMetrics FONT_METRICS = null;

    protected final GPUdb _dbc;
    protected BufferedImage _imgBuffer;
    protected float[][] _zBuffer;
    protected boolean _flipX;
    protected boolean _flipY;
    protected GradientFactory _colorFactory = null;
    private boolean _showLabel = true;

    static {
        // Headless mode is set before the first Toolkit call so that image and font work can run
        // without a display.
        System.setProperty("java.awt.headless","true");
        Toolkit.getDefaultToolkit();
        LOG.info("Headless mode: " + GraphicsEnvironment.isHeadless());

        FONT = new Font("Serif", Font.BOLD, 10);
        FONT_METRICS = null;

        LOG_JOB = LoggerFactory.getLogger("com.talrotix.gvis.plane.GridRasterizerJob");
    }

    public GridRasterizer(GvisConfig config) throws Exception
    {
        _dbc = config._dbc;
        reset();

        if(FONT_METRICS == null) {
            BufferedImage bi = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = createGraphics(bi);
            FONT_METRICS = graphics.getFontMetrics();
        }
    }

    public void setShowLabel(boolean val) { _showLabel = val; }
    public void reset() throws Exception
    {
        _imgBuffer = null;
        _zBuffer = null;
        _flipX = false;
        _flipY = false;
        _colorFactory = null;
    }

    public GradientFactory getColorFactory() { return(_colorFactory); }
    public void setColorFactory(GradientFactory colorFactory) { _colorFactory = colorFactory; }

    public float[][] getZBuffer() { return(_zBuffer); }

    public void setFlip(boolean x, boolean y) { _flipX = x; _flipY = y; }

    public void setSize(int bufWidth, int bufHeight)
    {
        LOG.debug("Creating buffer: {}x{}", bufWidth, bufHeight);
        _imgBuffer = new BufferedImage(bufWidth, bufHeight, BufferedImage.TYPE_INT_ARGB);
        // The depth grid is indexed [x][y] to match pixel coordinates. NaN marks cells that no
        // record has filled, so a 100x50 buffer starts with 5000 NaN cells.
        _zBuffer = new float[bufWidth][bufHeight];

        for(int x = 0; x < bufWidth; x++) {
            for(int y = 0; y < bufHeight; y++) {
                _zBuffer[x][y] = Float.NaN;
            }
        }
    }

    public void writeImageBuffer(File outFile, String desc) throws IOException
    {
        String imageExt = FilenameUtils.getExtension(outFile.getName());
        ImageFormat format;
        // The extension match is exact and case-sensitive, so only "jpg" and "png" pass and "JPG"
        // or "jpeg" throw.
        if(imageExt.equals("jpg")) format = ImageFormat.JPEG;
        else if(imageExt.equals("png")) format = ImageFormat.PNG;
        else throw new IOException("Image extension not recognized: " + imageExt);

        // Deleting first means no bytes from an older, longer file remain after the image stream
        // writes over it.
        outFile.delete();
        writeImageInternal(outFile, format, desc);
        LOG.debug("Wrote file: {}", outFile.getAbsolutePath());
    }

    public void writeImageBuffer(OutputStream os, ImageFormat format, String desc) throws IOException
    {
        writeImageInternal(os, format, desc);
    }

    private void writeImageInternal(Object output, ImageFormat format, String desc) throws IOException
    {
        LOG.info("Generating {} ({}x{}): {}", format.toString(), _imgBuffer.getWidth(), _imgBuffer.getHeight(), desc);

        // The caption is drawn into the shared buffer itself, so it stays in the image for any
        // later writes.
        if(desc != null && _showLabel) { drawText(_imgBuffer, desc); }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format.toString());
        if(!writers.hasNext()) throw new IllegalArgumentException("No writer for: " + format);

        ImageWriter imgWriter = writers.next();
        LOG.debug("Got ImageWriter: {}", imgWriter.getClass().getName());
        try(ImageOutputStream outStream = ImageIO.createImageOutputStream(output)) {
            imgWriter.setOutput(outStream);

            ImageWriteParam param = null;
            BufferedImage image = _imgBuffer;
            if(format == ImageFormat.JPEG) {
                // JPEG has no alpha channel, so it is written from an RGB copy of the buffer.
                image = new BufferedImage(_imgBuffer.getWidth(), _imgBuffer.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = image.createGraphics();
                // Drawing onto the zero-filled RGB copy blends transparent pixels, such as cells
                // that no record set, over black.
                g2d.drawImage(_imgBuffer, 0, 0, null);
                g2d.dispose();

                JPEGImageWriteParam jpegParam = (JPEGImageWriteParam)imgWriter.getDefaultWriteParam();
                float compLevel = 0.95238096f;
                LOG.debug("Compression: {} -> {}", COMPRESSION_LEVEL, compLevel);

                // Must come before setCompressionQuality, which rejects any mode other than
                // explicit.
                jpegParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                jpegParam.setCompressionQuality(compLevel);
                param = jpegParam;
            }

            IIOImage iioImage = new IIOImage(image, null, null);
            imgWriter.write(null, iioImage, param);
        }
    }

    private static Graphics2D createGraphics(BufferedImage buffer)
    {
        Graphics2D g2d = buffer.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setFont(FONT);
        return(g2d);
    }

    private static void drawText(BufferedImage buffer, String msg)
    {
        Graphics2D g2d = createGraphics(buffer);
        // Spaces pad the text inside its white box, which sits at the bottom-left corner and is as
        // wide as the padded string.
        final String dString = String.format(" %s ", msg);
        g2d.setPaint(Color.WHITE);
        g2d.fillRect(0, buffer.getHeight() - FONT_METRICS.getHeight(),
                     FONT_METRICS.stringWidth(dString), buffer.getHeight());
        g2d.setPaint(Color.BLACK);
        // The baseline sits one descent above the bottom edge so that descenders stay inside the
        // image.
        g2d.drawString(dString, 0, buffer.getHeight() - FONT_METRICS.getDescent());
        g2d.dispose();
    }

    public long loadImageBuffer(GenericRecordResults rasterResults) throws Exception
    {
        final String imgTable = rasterResults.getTableName();
        long totalRecords = rasterResults.getResultSize();

        // An empty result returns before touching the buffers, which keep whatever setSize left in
        // them.
        if(totalRecords == 0) {
            LOG.warn("Result set has no records: {}", imgTable);
            return(0);
        }

        LOG.debug("Record count for {}: {}", imgTable, totalRecords);
        // The expected count is one record per pixel, for example 5000 for a 100x50 buffer. A
        // mismatch here only warns, whereas reading a different number of rows than the result
        // size throws below.
        final int recordsExpected = _imgBuffer.getHeight()*_imgBuffer.getWidth();
        if(totalRecords != recordsExpected) {
            LOG.warn("Records missing for raster in {}: {}", imgTable, recordsExpected-totalRecords);
        }

        final int recordsRead = launchWorkers(totalRecords, rasterResults);
        if(recordsRead != totalRecords) {
            throw new Exception("Not all records were read from: " + imgTable);
        }

        return(recordsRead);
    }

    private int launchWorkers(final long recordCount, GenericRecordResults rasterResults)
        throws InterruptedException, ExecutionException
    {
        final String imgTable = rasterResults.getTableName();
        final List<String> columns = rasterResults.getColumns();

        // Integer division plus one makes six ranges that together cover at least recordCount
        // rows. For example, 100 records give 17 per job, with ranges starting at 0, 17, 34, 51,
        // 68 and 85.
        final long recsPerJob = Math.round(recordCount/NUM_THREADS) + 1;
        List<GridRasterizerJob> jobs = new ArrayList<>();

        for(int jobIdx = 0; jobIdx < NUM_THREADS; jobIdx++) {
            final long minRecord = jobIdx * recsPerJob;
            final long maxRecord = (jobIdx+1) * recsPerJob;
            LOG.debug("Creating job[{}] [{} - {}]", jobIdx, minRecord, maxRecord);

            // Each job gets its own results object over the same table and columns, so jobs read
            // separate row ranges without sharing one results object.
            GenericRecordResults results = new GenericRecordResults(_dbc, imgTable, columns);
            results.setRange(minRecord, maxRecord);

            GridRasterizerJob job = new GridRasterizerJob(jobIdx, results);
            jobs.add(job);
        }

        ExecutorService exServ = Executors.newCachedThreadPool();
        int recordsRead = 0;
        try {
            // invokeAll blocks until every job ends. get rethrows a failed job's exception wrapped
            // in ExecutionException, and the finally block shuts the pool down either way.
            List<Future<Integer>> futures = exServ.invokeAll(jobs);

            for(Future<Integer> job : futures) {
                recordsRead += job.get();
            }
        } finally {
            exServ.shutdown();
        }

        return(recordsRead);
    }

    static final Logger LOG_JOB;
    /**
     * Inner class, so each job writes straight into the enclosing rasterizer's image and depth
     * buffers and reads its flip flags and color factory. Jobs write to those buffers
     * concurrently, one pixel per record.
     */
    public
    class GridRasterizerJob
        implements Callable<Integer>
    {
        private final int _jobIdx;
        private final GenericRecordResults _results;

        /**
         * These positions assume the result columns arrive in u, v, attribute, z order.
         */
        private static final int POS_U = 0;
        private static final int POS_V = 1;
        private static final int POS_ATTR = 2;
        private static final int POS_Z = 3;

        public GridRasterizerJob(int jobIdx, GenericRecordResults results)
        {
            _jobIdx = jobIdx;
            _results = results;
            _results.setLogname(String.format("Job[%d]", jobIdx));
        }

        @Override
        public Integer call() throws Exception
        {
            LOG_JOB.debug("Starting job {}", _jobIdx);
            // The record count from forEachEx is narrowed to int and summed by launchWorkers.
            return((int)_results.forEachEx(_rec -> readRecord(_rec)));
        }

        private void readRecord(Record rec)
        {
            int x = rec.getInt(POS_U);
            int y = rec.getInt(POS_V);
            float v = rec.getFloat(POS_ATTR);
            float z = rec.getFloat(POS_Z);

            // Mirroring maps x to width-1-x; with width 100, x 0 goes to 99 and 99 goes to 0.
            if(_flipX) x = _imgBuffer.getWidth() - x - 1;
            if(_flipY) y = _imgBuffer.getHeight() - y - 1;

            // The color depends on both depth and attribute value, and a null color factory here
            // makes the job fail.
            final int color = _colorFactory.getArgb(z, v);
            _imgBuffer.setRGB(x, y, color);
            _zBuffer[x][y] = z;
        }
    }
}
