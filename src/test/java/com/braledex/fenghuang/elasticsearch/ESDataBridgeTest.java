/*
 * Writes log files of encrypted records into a temporary folder and runs ESDataBridge against an
 * ElasticsearchStandIn until a condition holds. It then checks the stored documents and which
 * files remain. Each test gets a fresh ElasticsearchStandIn, which is stopped afterwards. enc and
 * rec build the hex fields and records, log wraps them in the dspc_log envelope, and src reads a
 * document back in compact form.
 */
package com.braledex.fenghuang.elasticsearch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import stubs.elasticsearch.ElasticsearchStandIn;

class ESDataBridgeTest {

	@TempDir
	Path dir;
	ElasticsearchStandIn es;

	@BeforeEach
	void up() throws Exception {
		es = new ElasticsearchStandIn(0);
	}

	@AfterEach
	void down() {
		es.stop();
	}

	/** AES/CBC/NoPadding with the key and zero IV that ESDataBridge decrypts with; pad fills the last block. */
	static String enc(byte[] b, int pad) throws Exception {
		// Rounds up to whole 16-byte blocks, e.g. 9 bytes give 16 with 7 pad bytes. A length
		// already on a block boundary gets no padding, and an empty input encrypts to nothing.
		byte[] p = Arrays.copyOf(b, (b.length + 15) / 16 * 16);
		Arrays.fill(p, b.length, p.length, (byte) pad);
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_WITH_KEY".getBytes("UTF-8"), "AES"), new IvParameterSpec(new byte[16]));
		StringBuilder sb = new StringBuilder();
		// Upper-case hex, two characters per byte.
		for (byte x : c.doFinal(p)) sb.append(String.format("%02X", x));
		return sb.toString();
	}

	static String rec(String date, String in, String ou) {
		return "{\"DATE_LOGD\":\"" + date + "\",\"REF_CONN\":\"C\",\"REF_REQS\":\"Q\",\"REF_NODE\":\"N\",\"LEN\":42,\"RAW_DATA_IN\":\"" + in + "\",\"RAW_DATA_OU\":\"" + ou + "\"}";
	}

	void log(String name, int count, String records) throws Exception {
		// In the assertions, the part of the file name after the underscore gives the document
		// type, e.g. a_KQ.txt lands in kq. count is written as given, next to either a single
		// object or an array.
		Files.writeString(dir.resolve(name), "{\"dspc_log\":{\"data\":{\"count\":" + count + ",\"record\":" + records + "}}}");
	}

	/** Runs the bridge as ESService does until done holds, then stops it after its pass. */
	void sync(BooleanSupplier done) throws Exception {
		ESDataBridge bridge = new ESDataBridge("127.0.0.1", es.getPort(), false, dir.toString());
		bridge.start();
		// Polls every 100 ms for up to 100 rounds, about ten seconds, then stops the bridge either
		// way.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
		bridge.shutdown();
		bridge.join(10000);
		assertTrue(done.getAsBoolean());
	}

	String src(String type, String id) throws Exception {
		String doc = es.get("dspc_log", type, id);
		// Re-serialising through Jackson compacts the stored source so it compares as a plain
		// string; a missing document gives null.
		return doc == null ? null : new ObjectMapper().readTree(doc).toString();
	}

	@Test
	void syncsRecordsAndDeletesFiles() throws Exception {
		// Pad 32 is an ASCII blank and 0x40 a Cp037 blank. The assertions expect both to be
		// trimmed and the EBCDIC text to be decoded.
		log("a_KQ.txt", 1, rec("1", enc("plain \"q\"".getBytes("UTF-8"), 32), enc("EBCDIC OUT".getBytes("Cp037"), 0x40)));
		log("a_KS.txt", 3, "[" + rec("2", enc("HDR 1".getBytes("Cp037"), 0), enc("<?xml version=\"1.0\"?><r>\n  <a>x</a>  <b>y</b></r>".getBytes("UTF-8"), 32)) + ","
				+ rec("3", enc("HDR 2".getBytes("Cp037"), 0x40), enc("{ \"s\" : \"ok\", \"n\": 1.50 }".getBytes("UTF-8"), 32)) + "," + rec("4", "00", "00") + "]");
		// Each file is expected to be deleted once all its records are stored, so an empty folder
		// marks the end.
		sync(() -> dir.toFile().list().length == 0);
		String k = "\"REF_CONN\":\"C\",\"REF_REQS\":\"Q\",\"REF_NODE\":\"N\",\"LEN\":42,";
		// Ids join the type with DATE_LOGD, REF_CONN, REF_REQS and REF_NODE: KQ + 1 + C + Q + N
		// gives KQ1CQN.
		assertEquals("{\"DATE_LOGD\":\"1\"," + k + "\"RAW_DATA_IN\":\"plain \\\"q\\\"\",\"RAW_DATA_OU\":\"EBCDIC OUT\"}", src("kq", "KQ1CQN"));
		// The XML reply is reduced to its text content. The JSON one below is compacted with 1.50
		// kept as written, and records holding 00 end up with empty raw fields.
		assertEquals("{\"DATE_LOGD\":\"2\"," + k + "\"RAW_DATA_IN\":\"HDR 1\",\"RAW_DATA_OU\":\"x y\"}", src("ks", "KS2CQN"));
		assertEquals("{\"DATE_LOGD\":\"3\"," + k + "\"RAW_DATA_IN\":\"HDR 2\",\"RAW_DATA_OU\":\"{\\\"s\\\":\\\"ok\\\",\\\"n\\\":1.50}\"}", src("ks", "KS3CQN"));
		assertEquals("{\"DATE_LOGD\":\"4\"," + k + "\"RAW_DATA_IN\":\"\",\"RAW_DATA_OU\":\"\"}", src("ks", "KS4CQN"));
	}

	@Test
	void refusedFileStaysNonAsciiSyncsMissingFolderFails() throws Exception {
		log("b_EV.txt", 1, rec("5", enc("caf\u00e9 cr\u00e8me".getBytes("UTF-8"), 32), "00"));
		// An empty object as the second record keeps this file from being deleted, yet its first
		// record is still stored as ER6CQN.
		log("b_ER.txt", 2, "[" + rec("6", "00", "00") + ",{}]");
		// ABC is not whole hex bytes; the file stays, and not even its valid first record is
		// stored.
		log("b_KQ.txt", 2, "[" + rec("7", "00", "00") + "," + rec("8", "ABC", "00") + "]");
		sync(() -> !new File(dir.toFile(), "b_EV.txt").exists() && es.get("dspc_log", "er", "ER6CQN") != null);
		assertTrue(src("ev", "EV5CQN").contains("\"RAW_DATA_IN\":\"caf\u00e9 cr\u00e8me\""));
		assertTrue(new File(dir.toFile(), "b_ER.txt").exists());
		assertTrue(new File(dir.toFile(), "b_KQ.txt").exists());
		assertNull(src("kq", "KQ7CQN"));
		// A missing folder already fails in the constructor.
		Exception e = assertThrows(Exception.class, () -> new ESDataBridge("127.0.0.1", es.getPort(), false, dir + "/none"));
		assertEquals("Directory " + dir + "/none not found.", e.getMessage());
	}
}
