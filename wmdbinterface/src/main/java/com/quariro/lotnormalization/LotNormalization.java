package com.quariro.lotnormalization;

public interface LotNormalization {
    /**
     * @return the name of the mother lot that the lot was split from
     */
    String motherlotname(String lotname);
}
