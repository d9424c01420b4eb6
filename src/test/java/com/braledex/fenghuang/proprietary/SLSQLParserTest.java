/*
 * Tests SLSQLParser turning JDBC results from an in-memory H2 database into JSON, XML and CSV,
 * with a fresh temp folder as the parser's config folder. Before each test, open() creates the LOG
 * table with two rows, and close() ends the connection. Some tests first write
 * cfg_mmap/mmap_<table>O.xml maps that rename, retype, select and order columns; others cover
 * update counts, SQL errors and column metadata.
 */
package com.braledex.fenghuang.proprietary;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.fenghuang.core.SQLResultWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

class SLSQLParserTest {

	@TempDir
	Path dir;
	Connection db;

	@BeforeEach
	void open() throws Exception {
		// An unnamed mem: URL gives a database private to this connection that disappears when it
		// closes, so tests never share rows.
		db = DriverManager.getConnection("jdbc:h2:mem:");
		db.createStatement().execute("CREATE TABLE LOG (ID INTEGER, NAME VARCHAR(10), AMT DECIMAL(9,2), DATE_LOGD DECIMAL(8,0), TIME_REQS DECIMAL(6,0), TIMS_RESP INTEGER, RAW BLOB)");
		insert(1, "Ann", new BigDecimal("12.50"), 20181010, 93000, 5, new byte[] { (byte) 0xCA, (byte) 0xFE });
		// Row 2 has embedded quotes and a null BLOB, to check escaping in each format and how a
		// null column is written.
		insert(2, "Bo \"B\"", new BigDecimal("7.25"), 20181011, 101500, 12, null);
	}

	@AfterEach
	void close() throws Exception {
		db.close();
	}

	void insert(Object... row) throws Exception {
		PreparedStatement ps = db.prepareStatement("INSERT INTO LOG VALUES (?, ?, ?, ?, ?, ?, ?)");
		for (int i = 0; i < row.length; i++) ps.setObject(i + 1, row[i]);
		ps.executeUpdate();
	}

	/**
	 * Binds params from index 1, runs the query and hands the ResultSet to getResponse with table
	 * name LOG.
	 */
	SQLResultWrapper query(SLSQLParser sp, String type, String sql, Object... params) throws Exception {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
		return sp.getResponse(type, ps.executeQuery(), "LOG");
	}

	static String text(byte[] b) throws Exception {
		return new String(b, "UTF-8");
	}

	@Test
	void queryRendersRecordsAsJsonXmlCsv() throws Exception {
		SLSQLParser sp = new SLSQLParser(dir.toString());
		String all = "SELECT ID, NAME, AMT, DATE_LOGD, RAW FROM LOG ORDER BY ID";
		SQLResultWrapper rows = query(sp, "JSON", all);
		// Mapped keys follow sql/record/<column>, with _@n marking the n-th row when there are
		// several; the single row at 445 has no suffix.
		assertEquals("Bo \"B\"", rows.getMappedDefinition().get("sql/record/NAME_@1").getValue());
		// The BLOB is written as lower-case hex and AMT keeps two decimals. The null RAW of row 2
		// is left out in JSON and XML but written as "" in CSV.
		assertEquals("{\"sql\":{\"type\":\"JSON\",\"count\":2,\"record\":[{\"ID\":1,\"NAME\":\"Ann\",\"AMT\":12.50,\"DATE_LOGD\":20181010,\"RAW\":\"cafe\"},"
				+ "{\"ID\":2,\"NAME\":\"Bo \\\"B\\\"\",\"AMT\":7.25,\"DATE_LOGD\":20181011}]}}", text(sp.getResponse(rows, "JSON", false, false)));
		assertEquals("<sql><type>XML</type><count>2</count><record><ID>1</ID><NAME>Ann</NAME><AMT>12.50</AMT><DATE_LOGD>20181010</DATE_LOGD><RAW>cafe</RAW></record>"
				+ "<record><ID>2</ID><NAME>Bo \"B\"</NAME><AMT>7.25</AMT><DATE_LOGD>20181011</DATE_LOGD></record></sql>", text(sp.getResponse(query(sp, "XML", all), "XML", false, false)));
		// The first CSV line is the quoted type and the count; strings are quoted with inner
		// quotes doubled, and numbers are bare.
		assertEquals("\"CSV\",2\r\n1,\"Ann\",12.50,20181010,\"cafe\"\r\n2,\"Bo \"\"B\"\"\",7.25,20181011,\"\"\r\n", text(sp.getResponse(query(sp, "CSV", all), "CSV", false, false)));
		SQLResultWrapper one = query(sp, "JSON", "SELECT ID, NAME FROM LOG WHERE ID = ?", 1);
		assertEquals("Ann", one.getMappedDefinition().get("sql/record/NAME").getValue());
		// A single row is rendered as an object, not an array, and zero rows leave out record
		// altogether.
		assertEquals("{\"sql\":{\"type\":\"JSON\",\"count\":1,\"record\":{\"ID\":1,\"NAME\":\"Ann\"}}}", text(sp.getResponse(one, "JSON", false, false)));
		assertEquals("{\"sql\":{\"type\":\"JSON\",\"count\":0}}", text(sp.getResponse(query(sp, "JSON", "SELECT ID FROM LOG WHERE ID = ?", 9), "JSON", false, false)));
	}

	@Test
	void messageMapNamesTypesAndOrdersTheRecord() throws Exception {
		Files.createDirectories(dir.resolve("cfg_mmap"));
		// LOGO is the map for table LOG: only AMT and NAME are output, in map order, NAME under
		// its alias N, and AMT with Decimal 0 gives 12 and 7 instead of 12.50 and 7.25.
		Files.writeString(dir.resolve("cfg_mmap/mmap_LOGO.xml"), "<MessageMap Id=\"LOGO\">\n\t\t<Field Id=\"AMT\" Type=\"11\" Length=\"9\" Decimal=\"0\" />\n"
				+ "\t\t<Field Id=\"NAME\" Type=\"21\" Length=\"10\" Decimal=\"0\" Alias=\"N\" />\n</MessageMap>");
		SLSQLParser sp = new SLSQLParser(dir.toString());
		SQLResultWrapper rows = query(sp, "JSON", "SELECT * FROM LOG ORDER BY ID");
		assertEquals("{\"sql\":{\"type\":\"JSON\",\"count\":2,\"record\":[{\"AMT\":12,\"N\":\"Ann\"},{\"AMT\":7,\"N\":\"Bo \\\"B\\\"\"}]}}", text(sp.getResponse(rows, "JSON", true, false)));
	}

	@Test
	void floatColumnKeepsDoublePrecision() throws Exception {
		// A FLOAT value of 1234567.89 must come out without single-precision rounding.
		db.createStatement().execute("CREATE TABLE RATE (R FLOAT)");
		db.createStatement().execute("INSERT INTO RATE VALUES (1234567.89)");
		Files.createDirectories(dir.resolve("cfg_mmap"));
		Files.writeString(dir.resolve("cfg_mmap/mmap_RATEO.xml"), "<MessageMap Id=\"RATEO\">\n\t\t<Field Id=\"R\" Type=\"11\" Length=\"12\" Decimal=\"2\" />\n</MessageMap>");
		SLSQLParser sp = new SLSQLParser(dir.toString());
		SQLResultWrapper rows = sp.getResponse("JSON", db.createStatement().executeQuery("SELECT R FROM RATE"), "RATE");
		assertEquals("{\"sql\":{\"type\":\"JSON\",\"count\":1,\"record\":{\"R\":1234567.89}}}", text(sp.getResponse(rows, "JSON", false, false)));
	}

	@Test
	void updateCountAndErrorRender() throws Exception {
		SLSQLParser sp = new SLSQLParser(dir.toString());
		PreparedStatement ps = db.prepareStatement("UPDATE LOG SET NAME = ? WHERE ID > ?");
		ps.setString(1, "Cy");
		ps.setInt(2, 0);
		int rc = ps.executeUpdate();
		// An update count is rendered as completed; in CSV it becomes the line "CSV",2.
		assertEquals("{\"sql\":{\"type\":\"JSON\",\"completed\":2}}", text(sp.getResponse(sp.getResponse("JSON", rc, "LOG"), "JSON", true, true)));
		assertEquals("<sql><type>XML</type><completed>2</completed></sql>", text(sp.getResponse(sp.getResponse("XML", rc, "LOG"), "XML", false, false)));
		assertEquals("\"CSV\",2\r\n", text(sp.getResponse(sp.getResponse("CSV", rc, "LOG"), "CSV", false, false)));
		String stmt = "SELECT NOPE FROM LOG";
		// The error text comes from H2's exception, so the JSON expectation encodes it with
		// Jackson rather than hard-coding it.
		String msg = assertThrows(Exception.class, () -> db.prepareStatement(stmt).executeQuery()).getMessage();
		SQLResultWrapper err = new SQLResultWrapper(stmt, msg);
		assertEquals("{\"sql\":{\"type\":\"error\",\"error\":" + new ObjectMapper().writeValueAsString(msg) + "}}", text(sp.getResponse(err, "JSON", false, false)));
		// With the fourth argument true, the XML and CSV forms also carry the failed statement;
		// the JSON call above passes false and has no statement.
		assertEquals("<sql><type>error</type><error>bad</error><statement>" + stmt + "</statement></sql>", text(sp.getResponse(new SQLResultWrapper(stmt, "bad"), "XML", false, true)));
		assertEquals("\"error\",\"bad\",\"" + stmt + "\"\r\n", text(sp.getResponse(new SQLResultWrapper(stmt, "bad"), "CSV", false, true)));
	}

	/**
	 * One line per field: id, type, length,decimal and format.
	 */
	static ArrayList<String> describe(ArrayList<FieldDefinition> fds) {
		ArrayList<String> out = new ArrayList<String>();
		for (FieldDefinition fd : fds) out.add(fd.getId() + " " + fd.getType() + " " + fd.getLength() + "," + fd.getDecimal() + " " + fd.getFormat());
		return out;
	}

	@Test
	void metadataGivesFieldsWithDateTimeMasks() throws Exception {
		SLSQLParser sp = new SLSQLParser(dir.toString());
		// The ResultSet metadata and the DatabaseMetaData.getColumns path must yield the same
		// list. DATE_LOGD (8 digits) and TIME_REQS (6 digits) get masks matching their length,
		// TIMS_RESP gets ##0 despite length 32, and the other columns have no format.
		ArrayList<String> want = new ArrayList<String>(List.of("ID 11 32,0 null", "NAME 21 10,0 null", "AMT 11 9,2 null",
				"DATE_LOGD 11 8,0 mask://#######0", "TIME_REQS 11 6,0 mask://#####0", "TIMS_RESP 11 32,0 mask://##0", "RAW 21 2147483647,0 null"));
		assertEquals(want, describe(sp.loadMetadata("LOG", db.prepareStatement("SELECT * FROM LOG").executeQuery().getMetaData())));
		assertEquals(want, describe(sp.loadMetadata("LOG", db.getMetaData().getColumns(null, null, "LOG", null))));
	}
}
