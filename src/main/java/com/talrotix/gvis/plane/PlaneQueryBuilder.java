/*
 * Adds named parameters to the query builder, substituted into the column and filter text. Values
 * go into a map that a StringSubstitutor reads. Every column and predicate added through this
 * class has its ${name} placeholders replaced when it is added, so parameters must be set before
 * the fragments that use them. Helpers build the raster columns, subsample predicates and bound or
 * equality predicates from the u and v parameters that setColParams stores.
 */
package com.talrotix.gvis.plane;

import com.gpudb.GPUdb;
import com.talrotix.qbuilder.QueryBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class PlaneQueryBuilder extends QueryBuilder
{
	public static final String COL_SCAN_Y = "scan_y";
	public static final String COL_HASH_Y = "hash_y";
	public static final String COL_SCAN_X = "scan_x";
	public static final String COL_HASH_X = "hash_x";
	public static final String COL_LOD = "lod";
	public static final String COL_LAYER = "layer";

	private final Map<String, Object> _valuesMap = new HashMap<String, Object>();
	/**
	 * Holds the map itself, so values put in later are seen by every later replace.
	 */
	private final StringSubstitutor _str = new StringSubstitutor(_valuesMap);

	public PlaneQueryBuilder(GPUdb _dbc)
	{
		super(_dbc);
	}

	public void addParam(String _key, Object _value) throws Exception
	{
		if (_value == null)
			throw new Exception("Parameter is null: " + _key);
		
		_valuesMap.put(_key, _value);
	}
	
	public String replace(String _str)
	{
		return this._str.replace(_str);
	}
	
	@Override
	public void addColumn(String _colName)
	{
		super.addColumn(_str.replace(_colName));
	}

	@Override
	public void addColumn(String _colName, String _alias)
	{
		super.addColumn(_str.replace(_colName), _alias);
	}

	@Override
	public void addPredicate(String _filter)
	{
		super.addPredicate(_str.replace(_filter));
	}
	
	public void addRasterColumns()
	{
		// With uCol scan_x, uStart 1000 and uScale 200, a row at scan_x 1400 lands at pixel column
		// 2.
		addColumn("(${uCol} - ${uStart})/${uScale}", "pos_u");
		addColumn("(${vCol} - ${vStart})/${vScale}", "pos_v");
		addColumn("CAST(${attribCol}, float)", "attribute");
		addColumn("z", "pos_z");
	}

	public void addFilterSubsample()
	{
		// Keeps only rows whose coordinate is a multiple of the scale, counted from zero rather
		// than from the start bound.
		addPredicate("mod(${uCol}, ${uScale}) = 0");
		addPredicate("mod(${vCol}, ${vScale}) = 0");
	}

	public void setColParams(String _alias, String _colName, int _start, int _end, int _subScale)
	{
		// Alias u yields the keys uCol, uStart, uEnd and uScale that the ${...} templates and
		// bound filters read.
		_valuesMap.put(_alias + "Col", _colName);
		_valuesMap.put(_alias + "Start", _start);
		_valuesMap.put(_alias + "End", _end);
		_valuesMap.put(_alias + "Scale", _subScale);
	}

	public void addFilterBounds(String _col, String _min, String _max)
	{
		// The keys are looked up directly: a missing number fails when unboxed, and both bounds
		// are inclusive.
		String _colVal = (String) _valuesMap.get(_col);
		int _minVal = (Integer) _valuesMap.get(_min); 
		int _maxVal = (Integer) _valuesMap.get(_max);
		addPredicate(String.format("%s >= %d", _colVal, _minVal));
		addPredicate(String.format("%s <= %d", _colVal, _maxVal));
	}

	public void addFilterEquals(String _col, String _val)
	{
		// Used with sliceCol and slicePos, which must already be in the map as a String and an
		// Integer.
		String _sliceCol = (String) _valuesMap.get(_col);
		int _slicePos = (Integer) _valuesMap.get(_val);
		addPredicate(String.format("%s = %d", _sliceCol, _slicePos));
	}
}
