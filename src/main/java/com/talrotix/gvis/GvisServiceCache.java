/*
 * Puts a database table cache in front of tile generation. createTile first looks up stored glTF
 * bytes matching the tile's hash, type, attribute and basin, and generates a tile only when none
 * is found. Freshly generated bytes are written back as an upsert. The constructor creates the
 * table from TileRecord's columns when the service cache is on and the table is missing. With the
 * cache off, calls go straight to the parent.
 */
package com.talrotix.gvis;

import com.gpudb.ColumnProperty;
import com.gpudb.GPUdb;
import com.gpudb.Record;
import com.gpudb.RecordObject;
import com.gpudb.protocol.InsertRecordsRequest;
import com.gpudb.protocol.InsertRecordsResponse;
import com.talrotix.qbuilder.QueryBuilder;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GvisServiceCache extends GvisService {
	private static final Logger LOG = LoggerFactory.getLogger(GvisServiceCache.class);
	private final GPUdb _dbc;
	private final boolean _useCache;
	private final String _tileCacheTable;
	
	public GvisServiceCache(GvisConfig config) throws Exception {
		super(config);
		_dbc = config._dbc;
		_useCache = config._serviceCacheEnabled;
		_tileCacheTable = config._tileCacheTable;
		// The database handle is touched only when caching is on, so a config without one works if
		// the service cache is disabled.
		if (_useCache && !_dbc.hasTable(_tileCacheTable, null).getTableExists()) {
			_dbc.createTable(_tileCacheTable, RecordObject.createType(TileRecord.class, _dbc), null);
		}
	}

	public class TileRecord extends RecordObject {
		/**
		 * The primary key is hash, type and attribute together, so at most one row exists per
		 * combination of those three.
		 */
		public @Column(order=0, properties={ColumnProperty.CHAR32,ColumnProperty.SHARD_KEY,ColumnProperty.PRIMARY_KEY}) String  hash;
		public @Column(order=1, properties={ColumnProperty.CHAR16,ColumnProperty.PRIMARY_KEY,ColumnProperty.DICT}) String  type;
		public @Column(order=2, properties={ColumnProperty.CHAR32,ColumnProperty.PRIMARY_KEY,ColumnProperty.DICT}) String  attribute;
		public @Column(order=3, properties={}) Integer lod;
		public @Column(order=4, properties={ColumnProperty.CHAR16,ColumnProperty.DICT}) String  basin_id;
		public @Column(order=5, properties={}) Integer size_bytes; // original size of model
		public @Column(order=6, properties={ColumnProperty.TIMESTAMP}) Long created_dt; // date/time created
		public @Column(order=7, properties={ColumnProperty.STORE_ONLY}) ByteBuffer gltf_data;

		/**
		 * size_bytes and gltf_data stay unset here; saveTile fills them before inserting.
		 */
		public TileRecord(TileInfo tile) {
			hash = tile._hash.toString();
			lod = tile._hash._lod;
			type = tile._type.toString();
			attribute = tile._attribute;
			basin_id = tile._basinId;
			created_dt = Instant.now().toEpochMilli();
		}
	}

	/** If use cache is enabled, looks for gltf in cache, otherwise creates new gltf and saves to cache. */
	protected byte[] createTile(TileInfo tile) throws Exception {

		if (!_useCache) {
			return super.createTile(tile);
		}
		// This first lookup runs outside the lock so cache hits never wait behind a tile being
		// generated.
		byte[] gltf = findTile(tile);
		if (gltf!=null) {
			return gltf;
		}

		/* synchronize the rest of this so we avoid regenerating the same model multiple times
		 * when multiple requests are sent for the same data */
		synchronized (this) {
			// Checks again inside the lock because another thread may have generated and saved
			// this tile while this one waited. All misses on this instance generate one at a time.
			gltf = findTile(tile);
			if (gltf!=null) {
				return gltf;
			}
			gltf = super.createTile(tile);
			// If saving fails, the exception propagates and the generated bytes are not returned.
			saveTile(tile, gltf);
			return gltf;
		}
	}

	/** Escapes single quotes for use inside a quoted SQL literal. */
	private static String escapeLiteral(String value) {
		// Doubles each quote, e.g. O'Neil becomes O''Neil. A null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	private byte[] findTile(TileInfo tile) throws Exception {

		QueryBuilder qb = new QueryBuilder(_dbc);
		qb.addColumn("gltf_data");
		qb.addSourceTable(_tileCacheTable);
		qb.addPredicate(String.format("hash = '%s'", tile._hash.toString()));
		qb.addPredicate(String.format("type = '%s'", tile._type.toString()));
		qb.addPredicate(String.format("attribute = '%s'", escapeLiteral(tile._attribute)));
		// A null basin needs IS NULL, since an equality test against NULL matches no row in SQL.
		qb.addPredicate(tile._basinId == null ? "basin_id IS NULL"
				: String.format("basin_id = '%s'", escapeLiteral(tile._basinId)));

		Record record = qb.getResults().fetchSingle();
		if (record==null) {
			return null;
		}
		// Index 0 is gltf_data, the only selected column.
		ByteBuffer buf = record.getBytes(0);
		byte[] result = new byte[buf.limit()];
		buf.get(result);
		LOG.info("Found in cache: {} ({} bytes)", tile, result.length);
		return result;
	}


	private void saveTile(TileInfo tile, byte[] gltf) throws Exception {

		ByteBuffer gltfBuf = ByteBuffer.allocate(gltf.length);
		gltfBuf.put(gltf);
		// flip resets the position to 0 and sets the limit to the written length, so the insert
		// reads the whole array.
		gltfBuf.flip();
		LOG.info("Saving to cache: {} ({} bytes)", tile, gltfBuf.limit());
		TileRecord cache = new TileRecord(tile);
		cache.gltf_data = gltfBuf;
		cache.size_bytes = gltf.length;

		Map<String, String> options = new HashMap<String, String>();
		// With this option, a row with the same key is overwritten, so the response reports either
		// one insert or one update.
		options.put(InsertRecordsRequest.Options.UPDATE_ON_EXISTING_PK, InsertRecordsRequest.Options.TRUE);
		InsertRecordsResponse resp = _dbc.insertRecords(_tileCacheTable, Collections.singletonList(cache), options);

		if (resp.getCountInserted()==1) {
			LOG.info("Added gltf to cache");
				
		} else if (resp.getCountUpdated()==1) {
			LOG.info("Updated in cache");
				
		} else {
			throw new Exception("Failed insert tile into: "+_tileCacheTable);
		}
	}
}
