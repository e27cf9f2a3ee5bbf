/*
 * Tests the two WMD socket clients against a local WmdServer serving a temporary folder. WmcSearch
 * must list only the map locations of the lot and wafer asked for, and WmcGet must return a file's
 * bytes unchanged.
 */
package com.quariro.wmdbinterface.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quariro.stubs.WmdServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WmcTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WmdServer wmd;

    @Before
    public void startWmd() throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through getPort.
        wmd = new WmdServer(0, folder.getRoot());
    }

    @After
    public void stopWmd() throws IOException {
        wmd.close();
    }

    /**
     * Creates the lot and wafer folders first, because the server finds files by these paths
     * relative to its root.
     */
    private byte[] write(String location, byte[] map) throws IOException {
        File file = new File(folder.getRoot(), location);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), map);
        return map;
    }

    @Test
    public void searchMapsForLotReturnsTheLocationsOfThatLotAndWafer() throws IOException {
        byte[] map = "DATE 20260101000000\n".getBytes("US-ASCII");
        write("LOT1/1/a.th01", map);
        write("LOT1/1/b.th01", map);
        write("LOT1/2/c.th01", map);
        // c sits under wafer 2 and d under LOT2, so neither may appear in the result.
        write("LOT2/1/d.th01", map);

        assertEquals(new HashSet<String>(Arrays.asList("LOT1/1/a.th01", "LOT1/1/b.th01")),
                new HashSet<String>(new WmcSearch("localhost", wmd.getPort()).searchMapsForLot("LOT1", 1)));
    }

    @Test
    public void getWaferMapReturnsTheFileUnchanged() throws IOException {
        // 70000 bytes is more than a 16-bit length can hold, and (byte) i cycles through all 256
        // values (128 becomes -128, 256 becomes 0), so any lost or changed byte fails the check.
        byte[] map = new byte[70000];
        for (int i = 0; i < map.length; i++) {
            map[i] = (byte) i;
        }
        write("LOT1/1/a.th01", map);

        assertArrayEquals(map, new WmcGet("localhost", wmd.getPort()).getWaferMap("LOT1/1/a.th01"));
    }
}
