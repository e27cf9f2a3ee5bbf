/*
 * Describes one map attached to a wafer: in the tests, name is the map's WMD location and wmdsKey
 * is the key WafermapDataStore.put returned for its bytes.
 */
package com.quariro.dto;

import java.util.Map;

public class WafermapVO {
    /**
     * Boxed, so it can be null.
     */
    private final Long id;
    private final String name;
    private final String wmdsKey;
    private final Map<String, Double> values;

    public WafermapVO(Long id, String name, String wmdsKey, Map<String, Double> values) {
        this.id = id;
        this.name = name;
        this.wmdsKey = wmdsKey;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String getWmdsKey() {
        return wmdsKey;
    }

    @Override
    public String toString() {
        return "WafermapVO{" +
                " id=" + id +
                ", name='" + name + '\'' +
                ", wmdsKey='" + wmdsKey + '\'' +
                ", values=" + values +
                '}';
    }
}
