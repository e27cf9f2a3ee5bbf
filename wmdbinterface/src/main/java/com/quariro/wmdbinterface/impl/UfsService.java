/*
 * Contract for fetching raw wafermaps for a lot and wafer id from registered service locations.
 */
package com.quariro.wmdbinterface.impl;

import java.util.Map;

public interface UfsService {
	Map<String,byte[]> findByLotnameAndWaferid(String lotname, int waferid);
	
	void addUfsServiceLocation(UfsServiceLocation ufsServiceLocation);
	
}
