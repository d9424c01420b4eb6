package com.braledex.fenghuang.as400emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import stubs.as400.As400Host;

/** DSPFFD over tn5250 against the stand-in AS/400 host (stubs.as400.As400Host) on a free loopback port. */
class As400communicatorTest {

	@Test
	void dspffdGivesMessageMap() throws Exception {
		As400Host host = new As400Host(0, "FHUSER", "FHPASS", Paths.get("stubs/as400/files.txt"));
		Thread t = new Thread(host::serve);
		t.setDaemon(true);
		t.start();

		// as As400communicator.main joins them, with protocol and device name blank; user name and
		// password of 12 characters together, which the sign-on record's length field must count
		SocketObj soc = new SocketObj("127.0.0.1", String.valueOf(host.port()), "");
		Tn5250Operations machine = new Tn5250Operations(soc, "fhuser", "fhpass", "");
		machine.login();
		String xml = new String(machine.extractFieldsDSPFFD("FHLIB/ORDHDR"));
		machine.logout();

		assertTrue(xml.startsWith("<MessageMap Id=\"ORDHDR\">"), xml);
		assertEquals(9, xml.split("<Field ").length - 1, xml);
		// packed: 7 digits take 4 bytes, 8 digits 5
		assertTrue(xml.contains("<Field Id=\"ORDNO\" Type=\"14\" Length=\"4\" "), xml);
		assertTrue(xml.contains("<Field Id=\"DISCOUNT\" Type=\"14\" Length=\"5\" Decimal=\"3\" "), xml);
		assertTrue(xml.contains("<Field Id=\"AMOUNT\" Type=\"14\" Length=\"5\" Decimal=\"2\" Description=\"Order Amount\" Format=\"mask://#####\" />"), xml);
		assertTrue(xml.contains("<Field Id=\"SHIPDATE\" Type=\"13\" Length=\"8\" Decimal=\"0\" Description=\"Ship Date\" Format=\"mask://00.00.0000\" />"), xml);
		assertTrue(xml.contains("<Field Id=\"TAXID\" Type=\"0\" Length=\"9\" Decimal=\"0\" Description=\"Tax Id\" Format=\"mask://000-00-0000\" />"), xml);
		assertTrue(xml.contains("<Field Id=\"STATUS\" Type=\"21\" Length=\"1\" Decimal=\"0\" Description=\"Status\" />"), xml);
	}

	@Test
	void wrongPasswordEndsSignOnWithItsError() throws Exception {
		As400Host host = start();
		SocketObj soc = new SocketObj("127.0.0.1", String.valueOf(host.port()), "");
		Tn5250Operations machine = new Tn5250Operations(soc, "fhuser", "wrong", "");
		// the host shows its sign-on screen again for each Enter, never the main menu
		Exception e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(Exception.class, machine::login));
		assertEquals("Sign On Error Please Check User Name and Password", e.getMessage());
	}

	static As400Host start() throws Exception {
		As400Host host = new As400Host(0, "FHUSER", "FHPASS", Paths.get("stubs/as400/files.txt"));
		Thread t = new Thread(host::serve);
		t.setDaemon(true);
		t.start();
		return host;
	}
}
