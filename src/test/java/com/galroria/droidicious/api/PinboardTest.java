/*
 * Checks the API clients and the parsers they rely on. The Pinboard client lists, uploads, reads
 * and gets the update time from an account that exists only on the Pinboard host. The same
 * credentials sent through the Delicious client are refused and set the stored
 * authentication-error flag. The parser tests check that ISO 8601 times are read in UTC, that an
 * unreadable update time raises ParseException, and that a post without all its attributes raises
 * DeliciousParseException.
 */
package com.galroria.droidicious.api;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;

import com.galroria.droidicious.date.ISO8601;
import com.galroria.droidicious.exceptions.AuthenticationError;
import com.galroria.droidicious.exceptions.DeliciousParseException;
import com.galroria.droidicious.model.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.List;

import stubs.delicious.DeliciousServer;

@RunWith(RobolectricTestRunner.class)
public class PinboardTest {

	@Test
	public void pinboardCallsReachItsOwnHost() throws Exception {
		// The account is created on the Pinboard host only, so a call that reached the Delicious
		// host would not find it.
		DeliciousServer.Account account = server().account(DeliciousServer.PINBOARD, "pete", "pw");
		account.add("http://pin.org/", "Pinned", "", "pin", true, 1300000000000L);
		Pinboard pinboard = new Pinboard("pete", "pw", app());

		List<Link> links = pinboard.getLinks(0);
		assertEquals(1, links.size());
		assertEquals("http://pin.org/", links.get(0).getHref());
		assertTrue(pinboard.uploadLink(new Link(null, "Second", "http://pin.org/2", null, "pin,two", "", 0, "yes", "no")));
		assertEquals("Second", pinboard.getLinkInfo("http://pin.org/2").getDescription());
		// The update time the client reads must equal the server's update time after the upload.
		assertEquals(account.updated(), pinboard.getLastUpdate());

		try {
			new Delicious("pete", "pw", app()).getLastUpdate();
			fail("the Pinboard account answered on api.del.icio.us");
		} catch (AuthenticationError expected) {
			// The failed login is recorded in the preferences as well as thrown.
			assertTrue(prefs().getBoolean("delicious_authentication_error", false));
		}
	}

	@Test
	public void iso8601TimesAreReadInUtcAndBadOnesRefused() throws Exception {
		assertEquals(1367489472000L, ISO8601.toTime("2013-05-02T10:11:12Z"));
		// 12:11:12 at +02:00 is 10:11:12 in UTC, so both strings must give the same millisecond
		// value.
		assertEquals(1367489472000L, ISO8601.toTime("2013-05-02T12:11:12+02:00"));
		assertNotEquals(ISO8601.toTime("2013-05-02T10:11:12Z"), ISO8601.toTime("2013-05-02T10:11:13Z"));
		try {
			// An update element whose time attribute is not a timestamp must fail with
			// ParseException rather than yield a default time.
			XMLParser.parseLastUpdate("<update time=\"yesterday\"/>");
			fail();
		} catch (ParseException expected) {
		}
	}

	@Test
	public void postsMissingAnAttributeAreAParseError() {
		try {
			// The post has only href and description, so the parser must refuse it rather than
			// build a Link with missing fields.
			XMLParser.parseLinks("<posts><post href=\"http://x.org/\" description=\"X\"/></posts>");
			fail();
		} catch (DeliciousParseException expected) {
			assertTrue(expected.getMessage().startsWith("Missing values from delicious response"));
		}
	}
}
