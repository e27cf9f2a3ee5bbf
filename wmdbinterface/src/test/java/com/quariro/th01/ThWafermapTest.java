/*
 * Checks that ThWafermap.create refuses a map whose lines include no DATE line.
 */
package com.quariro.th01;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ThWafermapTest {
    @Test(expected = IllegalArgumentException.class)
    public void createRefusesAMapWithoutDate() {
        ThWafermap.create("TH01\nLOT X\n".getBytes(StandardCharsets.US_ASCII));
    }
}
