/*
 * Looks up a lot and wafer id at each configured service location, each location handled by a task
 * on a 30-thread pool. A task asks the location's search host for wafermap locations, downloads
 * each one from its get host, and returns a location-to-bytes map. Results are merged into one
 * map, where a location repeated across services keeps the value from the later task, and an empty
 * merge becomes NoMapFoundException. Locations come from a given set, a parsed configuration
 * string or addUfsServiceLocation, and that set is shared mutable state read on every lookup.
 * CachedUfsServiceBean overrides the protected download method to add caching.
 */
package com.quariro.wmdbinterface.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.quariro.wmdbinterface.lib.WmcGet;
import com.quariro.wmdbinterface.lib.WmcSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.perf4j.aop.Profiled;
import org.springframework.util.Assert;

public class UfsServiceBean implements UfsService {

    private static final Log LOG = LogFactory.getLog(UfsServiceBean.class);
    /**
     * Must match the whole string; group 1 is the host and group 2 the decimal port, and the
     * greedy host group runs to the last colon, so "h:x:80" gives host "h:x" and port 80.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("(.+):(\\d+)");

    /**
     * Thirty threads shared by all lookups on this bean; extra tasks wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(30);
    /**
     * The set given to the constructor is stored as it is, not copied, so later changes to it
     * affect every following lookup.
     */
    protected final Set<UfsServiceLocation> serviceLocations;
    
    public Set<UfsServiceLocation> getServiceLocations() {
        return serviceLocations;
    }
    
    public UfsServiceBean() {
    	this(new HashSet<UfsServiceLocation>());
    }
    
    public UfsServiceBean(Set<UfsServiceLocation> serviceLocations) {
        this.serviceLocations = serviceLocations;
    }
    
    /**
     * Parses definitions separated by ';', each a "search,get" pair of host:port entries; for
     * example "a:1,b:2;c:3,d:4" yields two locations, with search a:1 and get b:2 for the first.
     */
    public UfsServiceBean(String properties) {
        ImmutableSet.Builder<UfsServiceLocation> locations = new ImmutableSet.Builder<UfsServiceLocation>();
        String[] definitions = properties.split(";");
        for (String definition : definitions ) {
            String[] services = definition.split(",");
            // A definition with a missing or extra comma fails here with IllegalArgumentException;
            // an empty properties string splits into one empty definition and fails too.
            Assert.isTrue(services.length == 2, "Need exactly 2 services to be configured for every definition.");
            Matcher searchMatcher = HOST_PATTERN.matcher(services[0]);
            Matcher getMatcher = HOST_PATTERN.matcher(services[1]);
            Assert.isTrue(searchMatcher.matches() && getMatcher.matches(), "Each host needs to match the format hostname:port.  Where hostname can be any allowed character,  and port is a decimal." + services[0]);
            locations.add(new UfsServiceLocation(searchMatcher.group(1), Integer.parseInt(searchMatcher.group(2)),
            		getMatcher.group(1), Integer.parseInt(getMatcher.group(2))));
        }
        // Copied into a HashSet so addUfsServiceLocation can still add to it; the builder has
        // already dropped duplicate definitions by equals.
        this.serviceLocations = new HashSet<UfsServiceLocation>(locations.build());
    }
    
    @Override
    @Profiled(tag = "ufsServiceBean#findByLotnameAndWaferid")
    public Map<String, byte[]> findByLotnameAndWaferid(final String lotname, final int waferid) {
        LOG.info(String.format("Finding wafermaps by lotname and waferid for lot %s and waferid %d.", lotname, waferid));
        Map<String, byte[]> wafermaps = new HashMap<String, byte[]>();

        Iterable<Future<Map<String, byte[]>>> futures = Iterables.transform(serviceLocations, new Function<UfsServiceLocation, Future<Map<String, byte[]>>>() {
			@Override
			public Future<Map<String, byte[]>> apply(final UfsServiceLocation location) {
				return executorService.submit(new Callable<Map<String, byte[]>>() {
					public Map<String, byte[]> call( ) throws Exception {
		                // Fresh search and get clients are built for each task through the
		                // overridable factory methods.
		                WmcSearch wmcSearch = createWmcSearch(location);
		                WmcGet wmcGet = createWmcGet(location);
						try {
							Date before = new Date();
							List<String> wafermapLocations = wmcSearch.searchMapsForLot(lotname, waferid);
							if (LOG.isDebugEnabled()) {
								Date after = new Date();
								long diff = after.getTime() - before.getTime();
								LOG.debug(String.format("Got the wafermap locations %s from location %s in %d msec", wafermapLocations, location, diff));
							}
							List<byte[]> wmaps = new ArrayList<byte[]>();
							// A failed download escapes as WafermapServiceException, which is not
							// an IOException, so it fails this task's future instead of being
							// caught below.
							for (String l : wafermapLocations) {
					            wmaps.add(locationToWafermap(wmcGet, l));
					        }
							return poorMansZip(wafermapLocations, wmaps);
						} catch (IOException e) {
							LOG.error("IOException while getting wafermaps.",  e);
							return Collections.emptyMap();
						}
					}
				});
			}
		});
        // Iterating the lazy Iterables.transform is what submits each task, and get() waits for
        // that task before the loop submits the next, so locations are queried one after another
        // in set order.
        for (Future<Map<String, byte[]>> future : futures){
        	try {
				Map<String, byte[]> maps = future.get();
				wafermaps.putAll(maps);
			} catch (Exception e) {
				// Any task failure or interruption is rethrown unchecked with its cause, and the
				// maps gathered so far are discarded.
				throw new RuntimeException(e);
			}
        }
        // An empty result, including the case where no locations are configured, becomes
        // NoMapFoundException rather than an empty map.
        if (wafermaps.size() == 0) {
        	LOG.warn(String.format("No wafermap found for %s-%s", lotname, waferid));
        	throw new NoMapFoundException(String.format("No wafermap found for %s-%s", lotname, waferid));
        }
        return wafermaps;
    }

    /**
     * Pairs keys and values by position and stops at the shorter input; keys [a,b,c] with values
     * [x,y] give {a=x, b=y}, and a repeated key keeps its last value.
     */
    protected final static Map<String, byte[]> poorMansZip(Iterable<String> k, Iterable<byte[]> v) {
    	Map<String, byte[]> zipped = new HashMap<String, byte[]>();
    	Iterator<String> keys = k.iterator();
    	Iterator<byte[]> values = v.iterator();
    	while (keys.hasNext() && values.hasNext()) {
    		zipped.put(keys.next(), values.next());
    	}
    	return zipped;
    }
    
    /**
     * Wraps the checked IOException in WafermapServiceException so the task needs no try block
     * around each download.
     */
    protected byte[] locationToWafermap(WmcGet wmcGet, String location) {
        try {
            return getWafermap(location, wmcGet);
        } catch (IOException e) {
            throw new WafermapServiceException(e);
        }
    }

    protected byte[] getWafermap(final String location, final WmcGet wmcGet) throws IOException {
        return wmcGet.getWaferMap(location);
    }

    /**
     * Uses the get endpoint of the location; a null port fails here when the Integer is unboxed.
     */
    protected WmcGet createWmcGet(UfsServiceLocation ufsServiceLocation) {
        return createWmcGet(ufsServiceLocation.getHostnameForGet(), ufsServiceLocation.getPortForGet());
    }

    /**
     * Uses the search endpoint of the location; a null port fails here when the Integer is
     * unboxed.
     */
    protected WmcSearch createWmcSearch(UfsServiceLocation ufsServiceLocation) {
        return createWmcSearch(ufsServiceLocation.getHostnameForSearch(), ufsServiceLocation.getPortForSearch());
    }

    @Override
    public void addUfsServiceLocation(UfsServiceLocation ufsServiceLocation) {
        serviceLocations.add(ufsServiceLocation);
    }
    
    protected WmcSearch createWmcSearch(String host, int port) {
    	return new WmcSearch(host, port);
    }
    
    protected WmcGet createWmcGet(String host, int port) {
    	return new WmcGet(host, port);
    }
}
