/*
 * Holds one plain TCP or SSL connection to a 5250 host and frames what is read from it. The
 * constructor checks the optional SSL protocol name against a fixed list, parses the port and
 * connects at once, so a built SocketObj is already connected. Writes take hex strings passed
 * through StringTools.packHex. Both read methods replace the shared rdata buffer: getReadData
 * reads afresh, while getCachedData returns what the last read left, so screen checks elsewhere
 * depend on which read ran last. read(int) takes a fixed byte count; read() follows
 * length-prefixed records until an end-of-record marker closes the operation.
 */
package com.braledex.fenghuang.as400emulator;

import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketObj {

	Socket soc;
	byte[] rdata;
	String ip;
	int port;
	String protocol;
	/**
	 * Matching is case-insensitive and the stored protocol takes this array's spelling, e.g. "tls"
	 * is kept as "TLS".
	 */
	String[] sslProtocol = { "SSLv2", "SSLv3", "TLS" };

	// SSL Protocols -- SSLv2, SSLv3, TLS

	public SocketObj(String ip, String strPort, String protocol) throws Exception {

		this.ip = ip;
		this.protocol = protocol;

		// A null or blank protocol means plain TCP and skips validation.
		if (protocol != null && protocol.trim().length() > 0) {

			boolean protocolError = true;

			for (String supported : sslProtocol) {
				if (supported.equalsIgnoreCase(protocol)) {
					this.protocol = supported;
					protocolError = false;
					break;
				}
			}
			if (protocolError) {
				Throwable tw = new Throwable("Acceptable protocols are :- TLS or SSLv2 or SSLv3");
				Exception ex = new Exception("Unrecognize TLS/SSL protocol -- " + protocol, tw);
				throw ex;
			}
		}

		try {
			// "23" gives 23; a non-numeric or null string raises NumberFormatException, rethrown
			// with the label below.
			port = Integer.parseInt(strPort);
		} catch (NumberFormatException nfe) {
			throw Util.generateError(nfe, "Port is not a Number value");
		}

		connect();
	}

	public void connect() throws Exception {
		try {
			// Same blank test as the constructor, so the protocol stored there decides between SSL
			// and plain sockets.
			boolean ssl = protocol != null && protocol.trim().length() > 0;

			if (ssl) {
				SSLImplement sslContext = new SSLImplement(protocol);
				soc = sslContext.createSocket();
			} else
				soc = new Socket();

			// Options are set before connect; SO_TIMEOUT of 5000 ms makes each blocking read give
			// up after five seconds with an IOException that the read methods report as "Socket
			// Read Timeout".
			soc.setKeepAlive(true);
			soc.setSoLinger(true, 5);
			soc.setReuseAddress(true);
			soc.setSoTimeout(5000);

			if (!ssl)
				soc.setOOBInline(false);

			soc.connect(new InetSocketAddress(ip, port));
		} catch (IOException e) {
			throw Util.generateError(e, "Fail to Establish Connection");
		}
	}

	public boolean isConnect() {
		// isClosed is tested as well because a socket that was connected keeps reporting connected
		// and bound after close.
		if (soc.isConnected() && !soc.isClosed() && soc.isBound()) {
			return true;
		} else {
			return false;
		}
	}

	public void setTimeout(int timeout) throws Exception {
		try {
			// A failure to change the timeout is swallowed, leaving the previous value in force.
			soc.setSoTimeout(timeout);
		} catch (SocketException e) {
		}
	}

	public void closeSocket() throws Exception {
		try {
			if (!soc.isClosed() || soc.isConnected())
				soc.close();
		} catch (IOException e) {
		}
	}

	public byte[] getReadData() throws Exception {
		// Blocks until read() has collected a whole operation, then returns the refreshed buffer.
		read();
		return rdata;
	}

	public byte[] getCachedData() {
		return rdata;
	}

	/**
	 * @user_Defines_Read_Data_Length
	 * @throws Exception
	 */
	public void read(int dlen) throws Exception {
		try {
			InputStream is = soc.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[dlen];
			int data = 0, rc = 0;

			// Each pass asks only for the bytes still missing, so at most dlen bytes are taken;
			// with dlen 6, reads of 4 then 2 bring rc to 6 and stop. If the stream ends early,
			// rdata holds fewer than dlen bytes without an error.
			while ((data = is.read(buff, 0, dlen - rc)) > 0) {
				baos.write(buff, 0, data);
				rc += data;
				if (rc >= dlen)
					break;
			}
			rdata = baos.toByteArray();
		} catch (IOException e) {
			throw Util.generateError(e, "Socket Read Timeout");
		}
	}

	/**
	 * 
	 * @Read_All_Data_Tn5250
	 * @throws Exception
	 */
	public void read() throws Exception {

		/**
		 * 1. tn5250 receive input data in a stream, first 2 bytes of input data
		 * represent header 1 length. 2. Then theres a special code to identify
		 * if there're more unread data (IAC -- 0xFF and EOR -- 0xEF) ie.
		 * current operation not finish yet, multi step/ more in queue. -- Take
		 * in3270 data stream as example for this 2 code meaning ie. --
		 * 0xFFEF(IAC+EOR) mean complete read of one operation, -- 0xFFEF(IAC+EOR)1DFF
		 * mean there're more to read for one operation.
		 */
		try {
			InputStream is = soc.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(12288);
			// Starts as the 2-byte record length header; it is later replaced by a body-sized
			// buffer and reset to 2 bytes between records.
			byte[] buff = new byte[2];
			int data = 0, rc = 0, startLoc = 0;

			while ((data = is.read(buff, 0, buff.length - rc)) > 0) {

				// Completes the 2-byte header across partial reads before it is decoded.
				while ((rc += data) < buff.length && data != -1) {
					data = is.read(buff, rc, buff.length - rc);
				}

				if (data == -1) {
					closeSocket();
					throw new Exception("Remote Host Connection Closed");
				}
				rc = 0;

				// A second header byte of 0xFF makes one extra byte get read: if that byte is not
				// 0xFF it is stored as data and the body buffer is one byte shorter; if it is 0xFF
				// it is consumed and the body uses the full header value, e.g. header 00 0D gives
				// 13.
				if (buff[1] == (byte) 0xFF) {
					if ((data = is.read()) > 0) {
						if ((byte) data != (byte) 0xFF) {
							// break of meaning of 1DFF code
							baos.write(data);
							buff = new byte[Integer.parseInt(Util.hexConversion(buff), 16) - 1];
						} else
							buff = new byte[Integer.parseInt(Util.hexConversion(buff), 16)];
					} else if (data == -1) {
						closeSocket();
						throw new Exception("Remote Host Connection Closed");
					}
				} else
					buff = new byte[Integer.parseInt(Util.hexConversion(buff), 16)];
				// Read currently in/out bound data into buffic
				while (rc < buff.length && (data = is.read(buff, 0, buff.length - rc)) > 0) {
					rc += data;
					baos.write(buff, 0, data);
				}

				if (data == -1) {
					closeSocket();
					throw new Exception("Remote Host Connection Closed");
				}

				byte[] rb = baos.toByteArray(); // current read bytes

				rc = 0; // reset
				// Without IAC EOR at the very end, the outer loop simply reads the next record
				// header; with it, moreToRead decides whether the operation is finished.
				if (rb[rb.length - 2] == (byte) 0xFF && rb[rb.length - 1] == (byte) 0xEF) {
					if (!moreToRead(rb, startLoc)) {
						break;
					} else {
						buff = new byte[2];
						// startLoc marks where the next record begins in baos, so moreToRead
						// inspects that record rather than the first one.
						startLoc = rb.length;
					}
				}
			}
			if (data == -1) {
				closeSocket();
				throw new Exception("Remote Host Connection Closed");
			}

			rdata = baos.toByteArray();
		} catch (IOException e) {
			throw Util.generateError(e, "Socket Read Timeout");
		}
	}

	public boolean moreToRead(byte[] data, int loc) {

		// Checks the bytes 7 and 8 positions past the record start; 0x03 then 0x04 ends the read,
		// e.g. with loc 0 it tests data[7] and data[8].
		if (data[loc + 7] == (byte) 0x03 && data[loc + 8] == (byte) 0x04)
			return false;
		else
			return true;
	}

	public void write(String data) throws Exception {
		try {
			// The string must be hex digits; packHex turns it into the bytes that are sent.
			soc.getOutputStream().write(StringTools.packHex(data));
		} catch (IOException ex) {
			throw Util.generateError(ex, "Socket Write Error");
		}
	}
}
