/*
 * Holds a lot's name, item, configuration map and wafer set, and only the wafers can be replaced
 * after construction.
 */
package com.quariro.dto;

import java.util.Map;
import java.util.Set;

public class LotVO {
    private final String name;
    private final String item;
    /**
     * Some tests pass null here, and the templatemap entry names the template lot.
     */
    private final Map<String, Object> config;
    private Set<WaferVO> wafers;

    public LotVO(String name, String item, Map<String, Object> config, Set<WaferVO> wafers) {
        this.name = name;
        this.item = item;
        this.config = config;
        this.wafers = wafers;
    }

    public String getName() {
        return name;
    }

    public String getItem() {
        return item;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public Set<WaferVO> getWafers() {
        return wafers;
    }

    /**
     * Returns this lot, so LotUtils.eachWafer can return it directly after swapping in the new
     * set.
     */
    public LotVO setWafers(Set<WaferVO> wafers) {
        this.wafers = wafers;
        return this;
    }

    @Override
    public String toString() {
        return "LotVO{" +
                " name='" + name + '\'' +
                ", item='" + item + '\'' +
                ", wafers=" + wafers +
                '}';
    }
}
