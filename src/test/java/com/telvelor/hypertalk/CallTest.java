/*
 * Drives one running MainInterface through calls to itself by pressing its buttons through Gui. A
 * DatagramSocket plays a third party by sending typed datagrams straight to the callee's port. The
 * tests share that program and the microphone link, so they run in name order. After each test, a
 * wait lasts until no RingDialog is left. The last test deletes the microphone link.
 */
package com.telvelor.hypertalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvelor.hypertalk.ui.CallDialog;
import com.telvelor.hypertalk.ui.RingDialog;

import java.awt.Container;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One program, as MainInterface joins it, calls its own first name: the caller uses UDP 4445 and
 * 4448, the callee 4446 and 4447. The microphone is $HYPERTALK_MIC, a link to /dev/zero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallTest {
	/**
	 * HYPERTALK_MIC must be set before the class loads.
	 */
	private static final Path MIC = Paths.get(System.getenv("HYPERTALK_MIC"));
	/**
	 * The port that the callee listens on, where the test's own datagrams go.
	 */
	private static final InetSocketAddress CALLEE = new InetSocketAddress("127.0.0.1", 4447);
	private static MainInterface main;

	@BeforeClass
	public static void startProgram() throws Exception {
		Files.deleteIfExists(MIC);
		// /dev/zero gives endless silent input, so opening the microphone succeeds.
		Files.createSymbolicLink(MIC, Paths.get("/dev/zero"));
		PropertyManager settings = new PropertyManager();
		settings.setProperty("username", "Alice");
		// The program is built and then initialised, both on the event thread.
		main = Gui.onEdt(() -> new MainInterface(settings));
		Gui.onEdt(() -> {
			main.init();
			return null;
		});
		// The tests start only once the message server has its socket.
		Gui.waitFor(() -> main.messageServer.socket != null);
	}

	@After
	public void ringingEnds() throws Exception {
		// This keeps a ring dialog left by one test from taking the next test's Accept or Cancel.
		Gui.waitFor(() -> Gui.showing(RingDialog.class).isEmpty());
	}

	private static void placeCall(String name) throws Exception {
		Gui.onEdt(() -> {
			Gui.showing(JTextField.class).get(0).setText(name);
			return null;
		});
		Gui.click("Place Call");
	}

	private static void send(DatagramSocket socket, int type, String text) throws Exception {
		// The first character is the message type: 0 carries commands such as RING and HUP, and 1
		// carries voice.
		byte[] data = ((char) type + text).getBytes();
		socket.send(new DatagramPacket(data, data.length, CALLEE));
	}

	@Test
	public void a_foundUnderWholeFirstNameInAnyCaseOrStar() {
		DiscoveryClient client = new DiscoveryClient();
		// Matching takes the whole first name in any case, and "*" matches anyone. "malice" holds
		// "alice" but is not a match.
		assertEquals(1, client.sendDiscoveryRequest("aLiCe").size());
		assertEquals(1, client.sendDiscoveryRequest("*").size());
		assertEquals(0, client.sendDiscoveryRequest("bob").size());
		assertEquals(0, client.sendDiscoveryRequest("malice").size());
	}

	@Test
	public void b_acceptedCallCarriesVoiceAndHangUpEndsBothSides() throws Exception {
		placeCall("alice");
		Gui.click("Accept");
		// One dialog shows for each side, since the program calls itself.
		Gui.waitFor(() -> Gui.showing(CallDialog.class).size() == 2);
		// Either side ends the call after three seconds without voice.
		Thread.sleep(4500);
		// Both dialogs outlive the silence limit, which shows voice kept flowing from the
		// /dev/zero microphone.
		assertEquals(2, Gui.showing(CallDialog.class).size());
		Gui.onEdt(() -> {
			for (JLabel label : Gui.showing(JLabel.class))
				if (label.getText().equals("In call with alice"))
					((JButton) ((Container) label.getParent()).getComponent(1)).doClick();
			return null;
		});
		assertEquals("User hung up", Gui.dismissMessage());
		Gui.waitFor(() -> Gui.showing(CallDialog.class).isEmpty() && main.btnPlaceCall.isEnabled());
	}

	@Test
	public void c_declinedCallIsReportedRejected() throws Exception {
		placeCall("alice");
		Gui.click("Cancel");
		assertEquals("User rejected the call.", Gui.dismissMessage());
		Gui.waitFor(() -> main.btnPlaceCall.isEnabled());
	}

	@Test
	public void d_ringDuringCallIsAnsweredBusy() throws Exception {
		try (DatagramSocket other = new DatagramSocket()) {
			// A caller named Bob rings, and accepting keeps the program busy with that call.
			send(other, 0, "RING:Bob");
			Gui.click("Accept");
			// Sending voice every 200 ms keeps Bob's call inside the three-second silence limit
			// while the program calls itself.
			Thread voice = new Thread(() -> {
				try {
					while (!Thread.interrupted()) {
						send(other, 1, "\u00ff\u00ff\u00ff\u00ff");
						Thread.sleep(200);
					}
				} catch (Exception e) {
				}
			});
			voice.start();
			placeCall("alice");
			assertEquals("User currently in another call.", Gui.dismissMessage());
			voice.interrupt();
			voice.join();
			// HUP ends Bob's call, and the program reports it.
			send(other, 0, "HUP");
			assertEquals("User hung up", Gui.dismissMessage());
		}
	}

	@Test
	public void e_ringPortInUseEndsDialing() throws Exception {
		// Holding the caller's port makes ringing fail.
		try (DatagramSocket taken = new DatagramSocket(4448)) {
			placeCall("alice");
			assertEquals("Failed to ring alice", Gui.dismissMessage());
			Gui.waitFor(() -> main.btnPlaceCall.isEnabled());
		}
	}

	@Test
	public void f_emptyDatagramLeavesTheMessageServerListening() throws Exception {
		try (DatagramSocket other = new DatagramSocket()) {
			send(other, 0, "HUP");
			// A stray HUP with no call and an empty datagram come first; the later call must still
			// ring.
			other.send(new DatagramPacket(new byte[0], 0, CALLEE));
		}
		placeCall("alice");
		Gui.click("Cancel");
		assertEquals("User rejected the call.", Gui.dismissMessage());
	}

	@Test
	public void g_failingSoundLinesEndTheCallOnBothSides() throws Exception {
		// Without the microphone, the sound lines fail. The call must still end on both sides and
		// clear callDialog.
		Files.delete(MIC);
		placeCall("alice");
		Gui.click("Accept");
		Gui.waitFor(() -> main.messageServer.callDialog == null && main.btnPlaceCall.isEnabled()
				&& Gui.showing(CallDialog.class).isEmpty());
		assertNull(main.messageServer.callDialog);
	}
}
