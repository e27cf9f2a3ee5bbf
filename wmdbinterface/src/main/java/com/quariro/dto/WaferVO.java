/*
 * Holds a wafer's number and pass-die count, together with the wafer maps and string properties
 * that the services attach to it.
 */
package com.quariro.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The class has no equals or hashCode, so sets of wafers compare by identity, and the tests'
 * contains checks prove that the same objects come back.
 */
public class WaferVO {
    private final int wafernumber;
    private final int passdies;
    /**
     * Starts as an empty set, so a wafer that is given no maps reads an empty set rather than
     * null.
     */
    private Set<WafermapVO> wafermaps = new HashSet<WafermapVO>();
    private final Map<String, String> properties = new HashMap<String, String>();

    public WaferVO(int wafernumber, int passdies) {
        this.wafernumber = wafernumber;
        this.passdies = passdies;
    }

    public int getWafernumber() {
        return wafernumber;
    }

    public int getPassdies() {
        return passdies;
    }

    public Set<WafermapVO> getWafermaps() {
        return wafermaps;
    }

    public WaferVO setWafermaps(Set<WafermapVO> wafermaps) {
        this.wafermaps = wafermaps;
        return this;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Returns this for chaining, and the template search's stored key is read back from these
     * properties.
     */
    public WaferVO addProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return "WaferVO{" +
                " wafernumber=" + wafernumber +
                ", passdies=" + passdies +
                ", wafermaps=" + wafermaps +
                ", properties=" + properties +
                '}';
    }
}
