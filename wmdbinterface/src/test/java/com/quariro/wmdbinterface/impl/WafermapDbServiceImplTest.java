/*
 * Tests WafermapDbServiceImpl against a local WMD server and an in-memory store. It covers finding
 * wafer maps with and without tolerance for empty wafers, finding a template's newest map, and
 * picking the newest map a predicate accepts. Lots are named LOT.01, which CUT_SPLIT maps to LOT,
 * where the maps are written, and stored maps are checked by looking up the returned keys.
 */
package com.quariro.wmdbinterface.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.expression.Expression;
import com.quariro.lotnormalization.LotNormalization;
import com.quariro.th01.ThWafermap;
import com.quariro.wmdbinterface.WafermapDbService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class WafermapDbServiceImplTest {
    /** The caller's store: the maps in memory, under a new key each. */
    static class MemoryStore implements WafermapDataStore {
        final Map<String, byte[]> maps = new ConcurrentHashMap<String, byte[]>();

        @Override
        public String put(byte[] wafermap) {
            // Each put gets a random key, so tests read the bytes back only by the key that the
            // service returned.
            String key = UUID.randomUUID().toString();
            maps.put(key, wafermap);
            return key;
        }
    }

    private static final LotNormalization CUT_SPLIT = new LotNormalization() {
        @Override
        public String motherlotname(String lotname) {
            // Keeps the part before the first dot, so LOT.01 gives LOT; it expects a dot in each
            // name, which lot() ensures.
            return lotname.substring(0, lotname.indexOf('.'));
        }
    };

    @Rule
    public WmdRule wmd = new WmdRule();

    private final MemoryStore store = new MemoryStore();
    private WafermapDbService service;

    @Before
    public void createService() {
        // Runs after the rule has started the server, so wmd.location() already holds its port.
        service = new WafermapDbServiceImpl(new UfsServiceBean(wmd.location()), store, CUT_SPLIT);
    }

    /**
     * config goes into the lot as given, so tests can pass null when no template is asked for.
     */
    private static LotVO lot(Map<String, Object> config, WaferVO... wafers) {
        return new LotVO("LOT.01", "ITEM", config, new HashSet<WaferVO>(Arrays.asList(wafers)));
    }

    @Test
    public void findWafermapsAttachesTheMotherLotsMapsToEachWaferWithPassdies() throws Exception {
        byte[] a = wmd.map("LOT/1/a.th01", "20260101000000");
        byte[] b = wmd.map("LOT/1/b.th01", "20260102000000");
        wmd.map("LOT/2/c.th01", "20260103000000");
        WaferVO withMaps = new WaferVO(1, 10);
        WaferVO withoutPassdies = new WaferVO(2, 0);

        // LOT.01 is searched as LOT, and the wafer with 0 pass dies must stay in the lot but with
        // no maps.
        LotVO lot = service.findWafermaps(lot(null, withMaps, withoutPassdies));

        assertTrue(lot.getWafers().contains(withMaps));
        assertTrue(lot.getWafers().contains(withoutPassdies));
        Map<String, byte[]> stored = new HashMap<String, byte[]>();
        for (WafermapVO map : withMaps.getWafermaps()) {
            stored.put(map.getName(), store.maps.get(map.getWmdsKey()));
        }
        assertEquals(2, stored.size());
        assertArrayEquals(a, stored.get("LOT/1/a.th01"));
        assertArrayEquals(b, stored.get("LOT/1/b.th01"));
        assertTrue(withoutPassdies.getWafermaps().isEmpty());
    }

    @Test
    public void aWaferWithoutMapsFailsFindWafermapsButNotFindWafermapsIgnoreEmpty() throws Exception {
        wmd.map("LOT/1/a.th01", "20260101000000");
        try {
            // Wafer 3 has no map, so the failure arrives as an ExecutionException whose cause is
            // NoMapFoundException.
            service.findWafermaps(lot(null, new WaferVO(1, 10), new WaferVO(3, 10)));
            fail("A wafer without maps must fail findWafermaps.");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof NoMapFoundException);
        }
        // Fresh wafers are used, so the checks below see only what findWafermapsIgnoreEmpty set.
        WaferVO withMaps = new WaferVO(1, 10);
        WaferVO withoutMaps = new WaferVO(3, 10);

        LotVO lot = service.findWafermapsIgnoreEmpty(lot(null, withMaps, withoutMaps));

        assertEquals(2, lot.getWafers().size());
        assertEquals(1, withMaps.getWafermaps().size());
        assertTrue(withoutMaps.getWafermaps().isEmpty());
    }

    @Test
    public void findTemplateStoresTheNewestMapOfTheTemplatesWafer() throws Exception {
        wmd.map("TPL/1/old.th01", "20250101000000");
        byte[] newest = wmd.map("TPL/1/new.th01", "20260101000000");
        byte[] otherWafer = wmd.map("TPL/2/other.th01", "20270101000000");

        // templatemap names the template lot TPL, and the newer of wafer 1's two maps by DATE line
        // must be stored.
        String key = service.findTemplate(lot(Collections.<String, Object>singletonMap("templatemap", "TPL")));

        assertArrayEquals(newest, store.maps.get(key));
        // Asking by lot name and wafer number picks wafer 2's map, which is newer than both of
        // wafer 1's maps but was not chosen above.
        assertArrayEquals(otherWafer, store.maps.get(service.findTemplate("TPL", 2)));
        try {
            // A lot with no templatemap entry must be refused with IllegalArgumentException.
            service.findTemplate(lot(Collections.<String, Object>emptyMap()));
            fail("A lot without a templatemap must be refused.");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void findNewestWafermapWithPredicateTakesTheNewestAcceptedMap() throws Exception {
        wmd.map("LOT/1/a.th01", "20240101000000");
        byte[] newestAccepted = wmd.map("LOT/1/b.th01", "20250101000000");
        wmd.map("LOT/1/c.th01", "20260101000000");
        // Midnight in the default time zone, the zone ThWafermap parses in, so c's DATE equals the
        // cutoff exactly.
        final Date cutoff = new SimpleDateFormat("yyyyMMdd").parse("20260101");
        Expression<Boolean> beforeCutoff = new Expression<Boolean>() {
            @Override
            public Boolean evaluate(Object context) {
                return ((ThWafermap) context).getDate().before(cutoff);
            }
        };

        // a and b are before the cutoff and b is the newer; c equals the cutoff and before is
        // strict, so c is rejected even though it is newest.
        assertArrayEquals(newestAccepted, service.findNewestWafermapWithPredicate("LOT", 1, beforeCutoff));
        try {
            // A predicate that accepts nothing leaves no map, which must end in
            // IllegalArgumentException.
            service.findNewestWafermapWithPredicate("LOT", 1, new Expression<Boolean>() {
                @Override
                public Boolean evaluate(Object context) {
                    return false;
                }
            });
            fail("A predicate that accepts no map must be refused.");
        } catch (IllegalArgumentException expected) {
        }
    }
}
