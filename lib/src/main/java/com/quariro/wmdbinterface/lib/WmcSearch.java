package com.quariro.wmdbinterface.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

/**
 * The Class WmcSearch <br>
 * Search wafer maps for a lotbase and wafer.
 */
public class WmcSearch extends AbstractWmc {

	/** The logger */	
	private static final Logger logger = Logger.getLogger(WmcSearch.class);

	/**
	 * Instantiates a new wmc.
	 *
	 * @param hostname         the hostname
	 * @param port             the port
	 */
	public WmcSearch(String hostname,Integer port) {
		super(hostname,port);
	}
	
	/**
	 * Instantiates a new wmc (Wafer Map Connection with WMD).
	 *
	 * @param hostname         the hostname
	 * @param port             the port
	 * @param timeout          in ms. wait for an answer
	 */
	public WmcSearch(String hostname,Integer port,Integer timeout) {
		super(hostname,port,timeout);
	}
	
	
	/**
	 * Search maps for lot.
	 *
	 * @param lot             lotbase id 
	 * @param waferid         wafer id / number
	 * 
	 * @return               list of strings containing location of the wafer maps 
	 */
	public List<String> searchMapsForLot(String lot, Integer waferid)throws IOException {
		StopWatch stopWatch = new Log4JStopWatch("wmcSearch#searchMapsForLot");
		if (logger.isDebugEnabled()){
			logger.debug("searchMapsForLot(String, Integer) - start");
		}
		try {
			connect();
			authorize();
			int[] header = null;
			List<String> mapLocations=new ArrayList<String>();
			
			// The request is NUL-terminated and each value is single-quoted. Lot "ABC" with wafer
			// 5 gives " -lotb 'ABC' -wf '5' -cmap\0". A null waferid is sent as 'null'.
			writeData(CMD_SELECT_MAPS_BY_CMDLINE," -lotb '"+lot+"' -wf '"+waferid+"' -cmap\0");

			while( (header = readHeader())[H_CONTENT] !=C_EOT ){    /*  waiting to EOT    */
				// Each frame body is one location, decoded with the platform charset. trim()
				// strips surrounding whitespace and control characters such as NUL or newline, so
				// frames that are only padding are dropped.
				String location    = new String(readData(header[H_LENGTH])).trim();
				if (location.length()>0){
					mapLocations.add(location);
					logger.debug("Location : "+location);
				}
			}
			if (logger.isDebugEnabled()){
				logger.debug("searchMapsForLot(String, Integer) - end");
			}
	        return mapLocations;
		} finally {
			this.close();
			stopWatch.stop();
		}
	}
	
}
