/*
 * Tests JavaMsgSenderImpl against two local HTTP servers, one per carrier URL. setUp starts each
 * Gateway on a free loopback port and points the sender at it, so a test can read back the exact
 * query string a gateway got through onlyQuery; tearDown closes both sockets, which ends their
 * accept loops. The tests fix how numbers are grouped by prefix, how password and message are
 * encoded, what sendMsg returns per gateway, and how receiveMsg splits its input.
 */
package com.gallavik.platform.msg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JavaMsgSenderImplTest {

	private Gateway mobileGateway;
	private Gateway unicomGateway;
	private JavaMsgSenderImpl sender;

	@Before
	public void setUp() throws Exception {
		mobileGateway = new Gateway();
		unicomGateway = new Gateway();
		sender = new JavaMsgSenderImpl();
		sender.setSpnumber("10690001");
		sender.setUsername("user");
		sender.setPassword("secret");
		sender.setRegisterPhone("13800000000");
		sender.setChinaMobileUrl("http://127.0.0.1:" + mobileGateway.socket.getLocalPort() + "/send");
		sender.setChinaUnicomUrl("http://127.0.0.1:" + unicomGateway.socket.getLocalPort() + "/send");
		sender.setChinamobile("134,135,138,139");
		sender.setChinaUnicom("130,131,132");
		sender.setChinaTelcom("133,153,189");
	}

	@After
	public void tearDown() throws Exception {
		mobileGateway.socket.close();
		unicomGateway.socket.close();
	}

	@Test
	public void sendsMobileAndUnicomGroupsToTheirGateways() throws Exception {
		// 138 and 139 go to mobile; 130 and the telecom 133 go to unicom; 199 matches no list and
		// is dropped. The result joins one "ok\n" body per gateway contacted.
		String result = sender.sendMsg("你好 & hi", new String[] {"13800000001", "13000000002", "19900000003", "13300000004", "13900000005"});

		assertEquals("ok\nok\n", result);
		// The expected password is the middle 16 of the 32 hex characters of the MD5 of username,
		// password and register phone joined.
		byte[] digest = MessageDigest.getInstance("MD5").digest("usersecret13800000000".getBytes(StandardCharsets.UTF_8));
		String password = String.format("%032x", new BigInteger(1, digest)).substring(8, 24);
		Map<String, String> mobile = mobileGateway.onlyQuery();
		assertEquals("13800000001,13900000005", mobile.get("mobilephones"));
		// Values stay percent-encoded because onlyQuery does no decoding: UTF-8 bytes, space as
		// '+', '&' as %26.
		assertEquals("%E4%BD%A0%E5%A5%BD+%26+hi", mobile.get("msg"));
		Map<String, String> unicom = unicomGateway.onlyQuery();
		assertEquals("13000000002,13300000004", unicom.get("mobilephones"));
		// The unicom gateway gets the same text percent-encoded in a different charset.
		assertEquals("%C4%E3%BA%C3+%26+hi", unicom.get("msg"));
		for (Map<String, String> query : new Map[] {mobile, unicom}) {
			assertEquals("10690001", query.get("spnumber"));
			assertEquals("user", query.get("username"));
			assertEquals(password, query.get("password"));
		}
	}

	@Test
	public void receivesFieldsIntoMap() {
		Map<String, String> map = sender.receiveMsg("13800138000||hi||10690001||20261217093000||1");

		assertEquals("13800138000", map.get("phone"));
		assertEquals("hi", map.get("content"));
		assertEquals("10690001", map.get("spnumber"));
		assertEquals("20261217093000", map.get("timpstamp"));
		assertEquals("1", map.get("flag"));
	}

	@Test
	public void nullOrEmptyNumbersOrUnreachableGatewayReturnError() throws Exception {
		// This error comes back before any request is made, as the two checks below confirm.
		String error = "{\"mobilephonesArr\",\"mobilephonesArr is null\"}";
		assertEquals(error, sender.sendMsg("hi", null));
		assertEquals(error, sender.sendMsg("hi", new String[0]));
		assertTrue(mobileGateway.requests.isEmpty());
		assertTrue(unicomGateway.requests.isEmpty());
		// With the mobile port closed, that group is reported as not sent while the unicom group
		// still goes out.
		mobileGateway.socket.close();
		assertEquals("{\"mobilephones\",\"13800000001 not sent\"}\nok\n", sender.sendMsg("hi", new String[] {"13800000001", "13000000002"}));
	}

	@Test
	public void shortOrUnknownNumbersAreDroppedAndIdleGatewayGetsNothing() throws Exception {
		// "138" is dropped even though 138 is a mobile prefix, and 199 matches no list; the mobile
		// gateway then receives no request at all.
		sender.sendMsg("hi", new String[] {"138", "19900000001", "13100000002"});

		assertEquals("13100000002", unicomGateway.onlyQuery().get("mobilephones"));
		assertTrue(mobileGateway.requests.isEmpty());
	}

	@Test
	public void prefixInSeveralListsGoesUnicomThenMobileThenTelecom() throws Exception {
		// 130 sits in all three lists and goes to unicom; 138, in mobile and telecom, goes to
		// mobile; telecom-only 133 goes to the unicom gateway.
		sender.setChinaUnicom("130");
		sender.setChinamobile("130,138");
		sender.setChinaTelcom("130,138,133");

		sender.sendMsg("hi", new String[] {"13000000001", "13800000002", "13300000003"});

		assertEquals("13800000002", mobileGateway.onlyQuery().get("mobilephones"));
		assertEquals("13000000001,13300000003", unicomGateway.onlyQuery().get("mobilephones"));
	}

	@Test
	public void receiveOfMissingOrShortInputGivesEmptyMap() {
		assertTrue(sender.receiveMsg(null).isEmpty());
		assertTrue(sender.receiveMsg("").isEmpty());
		// Four fields instead of five give an empty map, not a partial one.
		assertTrue(sender.receiveMsg("13800138000||hi||10690001||20261217093000").isEmpty());
	}

	/** Answers every GET on 127.0.0.1 and keeps its raw request target; sendMsg returns after the reply is read. */
	private static class Gateway implements Runnable {
		/**
		 * Port 0 picks a free port; field initializers run before the constructor body, so the
		 * thread never sees an unbound socket.
		 */
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Appended on the gateway thread and read on the test thread.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

		Gateway() throws Exception {
			new Thread(this).start();
		}

		public void run() {
			// Once tearDown closes the socket, accept throws, the catch swallows it and this check
			// ends the loop.
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
					String line = in.readLine();
					// Cutting the first four characters drops "GET ", keeping path and query.
					requests.add(line.substring(4, line.lastIndexOf(" HTTP/")));
					// Reads the headers up to the blank line before replying.
					while (!"".equals(in.readLine())) {
					}
					// Content-Length 3 matches "ok\n", so each successful send adds exactly that
					// to sendMsg's result.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3\r\nConnection: close\r\n\r\nok\n".getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					// closed by tearDown
				}
			}
		}

		/**
		 * Fails unless exactly one request arrived, then splits on '&' and the first '='.
		 */
		Map<String, String> onlyQuery() {
			assertEquals(1, requests.size());
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : requests.get(0).substring(requests.get(0).indexOf('?') + 1).split("&")) {
				query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			return query;
		}
	}
}
