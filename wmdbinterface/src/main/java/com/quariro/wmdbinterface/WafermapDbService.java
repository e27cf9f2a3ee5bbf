package com.quariro.wmdbinterface;

import com.quariro.dto.LotVO;
import com.quariro.expression.Expression;

/**
 * The String-returning template lookups give a key for the wafermap datastore. Only
 * findNewestWafermapWithPredicate returns the raw wafermap bytes, so callers of findTemplate still
 * need a separate fetch.
 */
public interface WafermapDbService {
	/**
	 * Attaches the wafermaps to the wafers of the lot 
	 * @param lot
	 * @return
	 */
    public LotVO findWafermaps(LotVO lot) throws Exception;
    
    /**
	 * Attaches the wafermaps to the wafers of the lot, ignoring any no map found exceptions. 
	 * @param lot
	 * @return
	 */
    public LotVO findWafermapsIgnoreEmpty(LotVO lot) throws Exception;
    
    /**
     * Find the newest template wafermap for a lot.
     * @param l
     * @return the key to be used when getting the wafermap from the wmds
     */
    public String findTemplate(LotVO l);
    
    /**
     * Find the newest template wafermap by templatename and waferid.
     * @param template used to find the template wafermap, can be the itemname, a modified version, ...
     * @param waferid you want a map for.
     * @return The key to be used when getting the wafermap from the wafermap datastore.
     */
    public String findTemplate(String template, int waferid);
    
    /**
     * Find the newest wafermap for a lotname and waferid that matches the predicate.
     * @param lotname
     * @param wafernumber
     * @param predicate logic applied to the found wafermaps, retaining the data you're interested in
     * @return the raw bytes representing the wafermap.
     */
    public byte[] findNewestWafermapWithPredicate(String lotname, int wafernumber, final Expression<Boolean> predicate);
}
