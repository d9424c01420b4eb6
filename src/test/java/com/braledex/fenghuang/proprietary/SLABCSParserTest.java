/*
 * Builds a cfg_mmap tree with header, request and response-segment layouts and checks SLABCSParser
 * in both directions. Requests go from XML or a value map into a fixed Cp037 record, and records
 * go back into values. A host reply made of a header followed by length-prefixed segments becomes
 * XML, JSON or an indexed log map. Segment layouts are looked up by the code after each length,
 * and the parser caches per request name, which requestFromXml relies on. Further tests cover
 * error bodies, the listing of response layouts, the sequence counter and how a segment walk ends.
 */
package com.braledex.fenghuang.proprietary;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.fenghuang.core.TransformationLogWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;

class SLABCSParserTest {

	static final Charset CP = Charset.forName("Cp037");
	/**
	 * 29 characters matching the header layouts: I13SID 4, I13DID 4, I13MSTA 8, then I13TRCD 4 and
	 * I13RRNO 9.
	 */
	static final String HEAD = "HOSTFE01AA000000TR01REF000001";
	/**
	 * A two-byte length that counts itself: 2 + "85" + 10 name characters = 14.
	 */
	static final byte[] SEG85 = bytes(new byte[] { 0, 14 }, "85ALICE     ".getBytes(CP));
	/**
	 * 2 + "86" + 9 digits = 13; with 2 decimals, 000012345 reads 123.45.
	 */
	static final byte[] SEG86 = bytes(new byte[] { 0, 13 }, "86000012345".getBytes(CP));

	@TempDir
	Path dir;
	SLABCSParser p;

	void mmap(String file, String fields) throws Exception {
		StringBuilder sb = new StringBuilder("<MessageMap Id=\"x\">\n");
		for (String f : fields.split(" ")) {
			String[] a = f.split(":");
			// Tokens are Id:Type:Length:Decimal, with an optional fifth part written as Alias.
			sb.append("\t\t<Field Id=\"" + a[0] + "\" Type=\"" + a[1] + "\" Length=\"" + a[2] + "\" Decimal=\"" + a[3] + "\"" + (a.length > 4 ? " Alias=\"" + a[4] + "\"" : "") + " />\n");
		}
		Path f = dir.resolve("cfg_mmap/" + file + ".xml");
		// Creates subfolders such as ab/ and be/ as needed.
		Files.createDirectories(f.getParent());
		Files.writeString(f, sb + "</MessageMap>\n");
	}

	@BeforeEach
	void config() throws Exception {
		mmap("mmap_dspheader", "I13SID:21:4:0 I13DID:21:4:0 I13MSTA:21:8:0");
		mmap("mmap_abcsheader", "I13TRCD:21:4:0 I13RRNO:21:9:0");
		mmap("mmap_abcsrequest", "ERRCDE:21:7:0 ERRDES:21:12:0");
		mmap("mmap_abcsrequest-tr01", "ACCT:21:10:0:ACCOUNT AMT:13:7:2 NOTE:21:5:0");
		// Response layouts are named abcsresponse-tmq<code> or abcsresponse-<code>; both forms are
		// used here, in different folders.
		mmap("ab/mmap_abcsresponse-tmq85", "SLEN:15:2:0 SCODE:21:2:0 NAME:21:10:0");
		mmap("mmap_abcsresponse-86", "SLEN:15:2:0 SCODE:21:2:0 BAL:13:9:2");
		// only cfg_mmap/be/ (no fe/): not filtered, but loadAllResponseMessageDefinition lists be/
		mmap("be/mmap_abcsresponse-tmq85", "SLEN:15:2:0 SCODE:21:2:0 NAME:21:10:0");
		mmap("be/mmap_other-tmq86", "SLEN:15:2:0");
		Files.createDirectories(dir.resolve("cfg_map"));
		Files.writeString(dir.resolve("cfg_map/map_request.xml"), "<Transform Name=\"request\"/>");
		Files.writeString(dir.resolve("cfg_map/map_response.xml"), "<Transform Name=\"response\"/>");
		p = new SLABCSParser(dir.toString(), false, null, null, null, null, null, null, null, null, null);
	}

	static byte[] bytes(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] b : parts) {
			o.writeBytes(b);
		}
		return o.toByteArray();
	}

	static byte[] xml(String acct) {
		return ("<SIBS><APP><I13SID>FE01</I13SID><I13DID>HOST</I13DID><I13TRCD>TR01</I13TRCD></APP><BDY><ACCT>" + acct
				+ "</ACCT><AMT>10.50</AMT><NOTE>hi</NOTE></BDY></SIBS>").getBytes();
	}

	HashMap<String, String> values() {
		return new HashMap<String, String>(Map.of("SIBS/APP/I13SID", "FE01", "SIBS/APP/I13TRCD", "TR01", "SIBS/BDY/ACCOUNT", "999", "SIBS/BDY/AMT", "0", "SIBS/BDY/NOTE", " "));
	}

	@Test
	void requestFromXml() throws Exception {
		// Fields in layout order: SID FE01, DID HOST, MSTA 8 blanks, TRCD TR01, RRNO 9 blanks,
		// ACCT 10, AMT 0001050 for 10.50 at 2 decimals, and NOTE hi padded to 5.
		String body = "FE01HOST        TR01         12345     0001050hi   ";
		assertEquals(body, new String(p.getRequest(xml("12345")), CP)); // name from I13TRCD
		assertEquals(body, new String(p.getRequest(xml("12345"), "tr01"), CP));
		// the same name again reuses the cached execution: its map file is no longer needed
		Files.delete(dir.resolve("cfg_mmap/mmap_abcsrequest-tr01.xml"));
		// 777 is padded to ACCT's 10 characters just as 12345 is, hence the replacement with two
		// extra trailing blanks.
		assertEquals(body.replace("12345", "777  "), new String(p.getRequest(xml("777"), "tr01"), CP));
	}

	@Test
	void requestFromValues() throws Exception {
		HashMap<String, String> v = values();
		// ACCOUNT reaches ACCT through the alias. AMT 0 is written as 0000000, while NOTE and the
		// unset I13DID are written as blanks.
		assertEquals("FE01            TR01         999       0000000     ", new String(p.getRequest(v, "tr01", true), CP));
		// The call changes the caller's map: the aliased key is renamed to ACCT, and the AMT and
		// NOTE entries are no longer in it.
		assertEquals(Map.of("SIBS/APP/I13SID", "FE01", "SIBS/APP/I13TRCD", "TR01", "SIBS/BDY/ACCT", "999"), v);
	}

	@Test
	void requestValues() throws Exception {
		assertEquals("999", p.getRequestHashMap(values(), "tr01", true).get("SIBS/BDY/ACCT"));
		// The log view lists every header and body field, null where unset, with values as given
		// rather than padded.
		TransformationLogWrapper w = p.getRequest(values(), "tr01", true, true);
		assertEquals("{SIBS/APP/I13SID=FE01, SIBS/APP/I13DID=null, SIBS/APP/I13MSTA=null, SIBS/APP/I13TRCD=TR01, SIBS/APP/I13RRNO=null, SIBS/BDY/ACCT=999, SIBS/BDY/AMT=0, SIBS/BDY/NOTE= }",
				w.getHashMap().toString());
		byte[] rec = "FE01HOST        TR01         12345     0001050hi   ".getBytes(CP);
		// Reading a record back keeps text fields padded to their widths, while AMT is decoded as
		// 10.50.
		assertEquals("{SIBS/APP/I13SID=FE01, SIBS/APP/I13DID=HOST, SIBS/APP/I13MSTA=        , SIBS/APP/I13TRCD=TR01, SIBS/APP/I13RRNO=         , SIBS/BDY/ACCT=12345     , SIBS/BDY/AMT=10.50, SIBS/BDY/NOTE=hi   }",
				p.getRequestHashMap(rec, "tr01", true).toString());
	}

	@Test
	void response() throws Exception {
		byte[] data = bytes(HEAD.getBytes(CP), SEG85, SEG86, SEG85);
		// Segments arrive as 85, 86, 85, yet the XML groups both abcs85 elements ahead of abcs86.
		TransformationResponseWrapper w = p.getResponseWrapper(data, true, "XML", false);
		assertEquals("<SIBS><APP><I13SID>HOST</I13SID><I13DID>FE01</I13DID><I13MSTA>AA000000</I13MSTA><I13TRCD>TR01</I13TRCD><I13RRNO>REF000001</I13RRNO></APP><BDY>"
				+ "<abcs85><SLEN>14</SLEN><SCODE>85</SCODE><NAME>ALICE</NAME></abcs85><abcs85><SLEN>14</SLEN><SCODE>85</SCODE><NAME>ALICE</NAME></abcs85>"
				+ "<abcs86><SLEN>13</SLEN><SCODE>86</SCODE><BAL>123.45</BAL></abcs86></BDY></SIBS>", new String(w.getData(), "UTF-8"));
		// The host reference and response come from I13RRNO and I13MSTA; a clean walk leaves the
		// error null.
		assertEquals("REF000001 AA000000 null", w.getHostReference() + " " + w.getHostResponse() + " " + w.getError());
		assertTrue(new String(p.getResponse(data, true, "JSON", false), "UTF-8").endsWith("\"BDY\":{\"abcs85\":[{\"SLEN\":14,\"SCODE\":\"85\",\"NAME\":\"ALICE\"},"
				+ "{\"SLEN\":14,\"SCODE\":\"85\",\"NAME\":\"ALICE\"}],\"abcs86\":[{\"SLEN\":13,\"SCODE\":\"86\",\"BAL\":123.45}]}}}"));
		HashMap<String, String> log = p.getResponse(data, true, true, false).getHashMap();
		// Log keys index segments by their position in the reply, not per code: NAME of the first
		// at _@0, BAL of the second at _@1 and SLEN of the third at _@2.
		assertEquals("ALICE     |123.45 14", log.get("SIBS/BDY/abcs85/NAME_@0") + "|" + log.get("SIBS/BDY/abcs86/BAL_@1") + " " + log.get("SIBS/BDY/abcs85/SLEN_@2"));
	}

	@Test
	void parseABCSRequest() throws Exception {
		// The body after the header is read with the abcsrequest layout: ERRCDE 7 and ERRDES 12.
		byte[] rec = (HEAD + "E000001BAD THING   ").getBytes(CP);
		assertEquals("{SIBS/APP/I13SID=HOST, SIBS/APP/I13DID=FE01, SIBS/APP/I13MSTA=AA000000, SIBS/APP/I13TRCD=TR01, SIBS/APP/I13RRNO=REF000001, SIBS/BDY/ERRCDE=E000001, SIBS/BDY/ERRDES=BAD THING   }",
				p.parseABCSRequestIntoHashMap(rec, false).toString());
		// The XML form trims the trailing blanks that the map keeps.
		assertEquals("<SIBS><APP><I13SID>HOST</I13SID><I13DID>FE01</I13DID><I13MSTA>AA000000</I13MSTA><I13TRCD>TR01</I13TRCD><I13RRNO>REF000001</I13RRNO></APP>"
				+ "<BDY><ERRCDE>E000001</ERRCDE><ERRDES>BAD THING</ERRDES></BDY></SIBS>", new String(p.parseABCSRequestIntoXML(rec, false), "UTF-8"));
	}

	@Test
	void loadAllResponseMessageDefinition() throws Exception {
		// The name matches regardless of case. The first definition has id 85, three fields and a
		// declared length of 2 + 2 + 10 = 14.
		MessageDefinition md = p.loadAllResponseMessageDefinition("ABCSResponse").get(0);
		assertEquals("85 3 14", md.getId() + " " + md.getFields().size() + " " + md.getDeclaredLength());
		// Only be/mmap_abcsresponse-tmq85 counts; be/mmap_other-tmq86 has another prefix.
		assertEquals(1, p.loadAllResponseMessageDefinition("abcsresponse").size());
	}

	@Test
	void generateSequenceNumber() {
		String first = p.generateSequenceNumber();
		// Seven digits followed by a two-digit counter that starts at 01.
		assertTrue(first.matches("\\d{7}01"), first);
		for (int i = 2; i < 100; i++) {
			p.generateSequenceNumber();
		}
		assertTrue(p.generateSequenceNumber().endsWith("00")); // the 100th wraps
	}

	@Test
	void segmentWalkAndErrors() throws Exception {
		// a .DSP status reads the body with the request layout
		byte[] dsp = (HEAD.replace("AA000000", ".DSP0001") + "E000001BAD THING   ").getBytes(CP);
		// .DSP0001 fills the 8-character I13MSTA.
		assertTrue(new String(p.getResponse(dsp, true, "XML", false), "UTF-8").endsWith("<BDY><ERRCDE>E000001</ERRCDE><ERRDES>BAD THING</ERRDES></BDY></SIBS>"));
		// an unknown code, neither abcsresponse-tmq99 nor abcsresponse-99
		Exception e = assertThrows(Exception.class, () -> p.getResponseWrapper(bytes(HEAD.getBytes(CP), SEG85, new byte[] { 0, 4 }, "99".getBytes(CP)), true, "XML", false));
		// The message names the code that had no layout.
		assertTrue(e.getMessage().startsWith("Error loading ABCS response code 99 with error stack trace:"), e.getMessage());
		// blank code with data after it: leftover error; blank Cp037 code: end of segments
		TransformationResponseWrapper w = p.getResponseWrapper(bytes(HEAD.getBytes(CP), SEG85, new byte[] { 0, 0, 0, 0 }, "XX".getBytes(CP)), true, "XML", false);
		// After one segment the walk meets a zero length and code. The four zero bytes and XX
		// remain, 6 bytes, reported as leftover together with the sequence reached.
		assertEquals("leftover=6;sequence=1", w.getError());
		assertTrue(new String(w.getData(), "UTF-8").endsWith("<BDY><abcs85><SLEN>14</SLEN><SCODE>85</SCODE><NAME>ALICE</NAME></abcs85></BDY></SIBS>"));
		// Four Cp037 blanks where the length and code would be end the walk with no error.
		assertNull(p.getResponse(bytes(HEAD.getBytes(CP), SEG85, "    XX".getBytes(CP)), true, true, false).getError());
		// a short last segment is padded with Cp037 blanks for the logged values
		byte[] cut = bytes(HEAD.getBytes(CP), SEG85, SEG86, java.util.Arrays.copyOf(SEG85, 7));
		// Only 2 + "85" + ALI survive of the third segment, so NAME reads ALI plus seven blanks.
		assertEquals("ALI       ", p.getResponse(cut, true, true, false).getHashMap().get("SIBS/BDY/abcs85/NAME_@2"));
	}
}
