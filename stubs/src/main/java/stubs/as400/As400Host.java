/*
 * Plain stand-in for an AS/400 host, for tests and tries; no real system behind it. It speaks only
 * the tn5250 that the Fenghuang as400emulator client uses, on the loopback address: the telnet
 * option exchange, a sign-on screen, the MAIN menu, DSPFFD LIB/FILE shown as a 27x132 spooled-file
 * display over pages (F5 rolls up, F12 goes back to the menu), and sign-off (90 or SIGNOFF on the
 * menu shows the sign-on screen again).
 *
 * Start: java stubs.as400.As400Host <port> [user] [password] [files]
 * Defaults: user FHUSER, password FHPASS, files stubs/as400/files.txt (its header tells the format).
 * User and password are compared without case (the client sends them in upper case). A refused
 * sign-on shows CPF1120 or CPF1107 on the sign-on screen, and the third one ends the session (Enter
 * with no user name is no sign-on: the sign-on screen comes again). An unknown file gives CPF3012 on
 * the menu. An input record too short to hold cursor and AID, or one whose length field is not its
 * length, gets no answer.
 */
package stubs.as400;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class As400Host {

	static final Charset EBCDIC = Charset.forName("Cp037");
	static final int ROWS = 18; // listing rows on one page
	static final String H1 = "              Data        Field  Buffer    Buffer        Field    Column";
	static final String H2 = "   Field      Type       Length  Length  Position        Usage    Heading";

	final ServerSocket server;
	final String user, password;
	final Map<String, List<String[]>> files = new HashMap<>(); // LIB/FILE -> FILE line, then fields
	public volatile boolean repeat; // send runs of blanks in a listing as repeat orders
	public volatile boolean split; // send each screen up to the first byte of its second record apart

	public As400Host(int port, String user, String password, Path data) throws IOException {
		this.user = user.toUpperCase();
		this.password = password.toUpperCase();
		List<String[]> fields = null;
		for (String line : Files.readAllLines(data)) {
			String[] d = line.split("\\|", -1);
			if (line.startsWith("FILE|"))
				files.put(d[1], fields = new ArrayList<>(List.<String[]>of(d)));
			else if (!line.startsWith("#") && d.length == 7)
				fields.add(d);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return server.getLocalPort();
	}

	public void serve() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> {
					try (s) {
						new Session(s.getInputStream(), s.getOutputStream()).run();
					} catch (IOException e) {
					}
				}).start();
			}
		} catch (IOException e) {
		}
	}

	public static void main(String[] a) throws IOException {
		As400Host host = new As400Host(Integer.parseInt(a[0]), a.length > 1 ? a[1] : "FHUSER",
				a.length > 2 ? a[2] : "FHPASS", Paths.get(a.length > 3 ? a[3] : "stubs/as400/files.txt"));
		System.out.println("AS/400 stand-in on 127.0.0.1:" + host.port());
		host.serve();
	}

	/** Label, dot leaders, and the value at column 50, as the DSPFFD listing shows them. */
	static String info(String lead, Object value) {
		StringBuilder b = new StringBuilder(lead).append(' ');
		while (b.length() < 46)
			b.append(b.length() % 2 == 1 ? '.' : ' ');
		return String.format("%-47.46s:  %s", b, value);
	}

	/** The DSPFFD listing of one file: one string a row. */
	static List<String> listing(List<String[]> fl) {
		String[] f = fl.get(0);
		String lib = f[1].substring(0, f[1].indexOf('/')), file = f[1].substring(f[1].indexOf('/') + 1);
		List<String> r = new ArrayList<>(), fr = new ArrayList<>();
		int pos = 1;
		for (String[] d : fl.subList(1, fl.size())) {
			int len = Integer.parseInt(d[2]), buf = d[1].equals("PACKED") ? len / 2 + 1 : len;
			String[] head = d[5].split(";");
			String length = d[3].isEmpty() ? String.format("%7d ", len) : String.format("%4d%3s ", len, d[3]);
			fr.add(String.format("   %-10s %-10s%s%7d%10d        %-9s%s", d[0], d[1], length, buf, pos, "Both", head[0]));
			for (int i = 1; i < head.length; i++)
				fr.add(" ".repeat(66) + head[i]);
			fr.add(info("     Field text", d[6]));
			if (d[4].startsWith("*"))
				fr.add(info("     Date Format", d[4]));
			else if (!d[4].isEmpty()) {
				fr.add("     Editing Information");
				if (d[4].startsWith("'")) {
					fr.add(info("       Edit word", ""));
					fr.add("         " + d[4]);
				} else
					fr.add(info("       Edit code", d[4]));
			}
			if (d[1].equals("CHAR"))
				fr.add(info("     Coded Character Set Identifier", 37));
			pos += buf;
		}
		r.addAll(List.of(" Display File Field Description", " Input parameters", info("   File", file),
				info("     Library", lib), " File Information", info("   File", file), info("     Library", lib),
				info("   Type of file", "Physical"), info("   Text 'description'", f[3]), " Record Format Information",
				info("   Record format", f[2]), info("   Number of fields", fl.size() - 1),
				info("   Record length", pos - 1), " Field Level Information", H1, H2));
		r.addAll(fr);
		r.add("   * * * * *   E N D   O F   L I S T I N G   * * * * *");
		return r;
	}

	class Session {
		final InputStream in;
		final OutputStream out;
		ByteArrayOutputStream o;	// orders of the screen being built
		byte[] shown;				// the last screen sent
		String panel;
		int fails, page;
		List<String> listing;

		Session(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		void run() throws IOException {
			HexFormat h = HexFormat.of();
			out.write(h.parseHex("fffd27fffd18"));				// DO NEW-ENVIRON, DO TERMINAL-TYPE
			if (in.readNBytes(3)[1] == (byte) 0xFB) {			// WILL NEW-ENVIRON: SEND USERVAR IBMRSEED <seed> VAR USERVAR
				out.write(h.parseHex("fffa270103" + "49424d5253454544" + "0102030405060708" + "0003fff0"));
				readTo(0xF0);
			}
			in.readNBytes(3);									// WILL TERMINAL-TYPE
			out.write(h.parseHex("fffa1801fff0"));				// SB TERMINAL-TYPE SEND
			readTo(0xF0);
			out.write(h.parseHex("fffd19fffb19fffd00fffb00"));	// DO/WILL EOR, DO/WILL BINARY
			in.readNBytes(12);
			signOn("");
			for (byte[] r; (r = readTo(0xEF)) != null && answer(r);)
				;
		}

		/** Bytes up to IAC and the given end byte, without those two; null at end of stream. */
		byte[] readTo(int end) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c, last = 0; (c = in.read()) >= 0; last = c) {
				if (last == 0xFF && c == end)
					return Arrays.copyOf(b.toByteArray(), b.size() - 1);
				b.write(c);
			}
			return null;
		}

		/** Answers one input record (length, header, cursor, AID, then SBA fields); false ends the session. */
		boolean answer(byte[] r) throws IOException {
			if (r.length < 13 || ((r[0] & 0xFF) << 8 | r[1] & 0xFF) != r.length)
				return true;
			int aid = r[12] & 0xFF;
			Map<Integer, String> f = new HashMap<>();
			for (int i = 13, j; i + 2 < r.length; i = j) {
				for (j = i + 3; j < r.length && r[j] != 0x11; j++)
					;
				f.put((r[i + 1] & 0xFF) * 256 + (r[i + 2] & 0xFF), new String(r, i + 3, j - i - 3, EBCDIC).trim());
			}
			if (aid == 0x88) {	// query reply: show the screen again
				send(shown);
			} else if (panel.equals("signon")) {
				String u = f.getOrDefault(6 * 256 + 53, ""), p = f.getOrDefault(7 * 256 + 53, "");
				if (u.equals(user) && p.equals(password)) {
					fails = 0;
					menu("");
				} else if (!u.isEmpty() && ++fails >= 3)
					return false;
				else
					signOn(u.equals(user) ? "CPF1107 Password not correct for user profile."
							: u.isEmpty() ? "" : "CPF1120 User " + u + " does not exist.");
			} else if (panel.equals("menu")) {
				String c = aid == 0xF1 ? f.getOrDefault(20 * 256 + 7, "") : "";
				if (c.startsWith("DSPFFD ")) {
					String name = c.substring(7).trim();
					int s = name.indexOf('/');
					if (files.containsKey(name)) {
						listing = listing(files.get(name));
						page = 0;
						spool();
					} else
						menu("CPF3012 File " + name.substring(s + 1) + " in library " + (s < 0 ? "*LIBL" : name.substring(0, s)) + " not found.");
				} else if (c.equals("90") || c.equals("SIGNOFF")) {
					signOn("");
				} else
					menu(c.isEmpty() ? "" : "CPD0030 Command " + c + " not found.");
			} else if (aid == 0xF5) {	// roll up on the spooled file
				page = Math.min(page + 1, (listing.size() - 1) / ROWS);
				spool();
			} else
				menu("");
			return true;
		}

		/** A new screen: its orders follow ESC, write to display and the two control characters. */
		void begin() {
			o = new ByteArrayOutputStream();
			o.writeBytes(new byte[] { 4, 0x11, 0, 8 });
		}

		/** Text at a row and column, led by its attribute byte (which takes the first position). */
		void text(int row, int col, int attr, String s) {
			o.writeBytes(new byte[] { 0x11, (byte) row, (byte) col, (byte) attr });
			o.writeBytes(s.getBytes(EBCDIC));
		}

		/**
		 * The listing rows as text(6, 1, 0x20, s) sends them, but each run of more than five blanks that
		 * text follows goes as a repeat order the way the client reads one: 0x02, a row byte (listing
		 * row + 5) and a column byte (listing column - 2) of the next character, the blank, then 0x20.
		 */
		void repeated(String s) {
			o.writeBytes(new byte[] { 0x11, 6, 1, 0x20 });
			for (int i = 0, e; i < s.length(); i = e) {
				for (e = i; e < s.length() && s.charAt(e) == ' '; e++)
					;
				if (e - i > 5 && e < s.length() && e % 132 != 0)
					o.writeBytes(new byte[] { 2, (byte) (e / 132 + 6), (byte) (e % 132 - 1), 0x40, 0x20 });
				else
					o.writeBytes(s.substring(i, e = Math.max(e, i + 1)).getBytes(EBCDIC));
			}
		}

		/** An input field from the given column: SBA to its attribute position, then SF. */
		void input(int row, int col, int attr, int len) {
			o.writeBytes(new byte[] { 0x11, (byte) row, (byte) (col - 1), 0x1D, 0x40, 0, (byte) attr, 0, (byte) len });
		}

		void signOn(String msg) throws IOException {
			begin();
			text(1, 35, 0x22, "Sign On");
			text(2, 47, 0x20, "System  . . . . . :   FHSTUB");
			text(3, 47, 0x20, "Subsystem . . . . :   QINTER");
			text(4, 47, 0x20, "Display . . . . . :   QPADEV0001");
			text(6, 16, 0x20, "User  . . . . . . . . . . . . . .");
			input(6, 53, 0x24, 10);
			text(7, 16, 0x20, "Password  . . . . . . . . . . . .");
			input(7, 53, 0x27, 10);
			text(24, 1, 0x22, msg);
			show("signon", false, 6, 53);
		}

		void menu(String msg) throws IOException {
			begin();
			text(1, 1, 0x3A, "MAIN");
			text(1, 31, 0x22, "AS/400 Main Menu");
			text(2, 59, 0x20, "System:   FHSTUB");
			text(3, 1, 0x20, "Select one of the following:");
			text(5, 5, 0x20, " 1. User tasks");
			text(6, 5, 0x20, "90. Sign off");
			text(19, 1, 0x20, "Selection or command");
			text(20, 1, 0x20, "===>");
			input(20, 7, 0x24, 73);
			text(22, 1, 0x20, "F3=Exit   F4=Prompt   F9=Retrieve   F12=Cancel");
			text(24, 1, 0x22, msg);
			show("menu", false, 20, 7);
		}

		/** One page of the listing: 132-column rows run on from row 6 column 2, blank up to the More.../Bottom mark. */
		void spool() throws IOException {
			begin();
			StringBuilder rows = new StringBuilder();
			for (int i = page * ROWS; i < page * ROWS + ROWS; i++)
				rows.append(String.format("%-132s", i < listing.size() ? listing.get(i) : ""));
			text(1, 50, 0x20, "Display Spooled File");
			text(2, 1, 0x20, String.format("%-60s%s", "File  . . . . . :   QPDSPFFD", "Page/Line   " + (page + 1) + "/1"));
			text(3, 1, 0x20, "Control . . . . .");
			input(3, 22, 0x24, 6);
			text(4, 1, 0x20, "Find  . . . . . .");
			if (repeat)
				repeated(String.format("%-" + (19 * 132 + 117) + "s", rows));
			else
				text(6, 1, 0x20, String.format("%-" + (19 * 132 + 117) + "s", rows));
			text(25, 119, 0x20, (page + 1) * ROWS < listing.size() ? "     More..." : "      Bottom");
			text(26, 1, 0x20, "F3=Exit   F12=Cancel   F19=Left   F20=Right   F24=More keys");
			show("spool", true, 3, 22);
		}

		/** Sends a screen as two records: clear unit (output only), then write to display (put/get, which ends the operation). */
		void show(String name, boolean wide, int row, int col) throws IOException {
			panel = name;
			o.writeBytes(new byte[] { 0x13, (byte) row, (byte) col });	// insert cursor
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			record(b, 2, wide ? new byte[] { 4, 0x20, 0 } : new byte[] { 4, 0x40 });
			record(b, 3, o.toByteArray());
			send(b.toByteArray());
		}

		void record(ByteArrayOutputStream b, int opcode, byte[] data) {
			if ((data.length + 10 & 0xFF) == 0xFF)	// a length ending in FF would read as IAC: pad with a null
				data = Arrays.copyOf(data, data.length + 1);
			int len = data.length + 10;
			b.writeBytes(new byte[] { (byte) (len >> 8), (byte) len, 0x12, (byte) 0xA0, 0, 0, 4, 0, 0, (byte) opcode });
			b.writeBytes(data);
			b.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xEF });
		}

		void send(byte[] screen) throws IOException {
			shown = screen;
			// split: the first record, its IAC EOR and one byte more go apart, as a slow network may deliver them
			int n = split ? ((screen[0] & 0xFF) << 8 | screen[1] & 0xFF) + 3 : 0;
			if (n > 0) {
				out.write(screen, 0, n);
				out.flush();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			out.write(screen, n, screen.length - n);
			out.flush();
		}
	}
}
