package com.talrotix.gvis;

import com.talrotix.gvis.model.GvisModeler;
import com.talrotix.gvis.model.PlaneSet;
import com.talrotix.gvis.plane.DiagResources;
import com.talrotix.gvis.plane.GridRasterizer;
import com.talrotix.gvis.plane.OrthoResources;
import com.talrotix.gvis.rect.GridRect;
import com.talrotix.gvis.rect.TileHash;
import com.talrotix.gvis.resource.WellResources;
import com.talrotix.mesh.GltfWriter;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GvisService {
	public static enum TileType {
		HOLLOW,	// just the box shape, no textures (fastest rendering)
		LAYER_XY, // DIPS in X-Y plane
		LAYER_XZ, // slice in X-Z plane
		LAYER_YZ, // slice in Y-Z plane
		WELLS  // schematic wells using cylinders for pipe (not sized to actual wells)
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(GvisService.class);
	
	private final GvisConfig _config;
	
	public GvisService(GvisConfig config) throws Exception {
		_config = config;
	}
	
	public List<TileHash> getTileHashes(GridRect theRect, Integer optLodOverride) throws Exception {
		LOG.info("Get hashes: {} {}", theRect.toString(),theRect.formatBounds());
		GridRect normRect = theRect;
		
		// invert request if one of the values is negative
		if (normRect.getWidth() < 0) normRect = normRect.flipX();
		if (normRect.getHeight() < 0) normRect = normRect.flipY();
		
		// normalize window to get LOD
		int LOD;
		// An override is used as given and skips the 0..3 clamp applied in calcLOD.
		if (optLodOverride != null) {
			LOD = optLodOverride;
			LOG.info("Got LOD override: {}", optLodOverride);
		} else {
			LOD = calcLOD(normRect);
		}
		// Start and end hashes come from the normalized rect, so a flipped rect gives the same tiles.
		TileHash startHash = TileHash.fromCoords(LOD, normRect.getX(), normRect.getY());
		TileHash endHash = TileHash.fromCoords(LOD, normRect.getXEnd(), normRect.getYEnd());
		
		ArrayList<TileHash> results = new ArrayList<TileHash>();

		LOG.info("startHash: {}", startHash.formatString());
		LOG.info("endHash: {}", endHash.formatString());
		
		// loop through the tile grid from start to end
		for (int xPos=startHash._xHash; xPos<=endHash._xHash; xPos++) {
			// Both ends are inclusive, and the last two arguments are offsets from the start tile,
			// e.g. x hashes 3..5 give offsets 0, 1, 2.
			for (int yPos=startHash._yHash; yPos<=endHash._yHash; yPos++) {
				// create tile
				TileHash hash = new TileHash(LOD, xPos, yPos, xPos-startHash._xHash, yPos-startHash._yHash);
				results.add(hash);
			}
		}

		// The list is empty only when the end hash is below the start hash on an axis.
		if (results.size()==0) {
			throw new Exception("No tiles calculated (this should not happen).");
		}
		return results;
	}


	private static int calcLOD(GridRect normRect) {
		// calculate level of detail (LOD) for optimal tile size 
		int normSize = Math.max(normRect.getWidth(), normRect.getHeight()) / TileHash.HASH_SIZE;
		// Integer division: any span under 25600 gives normSize 0, and 102400 gives 4. Whatever
		// log2 returns is clamped to 0..3 below.
		int LOD = TileHash.log2(normSize);
		
		// force to range 0...3 to keep volume from getting too big
		if (LOD < 0) LOD = 0;
		else if (LOD > 3) LOD = 3;
		
		LOG.info("Calculating LOD: normSize={} lod={}",normSize,LOD);
		return LOD;
	}

	/** Represents the necessary parameters to create one 3D tile model */
	public static class TileInfo {
		/**
		 * Hash, type, basin and attribute form toString and the file name. Batch mode and
		 * skipFetch do not, so tiles that differ only in those share a name.
		 */
		final TileHash _hash;
		final String _basinId;
		final TileType _type;
		final String _attribute;
		boolean _batchMode=false;
		boolean _skipFetch=false;	// for priming the cache
		
		public TileInfo(String hashStr, TileType type, String basinId, String attribute) throws Exception {
			this(TileHash.fromString(hashStr), type, basinId, attribute);
		}
		
		public TileInfo(TileHash tHash, TileType type, String basinId, String attribute) {
			_hash = tHash;
			_type = type;
			_basinId = basinId;
			_attribute = attribute;
		}
		
		public void setBatchMode(boolean tf) { _batchMode=tf; }
		public void setSkipFetch(boolean tf) { _skipFetch=tf; }

		
		public String getFileName() {
			return String.format("%s.gltf", toString());
		}
		
		public String toString() {
			return String.format("%s_%s_%s_%s", _hash.toString(), _type.toString(), _basinId, _attribute);
		}
	}
	
	
	private static final GltfWriter.GltfFormat GLTF_FORMAT = GltfWriter.GltfFormat.gltf;
	private static final int TILE_LAYER_TARGET_SIZE = 768;		// max layers for ortho (DIPS)
	
	private static final int DIAG_XY_TARGET_SIZE = 256;
	private static final int DIAG_LAYER_TARGET_SIZE = 300;
	
	/** Writes gltf file as byte array. If tile._skipFetch is true, the array will be empty. */
	public byte[] getTile(TileInfo tile) throws Exception {
		// Generation runs even when skipFetch is set, so a caching subclass still stores the tile;
		// only the returned bytes are dropped.
		byte[] gltf = createTile(tile);
		
		if (tile._skipFetch) {
			LOG.info("Not returning gltf because skipFetch=true");		
			gltf = new byte[0];
		}
		return gltf;
	}

	/** Override this to perform different tile creation */
	protected byte[] createTile(TileInfo tile) throws Exception {
		long start = System.currentTimeMillis();
		
		LOG.info("Generating tile: {}", tile.toString());

		GvisModeler model = new GvisModeler(_config);
		GridRect rect = tile._hash.getRect();
		int subSampleXY = TileHash.pow2(tile._hash._lod);
		
		if (tile._type==TileType.WELLS) {
			WellResources res = model.getWellResources();
			// Wells use the square of the XY factor, e.g. a factor of 4 gives 16.
			res.setSubSample(subSampleXY*subSampleXY);
			res.setAttribute(tile._basinId, tile._attribute);
			model.addWells(rect);
			
		} else {
			OrthoResources ortho = model.getOrthoResources();
			// Integer division plus one keeps the factor at least 1: 299 layers give 1, 768 give
			// 2, 1536 give 3.
			int subSampleLayer = (ortho.getLayerCount() / TILE_LAYER_TARGET_SIZE) + 1; 
			ortho.setSubSample(subSampleXY, subSampleLayer);
			ortho.setAttribute(tile._basinId, tile._attribute);
			ortho.setBatchMode(tile._batchMode);

			// generate tile based on type
			if (tile._type == TileType.HOLLOW) {
				model.addTile(rect);
				
			}  else if (tile._type == TileType.LAYER_XY) {
				PlaneSet.PlaneXYSet gen = new PlaneSet.PlaneXYSet(rect, PLANE_DIVISIONS);
				gen.renderComposite(model);
				
			}  else if (tile._type == TileType.LAYER_XZ) {
				PlaneSet.PlaneXZSet gen = new PlaneSet.PlaneXZSet(rect, PLANE_DIVISIONS);
				gen.renderComposite(model);
			} else if (tile._type == TileType.LAYER_YZ) {
				PlaneSet.PlaneYZSet gen = new PlaneSet.PlaneYZSet(rect, PLANE_DIVISIONS);
				gen.renderComposite(model);
			}
		}

		model.setMetaParam("hash", tile._hash.toString());
		model.setMetaParam("type", tile._type.toString());
		// The creation time goes into the model, so two generations of the same tile differ in
		// their bytes.
		model.setMetaParam("created", Instant.now().toString());
		
		// write to gltf to output stream	
		LOG.info("Writing glTF for hash: {}", tile._hash.toString());	
		ByteArrayOutputStream os = new ByteArrayOutputStream();	
		model.writeGltf(os, GLTF_FORMAT);
		byte[] gltf = os.toByteArray();	
		
		float execSeconds = (System.currentTimeMillis() - start) / 1000F;
		LOG.info("Generation complete: {} sec", execSeconds);
		
		return gltf;
	}
	
	/** Diagonal plane returned as rendered image (not gltf) */
	public static class DiagResult {
		public final byte[] _imageBytes;
		public final int _lod;
		public final GridRect _normRect;
		public final String _basinId;
		public final String _attribCol;
		
		public DiagResult(byte[] imageBytes, GridRect origRect, int lod, String basinId, String attribCol) {
			_imageBytes = imageBytes;
			_lod = lod;
			// The rect is stored as passed; a flipped rect is not normalized here.
			_normRect = origRect;
			_basinId = basinId;
			_attribCol = attribCol;
		}
		
		public String toString() {
			return String.format("PLANE_%s_%s_%d_%d_%d-%d_%d", _basinId, _attribCol, _lod,
					_normRect.getX(), _normRect.getY(), _normRect.getXEnd(), _normRect.getYEnd());
		}
		
		public String getFilename(GridRect rect) {
			return String.format("%s.%s", toString(), IMAGE_FORMAT.toString().toLowerCase());
		}
	}



	static final GridRasterizer.ImageFormat IMAGE_FORMAT=GridRasterizer.ImageFormat.PNG;
	
	/* 	 Synchronized so that only one diagonal plane is generated at a time.
	 */		
	public synchronized DiagResult getPlane(GridRect rect, String basinId, String attrib, String viewName) throws Exception {
		// The lock is the service instance, which GvisServiceCache also takes while generating a
		// tile. On one instance, plane generation and cached tile generation therefore never
		// overlap.
		long start = System.currentTimeMillis();
		
		// calculate point subsampling for diagonal plane
		int maxDim = Math.max(rect.getHeight(), rect.getWidth());
		int origWidth = maxDim / 100;
		// Always at least 1, e.g. a 60000-wide rect gives origWidth 600 and a factor of 600/256+1
		// = 3.
		int diagLodXY = origWidth/DIAG_XY_TARGET_SIZE + 1;
		
		DiagResources drawPlaneRes = new DiagResources(_config);
		int subSampleLayer = (drawPlaneRes.getLayerCount() / DIAG_LAYER_TARGET_SIZE) + 1; 
		drawPlaneRes.setSubSample(diagLodXY, subSampleLayer);
		drawPlaneRes.setAttribute(basinId, attrib);

		LOG.info("Generating diagonal plane: {} (size={} ssXY={} ssLayer={} view={})", rect.formatBounds(), origWidth,diagLodXY,subSampleLayer,viewName);
		boolean drawn = drawPlaneRes.loadDiagRaster(rect, viewName);
		
		// An empty cross section is reported as an error rather than returned as a blank image.
		if (!drawn) {
			throw new Exception("No points found for cross section: "+rect.formatBounds());
		}
		
		// write image to stream	
		ByteArrayOutputStream os = new ByteArrayOutputStream();		
		drawPlaneRes.writeImageBuffer(os, IMAGE_FORMAT, rect.formatBounds());
		byte[] imageBytes = os.toByteArray();	
		
		float execSeconds = (System.currentTimeMillis() - start) / 1000F;
		LOG.info("Generation complete: {} sec", execSeconds);
		
		// The LOD recorded is the one DiagResources reports, not diagLodXY.
		return new DiagResult(imageBytes, rect, drawPlaneRes.getLod(), basinId, attrib);
	}
	
   /** Number of divisions for generating composite slice plane mesh */
	private static final int PLANE_DIVISIONS = 10;



}
