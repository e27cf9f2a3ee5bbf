package com.quariro.wmdbinterface.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

/**
 * The Class WmcGet<br> <br>
 * Get any type of data from a wmd map file
 */
public class WmcGet extends AbstractWmc {

	/** The logger */	
	private static final Logger log = Logger.getLogger(WmcGet.class);

	/**
	 * Instantiates a new wmc.
	 *
	 * @param hostname         the hostname
	 * @param port             the port
	 */
	public WmcGet(String hostname,Integer port) {
		super(hostname,port);
	}
	
	/**
	 * Instantiates a new wmc (Wafer Map Connection with WMD).
	 *
	 * @param hostname         the hostname
	 * @param port             the port
	 * @param timeout          in ms. wait for an answer
	 */
	public WmcGet(String hostname,Integer port,Integer timeout) {
		super(hostname,port,timeout);
	}
	
	
	/**
	 * Gets the wafer map store at <paramref>location</paramref>.
	 *
	 * @param location         location of the wafer map (e.g. W:/LOT_0156580_YE51010.00/1_78.wmd)
	 * 
	 * @return   byte[] buffer containing data received by WMD
	 */
	public byte[] getWaferMap(String location)throws IOException {
		StopWatch stopWatch = new Log4JStopWatch("wmcSearch#searchMapsForLot");
		if (log.isDebugEnabled()){
			log.debug("getMaps(String) - start");
		}
		try {
			connect();
			authorize();
			int[] header       = null;
			byte[] data        = null;
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream( );
			writeData(CMD_GET_FILE,location+"\n");

			// Every frame before EOT is appended, whatever its content type, including C_ERROR and
			// C_WARNING. The EOT frame's body is never read, since the connection is closed right
			// after.
			while( (header = readHeader())[H_CONTENT] !=C_EOT ){                 /*  waiting to EOT    */
				data  = readData(header[H_LENGTH]);
				bos.write(data);				
			}
			// The chunks are concatenated in arrival order.
			byte[] returnbyteArray = bos.toByteArray();
			bos.close();
			if (log.isDebugEnabled()){
				log.debug("getMaps(String) - end");
			}
			return returnbyteArray;
		} finally {
			this.close();
			stopWatch.stop();
		}
	}

}
