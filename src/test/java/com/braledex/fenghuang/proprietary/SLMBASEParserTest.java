/*
 * Exercises SLMBASEParser and SLGEParser against the sample config in examples/cfg. The tests
 * build EBCDIC host request records from path-keyed value maps, read them back, and render host
 * replies as XML, JSON, HashMap, fixed, dataset and recordset output. Replies come from reply(),
 * which lays out a 67-byte header in code page 037 followed by a body, so every body offset
 * checked here starts at 67. Several tests copy the config to a temp folder and delete, move or
 * edit files there, to show which layouts stay cached after first use and which header names come
 * from config.
 */
package com.braledex.fenghuang.proprietary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.fenghuang.core.TransformationResponseWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MBASE and GE conversions on the sample config in examples/cfg. */
class SLMBASEParserTest {

	static final String CFG = "examples/cfg";
	SLMBASEParser p;

	@BeforeEach
	void setUp() throws Exception {
		// Every optional setting is null here; the twelfth argument, set in later tests, names the
		// header fields that make up the transaction code.
		p = new SLMBASEParser(CFG, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null);
	}

	/** A reply: the 67-byte header (status, transaction, records, more, search key, soft lock, user, host ref) and a body. */
	static byte[] reply(String status, String trx, String records, String body) throws Exception {
		// Widths add up to 67: 8 for "HOSTWEB ", 8 status, 6 transaction, 3 records (every caller
		// passes three characters), 1 more-flag, 10 key, 10 lock, 2 blanks, 9 user and 10
		// reference. The transaction therefore starts at byte 16, and the more-flag is always Y.
		return String.format("HOSTWEB %-8s%-6s%s%s%-10s%-10s  USER01   REF0000001%s", status, trx, records, "Y", "KEY1", "LOCK1", body)
				.getBytes("Cp037");
	}

	static String utf8(byte[] b) {
		return new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}

	@Test
	void requestBuildsRecordAndReadsItBack() throws Exception {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("SIBS/APP/HDTXCD", "CI1234");
		v.put("SIBS/BDY/account", "0012345678");
		v.put("SIBS/BDY/amount", "-150.25");
		// The lower-case keys account and amount are accepted as aliases. The body is 15 bytes:
		// the 10-byte account and the amount packed into 5 bytes, which unpack to 000015025
		// followed by the sign nibble d for -150.25.
		byte[] record = p.getRequest(v, null, null, true);
		assertEquals(67 + 15, record.length);
		assertEquals("CI1234000", new String(record, 16, 9, "Cp037"));
		assertEquals("0012345678", new String(record, 67, 10, "Cp037"));
		assertEquals("000015025d", com.braledex.crossroads.phoenix.common.StringTools.unpackHex(java.util.Arrays.copyOfRange(record, 77, 82)));
		// Reading the record back under CI1234 gives the host names ACCTNO and AMOUNT and restores
		// the two-decimal scale, so alias mapping and packing round-trip.
		HashMap<String, String> back = p.getRequestHashMap(record, null, "CI1234", false);
		assertEquals("0012345678 -150.25", back.get("SIBS/BDY/ACCTNO") + " " + back.get("SIBS/BDY/AMOUNT"));
	}

	@Test
	void requestRepeatsBodyOrAppendsSubRecords() throws Exception {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("SIBS/APP/HDTXCD", "CI1234");
		// HDNREC 2 repeats the body twice (67 + 2 * 15 = 97 bytes), and the _@1 suffix addresses
		// the second occurrence, which starts at 67 + 15 = 82.
		v.put("SIBS/APP/HDNREC", "2");
		v.put("SIBS/BDY/ACCTNO_@1", "SECOND");
		byte[] record = p.getRequest(v, null, null, false);
		assertEquals(67 + 2 * 15, record.length);
		assertEquals("SECOND    ", new String(record, 82, 10, "Cp037"));
		// Under CI5678 the same map gives a different body: the 22 bytes from offset 67 hold the
		// padded CUSTNO, three more bytes, then ITEM and QTY of occurrence @1.
		v.put("SIBS/APP/HDTXCD", "CI5678");
		v.put("SIBS/BDY/CUSTNO", "C0000001");
		v.put("SIBS/BDY/SUBBDY/ITEM_@1", "PEN ");
		v.put("SIBS/BDY/SUBBDY/QTY_@1", "7");
		record = p.getRequest(v, null, null, false);
		assertEquals("C0000001    000PEN 007", new String(record, 67, 22, "Cp037"));
	}

	@Test
	void requestValuesForTheHost() throws Exception {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("SIBS/APP/HDTXCD", "CI1234");
		v.put("SIBS/BDY/account", "0012345678");
		v.put("SIBS/BDY/amount", "0");
		// A copy is passed so that v reaches the getRequest call below exactly as built; the
		// result is keyed by host field names.
		HashMap<String, String> host = p.getRequestHashMap(new HashMap<String, String>(v), null, null, true);
		assertEquals("0012345678", host.get("SIBS/BDY/ACCTNO"));
		assertEquals("0", host.get("SIBS/BDY/AMOUNT"));
		// The five-argument getRequest returns a wrapper whose map uses host names and still holds
		// header keys such as HDTXCD.
		HashMap<String, String> logged = p.getRequest(v, "CI1234", true, true, false).getHashMap();
		assertEquals("0012345678", logged.get("SIBS/BDY/ACCTNO"));
		assertTrue(logged.containsKey("SIBS/APP/HDTXCD"));
	}

	@Test
	void replyRendersCallersTypeWithHeaderValues() throws Exception {
		// The body is a 10-byte account, a 20-byte name and a 9-byte zoned balance that the test
		// expects to read as -1234.50.
		byte[] data = reply("/AA", "CI1234", "001", String.format("%-10s%-20s%s", "0012345678", "JANE DOE", "00012345}"));
		// With the eighth argument true, the output uses the caller's alias names (account, name,
		// balance, records); with it false, as in the calls below, the host names ACCTNO, NAME and
		// BAL appear instead.
		TransformationResponseWrapper r = p.getResponseWrapper(false, data, true, null, null, "XML", null, true, null);
		// The header is split: "HOSTWEB " becomes I13SID HOST and I13DID WEB, and records "001"
		// becomes 1. Blank HDRIND and HDSMTD become empty elements, and the padding of body values
		// is trimmed.
		assertEquals("<SIBS><APP><I13SID>HOST</I13SID><I13DID>WEB</I13DID><I13MSTA>/AA</I13MSTA><HDTXCD>CI1234</HDTXCD><records>1</records>"
				+ "<HDMREC>Y</HDMREC><HDSKEY>KEY1</HDSKEY><HDSLKY>LOCK1</HDSLKY><HDRIND/><HDUSER>USER01</HDUSER><HDSMTD/>"
				+ "<I13RRNO>REF0000001</I13RRNO></APP><BDY><account>0012345678</account><name>JANE DOE</name><balance>-1234.50</balance></BDY></SIBS>",
				utf8(r.getData()));
		assertTrue(r.hasMoreRecord());
		assertNull(r.getError());
		// The wrapper's accessors keep header padding: the search key and soft-lock key stay 10
		// characters wide.
		assertEquals("1 KEY1       LOCK1      USER01   REF0000001", r.getNumberOfRecords() + " " + r.getSearchKey() + " " + r.getSoftLockKey()
				+ " " + r.getUser() + " " + r.getHostReference());
		assertTrue(utf8(p.getResponseWrapper(false, data, true, null, null, "JSON", null, false, null).getData())
				.endsWith("\"BDY\":{\"ACCTNO\":\"0012345678\",\"NAME\":\"JANE DOE\",\"BAL\":-1234.50}}}"));
		assertTrue(utf8(p.getResponseWrapper(false, data, true, null, null, "HashMap", null, false, null).getData())
				.contains("SIBS/BDY/NAME=JANE DOE\r\n"));
		// Fixed output returns as many bytes as the reply itself.
		assertEquals(data.length, p.getResponseWrapper(false, data, true, null, null, "Fixed", null, false, null).getData().length);
		// The map from getResponse keeps the 20-character padding of NAME, yet rendering XML from
		// that map trims it again.
		HashMap<String, String> logged = p.getResponse(data, true, null, null, true, false, false).getHashMap();
		assertEquals("JANE DOE            ", logged.get("SIBS/BDY/NAME"));
		HashMap<String, String> fromMap = new HashMap<String, String>(logged);
		assertTrue(utf8(p.getResponseWrapperHashMap(fromMap, true, null, null, "XML", null, false, false, null).getData())
				.contains("<NAME>JANE DOE</NAME>"));
	}

	@Test
	void occurrencesAreCountedFromTheReplyLength() throws Exception {
		// The body holds two 39-byte occurrences while the header says 005 records; exactly two
		// appear in the JSON, so the count comes from the reply length.
		String body = String.format("%-10s%-20s%s", "A1", "ONE", "000000001") + String.format("%-10s%-20s%s", "A2", "TWO", "000000002");
		byte[] data = reply("/AA", "CI1234", "005", body);
		String json = utf8(p.getResponseWrapper(false, data, true, null, null, "JSON", null, false, null).getData());
		assertTrue(json.contains("\"BDY\":[{\"ACCTNO\":\"A1\",\"NAME\":\"ONE\",\"BAL\":0.01},{\"ACCTNO\":\"A2\",\"NAME\":\"TWO\",\"BAL\":0.02}]"), json);
		// A CI5678 reply: the header, an 8-byte CUSTNO, then two sub-records given as packed hex
		// bytes; the expected XML holds two SUBBDY entries with trimmed ITEM and two-decimal
		// PRICE.
		byte[] sub = concat(reply("/AA", "CI5678", "002", "C1      "),
				com.braledex.crossroads.phoenix.common.StringTools.packHex("d7c5d5400001200c" + "c9d5d2400000099c"));
		String xml = utf8(p.getResponseWrapper(false, sub, true, null, null, "XML", null, false, null).getData());
		assertTrue(xml.contains("<BDY><CUSTNO>C1</CUSTNO><SUBBDY><ITEM>PEN</ITEM><PRICE>12.00</PRICE></SUBBDY><SUBBDY><ITEM>INK</ITEM><PRICE>0.99</PRICE></SUBBDY></BDY>"), xml);
	}

	/**
	 * Returns a new array holding a followed by b.
	 */
	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	void errorRepliesGiveTheirTexts() throws Exception {
		// Each pair is a reply status and the expected error, in the form
		// [!C!]code[!I!]indicator[!D!]text[!F!]field. .DSP0012 yields code DSP0003 and unknown
		// .DSP0099 yields "Unexpected error.", so DSP statuses are looked up, while AB0001 takes
		// code, indicator, text and field from the body.
		String[][] cases = { { ".DSP0002", "[!C!]DSP0002[!I!][!D!]Routing not found.[!F!]" },
				{ ".DSP0012", "[!C!]DSP0003[!I!][!D!]Transaction timeout no reply from host.[!F!]" },
				{ ".DSP0099", "[!C!]DSP0099[!I!][!D!]Unexpected error.[!F!]" },
				{ ".AB0001", "[!C!]AB0001[!I!]E[!D!]ACCOUNT CLOSED[!F!]ACCTNO" } };
		for (String[] c : cases) {
			// All cases share the same AB-style body; only the AB0001 case yields an error built
			// from it.
			byte[] data = reply(c[0], "CI1234", "001", String.format("%-7s%-1s%-30s%-10s", "AB0001", "E", "ACCOUNT CLOSED", "ACCTNO"));
			assertEquals(c[1], p.getResponseWrapper(false, data, true, null, null, "XML", null, false, null).getError(), c[0]);
		}
		// An XY status with its own body layout is rendered as data, with the text under XYTEXT.
		byte[] xy = reply(".XY0001", "CI1234", "001", String.format("%-4s%-20s", "XY01", "LIMIT EXCEEDED"));
		String xml = utf8(p.getResponseWrapper(false, xy, true, null, null, "XML", null, false, null).getData());
		assertTrue(xml.contains("<XYTEXT>LIMIT EXCEEDED</XYTEXT>"), xml);
		// The replace turns the literal into "[!C!][!I!][!D!]Service Timeout[!F!]". With the first
		// argument true, this reply gives that timeout error, whose code is empty.
		assertEquals("[!C![!I!][!D!]Service Timeout[!F!]".replace("[!C!", "[!C!]"),
				p.getResponseWrapper(true, xy, true, null, null, "XML", null, false, null).getError());
	}

	@Test
	void repeatedReplyReusesCachedExecution(@TempDir Path dir) throws Exception {
		// Working on a copy lets files be deleted without touching examples/cfg.
		copy(Path.of(CFG), dir);
		SLMBASEParser cached = new SLMBASEParser(dir.toString(), null, false, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null);
		String body = String.format("%-10s%-20s%s", "0012345678", "JANE DOE", "000000100");
		cached.getResponseWrapper(false, reply("/AA", "CI1234", "001", body), true, null, null, "XML", null, false, null);
		// Both the be and fe copies of the CI1234O map are removed after the first reply. The
		// second reply still renders, showing the new name, so the loaded layout is reused while
		// the data is read afresh.
		Files.delete(dir.resolve("cfg_mmap/be/mmap_CI1234O.xml"));
		Files.delete(dir.resolve("cfg_mmap/fe/mmap_CI1234O.xml"));
		String again = utf8(cached.getResponseWrapper(false, reply("/AA", "CI1234", "001", body.replace("JANE", "JOHN")), true, null,
				null, "XML", null, false, null).getData());
		assertTrue(again.contains("<NAME>JOHN DOE</NAME>"), again);
	}

	@Test
	void cachedReplyKeepsTheOutputTypeAndReadsCSignedZoned() throws Exception {
		// A balance of "00000012E" is expected to read as 1.25.
		byte[] data = reply("/AA", "CI1234", "001", String.format("%-10s%-20s%s", "0012345678", "JANE DOE", "00000012E"));
		assertTrue(utf8(p.getResponseWrapper(false, data, true, null, null, "XML", null, false, null).getData()).contains("<BAL>1.25</BAL>"));
		// The same reply is sent again asking for JSON after XML, so a reused result must still
		// follow the requested output type. The third call checks that it still carries CI1234O as
		// both input and output definition.
		TransformationResponseWrapper w = p.getResponseWrapper(false, data, true, null, null, "JSON", null, false, null);
		String json = utf8(w.getData());
		assertTrue(json.endsWith("\"BAL\":1.25}}}"), json);
		w = p.getResponseWrapper(false, data, true, null, null, "JSON", null, false, null);
		assertEquals("CI1234O CI1234O", w.getInputDefinition().getId() + " " + w.getOutputDefinition().getId());
	}

	@Test
	void valueMapReplyKeepsEveryOccurrence() throws Exception {
		HashMap<String, String> v = new HashMap<String, String>();
		// Renders from a value map with HDNREC 2; both _@0 and _@1 values must appear as ACCTNO
		// elements.
		v.put("SIBS/APP/I13MSTA", "");
		v.put("SIBS/APP/HDTXCD", "CI1234");
		v.put("SIBS/APP/HDNREC", "2");
		v.put("SIBS/BDY/ACCTNO_@0", "A1");
		v.put("SIBS/BDY/ACCTNO_@1", "A2");
		String xml = utf8(p.getResponseWrapperHashMap(v, true, null, null, "XML", null, false, false, null).getData());
		assertTrue(xml.contains("<ACCTNO>A1</ACCTNO>") && xml.contains("<ACCTNO>A2</ACCTNO>"), xml);
	}

	@Test
	void cloneKeepsTwoPartTransactionCode() throws Exception {
		// With "HDTXCD,HDRIND", the values CI12 and 34 together select the CI1234 layout, giving
		// the same 82-byte length as before. The clone's record must be byte-equal, so clone keeps
		// this setting.
		SLMBASEParser two = new SLMBASEParser(CFG, null, false, null, null, null, null, null, null, null, null, "HDTXCD,HDRIND", null,
				null, null, null, null, null, null, null, null);
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("SIBS/APP/HDTXCD", "CI12");
		v.put("SIBS/APP/HDRIND", "34");
		v.put("SIBS/BDY/ACCTNO", "0012345678");
		byte[] record = two.getRequest(v, null, null, false);
		assertEquals(67 + 15, record.length);
		assertTrue(java.util.Arrays.equals(record, ((SLMBASEParser) two.clone()).getRequest(v, null, null, false)));
	}

	/**
	 * Files.walk visits each directory before its entries, so directories are created before their
	 * files are copied; Files.copy fails if a target already exists.
	 */
	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path f : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else {
					Files.copy(f, t);
				}
			}
		}
	}

	@Test
	void applicationErrorKeepsTheConfiguredHeaderNames(@TempDir Path dir) throws Exception {
		copy(Path.of(CFG), dir);
		Path head = dir.resolve("cfg_mmap/mmap_appheader.xml");
		// Renames HDTXCD to TRXCD in the header map and passes TRXCD as the code field; the AB
		// error must still be built, so error parsing uses the configured header names.
		Files.writeString(head, Files.readString(head).replace("HDTXCD", "TRXCD"));
		SLMBASEParser named = new SLMBASEParser(dir.toString(), null, false, null, null, null, null, null, null, null, null, "TRXCD", null,
				null, null, null, null, null, null, null, null);
		byte[] data = reply(".AB0001", "CI1234", "001", String.format("%-7s%-1s%-30s%-10s", "AB0001", "E", "ACCOUNT CLOSED", "ACCTNO"));
		assertEquals("[!C!]AB0001[!I!]E[!D!]ACCOUNT CLOSED[!F!]ACCTNO",
				named.getResponseWrapper(false, data, true, null, null, "XML", null, false, null).getError());
	}

	@Test
	void unfilteredLoggedRequestSortsByItsInputLayout(@TempDir Path dir) throws Exception {
		copy(Path.of(CFG), dir);
		// The be layouts move to a folder named CI and fe is moved aside; the unfiltered logged
		// request, with fourth argument false, must still resolve ACCTNO.
		Files.move(dir.resolve("cfg_mmap/be"), dir.resolve("cfg_mmap/CI"));
		Files.move(dir.resolve("cfg_mmap/fe"), dir.resolve("cfg_mmap/unused"));
		SLMBASEParser plain = new SLMBASEParser(dir.toString(), null, false, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null);
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("SIBS/APP/HDTXCD", "CI1234");
		v.put("SIBS/BDY/ACCTNO", "0012345678");
		assertEquals("0012345678", plain.getRequest(v, "CI1234", false, true, false).getHashMap().get("SIBS/BDY/ACCTNO"));
	}

	@Test
	void viewAndPageAppendFooterToDataset() throws Exception {
		byte[] data = reply("/AA", "CI1234", "001", String.format("%-10s%-20s%s", "0012345678", "JANE DOE", "000000100"));
		// Dataset output with "view" adds a footer row carrying the header's search key and
		// soft-lock key. Recordset output with "page" adds CHKBOX and VIEW columns with escaped
		// image markup. Plain XML with "view" gets no footer.
		String view = utf8(p.getResponseWrapper(false, data, true, null, null, "dataset", "view", false, null).getData());
		assertTrue(view.contains("<row node=\"message/footer\"><MNTLOGKEY>KEY1</MNTLOGKEY><SFTLOGKEY>LOCK1</SFTLOGKEY></row>"), view);
		String page = utf8(p.getResponseWrapper(false, data, true, null, null, "recordset", "page", false, null).getData());
		assertTrue(page.contains("<CHKBOX/><VIEW>&amp;#x3c;img src=\"images/view.png\""), page);
		assertFalse(utf8(p.getResponseWrapper(false, data, true, null, null, "XML", "view", false, null).getData()).contains("footer"));
	}

	@Test
	void geParserWithAndWithoutOutputTransaction() throws Exception {
		// SLGEParser's response methods take no leading boolean and add an output transaction.
		// With null the reply renders in its own CI1234 layout; with CI5678 the same bytes are
		// re-read under that layout, starting with CUSTNO.
		SLGEParser ge = new SLGEParser(CFG, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null);
		byte[] data = reply("/AA", "CI1234", "001", String.format("%-10s%-20s%s", "0012345678", "JANE DOE", "000000100"));
		String xml = utf8(ge.getResponseWrapper(data, true, null, null, null, "XML", null, false).getData());
		assertTrue(xml.contains("<NAME>JANE DOE</NAME><BAL>1.00</BAL>"), xml);
		String out = utf8(ge.getResponseWrapper(data, true, null, null, "CI5678", "XML", null, false).getData());
		assertTrue(out.contains("<CUSTNO>0012345"), out);
		// getResponse returns the map directly, and its values keep their padding, so NAME is
		// trimmed before comparing.
		assertEquals("JANE DOE", ge.getResponse(data, true, null, null, null, true, false).get("SIBS/BDY/NAME").trim());
		assertEquals("[!C!]DSP0002[!I!][!D!]Routing not found.[!F!]",
				ge.getResponseWrapper(reply(".DSP0002", "CI1234", "001", ""), true, null, null, null, "XML", null, false).getError());
	}

	@Test
	void geCachedReplyReturnsItsDefinitions() throws Exception {
		SLGEParser ge = new SLGEParser(CFG, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null);
		byte[] data = reply("/AA", "CI1234", "001", String.format("%-10s%-20s%s", "0012345678", "JANE DOE", "000000100"));
		// The first call loads the layouts; the repeated call must still return CI1234O as both
		// input and output definition.
		ge.getResponseWrapper(data, true, null, null, null, "XML", null, false);
		TransformationResponseWrapper r = ge.getResponseWrapper(data, true, null, null, null, "XML", null, false);
		assertEquals("CI1234O CI1234O", r.getInputDefinition().getId() + " " + r.getOutputDefinition().getId());
	}

	@Test
	void proprietaryInterfaceCalls() throws Exception {
		// The merge-occurs alias records is the name the occurs count gets in the alias output of
		// replyRendersCallersTypeWithHeaderValues.
		assertEquals("SIBS SIBS/APP SIBS/APP/HDNREC", p.getRootNode() + " " + p.getRootHeaderNode() + " " + p.getOccursNode());
		assertEquals("HDNREC records", p.getMergeOccursNode() + " " + p.getMergeOccursNodeAlias());
		// CI1234O maps three fields (account, name, balance); an unknown id gives null rather than
		// an empty map.
		assertEquals(3, p.getApplicationMessageMap("CI1234O").size());
		assertNull(p.getApplicationMessageMap("CI9999O"));
		assertTrue(p.clone() instanceof SLMBASEParser);
	}
}
