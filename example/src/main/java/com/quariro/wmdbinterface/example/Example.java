package com.quariro.wmdbinterface.example;

import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.lotnormalization.LotNormalization;
import com.quariro.wmdbinterface.WafermapDbService;
import com.quariro.wmdbinterface.impl.CachedUfsServiceBean;
import com.quariro.wmdbinterface.impl.SearchTemplateImpl;
import com.quariro.wmdbinterface.impl.WafermapDbServiceImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;

/**
 * A caller of the library: attaches the wafer maps and the item's template map to a lot.
 * Arguments: LOCATIONS LOT ITEM WAFER:PASSDIES ..., LOCATIONS as UfsServiceBean takes them (searchhost:port,gethost:port;...).
 */
public class Example {
    /**
     * Wafer arguments start at index 3, each as WAFER:PASSDIES, so "3:120" gives wafer 3 with 120
     * pass dies. A part that is not a number throws NumberFormatException, and a missing colon
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        // The caller's own store: the maps in memory, under a new key each.
        final Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();
        WafermapDataStore wafermapDataStore = new WafermapDataStore() {
            @Override
            public String put(byte[] wafermap) {
                // A fresh key on every call, so storing the same bytes twice gives two entries.
                String key = UUID.randomUUID().toString();
                store.put(key, wafermap);
                return key;
            }
        };
        // The caller's own normalization: a split lot (LOT.01) is searched under its mother lot (LOT).
        LotNormalization lotNormalization = new LotNormalization() {
            @Override
            public String motherlotname(String lotname) {
                int split = lotname.indexOf('.');
                // The name is cut at the first dot, so "LOT.01.A" gives "LOT".
                return split < 0 ? lotname : lotname.substring(0, split);
            }
        };
        WafermapDbService wmds = new WafermapDbServiceImpl(new CachedUfsServiceBean(args[0], CacheManager.create()),
                wafermapDataStore, lotNormalization);

        Set<WaferVO> wafers = new HashSet<WaferVO>();
        for (int i = 3; i < args.length; i++) {
            String[] wafer = args[i].split(":");
            wafers.add(new WaferVO(Integer.parseInt(wafer[0]), Integer.parseInt(wafer[1])));
        }
        // findTemplate(LotVO) reads the template name from the "templatemap" entry, which here is
        // the item.
        LotVO lot = new LotVO(args[1], args[2], Collections.<String, Object>singletonMap("templatemap", args[2]), wafers);

        System.out.println("Wafer maps: " + wmds.findWafermaps(lot));
        System.out.println("Template:   " + new SearchTemplateImpl(wmds).findTemplateForItem(lot));
        // The services' thread pools would keep the JVM alive.
        System.exit(0);
    }
}
