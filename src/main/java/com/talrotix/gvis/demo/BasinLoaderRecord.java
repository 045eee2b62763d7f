/*
 * Defines one row of the loader table. BasinLoader fills one instance per generated grid point,
 * and RecordObject.createType builds the table type from these annotated fields in their order
 * values.
 */
package com.talrotix.gvis.demo;

import com.gpudb.RecordObject;

public class BasinLoaderRecord extends RecordObject {
    
    /**
     * Level of detail and the two tile hash values together form the shard key, so rows of the
     * same tile share a shard; lod is stored as int8.
     */
    @Column(order = 0,  properties={ "data", "shard_key", "int8" })
    public Integer lod;

    @Column(order = 1, properties={ "data", "shard_key" })
    public Integer hash_x;

    @Column(order = 2, properties={ "data", "shard_key" })
    public Integer hash_y;

    @Column(order = 3, properties={ "data" })
    public Float x;                    // projected x position

    @Column(order = 4, properties={ "data" })
    public Float y;                    // projected y position

    @Column(order = 5, properties={ "data" })
    public Float z;                    // the z position to visualize data at

    @Column(order = 6, properties={ "data" })
    public Integer scan_x;

    @Column(order = 7, properties={ "data" })
    public Integer scan_y;

    /**
     * Stored as int16; BasinLoader writes layers from 1 to 299.
     */
    @Column(order = 8, properties={ "data", "int16" })
    public Integer layer;

    @Column(order = 9, properties={ "data" })
    public Float porosity;             // porosity for underground

    /**
     * Running counter from the loader, unique within one load run.
     */
    @Column(order = 10, properties={ "data" })
    public Integer pointIndex;

    @Override
    public String toString() {
        return "Point3DScan{" + "x=" + x + ", y=" + y + ", z=" + z + ", porosity=" + porosity + ", layer=" + layer + ", pointIndex=" + pointIndex + ", scan_y=" + scan_y + ", scan_x=" + scan_x + '}';
    }
}
