/*
 * Checks that SearchTemplateImpl gives each wafer of a lot a stored copy of the newest map found
 * under the lot's item. It runs through a WafermapDbServiceImpl on a local server with an
 * in-memory store.
 */
package com.quariro.wmdbinterface.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.wmdbinterface.SearchTemplate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;

public class SearchTemplateImplTest {
    @Rule
    public WmdRule wmd = new WmdRule();

    @Test
    public void findTemplateForItemGivesEveryWaferTheItemsNewestTemplate() throws Exception {
        wmd.map("ITEM/1/old.th01", "20250101000000");
        // The newer of wafer 1's two maps under ITEM is the one every wafer must get.
        byte[] newest = wmd.map("ITEM/1/new.th01", "20260101000000");
        WafermapDbServiceImplTest.MemoryStore store = new WafermapDbServiceImplTest.MemoryStore();
        SearchTemplate search = new SearchTemplateImpl(new WafermapDbServiceImpl(new UfsServiceBean(wmd.location()), store, null));
        LotVO lot = new LotVO("LOT", "ITEM", Collections.<String, Object>emptyMap(),
                new HashSet<WaferVO>(Arrays.asList(new WaferVO(1, 10), new WaferVO(2, 0))));

        lot = search.findTemplateForItem(lot);

        assertEquals(2, lot.getWafers().size());
        for (WaferVO wafer : lot.getWafers()) {
            assertArrayEquals(newest, store.maps.get(wafer.getProperties().get(SearchTemplate.STACK_WAFERMAP)));
        }
    }
}
