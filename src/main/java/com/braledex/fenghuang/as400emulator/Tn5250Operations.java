/*
 * Runs a DSPFFD command over a signed-in 5250 session and gathers the screen output. The
 * constructor ties a connected SocketObj to a Tn5250Scrn holding the credentials; login must run
 * before extractFieldsDSPFFD, and logout ends the session. extractFieldsDSPFFD sends the command
 * in a data stream, then processScreenDSPFFD reads each screen, cuts out the bytes between two
 * fixed field markers, passes them to OutputStreamObj.cacheData, and scrolls down while a screen
 * matches a fixed byte pattern.
 */
package com.braledex.fenghuang.as400emulator;

/**
 * Provide Operation API
 */
public class Tn5250Operations {

	SocketObj soc;
	OutputStreamObj outputFileStream;
	Tn5250Scrn screenSession;
	

	public Tn5250Operations(SocketObj soc, String userName, String password, String deviceName) throws Exception {
		this.soc = soc;
		screenSession = new Tn5250Scrn(userName, password, deviceName, soc);

	}

	public void login() throws Exception {
		screenSession.loginHandshake();
	}

	public void logout() throws Exception {
		screenSession.logoutEndRequest();

	}

	public byte[] extractFieldsDSPFFD(String args) throws Exception {

		outputFileStream = new OutputStreamObj();

		String command = Util.hexConversion("DSPFFD " + args.trim());

		// Two hex digits per byte, so "DSPFFD MYLIB/F" (14 characters) gives cmdLen 14.
		int cmdLen = command.length() / 2;

		// 16 counts the fixed bytes around the command in dataStream: 9 of prefix, 1 cursor byte,
		// "f1", "11", "1407" and "ffef".
		String totalLen = Util.getDataStreamCmdTotalLen(16 + cmdLen);
		String cursorEndPos = Util.hexConversion(7 + cmdLen);

		String dataStream = "12a000000400000314" + cursorEndPos + "f1" + "11" + "1407" + command + "ffef";

		StringBuilder sb = new StringBuilder(12288);
		sb.append(totalLen);
		sb.append(dataStream);

		soc.write(sb.toString());

		processScreenDSPFFD();

		byte[] bresp = outputFileStream.genMmap();
		// A fresh OutputStreamObj is created on each call, so data from earlier calls never
		// carries over.
		outputFileStream = null;

		// The same fixed stream that logoutEndRequest repeats until the main menu returns.
		soc.write("000d12a000000400000314073cffef");
		return bresp;
	}

	public void processScreenDSPFFD() throws Exception {

		boolean hasMore = true;

		while (hasMore) {

			hasMore = false;

			byte[] rdata = soc.getReadData();


			byte[] content = null;

			// Start Field Location of Data, removes SBA
			int readPos = -1;

			// End Field Location of Data
			int endPos = -1;

			// i scans forward for the start marker while j scans backward for the end marker,
			// stopping once both are found; j > 2 keeps j - 2 in range.
			for (int i = 0, j = rdata.length - 1; i < rdata.length && j > 2; i++, j--) {

				if ( rdata[i] == (byte) 0x11 && rdata[i + 1] == (byte) 0x06 && rdata[i + 2] == (byte) 0x01
						&& rdata[i + 3] == (byte) 0x20 )
					readPos = i + 4;

				if ( rdata[j - 2] == (byte) 0x11 && rdata[j - 1] == (byte) 0x19 && rdata[j] == (byte) 0x77  ) {
					// endPos is the byte just before the 11 19 77 marker, e.g. a marker at 100 to
					// 102 gives j 102 and endPos 99, and content spans readPos to endPos
					// inclusive.
					endPos = j - 3;
					// Only when these seven bytes match is hasMore set, which scrolls and reads
					// another screen.
					if ( rdata[j+7] == (byte) 0xd4 && rdata[j+8] == (byte) 0x96 && rdata[j+9] == (byte) 0x99 && 
							rdata[j+10] == (byte) 0x85 && rdata[j+11] == (byte) 0x4b && rdata[j+12] == (byte) 0x4b
							&&rdata[j+13] == (byte) 0x4b )
						hasMore = true;
				}
				
				if (readPos > -1 && endPos > -1) {
					content = new byte[endPos - readPos + 1];
					System.arraycopy(rdata, readPos, content, 0, content.length);
					break;
				}
				
				
			}

			// content stays null when either marker is missing, so that screen adds nothing.
			if (content != null && content.length > 0)
				outputFileStream.cacheData(content, 132);
			
			if (hasMore) {
				screenSession.scrollDown();
			}

		}

	}

}
