/*
 * Links the UFS lookup to the wafermap datastore: wafermaps fetched as bytes by lot name and wafer
 * id are put into the datastore, and only the keys it returns are handed back or attached to
 * wafers. findWafermaps and findWafermapsIgnoreEmpty share findAllWafermaps, which maps the lot
 * name to its mother lot, runs one task per wafer with positive pass dies on a 25-thread pool and
 * then waits for all of them. The template and predicate lookups pick the newest map by the date
 * ThWafermap reads from it.
 */
package com.quariro.wmdbinterface.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.Futures;
import com.quariro.datastore.wafermap.WafermapDataStore;
import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.expression.Expression;
import com.quariro.lotnormalization.LotNormalization;
import com.quariro.th01.ThWafermap;
import com.quariro.wmdbinterface.WafermapDbService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;
import org.springframework.util.Assert;

public class WafermapDbServiceImpl implements WafermapDbService {  
    private static final Logger log = Logger.getLogger(WafermapDbServiceImpl.class);
    /**
     * Orders raw maps by the date ThWafermap parses from them; a map that can't be parsed throws
     * AssertionError, which aborts the whole comparison rather than skipping that map.
     */
    private static final Function<byte[], Comparable> BY_DATE = new Function<byte[], Comparable>() {
        @Override
        public Comparable apply(final byte[] wafermap) {
            try {
            	return ThWafermap.create(wafermap).getDate();
            } catch (Exception e) {
                throw new AssertionError("Exception while creating a TH01 wafermap from what i got from the wmdb interface: " + e); 
            }
        }
    };

	private final UfsService ufsService;
	private final WafermapDataStore wmds;
	private final ExecutorService executorService;
	private final LotNormalization lotNormalization;
	
	public WafermapDbServiceImpl(UfsService ufsService, WafermapDataStore wmds, LotNormalization lotNormalization) {
		this.wmds = wmds;
		this.ufsService = ufsService;
		this.lotNormalization = lotNormalization;
		// A 25-thread pool of its own, separate from any pool inside ufsService; the wafer tasks
		// run here and each one calls into the UFS service.
		executorService = Executors.newFixedThreadPool(25);
	}
    
    @Override
    @Profiled(tag = "wafermapDbService#findWafermaps")
	public LotVO findWafermaps(LotVO lot) throws Exception {
		return findAllWafermaps(lot, false);
	}
    
    @Override
    @Profiled(tag = "wafermapDbService#findWafermapsIgnoreEmpty")
    public LotVO findWafermapsIgnoreEmpty(LotVO lot) throws Exception {
    	return findAllWafermaps(lot, true);
    }
    
    @Override
    @Profiled(tag = "wafermapDbService#findTemplate")
    public String findTemplate(LotVO lot) {
        log.info("Attaching template wafermap to lot.");
        Assert.notNull(lot, "The lot can't be null.");
        Assert.notNull(lot.getConfig(), "The lot config can't be null.");
        // The value is then cast to String, so a templatemap that is not a string fails with
        // ClassCastException after these checks pass.
        Assert.notNull(lot.getConfig().get("templatemap"), "The templatemap property needs to be defined.");
        String templatename = (String) lot.getConfig().get("templatemap");
        // In this method, template maps are always looked up with wafer id 1.
        Map<String, byte[]> maps = ufsService.findByLotnameAndWaferid(templatename, 1);
        // With UfsServiceBean an empty result has already raised NoMapFoundException; this check
        // covers implementations that return an empty map instead.
        Assert.notEmpty(maps, "No wafermaps found for template " + templatename);
        // Only the newest map is put into the datastore, and its key is returned; older maps are
        // not stored.
        return wmds.put(newestWafermap(maps.values()));
    }
    
    @Override
    @Profiled
    public String findTemplate(String template, int waferid) {
    	log.info("Finding template wafermap for templatename and waferid.");
    	Assert.notNull(template, "The templatename can't be null.");
    	Map<String, byte[]> maps = ufsService.findByLotnameAndWaferid(template, waferid);
    	Assert.notEmpty(maps, "No wafermaps found for template " + template);
    	return wmds.put(newestWafermap(maps.values()));
    }

    @Override
    @Profiled
    public byte[] findNewestWafermapWithPredicate(String lotname, int wafernumber, final Expression<Boolean> predicate) {
    	// A NoMapFoundException from the lookup propagates unchanged, since this method has no
    	// ignore-empty option.
    	Map<String, byte[]> maps = ufsService.findByLotnameAndWaferid(lotname, wafernumber);
    	// Iterables.filter is lazy, so the predicate and the ThWafermap parsing run again each
    	// time filteredMaps is iterated: once for the check below and again inside newestWafermap.
    	Iterable<byte[]> filteredMaps = Iterables.filter(maps.values(), new Predicate<byte[]>() {
    		@Override
    		public boolean apply(byte[] map) {
    			return predicate.evaluate(ThWafermap.create(map));
    		}
    	});
    	// Stops at the first match; an empty result fails here with IllegalArgumentException
    	// before max is asked for the maximum of nothing.
    	Assert.isTrue(filteredMaps.iterator().hasNext(), "No wafermap(s) found for the given predicate.");
    	return newestWafermap(filteredMaps);
    }
    
    private byte[] newestWafermap(Iterable<byte[]> maps) {
    	// Returns the map with the latest date; when several maps share that date, Ordering.max
    	// returns the first of them.
    	return Ordering.natural().onResultOf(BY_DATE).max(maps);
    }
 
    private LotVO findAllWafermaps(LotVO lot, final boolean ignoreException) throws Exception {
		log.info("Attaching wafermaps to lot.");
        // A set of futures, so results come back in no fixed order, and the lot's wafers are
        // replaced by an unordered set.
        Set<Future<WaferVO>> futures = new HashSet<Future<WaferVO>>(25);
        for (final WaferVO wafer : lot.getWafers()) {
            // Wafers with zero or negative pass dies skip the download and are returned unchanged
            // through an already completed future.
            if(wafer.getPassdies() > 0) {
                futures.add(executorService.submit(new Callable<WaferVO>() {
                    @Override public WaferVO call() {
                    	Assert.notNull(lot);
                    	Assert.notNull(wafer);
                    	Assert.notNull(wafer.getWafermaps());
                        // Copies the wafer's existing wafermaps so the new ones are added next to
                        // them; the copy is then set back on the wafer.
                        final Set<WafermapVO> wafermaps = new HashSet<WafermapVO>(wafer.getWafermaps());
                        // Maps are fetched under the mother lot name from lotNormalization, not
                        // under the lot's own name.
                        String lotname = lotNormalization.motherlotname(lot.getName());
                        downloadWafermaps(lotname, wafer.getWafernumber(), new Function<WmdbResult, WmdbResult>() {
                            @Override
                            public WmdbResult apply(WmdbResult res) {
                                // Each downloaded map becomes a WafermapVO with the UFS location
                                // as name, the datastore key, a null first argument and an empty
                                // value map.
                                wafermaps.add(new WafermapVO(null, res.name, res.wmdsKey, Collections.<String, Double>emptyMap()));
                                return res;
                            }
                        }, ignoreException);
                        return wafer.setWafermaps(wafermaps);
                    }
                }));
            } else {
                futures.add(Futures.immediateFuture(wafer));
            }
        }
        
        Set<WaferVO> wafersWithWafermaps = new HashSet<WaferVO>(25);
        for(Future<WaferVO> future: futures) {
            // Blocks until each wafer task is done; the first failed task met in set order aborts
            // the call with ExecutionException, and the other tasks are not cancelled.
            wafersWithWafermaps.add(future.get());
        }
        return lot.setWafers(wafersWithWafermaps);
    }
    
    private void downloadWafermaps(String lotname, int waferid, Function<WmdbResult, WmdbResult> function, boolean ignoreEmpty) {
        long before = System.currentTimeMillis();
        // Stays empty when a NoMapFoundException is ignored, so the wafer simply gains no maps.
        Map<String, byte[]> maps = Collections.emptyMap();
        try {
        	maps = ufsService.findByLotnameAndWaferid(lotname, waferid);
        } catch (NoMapFoundException e) {
       		// Only NoMapFoundException can be ignored; any other failure always propagates.
       		if (!ignoreEmpty) {
       			throw e;
       		} else {
       			log.warn("Ignoring no map found exception: " + e);
       		}
        }
        if (log.isDebugEnabled()) { 
            long delta = System.currentTimeMillis() - before;
            log.debug(String.format("Downloaded all wafermaps for wafer %s in %d ms", lotname + "-" + waferid, delta));
        }
        for (Map.Entry<String, byte[]> entry : maps.entrySet()) {
            // Each downloaded map is stored, and the callback receives its UFS location together
            // with the new datastore key.
            String key = wmds.put(entry.getValue());
            function.apply(new WmdbResult(entry.getKey(), key));
        }
    }

    /**
     * Immutable pair of UFS location and datastore key passed to the download callback; equality
     * covers both fields and allows nulls.
     */
    private final static class WmdbResult {
        public final String name;
        public final String wmdsKey;

        public WmdbResult(String name, String wmdsKey) {
            this.name = name;
            this.wmdsKey = wmdsKey;
        }

        @Override
		public boolean equals(Object o) {
			if (this == o) { return true; }
			if (!(o instanceof WmdbResult)) { return false; }
			WmdbResult that = (WmdbResult) o;
			if (name != null ? !name.equals(that.name) : that.name != null) { return false; }
			if (wmdsKey != null ? !wmdsKey.equals(that.wmdsKey) : that.wmdsKey != null) { return false; }
			return true;
		}

		@Override
		public int hashCode() {
			int result = (name != null ? name.hashCode() : 0);
			result = 31 * result + ((wmdsKey != null) ? wmdsKey.hashCode() : 0);
			return result;
		}
    }
}
