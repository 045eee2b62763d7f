/*
 * Reads and writes per-column statistics and colormap names kept as JSON in a table's metadata
 * under the key column_info, and turns them into colour gradients. The constructor loads that JSON
 * into a map of AttribInfo by column name. getColorFactory then copies the shared gradient for a
 * column's colormap from GradientCache and normalizes it with the column's mean, stdv and skew.
 * The static generateStats and setMetadata are the writing side: the first computes statistics for
 * one column with an aggregate-statistics request, and the second stores a whole column map back
 * as column_info.
 */
package com.talrotix.gvis.resource;

import avro.shaded.com.google.common.collect.Lists;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.gpudb.protocol.AggregateStatisticsRequest;
import com.gpudb.protocol.AggregateStatisticsResponse;
import com.gpudb.protocol.AlterTableMetadataRequest;
import com.gpudb.protocol.ShowTableMetadataResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeMetadata {
    
    // =================================
    // Inner Classes
    // =================================
    
    private static class DoubleDeserializer extends JsonDeserializer<Double>  {  
        
        /**
         * Numeric fields may arrive as the text nan or inf; these become NaN and positive
         * infinity, and any other text goes to Double.parseDouble.
         */
        @Override  
        public Double deserialize(JsonParser p, DeserializationContext ctxt) 
                throws IOException, JsonProcessingException {  
            String _value = p.getText();
            if (_value.equals("nan"))
                return Double.NaN;
            if (_value.equals("inf"))
                return Double.POSITIVE_INFINITY;
            return Double.parseDouble(p.getText());
        }  
    }  

    // Keys must match the JSON property names
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class AttribInfo {
        /**
         * Each numeric field uses DoubleDeserializer. A field that is absent from the JSON keeps
         * its default of 0.0.
         */
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double stdv;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double mean;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double skew;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double estimated_cardinality;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double sum;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double variance;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double max;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double min;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double kurtosis;
        @JsonDeserialize(using = DoubleDeserializer.class) 
        public double count;
        /**
         * Not set by the statistics constructor, so it stays null there; GradientCache maps a null
         * or empty name to HSB.
         */
        public String  colormap;
        
        public AttribInfo() {}
        
        /**
         * Each value is unboxed from Double, so a missing key throws NullPointerException.
         * generateStats requests exactly these ten names.
         */
        public AttribInfo(Map<String,Double> _stats) {
            this.count   = _stats.get("count");
            this.mean    = _stats.get("mean");
            this.stdv    = _stats.get("stdv");
            this.variance = _stats.get("variance");
            this.skew    = _stats.get("skew");
            this.kurtosis = _stats.get("kurtosis");
            this.sum     = _stats.get("sum");
            
            this.min     = _stats.get("min");
            this.max     = _stats.get("max");
            this.estimated_cardinality = _stats.get("estimated_cardinality");
        }
        
        
        public String toString() {
            return String.format("range=[%.6f,%.6f] stdv=%.6f mean=%6f skew=%6f cmap=%s",
                    this.min, this.max, this.stdv, this.mean, this.skew,
                    this.colormap);
        }
    };
   
    
    // =================================
    // Static Members
    // =================================
    
    private final static Logger LOG = LoggerFactory.getLogger(AttributeMetadata.class);
    
    
    // =================================
    // Members
    // =================================

    private final Map<String, AttribInfo> _attribMap;
    
    
    // =================================
    // Constructors
    // =================================
    
    protected AttributeMetadata(GPUdb _dbc, String _table) throws Exception {
        // The map is filled once here and is not changed afterwards, so the logged contents match
        // what getColorFactory uses.
        this._attribMap = readMetadata(_dbc, _table);
        logAttributes();
    }

    
    // =================================
    // Public Methods
    // =================================
    
    public GradientFactory getColorFactory(String _attribName) throws Exception {
        // Columns absent from column_info have no entry, so they fail here instead of getting a
        // default gradient.
        AttribInfo _attribs = _attribMap.get(_attribName);
        if (_attribs == null)
            throw new Exception("No metadata found for attribute: " + _attribName);
        
        // GradientCache shares one factory per colormap name, so each caller gets its own copy to
        // normalize, and attributes that share a colormap keep their own statistics.
        GradientFactory _result = GradientCache.getInstance()
                .lookupColorFactory(_attribs.colormap).copy();
        
        // Applied to the copy only, so the shared cached factory keeps scale 1 and offset 0.
        _result.setNormalize(_attribs.mean, _attribs.stdv, _attribs.skew);
        return _result;
    }
    
    // =================================
    // Private Methods
    // =================================
    
    private void logAttributes() {
        for (Map.Entry<String, AttribInfo> _colInfo : _attribMap.entrySet()) {
            String _columnName = _colInfo.getKey();
            AttribInfo _infoMap = _colInfo.getValue();
            LOG.debug("Attribute[{}] {}", _columnName, _infoMap.toString());
        }    
    }
    
    private static Map<String, AttribInfo> readMetadata(GPUdb _dbc, 
            String _tableName) throws Exception {
        // Requests metadata for just this table, so the response holds a single map and index 0 is
        // that table's.
        LOG.info("Loading metadata for <{}>", _tableName);
        List<String> _tables = Lists.newArrayList(_tableName);
        ShowTableMetadataResponse _response = _dbc.showTableMetadata(_tables, null);
        
        Map<String,String> _metadataMap = _response.getMetadataMaps().get(0);
        String _colJson = _metadataMap.get("column_info");
        if (_colJson == null)
            throw new Exception("Table is missing column_info: " + _tableName);
 
        // String format:
        //  {"speed": { "mean":14.1859, "colormap": "HSB" },
        //   "fuel" : { "mean":43423,   "colormap": "SpectralBrew" } ... }

        ObjectMapper _mapper = new ObjectMapper();
        // Unknown JSON keys in each column object are ignored because of the annotation on
        // AttribInfo; invalid JSON makes readValue throw.
        return _mapper.readValue(_colJson, new TypeReference<Map<String,AttribInfo>>(){});
    }
    
    /**
     * Set the complete metadata for the table.
     */
    public static void setMetadata(GPUdb _dbc, String _tableName, Map<String,AttribInfo> _attribMap) 
            throws GPUdbException, JsonProcessingException {
        ObjectMapper _mapper = new ObjectMapper();
        // Public fields are serialized by name, so the written keys match what readMetadata parses
        // back.
        String _attribJson = _mapper.writeValueAsString(_attribMap);
        LOG.info("Attrib JSON: {}", _attribJson);
        
        // Structured format for metadata
        Map<String, String> _metaData = new HashMap<>();
        // Only column_info is put in the request, and it replaces the whole stored map for every
        // column at once.
        _metaData.put("column_info", _attribJson);

        AlterTableMetadataRequest _request = new AlterTableMetadataRequest();
        _request.setMetadataMap(_metaData);
        _request.setTableNames(Lists.newArrayList(_tableName));

        _dbc.alterTableMetadata(_request);
    }
    
    public static AttribInfo generateStats(GPUdb _dbc, String _tableName, String _column) throws GPUdbException {
        String[] _statTypes = { "count", "mean", "stdv", "variance", "skew",
                "kurtosis", "sum", "min", "max", "estimated_cardinality" };
        AggregateStatisticsRequest _request = new AggregateStatisticsRequest();
        _request.setTableName(_tableName);
        _request.setColumnName(_column);
        // The statistic names go as one comma-separated string. The response map is keyed by the
        // same names, and the AttribInfo constructor reads them back.
        _request.setStats(String.join(",", _statTypes));
        AggregateStatisticsResponse _resp = _dbc.aggregateStatistics(_request);
        
        Map<String, Double> _stats = _resp.getStats();
        return new AttribInfo(_stats);
    }

}
