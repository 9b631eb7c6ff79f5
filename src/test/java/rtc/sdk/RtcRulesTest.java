/*
 * Checks RtcRules' conversions between app user names, RTC IDs and SIP URIs, in both the current
 * and the older formats. The @After restores the static RtcConst fields that
 * remoteUriCarriesTheTransport changes.
 */
package rtc.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jni.http.RtcHttpClient;
import rtc.sdk.common.RtcConst;
import rtc.sdk.core.RtcRules;

/** App user, RTC ID and SIP URI. */
@RunWith(RobolectricTestRunner.class)
public class RtcRulesTest {
	@After
	public void restore() {
		RtcConst.TransType = 1;
		RtcConst.SvrAddr = RtcConst.SvrAddr_tcpudp;
	}

	@Test
	public void idsRoundTrip() {
		String rtc = RtcRules.userApp2Rtc_new("bob@corp", "app1", "Phone");
		// Worked example: "bob@corp" has "@" turned into "~", gets the "1-" prefix, then
		// "~app1~Phone".
		assertEquals("1-bob~corp~app1~Phone", rtc);
		assertEquals("1-bob@corp", RtcRules.userRtc2App_new(rtc, "app1"));
		// The reverse accepts a bare RTC ID or a full SIP URI.
		assertEquals("1-bob@corp", RtcRules.userRtc2App_new("<sip:" + rtc + "@chinartc.com>", "app1"));

		assertEquals("bob~corp~app1", RtcRules.userApp2Rtc("bob@corp", "app1"));
		assertEquals("bob@corp", RtcRules.userRtc2App("<sip:bob~corp~app1@chinartc.com>", "app1"));
	}

	@Test
	public void remoteUriCarriesTheTransport() {
		RtcConst.SvrAddr = "proxy.example:5060";
		String id = "1-bob~" + RtcHttpClient.APPLICATIONID + "~Phone@proxy.example:5060";
		// TransType 0, 1 and 2 give UDP, TCP and TLS; 3 gives the bare ID with no angle brackets
		// or transport.
		RtcConst.TransType = 0;
		assertEquals("<sip:" + id + ";transport=UDP>", RtcRules.UserToRemoteUri_new("bob", "Phone"));
		RtcConst.TransType = 1;
		assertEquals("<sip:" + id + ";transport=TCP>", RtcRules.UserToRemoteUri_new("bob", "Phone"));
		RtcConst.TransType = 2;
		assertEquals("<sip:" + id + ";transport=TLS>", RtcRules.UserToRemoteUri_new("bob", "Phone"));
		RtcConst.TransType = 3;
		assertEquals(id, RtcRules.UserToRemoteUri_new("bob", "Phone"));
		// The older form leaves out both the "1-" prefix and the terminal type.
		assertEquals("bob~app1@proxy.example:5060", RtcRules.UserToRemoteUri("bob", "app1"));
	}
}
