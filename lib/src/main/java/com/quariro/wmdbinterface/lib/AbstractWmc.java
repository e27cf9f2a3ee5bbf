package com.quariro.wmdbinterface.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Client side of the WMD socket protocol. Every frame is an 8-byte big-endian header (int length,
 * byte type, byte content, short command) followed by length body bytes. connect() must run before
 * any other call, because the streams stay null until then.
 */
public abstract class AbstractWmc {

	/** The logger */	
	private static final Logger logger = Logger.getLogger(AbstractWmc.class);

	public static final int T_NONE    = 0; 
	public static final int T_REQUEST = 1;
	public static final int T_REPLY   = 2;
	
	public static final int CMD_NONE             = 0;
	public static final int CMD_AUTHORIZE        = 1;
	public static final int CMD_ECHO             = 2;
	public static final int CMD_GOODBYE          = 3;
	public static final int CMD_GET_FILE         = 101;
	public static final int CMD_GET_FILE_SIZE    = 102;
	public static final int CMD_SELECT_MAPS_BY_CMDLINE = 201;
	public static final int CMD_GET_DEVICE_DATA        = 301;
	public static final int CMD_GET_TESTVAR_LIST       = 321;     /* get list of enabled test variables */
	public static final int CMD_GET_VARIABLE_LIST      = 322;   /* get list of enabled data variables */
	public static final int CMD_LIMIT_DATA_AVAILABLE   = 331; /* limit data available (0 => false, != 0 true ) */
	public static final int CMD_GET_ALL_LIMIT_DATA     = 332;    /* download all limit data for all variables */
	public static final int CMD_GET_LIMIT_DATA_BY_NAME = 333;/* download limit data for a single variablename */
	public static final int CMD_GET_LIMIT_DATA_BY_INDEX= 334;/* download limit data for a single device index */
	

	public static final int C_NONE    = 0;
	public static final int C_EOT     = 1;
	public static final int C_COMMAND = 2;
	public static final int C_DATA    = 3;
	public static final int C_INFO    = 4;
	public static final int C_WARNING = 5;
	public static final int C_ERROR   = 6;
	public static final int C_LONG    = 7;

	/**
	 * Indexes into the array returned by readHeader(), not byte offsets in the frame.
	 */
	public static final int H_LENGTH  = 0;
	public static final int H_TYPE    = 1;
	public static final int H_CONTENT = 2;
	public static final int H_COMMAND = 3;
	
	private String hostname;
	private Integer port;
	private Socket socket = null;
	private DataInputStream  input  = null;
	private DataOutputStream output = null;
	/**
	 * 600000 ms = 10 minutes. It applies only to reads after the socket is up, not to opening the
	 * connection.
	 */
	private Integer timeout =600000;
	
	/**
	 * Instantiates a new abstract wmc.
	 * 
	 * @param hostname         the hostname
	 * @param port             the connection port
	 */
	public AbstractWmc(String hostname, Integer port) {
		super();
		this.hostname  = hostname;
		this.port      = port;
	}
	
	/**
	 * Instantiates a new abstract wmc.
	 * 
	 * @param hostname         the hostname
	 * @param port             the connection port
	 * @param timeout          in ms. wait for an answer
	 */
	public AbstractWmc(String hostname, Integer port,Integer timeout) {
		super();
		this.hostname  = hostname;
		this.port      = port;
		this.timeout =timeout;
	}
	

	/**
	 * Connect to WMD
	 * @throws IOException
	 */
	public void connect() throws IOException {
		if (logger.isDebugEnabled()){
			logger.debug("connect() - start");
		}
		try {
			// The port is unboxed here, so a null port throws NullPointerException, which neither
			// handler below catches.
			this.socket = new Socket(this.hostname, this.port);
			this.input  = new DataInputStream(socket.getInputStream());
			this.output = new DataOutputStream(this.socket.getOutputStream());
			// A null timeout from the three-argument constructor fails here with
			// NullPointerException after the socket is already open.
			socket.setSoTimeout(timeout);
		} catch (UnknownHostException e) {
			logger.warn("UnknownHostException while connecting connection for "+this.hostname+":"+this.port);
			// Kept as UnknownHostException so callers can still tell it apart. Only the original
			// message is carried over, not the exception as cause.
			throw new UnknownHostException(this.getClass().getName()+"failed for "+this.hostname+":"+this.port+" : "+e.getMessage());
		} catch (IOException e) {
			logger.warn("IOException while connecting connection for "+this.hostname+":"+this.port);
			throw new IOException(this.getClass().getName()+"failed for "+this.hostname+":"+this.port+" : "+e.getMessage());
		}
		if (logger.isDebugEnabled()){
			logger.debug("connect() - end");
		}
	}
	
	/**
	 * Authorize.
	 * 
	 * @throws IOException 
	 */
	public void authorize() throws IOException {
		if (logger.isDebugEnabled()){
			logger.debug("authorize() - start");
		}
		try {
			writeData(CMD_AUTHORIZE,"");
			int[] header = readHeader();		
			// The reply body is read so the next header starts on a frame boundary. Its contents
			// are not inspected.
			readData(header[H_LENGTH]);
		} catch (IOException e) {
			logger.warn("IOException while connecting connection for "+this.hostname+":"+this.port);
			throw new IOException(this.getClass().getName()+"failed for "+this.hostname+":"+this.port+" : "+e.getMessage());
		}
		if (logger.isDebugEnabled()){
			logger.debug("authorize() - end");
		}
	}

	public void close() throws IOException{
		if (logger.isDebugEnabled()){
			logger.debug("close() - start");
		}

		// The null checks allow close() before connect() or after a connect() that failed partway.
		try {
			if (this.output!=null)
				this.output.close();
			if (this.input!=null)
				this.input.close();
			if (this.socket!=null)
				this.socket.close();
		} catch (IOException e) {
			logger.warn("IOException while closing connection for "+this.hostname+":"+this.port);
			throw new IOException(this.getClass().getName()+"failed for "+this.hostname+":"+this.port+" : "+e.getMessage());
		}
		if (logger.isDebugEnabled()){
			logger.debug("close() - end");
		}
	}
	
	/**
	 * Reads the message header received from wmd.
	 * 
	 * @return array of elements(from the header)
	 * @throws IOException 
	 */
	protected int[] readHeader() throws IOException {
		if (logger.isDebugEnabled()){
			logger.debug("readHeader() - start");
		}

		int[] header =new int[4];
		try {
			// Counts body bytes only, excluding these 8 header bytes.
			header[H_LENGTH]  = input.readInt();       // length
			// readByte and readShort are signed, so wire values above 127 (or 32767 for command)
			// come back negative.
			header[H_TYPE]    = input.readByte();     // type
			header[H_CONTENT] = input.readByte(); // content
			header[H_COMMAND] = input.readShort(); // command
			
			if (logger.isDebugEnabled()){
				logger.debug("readHeader() - Message length: "+header[H_LENGTH]);
				logger.debug("readHeader() - Message type: "+header[H_TYPE]);
				logger.debug("readHeader() - Message content: "+header[H_CONTENT]);
				logger.debug("readHeader() - Message command: "+header[H_COMMAND]);
			}
		} catch (IOException e) {
			logger.warn("IOException while readHeader for "+this.hostname+":"+this.port);
			throw new IOException(this.getClass().getName()+"failed for "+this.hostname+":"+this.port+" : "+e.getMessage());
		}
		if (logger.isDebugEnabled()){
			logger.debug("readHeader() - end");
		}
		return header;
	}
	
	/**
	 * Reads the data received from wmd.
	 * 
	 * @param length            length
	 * @return data in array
	 * @throws IOException
	 */
	protected byte[] readData(int length) throws IOException {
		// Zero gives an empty array. A negative header length throws NegativeArraySizeException. A
		// stream that ends early throws EOFException, which is wrapped below.
		byte[] data=new byte[length];
		
		try {
			for (int i=0; i<length ; i++){
				data[i] = input.readByte();
			}
		} catch (IOException e) {
			logger.warn("IOException while readData for "+this.hostname+":"+this.port);
			throw new IOException(this.getClass().getName()+"failed for "+this.hostname+":"+this.port+" : "+e.getMessage());
		}
		return data;
	}

	/**
	 * Sends a request to wmd.
	 * 
	 * @param command   the command type
	 * @param text      the message
	 * @throws IOException 
	 */
	protected void writeData(int command,String text) throws IOException {
		if (logger.isDebugEnabled()){
			logger.debug("writeData(int, String) - start");
		}
		try{
			// The length is the char count. That equals the byte count only because writeBytes
			// sends the low byte of each char, dropping the high byte. Example: "ab\n" gives
			// length 3 and an 11-byte frame.
			output.writeInt(text.length());     //length
			output.writeByte(T_REQUEST);        // request type
			output.writeByte(C_COMMAND);        // command
			// Only the low 16 bits are sent, so command codes must fit in a short.
			output.writeShort(command);         // command type
			output.writeBytes( text); // message
		} catch (IOException e) {
			logger.warn("IOException while writeData for "+this.hostname+":"+this.port);
			throw new IOException(this.getClass().getName()+"failed for "+this.hostname+":"+this.port+" : "+e.getMessage());
		}
		if (logger.isDebugEnabled()){
			logger.debug("writeData(int, String) - end");
		}
	}
	


}
