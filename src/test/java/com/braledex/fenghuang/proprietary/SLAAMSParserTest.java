/*
 * Sets up a configuration folder with header, error and AC01 layouts under cfg_mmap/be, plus empty
 * request and response transforms. It then checks how SLAAMSParser builds a query-string request,
 * maps a request map or fixed record, and turns an HTTP reply holding a JSON table into XML, JSON
 * or a dataset. A new parser is created before each test, so its caches start empty. Several tests
 * call it twice to check what the second call reuses.
 */
package com.braledex.fenghuang.proprietary;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.braledex.fenghuang.core.TransformationResponseWrapper;

class SLAAMSParserTest {

	@TempDir
	Path dir;
	SLAAMSParser p;

	void mmap(String name, String fields) throws Exception {
		// Each space-separated token is Id:Type:Length:Decimal, e.g. ACCT:21:10:0 becomes one
		// Field element.
		StringBuilder sb = new StringBuilder("<MessageMap Id=\"" + name + "\">\n");
		for (String f : fields.split(" ")) {
			String[] a = f.split(":");
			sb.append("\t\t<Field Id=\"" + a[0] + "\" Type=\"" + a[1] + "\" Length=\"" + a[2] + "\" Decimal=\"" + a[3] + "\" />\n");
		}
		Files.writeString(dir.resolve("cfg_mmap/be/mmap_" + name + ".xml"), sb + "</MessageMap>\n");
	}

	@BeforeEach
	void config() throws Exception {
		Files.createDirectories(dir.resolve("cfg_mmap/be"));
		Files.createDirectories(dir.resolve("cfg_mmap/fe"));
		Files.createDirectories(dir.resolve("cfg_map"));
		mmap("dspheader", "I13SID:21:4:0 I13DID:21:4:0 I13MSTA:21:4:0");
		mmap("appheader", "HDTXCD:21:4:0 HDNREC:13:3:0 X-Ref:21:6:0");
		mmap("apperror", "ERRCDE:21:4:0 ERRDES:21:20:0");
		mmap("AC01I", "ACCT:21:10:0");
		mmap("AC01M", "AMT:13:7:2");
		mmap("AC01O", "ACCT:21:10:0");
		mmap("AC01R", "NAME:21:10:0 AMT:13:7:2");
		Files.writeString(dir.resolve("cfg_map/map_request.xml"), "<Transform Name=\"request\"/>");
		Files.writeString(dir.resolve("cfg_map/map_response.xml"), "<Transform Name=\"response\"/>");
		p = new SLAAMSParser(dir.toString(), null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	static byte[] reply(String rows) {
		// The reply is typed error when any row text contains "error". The first table row holds
		// the column names and the rest are data rows; the X-Ref header feeds X-Ref in the output.
		return ("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nX-Ref: R42\r\nServer: x\r\n\r\n{\"type\":\"" + (rows.contains("error") ? "error" : "data")
				+ "\",\"table\":[" + rows + "]}").getBytes();
	}

	static String row(String a, String b) {
		return "{\"a\":\"" + a + "\",\"b\":\"" + b + "\"}";
	}

	@Test
	void request() throws Exception {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("SIBS/APP/HDTXCD", "AC01");
		v.put("SIBS/APP/HDNREC", "2");
		v.put("SIBS/BDY/ACCT", "12345");
		v.put("SIBS/BDY/SUBBDY/AMT_@0", "1.50");
		v.put("SIBS/BDY/SUBBDY/AMT_@1", "2.25");
		// The flat request is a Cp037 query string in layout order, with the @ of indexed keys
		// percent-encoded as %40.
		assertEquals("HDTXCD=AC01&HDNREC=2&ACCT=12345&AMT_%400=1.50&AMT_%401=2.25", new String(p.getRequest(v, null, null, false), "Cp037"));
		// With the transaction name given, the result lists every header and body field, with null
		// when unset; the expected map repeats ACCT for two records, matching HDNREC 2.
		assertEquals("{SIBS/APP/I13SID=null, SIBS/APP/I13DID=null, SIBS/APP/I13MSTA=null, SIBS/APP/HDTXCD=AC01, SIBS/APP/HDNREC=2, SIBS/APP/X-Ref=null, SIBS/BDY/ACCT_@0=12345, SIBS/BDY/ACCT_@1=null}",
				p.getRequest(v, "AC01", false, true).toString());
		// Fixed widths come from the layouts: 4+4+4 header bytes, HDTXCD 4, HDNREC 3, X-Ref 6 and
		// ACCT 10, then two AMT values of 7 digits with 2 decimals. So 0000150 reads 1.50 and
		// HDNREC 002 reads 2.
		HashMap<String, String> back = p.getRequestByteArrayToHashMap("AC01O", "    ABCD/AA AC01002R42   12345     00001500000225".getBytes("Cp037"));
		assertEquals("2 12345      1.50 2.25", back.get("SIBS/APP/HDNREC") + " " + back.get("SIBS/BDY/ACCT") + " " + back.get("SIBS/BDY/SUBBDY/AMT_@0") + " " + back.get("SIBS/BDY/SUBBDY/AMT_@1"));
	}

	@Test
	void response() throws Exception {
		String head = row("NAME", "AMT") + "," + row("Bob", "2.25") + ",";
		// HDNREC counts the two data rows and I13MSTA is /AA for a data reply. The AC01R layout
		// puts the rows under SUBBDY, with AMT as a number that keeps two decimals.
		TransformationResponseWrapper w = p.getResponseWrapper(reply(head + row("Ann", "1.50")), true, "AC01", null, "JSON", null, false);
		assertEquals("{\"SIBS\":{\"APP\":{\"I13MSTA\":\"/AA\",\"HDNREC\":2,\"X-Ref\":\"R42\"},\"BDY\":{\"SUBBDY\":[{\"NAME\":\"Bob\",\"AMT\":2.25},{\"NAME\":\"Ann\",\"AMT\":1.50}]}}}",
				new String(w.getData(), "UTF-8"));
		// the repeat reuses the cached layout: without AC01R a fresh one would move the rows to BDY
		Files.delete(dir.resolve("cfg_mmap/be/mmap_AC01R.xml"));
		w = p.getResponseWrapper(reply(head + row("Cyd", "3.00")), true, "AC01", null, "JSON", null, false);
		assertTrue(new String(w.getData(), "UTF-8").endsWith("\"BDY\":{\"SUBBDY\":[{\"NAME\":\"Bob\",\"AMT\":2.25},{\"NAME\":\"Cyd\",\"AMT\":3.00}]}}}"));
	}

	@Test
	void cachedReplyWithoutSubRecordsKeepsRowsAndDefinitions() throws Exception {
		// AC02 has an O layout but no R layout, so the rows land directly as an array under BDY.
		mmap("AC02O", "NAME:21:10:0 AMT:13:7:2");
		String head = row("NAME", "AMT") + ",";
		p.getResponseWrapper(reply(head + row("Bob", "2.25") + "," + row("Ann", "1.50")), true, "AC02", null, "JSON", null, false);
		// The second call is served from the cache of the first, yet must carry the new rows and
		// the same input and output definitions.
		TransformationResponseWrapper w = p.getResponseWrapper(reply(head + row("Cyd", "3.00") + "," + row("Dan", "4.00")), true, "AC02", null, "JSON", null, false);
		assertTrue(new String(w.getData(), "UTF-8").endsWith("\"BDY\":[{\"NAME\":\"Cyd\",\"AMT\":3.00},{\"NAME\":\"Dan\",\"AMT\":4.00}]}}"));
		assertEquals("AC02O AC02O", w.getInputDefinition().getId() + " " + w.getOutputDefinition().getId());
	}

	@Test
	void cachedReplyKeepsTypeAndViewMode() throws Exception {
		byte[] r = reply(row("NAME", "AMT") + "," + row("Bob", "2.25"));
		p.getResponseWrapper(r, true, "AC01", null, "XML", null, false);
		// The execution cached by the XML call must not force XML onto the JSON call.
		assertTrue(new String(p.getResponseWrapper(r, true, "AC01", null, "JSON", null, false).getData(), "UTF-8").startsWith("{\"SIBS\""));
		p.getResponseWrapper(r, true, "AC01", null, "dataset", null, false);
		// The same holds for dataset with view mode after a plain dataset call; the view output
		// contains message/footer.
		assertTrue(new String(p.getResponseWrapper(r, true, "AC01", null, "dataset", "view", false).getData(), "UTF-8").contains("message/footer"));
	}

	@Test
	void errorReply() throws Exception {
		// The AC01E transform copies the error row's columns into the apperror fields.
		Files.writeString(dir.resolve("cfg_map/map_AC01E.xml"), "<Transform Name=\"AC01E\"><Map Name=\"Default\"><Rule Source=\"SIBS/APP/errorCode\" Target=\"SIBS/BDY/ERRCDE\" Table=\"\"/>"
				+ "<Rule Source=\"SIBS/APP/errorText\" Target=\"SIBS/BDY/ERRDES\" Table=\"\"/></Map></Transform>");
		byte[] out = p.getResponseWrapper(reply(row("errorCode", "errorText") + "," + row("E01", "No such account")), true, "AC01", null, "XML", null, false).getData();
		// An error reply carries .AB instead of /AA and counts its one data row.
		assertEquals("<SIBS><APP><I13MSTA>.AB</I13MSTA><HDNREC>1</HDNREC><X-Ref>R42</X-Ref></APP><BDY><ERRCDE>E01</ERRCDE><ERRDES>No such account</ERRDES></BDY></SIBS>",
				new String(out, "UTF-8"));
	}

	@Test
	void singleRow() throws Exception {
		// A single data row gives keys without the _@ index.
		assertEquals("{SIBS/APP/I13MSTA=/AA, SIBS/APP/HDNREC=1, SIBS/APP/X-Ref=R42, SIBS/BDY/SUBBDY/NAME=Ann, SIBS/BDY/SUBBDY/AMT=1.50}",
				p.getResponse(reply(row("NAME", "AMT") + "," + row("Ann", "1.50")), true, "AC01", null, false, false).toString());
	}
}
