/*
 * Loads 12000 point rows and three group rows once into the database from the YAML config. It then
 * builds projections, filters and joins with QueryBuilder and reads the results paged, ordered and
 * as typed records. All tests share the static connection and both source tables. Each result
 * table is rebuilt with CLEAR, except in the mode test, which runs the existing-table modes in
 * sequence on one table.
 */
package com.talrotix.qbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gpudb.GPUdb;
import com.gpudb.Record;
import com.gpudb.RecordObject;
import com.talrotix.gvis.TestVolume;
import com.talrotix.gvis.demo.ConfigCommon;
import com.talrotix.qbuilder.QueryBuilder.ExistingTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class QueryBuilderTest {
	
	private static final int POINT_COUNT = 12000;
	private static GPUdb _dbc;
	
	public static class PointRecord extends RecordObject {
		@Column(order = 0) public Integer id;
		@Column(order = 1) public Integer grp;
		@Column(order = 2) public Double val;
	}
	
	public static class GroupRecord extends RecordObject {
		@Column(order = 0) public Integer grp;
		@Column(order = 1, properties = { "char16" }) public String name;
	}
	
	/**
	 * JoinRecord is only read, never written. Its field names must match the column names given in
	 * the join test.
	 */
	public static class JoinRecord extends RecordObject {
		@Column(order = 0) public Integer id;
		@Column(order = 1) public String name;
	}
	
	@BeforeAll
	public static void setUp() throws Exception {
		_dbc = ConfigCommon.getDbc(ConfigCommon.readYmlConfig().talrotixConnection);
		List<PointRecord> _points = new ArrayList<>();
		for (int _id = 0; _id < POINT_COUNT; _id++) {
			PointRecord _point = new PointRecord();
			_point.id = _id;
			_point.grp = _id % 3;
			// grp cycles 0, 1, 2 and val is id / 10, so id 7 has grp 1 and val 0.7.
			_point.val = _id / 10.0;
			_points.add(_point);
		}
		TestVolume.writeTable(_dbc, "qb_points", _points);
		List<GroupRecord> _groups = new ArrayList<>();
		for (int _grp = 0; _grp < 3; _grp++) {
			GroupRecord _group = new GroupRecord();
			_group.grp = _grp;
			_group.name = "group" + _grp;
			_groups.add(_group);
		}
		TestVolume.writeTable(_dbc, "qb_groups", _groups);
	}
	
	private static QueryBuilder pointsQuery(String _predicate) {
		QueryBuilder _qb = new QueryBuilder(_dbc);
		_qb.addSourceTable("qb_points");
		_qb.addColumn("id");
		// The second result column is val x 2 = id / 5, for example 101.0 for id 505.
		_qb.addColumn("val * 2", "double_val");
		_qb.addPredicate(_predicate);
		return _qb;
	}
	
	@Test
	public void projectionIsReadOverSeveralPagesByIteratorAndResults() throws Exception {
		QueryBuilder _result = pointsQuery("id >= 500").createProjection("qb_projection", ExistingTable.CLEAR);
		
		Set<Integer> _ids = new HashSet<>();
		for (Record _rec : _result) {
			_ids.add(_rec.getInt(0));
			assertEquals(_rec.getInt(0) / 5.0, _rec.getDouble(1), 1e-9);
		}
		// 11500 distinct ids with the lowest at 500 means every id from 500 to 11999 came back
		// across the pages.
		assertEquals(POINT_COUNT - 500, _ids.size());
		assertEquals(500, (int) _ids.stream().min(Integer::compare).get());
		
		List<Integer> _ordered = new ArrayList<>();
		// Ordering is added to the result builder after its table is made. forEachEx returns how
		// many rows it visited.
		_result.addOrderBy("id");
		assertEquals(POINT_COUNT - 500, _result.getResults().forEachEx(_rec -> _ordered.add(_rec.getInt(0))));
		// In id order, index 10000 holds 500 + 10000.
		assertEquals(500 + 10000, (int) _ordered.get(10000));
	}
	
	@Test
	public void filterKeepsTheMatchingRowsAndTheRawColumns() throws Exception {
		QueryBuilder _result = pointsQuery("mod(id, 2) = 0").createFilter("qb_filter", ExistingTable.CLEAR);
		
		List<Double> _doubled = new ArrayList<>();
		// Half the ids are even, giving 6000 rows.
		assertEquals(POINT_COUNT / 2, _result.getResults().forEachEx(_rec -> _doubled.add(_rec.getDouble(1))));
		// Index 1 is expected to be id 2, whose val of 0.2 doubles to 0.4.
		assertEquals(0.4, _doubled.get(1), 1e-9);
		assertEquals(POINT_COUNT / 2, _dbc.showTable("qb_filter", null).getTotalSize());
	}
	
	@Test
	public void joinTableIsReadAsTypedRecords() throws Exception {
		QueryBuilder _qb = new QueryBuilder(_dbc);
		_qb.addSourceTable("qb_points as p");
		_qb.addSourceTable("qb_groups as g");
		_qb.addColumn("p.id", "id");
		_qb.addColumn("g.name", "name");
		// Each point matches exactly one group, so with p.id < 100 the join holds 100 rows.
		_qb.addPredicate("p.grp = g.grp");
		_qb.addPredicate("p.id < 100");
		QueryBuilder _result = _qb.createJoinTable("qb_join", ExistingTable.CLEAR);
		_result.addOrderBy("id");
		
		// Columns map by name onto the fields of JoinRecord, so the aliases id and name must match
		// those fields.
		Iterator<JoinRecord> _iter = _result.iteratorTyped(JoinRecord.class);
		for (int _id = 0; _id < 100; _id++) {
			JoinRecord _rec = _iter.next();
			assertEquals(_id, _rec.id);
			assertEquals("group" + (_id % 3), _rec.name);
		}
		assertEquals(false, _iter.hasNext());
	}
	
	@Test
	public void existingTableModesReuseClearOrFail() throws Exception {
		pointsQuery("id < 10").createProjection("qb_modes", ExistingTable.CLEAR);
		// USE_IF keeps the existing 10-row table and ignores the new predicate.
		pointsQuery("id < 20").createProjection("qb_modes", ExistingTable.USE_IF);
		assertEquals(10, _dbc.showTable("qb_modes", null).getTotalSize());
		
		// CLEAR drops the table and rebuilds it from id < 20.
		pointsQuery("id < 20").createProjection("qb_modes", ExistingTable.CLEAR);
		assertEquals(20, _dbc.showTable("qb_modes", null).getTotalSize());
		
		// FAIL_IF refuses any existing table.
		Exception _ex = assertThrows(Exception.class, () -> pointsQuery("id < 30").createProjection("qb_modes", ExistingTable.FAIL_IF));
		assertEquals("Table should not exist: qb_modes", _ex.getMessage());
	}
}
