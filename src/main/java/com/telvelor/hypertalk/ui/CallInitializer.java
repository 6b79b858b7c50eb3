/*
 * Places an outgoing call over UDP and then relays it. beginCalling marks the main window as not
 * callable and runs run() on a new thread. run() resolves the identifier through DiscoveryClient
 * and requires exactly one address. It then rings from port 4448 to port 4447 until a HUP, BSY or
 * ACC reply arrives. On ACC, startCall hands the same socket to a CallDialog and loops on it,
 * routing control and voice packets by their first byte. As the CallProcessor, it carries the
 * dialog's outgoing voice and hang-ups, and callHungUp clears the dialog and closes the socket,
 * which ends that loop.
 */
package com.telvelor.hypertalk.ui;

import com.telvelor.hypertalk.CallProcessor;
import com.telvelor.hypertalk.DiscoveryClient;
import com.telvelor.hypertalk.MainInterface;
import com.telvelor.hypertalk.Util;
import com.telvelor.hypertalk.util.SfxPlayer;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class CallInitializer extends JDialog implements Runnable, CallProcessor {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	String identifier;
	String self;
	MainInterface main;
	/**
	 * Set only while a call is live; sendHangup and sendVoicePacket do nothing while it is null.
	 */
	DatagramSocket socket;
	CallDialog callDialog;

	JLabel lblDialing = new JLabel();

	public CallInitializer(MainInterface mainInterface, String identifier,
			String self) {
		super(mainInterface);
		this.main = mainInterface;
		this.identifier = identifier;
		this.self = self;
		setModal(false);
		setTitle("Dialing " + identifier + "...");
		setBounds(100, 100, 450, 76);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(new FlowLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		lblDialing.setText("Dialing " + identifier + "...");
		contentPanel.add(lblDialing);

		setLocationRelativeTo(null);
	}

	public void beginCalling() {
		// The main window stays non-callable until failure or callHungUp restores it.
		main.setCallable(false);
		setVisible(true);
		(new Thread(this)).start();
	}

	/**
	 * Callers are worker threads, so closing the dialog and showing the message run on the event
	 * thread; error is a JOptionPane message type.
	 */
	public void failure(final String message, final String title,
			final int error) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				CallInitializer.this.dispose();
				main.setCallable(true);
				JOptionPane.showMessageDialog(main,
						message, title, error);
			}
		});
	}

	@Override
	public void run() {
		List<InetAddress> addresses = new DiscoveryClient()
				.sendDiscoveryRequest(identifier);

		// null means the request could not be sent, an empty list means nobody answered, and more
		// than one address cannot be dialed.
		if (addresses == null) {
			failure("Failed to send discovery request", "Error",
					JOptionPane.ERROR_MESSAGE);
		} else if (addresses.size() <= 0) {
			failure("User " + identifier
					+ " not found or is not accepting calls at this time.",
					"Failed to connect", JOptionPane.INFORMATION_MESSAGE);
		} else if (addresses.size() > 1) {
			failure("User " + identifier + " ambiguous", "Failed to connect",
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			DatagramSocket socket = null;
			
			lblDialing.setText("Ringing " + identifier + "...");
			// Do the ring stage. Send out ring from port 4448 to 4447.
			try {
				socket = new DatagramSocket(4448);
				// Control packet layout is byte 0 = 0, then the text; for self "bob", "RING:bob"
				// is 8 bytes and the packet is 9.
				byte[] data = ("RING:" + self).getBytes();
				byte[] finalData = new byte[data.length + 1];
				finalData[0] = 0; // control byte
				System.arraycopy(data, 0, finalData, 1, data.length);
				DatagramPacket datagramPacket = new DatagramPacket(finalData,
						finalData.length, addresses.get(0), 4447);
				// Ten rings, each waiting up to one second, give the callee about ten seconds; the
				// sound plays on odd passes, five times in all.
				for (int i = 0; i < 10; i++) {
					if ((i & 1) > 0) {
						// Play the sound (hopefully at a good time to sync --
						// that way it works well)
						SfxPlayer.play(getClass().getResource("/ringout.wav"));
					}
					socket.send(datagramPacket);
					// Makes receive throw SocketTimeoutException after one second, which moves on
					// to the next ring.
					socket.setSoTimeout(1000);
					byte[] buffer = new byte[4097];
					DatagramPacket replyPacket = new DatagramPacket(buffer,
							buffer.length);
					try {
						if (replyPacket.getData()[0] == 0) {
							socket.receive(replyPacket);

							// Since we might receive a couple hang-up packets,
							// let's interrupt this loop
							String out = new String(replyPacket.getData(),
									1, replyPacket.getLength()-1);
							// out is the reply text after the control byte; any text other than
							// HUP, BSY or ACC falls through to the next ring.
							System.out.println("Got " + out);
							if (out.startsWith("HUP")) {
								failure("User rejected the call.", "Could not initiate call", JOptionPane.INFORMATION_MESSAGE);
								SfxPlayer.play(getClass().getResource("/hup.wav"));
								return;
							}
							if (out.startsWith("BSY")) {
								failure("User currently in another call.", "Could not initiate call", JOptionPane.INFORMATION_MESSAGE);
								SfxPlayer.play(getClass().getResource("/bsy.wav"), 2);
								return;
							}
							
							if (out.startsWith("ACC")) {
								System.out.println("Accepting call!");
								// The reply's sender becomes the call peer; startCall blocks this
								// thread until the call ends.
								startCall(socket, replyPacket.getSocketAddress());
								return;
							}
						}
					} catch (SocketTimeoutException e) {
						continue;
					}
				}

				// Was unable to reach the client
				failure("User did not answer",
						"Could not initiate call",
						JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				e.printStackTrace();
				failure("Failed to ring " + identifier, "Error", JOptionPane.ERROR_MESSAGE);
			} finally {
				// Runs on every path, including after startCall returns.
				Util.cleanClose(socket);
			}
		}
	}

	/**
	 * The socket keeps its one-second timeout from ringing, so receive wakes each second to
	 * recheck callDialog.
	 */
	private void startCall(final DatagramSocket socket, SocketAddress socketAddress) {
		// Close ring dialog (in their UI scheme)
		// Open up call UI and create the interface -- built off the socket that we had for communication 
		this.socket = socket;
		callDialog = new CallDialog(this, identifier, socketAddress);
		callDialog.beginCall();
		// Closes only the dialing dialog; this thread keeps running the receive loop.
		dispose();
		// And listen for packets like before
		
		while (callDialog != null) {
			byte[] buffer = new byte[4097];
			DatagramPacket datagramPacket = new DatagramPacket(buffer,
					buffer.length);
			
			try {
				// Receive
				socket.receive(datagramPacket);
				// This is the main loop, so just need to catch data from user requesting hangup
				if (datagramPacket.getData()[0] == 0) {
					String out = new String(datagramPacket.getData(),
							1, datagramPacket.getLength()-1);
					if (out.startsWith("HUP")) {
						if (callDialog != null) {
							callDialog.hangUp();
						}
					}
				} else if (datagramPacket.getData()[0] == 1) {
					// A false result means the call dialog is gone, so the peer is told to hang
					// up.
					if (!getVoicePacket(datagramPacket.getData(), 1, datagramPacket.getLength() - 1)) {
						sendHangup(datagramPacket.getSocketAddress());
					}
				}
			} catch (SocketTimeoutException e) {
				// Keep waiting
			} catch (IOException e) {
				e.printStackTrace();
				if (callDialog != null) {
					callDialog.hangUp();
				}
			}
		} 
		Util.cleanClose(socket);
		this.socket = null;
	}

	@Override
	public void sendHangup(SocketAddress address) {
		if (socket != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(0x0);
				baos.write("HUP".getBytes());
				byte[] data = baos.toByteArray();
				DatagramPacket datagramPacket = new DatagramPacket(data,
						data.length, address);
				// Send HUP three times to ensure recipient gets it
				for (int i = 0; i < 3; i++) {
					socket.send(datagramPacket);
					System.out.println("Sending hang-up packet");
					Thread.sleep(250);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean getVoicePacket(byte[] data, int offset, int length) {
		if (this.callDialog == null) {
			return false;
		}
		callDialog.voice(data, offset, length);
		return true;
	}

	@Override
	public boolean sendVoicePacket(byte[] data, int length, SocketAddress address) {
		if (this.socket == null || this.callDialog == null) {
			return false;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Voice packet layout is byte 0x1 followed by the payload, so n compressed bytes make an
		// n+1 byte datagram.
		baos.write(0x1);
		baos.write(data, 0, length);
		byte[] finalData = baos.toByteArray();
		try {
			DatagramPacket datagramPacket = new DatagramPacket(finalData,
					finalData.length, address);
			socket.send(datagramPacket);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Called from CallDialog.hangUp; the null callDialog ends the startCall loop, and closing the
	 * socket unblocks a pending receive.
	 */
	public void callHungUp() {
		callDialog = null;
		main.setCallable(true);
		Util.cleanClose(socket);
		socket = null;
	}

}
