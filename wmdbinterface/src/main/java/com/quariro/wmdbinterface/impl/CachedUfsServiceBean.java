/*
 * Puts an Ehcache lookup, keyed by the wafermap location string, in front of UfsServiceBean's
 * download of each wafermap. A hit returns the cached bytes, and a miss downloads through the
 * parent and stores the result. Each constructor mirrors a parent constructor and then takes the
 * cache named WMDB_CACHE from the given CacheManager.
 */
package com.quariro.wmdbinterface.impl;

import com.quariro.wmdbinterface.lib.WmcGet;

import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class CachedUfsServiceBean extends UfsServiceBean {
	public static final String WMDB_CACHE = "wafermapCache";
	
	private static final Logger log = Logger.getLogger(CachedUfsServiceBean.class);
	
	private final Cache cache;

	/**
	 * Fails with IllegalArgumentException when the manager has no cache of that name, so a missing
	 * cache is caught at construction rather than on the first lookup.
	 */
	private static Cache initCache(CacheManager cacheManager) {
	    Cache cache = cacheManager.getCache(WMDB_CACHE);
		Validate.notNull(cache, "The cache can't be null.");
    	return cache;
	}

	/**
	 * The implicit parent constructor starts with an empty mutable set; locations must be added
	 * later through addUfsServiceLocation.
	 */
	public CachedUfsServiceBean(CacheManager cacheManager) {
		this.cache = initCache(cacheManager);
	}

    public CachedUfsServiceBean(Set<UfsServiceLocation> serviceLocations, CacheManager cacheManager) {
    	super(serviceLocations);
    	this.cache = initCache(cacheManager);
    }

    public CachedUfsServiceBean(String properties, CacheManager cacheManager) {
    	super(properties);
    	this.cache = initCache(cacheManager);
    }
    
	@Override
	protected byte[] locationToWafermap(WmcGet wmcGet, String location) {
		log.debug("Trying to download wafermap from the cache.");
        Element el = cache.get(location);
        if (el != null) {
        	if (log.isDebugEnabled()) { 
        		log.debug(String.format("Found an entry for location %s in the cache.", location));
        	}
        	return (byte[]) el.getValue();
        }
        if (log.isDebugEnabled()) {
        	log.debug(String.format("Didn't find entry for %s in the cache.  Adding it.", location));
        }
        // Only misses reach the parent, and a WafermapServiceException from a failed download
        // propagates before put, so failures are never cached.
        byte[] wmap = super.locationToWafermap(wmcGet, location);
        cache.put(new Element(location, wmap));
        return wmap;
	}
}
