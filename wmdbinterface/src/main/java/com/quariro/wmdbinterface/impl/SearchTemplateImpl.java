/*
 * Looks up the template wafermap for a lot's item once, using wafer id 1, and tags each of the
 * lot's wafers with the returned datastore key under STACK_WAFERMAP. Because the lookup runs
 * before the wafers are visited, all wafers share one key.
 */
package com.quariro.wmdbinterface.impl;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.utils.LotUtils;
import com.quariro.wmdbinterface.SearchTemplate;
import com.quariro.wmdbinterface.WafermapDbService;

import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;

public class SearchTemplateImpl implements SearchTemplate {
    private static final Logger log = Logger.getLogger(SearchTemplateImpl.class);
    
	private final WafermapDbService wmds;
	
	public SearchTemplateImpl(WafermapDbService wmds) {
		this.wmds = wmds;
	}
	
    @Override
    @Profiled
    public LotVO findTemplateForItem(LotVO l) throws Exception {
        log.info("Finding template for item.");
        if (log.isDebugEnabled()) {
        	log.debug(String.format("Finding template for item %s for lot %s", l.getItem(), l));
        }
        // Runs before the loop, so any failure from the lookup aborts the call before a wafer is
        // changed.
        final String template = wmds.findTemplate(l.getItem(), 1);
        return LotUtils.eachWafer(l, new LotUtils.WaferFunction() {
            @Override
            public WaferVO apply(LotVO lot, WaferVO wafer) throws Exception {
                return wafer.addProperty(STACK_WAFERMAP, template);
            }
        });
    }
}
