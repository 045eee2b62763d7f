// Stand-in for the Talrotix client, backed by an embedded H2 database (see README.md).
package com.gpudb.protocol;

import java.util.Map;

public class AggregateStatisticsResponse {
    private final Map<String, Double> _stats;

    public AggregateStatisticsResponse(Map<String, Double> _stats) { this._stats = _stats; }
    public Map<String, Double> getStats() { return _stats; }
}
