/*
 * Sends SMS requests through SendSMSTextMagic to a TextMagicStandIn on localhost, which is created
 * before and stopped after each test. Each test compares the parsed ResponseObjectTextMagic with
 * what that server recorded, covering a created message, a wrong key, no usable phone, and
 * left-out sender and reference.
 */
package com.braledex.fenghuang.sms.textmagic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.textmagic.TextMagicStandIn;

class SendSMSTextMagicTest {

	TextMagicStandIn tm;

	@BeforeEach
	void up() throws Exception {
		// The server accepts user "user" with key "key"; getPort gives the port that each request
		// targets.
		tm = new TextMagicStandIn(0, "user", "key");
	}

	@AfterEach
	void down() {
		tm.stop();
	}

	ResponseObjectTextMagic send(String key, String[] phones, String from, String ref) throws Exception {
		return SendSMSTextMagic.sendTextMessage(new RequestObjectTextMagic("localhost", tm.getPort(), false, "/api/v2/messages", "user", key,
				5000, 30000, "Hi & 100% ok?", phones, from, ref));
	}

	@Test
	void sendsMessage() throws Exception {
		// Empty and null phone entries are dropped, and the rest are joined with commas as
		// 4471,+4472.
		ResponseObjectTextMagic r = send("key", new String[] { "4471", "", null, "+4472" }, "Fenghuang", "ref 1");
		Map<String, String> m = tm.getMessages().get(0);
		assertEquals("201 Created", r.getResponseCode() + " " + r.getResponseText());
		assertEquals(m.get("id") + " /api/v2/sessions/" + m.get("sessionId") + " session " + m.get("sessionId") + " " + m.get("bulkId") + " "
				+ m.get("messageId") + " " + m.get("scheduleId"), r.getID() + " " + r.getResourceLink() + " " + r.getType() + " "
				+ r.getSessionID() + " " + r.getBulkID() + " " + r.getMessageID() + " " + r.getScheduleID());
		assertEquals("Hi & 100% ok?|4471,+4472|Fenghuang|ref 1", m.get("text") + "|" + m.get("phones") + "|" + m.get("from") + "|" + m.get("referenceId"));
	}

	@Test
	void wrongKeyNoPhoneAndNoOptionalFields() throws Exception {
		ResponseObjectTextMagic r = send("bad", new String[] { "4471" }, "F", "R");
		assertEquals("401 Unauthorized null null", r.getResponseCode() + " " + r.getResponseText() + " " + r.getID() + " " + r.getMessageID());
		// A phone list with nothing usable gets 400 and records no message.
		assertEquals("400", send("key", new String[] { "", null }, "F", "R").getResponseCode());
		assertTrue(tm.getMessages().isEmpty());
		// A null sender and an empty reference are left out of the request entirely.
		assertEquals("201", send("key", new String[] { "4471" }, null, "").getResponseCode());
		Map<String, String> m = tm.getMessages().get(0);
		assertFalse(m.containsKey("from") || m.containsKey("referenceId"));
	}
}
