/*
 * Starts an As400Host server on a system-chosen loopback port in a daemon thread and drives the
 * tn5250 client against it. The client signs on, extracts a DSPFFD layout into a message map and
 * signs off; other tests cover the main entry point, a failed sign-on and a host that sends repeat
 * orders and split records. Two lower-level tests check repeat-order expansion and fixed-length
 * SocketObj reads. Tests that need a host create their own through start, so no session is shared
 * between them.
 */
package com.braledex.fenghuang.as400emulator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HexFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import stubs.as400.As400Host;

/** DSPFFD over tn5250 against the stand-in AS/400 host (stubs.as400.As400Host) on a free loopback port. */
class As400communicatorTest {

	@Test
	void dspffdGivesMessageMap() throws Exception {
		String xml = dspffd(start(), "FHLIB/ORDHDR");

		assertTrue(xml.startsWith("<MessageMap Id=\"ORDHDR\">"), xml);
		// Splitting on "<Field " gives one piece more than there are fields, hence the minus one.
		assertEquals(9, xml.split("<Field ").length - 1, xml);
		// packed: 7 digits take 4 bytes, 8 digits 5
		assertTrue(xml.contains("<Field Id=\"ORDNO\" Type=\"14\" Length=\"4\" "), xml);
		assertTrue(xml.contains("<Field Id=\"DISCOUNT\" Type=\"14\" Length=\"5\" Decimal=\"3\" "), xml);
		assertTrue(xml.contains("<Field Id=\"AMOUNT\" Type=\"14\" Length=\"5\" Decimal=\"2\" Description=\"Order Amount\" Format=\"mask://#####\" />"), xml);
		assertTrue(xml.contains("<Field Id=\"SHIPDATE\" Type=\"13\" Length=\"8\" Decimal=\"0\" Description=\"Ship Date\" Format=\"mask://00.00.0000\" />"), xml);
		assertTrue(xml.contains("<Field Id=\"TAXID\" Type=\"13\" Length=\"9\" Decimal=\"0\" Description=\"Tax Id\" Format=\"mask://000-00-0000\" />"), xml);
		assertTrue(xml.contains("<Field Id=\"STATUS\" Type=\"21\" Length=\"1\" Decimal=\"0\" Description=\"Status\" />"), xml);
	}

	@Test
	void mainPrintsLayoutAsXmlAndNoPassword() throws Exception {
		As400Host host = start();
		// System.out is swapped for a buffer to capture what main prints. It is restored in
		// finally so that a failure does not leave later tests writing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			As400communicator.main(new String[] { "127.0.0.1", String.valueOf(host.port()), "null", "fhuser", "fhpass", "null", "FHLIB/CUSTMAST" });
		} finally {
			System.setOut(out);
		}
		String s = b.toString();
		// The password given on the command line must not appear anywhere in the printed output.
		assertFalse(s.contains("fhpass"), s);
		// a column heading with & and quotes
		Element f = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(s.substring(s.indexOf("<MessageMap"))))).getElementsByTagName("Field").item(6);
		// Parsing succeeds and returns this text only if main escaped the ampersand and the quotes
		// in the attribute.
		assertEquals("Terms & \"Net\" Days", f.getAttribute("Description"));
	}

	@Test
	void wrongPasswordEndsSignOnWithItsError() throws Exception {
		As400Host host = start();
		SocketObj soc = new SocketObj("127.0.0.1", String.valueOf(host.port()), "");
		Tn5250Operations machine = new Tn5250Operations(soc, "fhuser", "wrong", "");
		// the host shows its sign-on screen again for each Enter, never the main menu
		Exception e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(Exception.class, machine::login));
		// The exception message carries the host's sign-on error text.
		assertEquals("Sign On Error Please Check User Name and Password", e.getMessage());
	}

	@Test
	void dspffdReadsRepeatOrdersAndSplitRecords() throws Exception {
		As400Host host = start();
		// repeat makes the host send repeat orders and split cuts records across reads. The
		// extracted map must still equal the one from a fresh host without either flag.
		host.repeat = true;
		host.split = true;
		assertEquals(dspffd(start(), "FHLIB/CUSTMAST"), dspffd(host, "FHLIB/CUSTMAST"));
	}

	@Test
	void repeatOrdersExpandBetweenTheirText() throws Exception {
		// rows of 10: AB, blanks up to row 1 column 6, CD, blanks up to row 2 column 3, EF, then a
		// 0x02 among the last four bytes, which starts no order
		byte[] data = HexFormat.of().parseHex("c1c2" + "0206044020" + "c3c4" + "0207014020" + "c5c6" + "02c7");
		byte[] want = HexFormat.of().parseHex("c1c2404040c3c44040404040c5c602c7");
		OutputFileObj file = new OutputFileObj(System.getProperty("java.io.tmpdir"));
		OutputStreamObj stream = new OutputStreamObj();
		// Both readers get a screen width of 10, which turns the row and column of each order into
		// the offset the blanks fill up to.
		file.scrnLen = stream.scrnLen = 10;
		// The file variant and the stream variant must expand the same input into identical bytes.
		assertArrayEquals(want, file.checkRepeatAddress(data));
		assertArrayEquals(want, stream.checkRepeatAddress(data));
	}

	@Test
	void readOfALengthTakesNoMore() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SocketObj soc = new SocketObj("127.0.0.1", String.valueOf(server.getLocalPort()), "");
			// The SocketObj constructor connects before accept is called; the backlog of 1 holds
			// that connection until accept takes it.
			Socket s = server.accept();
			// DO NEW-ENVIRON in two pieces, DO TERMINAL-TYPE right after the second
			s.getOutputStream().write(HexFormat.of().parseHex("fffd"));
			new Thread(() -> {
				try {
					Thread.sleep(200);
					s.getOutputStream().write(HexFormat.of().parseHex("27fffd18"));
				} catch (Exception e) {
				}
			}).start();
			// At first only two bytes are there, so this read has to wait for the delayed write to
			// reach three bytes. It must not take the fourth byte of that write.
			soc.read(3);
			assertArrayEquals(HexFormat.of().parseHex("fffd27"), soc.getCachedData());
			// The second read starts from the byte the first one left behind.
			soc.read(3);
			assertArrayEquals(HexFormat.of().parseHex("fffd18"), soc.getCachedData());
		}
	}

	/**
	 * As As400communicator.main joins them, with protocol and device name blank; user name and
	 * password of 12 characters together, which the sign-on record's length field must count.
	 */
	static String dspffd(As400Host host, String file) throws Exception {
		Tn5250Operations machine = new Tn5250Operations(new SocketObj("127.0.0.1", String.valueOf(host.port()), ""), "fhuser", "fhpass", "");
		machine.login();
		String xml = new String(machine.extractFieldsDSPFFD(file));
		machine.logout();
		return xml;
	}

	static As400Host start() throws Exception {
		// Port 0 lets the system pick a free port, which port() reports. The file list path is
		// relative to the working directory.
		As400Host host = new As400Host(0, "FHUSER", "FHPASS", Paths.get("stubs/as400/files.txt"));
		Thread t = new Thread(host::serve);
		// A daemon thread, so the blocking serve loop does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return host;
	}
}
