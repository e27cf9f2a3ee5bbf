package com.quariro.dto.utils;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;

import java.util.HashSet;
import java.util.Set;

public final class LotUtils {
    public interface WaferFunction {
        WaferVO apply(LotVO lot, WaferVO wafer) throws Exception;
    }

    private LotUtils() {
    }

    /**
     * Applies the function to every wafer of the lot.
     * @return the lot, holding the wafers that the function returned
     */
    public static LotVO eachWafer(LotVO lot, WaferFunction function) throws Exception {
        // A new set, so if the function returns one wafer twice the lot ends with fewer wafers. An
        // exception stops the loop before setWafers, leaving the lot's set unchanged.
        Set<WaferVO> wafers = new HashSet<WaferVO>();
        for (WaferVO wafer : lot.getWafers()) {
            wafers.add(function.apply(lot, wafer));
        }
        return lot.setWafers(wafers);
    }
}
