/*
 * Checks WampServer's handling of panel status replies, reaching its private category field,
 * parseStatus and setArmError by reflection and setting category back to 0 after each test.
 * reply() builds the 32-byte packets the checks feed in. One test answers udpConnect from a local
 * socket. Another polls a StandInReceiver until a pending arm command goes unanswered and a toast
 * gives the reason, then maps single status bits to reasons for each category.
 */
package com.solvorio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvorio.ipreceiver.DeviceActivity;
import com.solvorio.ipreceiver.R;
import com.solvorio.ipreceiver.Support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import receiver.StandInReceiver;

/** The rules WampServer applies to the panel's UDP status replies. */
@RunWith(RobolectricTestRunner.class)
public class WampServerTest {
	private static final int POLLDEV = 104;

	private final WampServer server = new WampServer(Support.app(), POLLDEV);

	private static void setCategory(int category) throws Exception {
		Field field = WampServer.class.getDeclaredField("category");
		field.setAccessible(true);
		// category is static, so the target is null and a value set here lasts until resetCategory
		// runs.
		field.setInt(null, category);
	}

	@After
	public void resetCategory() throws Exception {
		setCategory(0);
	}

	/** A reply with byte 31 set and the given bytes set to the given values, as index, value pairs. */
	private static byte[] reply(int... setBytes) {
		// Example: reply(13, 0x80) gives 32 bytes with byte 13 at 0x80, byte 31 at 1 and all
		// others zero; setBytes must hold whole index and value pairs.
		byte[] data = new byte[32];
		data[31] = 1;
		for (int i = 0; i < setBytes.length; i += 2) {
			data[setBytes[i]] = (byte) setBytes[i + 1];
		}
		return data;
	}

	private String parseStatus(byte[] data) throws Exception {
		Method parse = WampServer.class.getDeclaredMethod("parseStatus", byte[].class);
		parse.setAccessible(true);
		return (String) parse.invoke(server, data);
	}

	@Test
	public void statusIsReadByCategory() throws Exception {
		// An all-zero packet gives null.
		assertNull(parseStatus(new byte[32]));
		setCategory(0);
		// Under category 0 the top bit of byte 13 decides the status: 0x80 reads as 1, 0x7f as 0.
		assertEquals("1", parseStatus(reply(13, 0x80)));
		assertEquals("0", parseStatus(reply(13, 0x7f)));
		setCategory(2);
		// Category 2 reads bit 0 of byte 9 instead, and byte 13's top bit no longer counts.
		assertEquals("1", parseStatus(reply(9, 0x01)));
		assertEquals("0", parseStatus(reply(13, 0x80)));
		setCategory(1);
		// Category 1 gives 2 with byte 13 set, and category 5 gives 2 for a reply with no status
		// bits.
		assertEquals("2", parseStatus(reply(13, 0x80)));
		setCategory(5);
		assertEquals("2", parseStatus(reply()));
	}

	@Test
	public void replyWithoutStatusAfterTheFirstCountsAsUnstable() throws Exception {
		InetAddress localhost = InetAddress.getByName("127.0.0.1");
		// total_count is static and shared across tests, so it is reset before polling.
		WampServer.total_count = 0;
		try (DatagramSocket panel = new DatagramSocket(0, localhost)) {
			// The panel answers exactly two requests, first with a set status and then with an
			// all-zero reply, each sent back to the sender of the request.
			Thread answers = new Thread(() -> {
				try {
					for (byte[] reply : new byte[][] {reply(13, 0x80), new byte[32]}) {
						DatagramPacket request = new DatagramPacket(new byte[32], 32);
						panel.receive(request);
						panel.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					}
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			answers.start();
			// The first poll returns 1; the second, answered without status, returns -1.
			assertEquals(1, server.udpConnect(localhost, panel.getLocalPort(), null));
			assertEquals(-1, server.udpConnect(localhost, panel.getLocalPort(), null));
			answers.join();
		}
		// the first status stays, so the next reply is not taken for a first one that adds the view again
		Field status = WampServer.class.getDeclaredField("real_status");
		status.setAccessible(true);
		assertEquals("1", status.get(server));
	}

	private String reasonFor(byte[] data) throws Exception {
		Method reason = WampServer.class.getDeclaredMethod("setArmError", byte[].class);
		reason.setAccessible(true);
		reason.invoke(server, data);
		// Idling the main looper runs whatever setArmError posted, so its toast exists before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void unansweredCommandReportsThePanelsReason() throws Exception {
		StandInReceiver receiver = new StandInReceiver(0, 0, Support.USER, Support.PASSWORD);
		WampServer.total_count = 0;
		// An arm command is marked as pending, and shaking allowed, before polling begins.
		WampServer.setArmWaitForChange = true;
		DeviceActivity.shakingAllowed = true;
		InetAddress localhost = InetAddress.getByName("127.0.0.1");
		// Eight normally answered polls raise no toast; the ninth shows error8 and clears the
		// pending flag.
		for (int poll = 1; poll <= 8; poll++) {
			assertEquals(1, server.udpConnect(localhost, receiver.udpPort(), null));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		server.udpConnect(localhost, receiver.udpPort(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Support.app().getString(R.string.error8), ShadowToast.getTextOfLatestToast());
		assertFalse(WampServer.setArmWaitForChange);
		receiver.stop();

		// Each remaining case sets single status bits: under category 0, byte 14 at 0x10 with byte
		// 9 gives error18, bytes 16 and 12 give error19, and byte 19 gives error21.
		assertEquals(Support.app().getString(R.string.error18), reasonFor(reply(14, 0x10, 9, 1)));
		assertEquals(Support.app().getString(R.string.error19), reasonFor(reply(16, 1, 12, 1)));
		assertEquals(Support.app().getString(R.string.error21), reasonFor(reply(19, 1)));
		// Category 2 reads the same three reasons from other bytes, and category 1 with no bit set
		// gives error24.
		setCategory(2);
		assertEquals(Support.app().getString(R.string.error18), reasonFor(reply(12, 0x10, 17, 1)));
		assertEquals(Support.app().getString(R.string.error19), reasonFor(reply(18, 1)));
		assertEquals(Support.app().getString(R.string.error21), reasonFor(reply(15, 1)));
		setCategory(1);
		assertEquals(Support.app().getString(R.string.error24), reasonFor(reply()));
	}
}
