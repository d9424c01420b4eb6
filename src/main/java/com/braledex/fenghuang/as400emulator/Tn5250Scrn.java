/*
 * Drives the 5250 sign-on and sign-off dialogue over a SocketObj with fixed hex data streams.
 * loginHandshake passes the stored user name and password through Util.hexConversion, runs telnet
 * option negotiation, sends the credentials and then loops until checkMainMenu finds the main-menu
 * marker, failing if the sign-on screen comes back and answering a job-recovery screen. The screen
 * checks scan bytes for a field address followed by fixed text; checkMainMenu reads a fresh screen
 * first, while the others test whatever the last read left. logoutEndRequest returns to the main
 * menu before sending a final stream.
 */
package com.braledex.fenghuang.as400emulator;

/**
 * Simulate full capacity 5250 terminal, interact with server.
 */
public class Tn5250Scrn {

	String userName;
	String password;
	String deviceName;
	SocketObj soc;

	public Tn5250Scrn(String userName, String password, String deviceName, SocketObj soc) throws Exception {
		// Blank user name or password is rejected; deviceName may be null or empty.
		if (userName.trim().length() > 0 && password.trim().length() > 0) {
			this.userName = userName;
			this.password = password;
			this.deviceName = deviceName;
			this.soc = soc;
		} else
			throw Util.generateError(new Exception("User Name and Password must not be empty"), "Empty Login Info");
	}

	/**
	 * 
	 * @AS400_Main_Menu_Scrn
	 * @throws Exception
	 */
	public boolean checkMainMenu() throws Exception {
		boolean isMain = false;
		// Each call consumes one new screen, so every loop turn in loginHandshake and
		// logoutEndRequest reads again.
		byte[] rdata = soc.getReadData();
		for (int i = 0; i < rdata.length; i++) {
			// start field on 2nd column of first line
			if (rdata[i] == (byte) 0x11 && rdata[i + 1] == (byte) 0x01 && rdata[i + 2] == (byte) 0x01
					&& rdata[i + 3] == (byte) 0x3A) {
				// MAIN
				if (rdata[i + 4] == (byte) 0xD4 && rdata[i + 5] == (byte) 0xC1 && rdata[i + 6] == (byte) 0xC9
						&& rdata[i + 7] == (byte) 0xD5) {
					isMain = true;
					break;
				}
			}
		}
		return isMain;
	}

	/**
	 * 
	 * @AS400_Signon_Scrn
	 */
	public boolean isSignOnScrn() {
		byte[] rdata = soc.getCachedData();
		// The i + 3 bound keeps the 4-byte field address match inside the buffer.
		for (int i = 0; i + 3 < rdata.length; i++) {
			// user name field on 53rd column of 6th line, where the login writes it
			if (rdata[i] == (byte) 0x11 && rdata[i + 1] == (byte) 0x06 && rdata[i + 2] == (byte) 0x34
					&& rdata[i + 3] == (byte) 0x1D)
				return true;
		}
		return false;
	}

	/**
	 * 
	 * @AS400_Signon_Scrn_Interactive_Job_Recover_Screen_After_Midway_Activity
	 * @param recover
	 * @throws Exception
	 */
	public boolean isRecoverInteractiveJobScrn(boolean recover) throws Exception {

		byte[] rdata = soc.getCachedData();
		boolean isRecoverScrn = false;

		for (int i = 0; i < rdata.length; i++) {
			if (rdata[i] == (byte) 0x11 && rdata[i + 1] == (byte) 0x01 && rdata[i + 2] == (byte) 0x17
					&& rdata[i + 3] == (byte) 0x22) {

				// Attempt
				if (rdata[i + 4] == (byte) 0xc1 && rdata[i + 5] == (byte) 0xa3 && rdata[i + 6] == (byte) 0xa3
						&& rdata[i + 7] == (byte) 0x85 && rdata[i + 8] == (byte) 0x94 && rdata[i + 9] == (byte) 0x97
						&& rdata[i + 10] == (byte) 0xa3 && rdata[i + 11] == (byte) 0x40
		                // to 
						&& rdata[i + 12] == (byte) 0xa3 && rdata[i + 13] == (byte) 0x96 && rdata[i + 14] == (byte) 0x40
						// Recover
						&& rdata[i + 15] == (byte) 0xd9 && rdata[i + 16] == (byte) 0x85 && rdata[i + 17] == (byte) 0x83
						&& rdata[i + 18] == (byte) 0x96 && rdata[i + 19] == (byte) 0xa6 && rdata[i + 20] == (byte) 0x85
						&& rdata[i + 21] == (byte) 0x99 &&
						// Interactive
						 rdata[i + 22] == (byte) 0x40 && rdata[i + 23] == (byte) 0xc9 && rdata[i + 24] == (byte) 0x95
						&& rdata[i + 25] == (byte) 0xa3 && rdata[i + 26] == (byte) 0x85 && rdata[i + 27] == (byte) 0x99
						&& rdata[i + 28] == (byte) 0x81 && rdata[i + 29] == (byte) 0x83 && rdata[i + 30] == (byte) 0xa3
						&& rdata[i + 31] == (byte) 0x89 && rdata[i + 32] == (byte) 0xa5
						&& rdata[i + 33] == (byte) 0x85 &&
						// Job
	                    rdata[i + 34] == (byte) 0x40 && rdata[i + 35] == (byte) 0xd1 && rdata[i + 36] == (byte) 0x96
						&& rdata[i + 37] == (byte) 0x82 && rdata[i + 38] == (byte) 0x20 ) { 

					isRecoverScrn = true;

					// With recover false it sends two fixed replies, reads each answer, and signs
					// on again; with true it only reports the screen.
					if (!recover) {
						soc.write("001212a00000040000031607f1111607f9f0ffef");
						soc.read();
						soc.write("000d12a00000040000030525f1ffef");
						soc.read();
						loginUserNamePassword();
					}
				}
			}
		}
		return isRecoverScrn;
	}

	public void loginUserNamePassword() throws Exception {
		// 19 counts the fixed bytes (14 before the user name, 3 before the password, 2 at the
		// end); a 6-character user name and 8-character password give (12 + 16) / 2 = 14, so
		// length 33.
		soc.write(Util.getDataStreamCmdTotalLen(19 + (userName.length() + password.length()) / 2)
				+ "12a0000004000003073bf1110635" + userName + "110735" + password + "ffef");
		soc.read();

		// Runs after each read so an expired-password screen aborts sign-on.
		isChangePasswordScrn();

		soc.write("004712a0000004000003000088003ad9708006000100000000000000000000000000000000000001f3f4f7f7f0c6c3020000010101010100000000633100000000000000000000ffef");
		soc.read();

		isChangePasswordScrn();

		// No read follows; the reply is picked up by the next checkMainMenu.
		soc.write("000d12a00000040000030101f1ffef");
	}

	public void loginHandshake() throws Exception {

		// Replaces the fields with their hex form, which loginUserNamePassword concatenates
		// directly into the stream, so this method should run once per instance.
		userName = Util.hexConversion(userName);
		password = Util.hexConversion(password);

		// Negotiation replies are read with fixed counts; read(int) leaves any extra bytes in the
		// stream for later reads.
		soc.read(6);

		// With a device name, sends telnet IAC WILL for option 0x27 and a subnegotiation carrying
		// the name; otherwise IAC WONT.
		if (deviceName != null && deviceName.length() > 0) {

			soc.write("fffb27");
			soc.read(25);

			soc.write("fffa2700034445564e414d4501" + Util.hexConversion(deviceName.getBytes())
					+ "000000000000000000000000000000000055534552010349424d525345454401"
					+ "fff0");
		} else
			soc.write("fffc27");

		soc.write("fffb18");
		soc.read(6);

		soc.write("fffa180049424d2d333437372d4643" +
	        "fff0");
		soc.read(12);

		soc.write("fffb19fffd19fffb00fffd00");
		soc.read();

		loginUserNamePassword();

		// Check here if job is being recovered - new login device...
		while ( !checkMainMenu() ) {
			// Seeing the sign-on screen again after credentials were sent is treated as rejected
			// credentials.
			if (isSignOnScrn())
				throw new Exception("Sign On Error Please Check User Name and Password");
			// Any screen other than main menu or job recovery gets the same fixed reply sent after
			// sign-on, and the loop reads again.
			if (!isRecoverInteractiveJobScrn(false))
				soc.write("000d12a00000040000030101f1ffef");
		}
		
	}

	public void isChangePasswordScrn() throws Exception {

		byte[] rdata = soc.getCachedData();

		// Two layouts of the expired-password screen are recognised, one anchored at field address
		// 03 01 and one by text with no leading address; either throws.
		for (int i = 0; i < rdata.length; i++) {

			// case #1
			if (rdata[i] == (byte) 0x11 && rdata[i + 1] == (byte) 0x03 && rdata[i + 2] == (byte) 0x01
					&& rdata[i + 3] == (byte) 0x20) {

				if (rdata[i + 4] == (byte) 0xd7 && rdata[i + 5] == (byte) 0x81 && rdata[i + 6] == (byte) 0xa2
						&& rdata[i + 7] == (byte) 0xa2 && rdata[i + 8] == (byte) 0xa6 && rdata[i + 9] == (byte) 0x96
						&& rdata[i + 10] == (byte) 0x99 && rdata[i + 11] == (byte) 0x84 && rdata[i + 12] == (byte) 0x40
						&& rdata[i + 13] == (byte) 0x88 && rdata[i + 14] == (byte) 0x81 && rdata[i + 15] == (byte) 0xa2
						&& rdata[i + 16] == (byte) 0x40 && rdata[i + 17] == (byte) 0x85 && rdata[i + 18] == (byte) 0xa7
						&& rdata[i + 19] == (byte) 0x97 && rdata[i + 20] == (byte) 0x89 && rdata[i + 21] == (byte) 0x99
						&& rdata[i + 22] == (byte) 0x85 && rdata[i + 23] == (byte) 0x84 && rdata[i + 24] == (byte) 0x4b)
					throw new Exception("Password Expired Please Change Password Using tn5250 before running this program");

			}
			// case #2
			else if (rdata[i] == (byte) 0xc3 && rdata[i + 1] == (byte) 0x88 && rdata[i + 2] == (byte) 0x81
					&& rdata[i + 3] == (byte) 0x95 && rdata[i + 4] == (byte) 0x87 && rdata[i + 5] == (byte) 0x85
					&& rdata[i + 6] == (byte) 0x40 && rdata[i + 7] == (byte) 0xd7 && rdata[i + 8] == (byte) 0x81
					&& rdata[i + 9] == (byte) 0xa2 && rdata[i + 10] == (byte) 0xa2 && rdata[i + 11] == (byte) 0xa6
					&& rdata[i + 12] == (byte) 0x96 && rdata[i + 13] == (byte) 0x99 && rdata[i + 14] == (byte) 0x84
					&& rdata[i + 15] == (byte) 0x02 && rdata[i + 16] == (byte) 0x01 && rdata[i + 17] == (byte) 0x38
					&& rdata[i + 18] == (byte) 0x40 && rdata[i + 19] == (byte) 0x20 && rdata[i + 20] == (byte) 0x11
					&& rdata[i + 21] == (byte) 0x03 && rdata[i + 22] == (byte) 0x01 && rdata[i + 23] == (byte) 0x20
					&& rdata[i + 24] == (byte) 0xe4 && rdata[i + 25] == (byte) 0xa2 && rdata[i + 26] == (byte) 0x85
					&& rdata[i + 27] == (byte) 0x99 && rdata[i + 28] == (byte) 0x40 && rdata[i + 29] == (byte) 0x97
					&& rdata[i + 30] == (byte) 0x99 && rdata[i + 31] == (byte) 0x96 && rdata[i + 32] == (byte) 0x86
					&& rdata[i + 33] == (byte) 0x89 && rdata[i + 34] == (byte) 0x93 && rdata[i + 35] == (byte) 0x85)

				throw new Exception("Password Expired Please Change Password Using tn5250 before running this program");

		}
	}

	public void logoutEndRequest() throws Exception {
		
		// Repeats the fixed stream, reading a fresh screen on each check, until the main menu
		// appears.
		while ( !checkMainMenu() ) {
			soc.write("000d12a000000400000314073cffef");
		}
		soc.write("001212a00000040000031409f1111407f9f0ffef");
		// Consumes the reply to the final stream.
		soc.read();
	}

	public void scrollDown() throws Exception {
		// Only writes; the caller's next getReadData picks up the scrolled screen.
		soc.write("000d12a00000040000030316f5ffef");
	}

}
