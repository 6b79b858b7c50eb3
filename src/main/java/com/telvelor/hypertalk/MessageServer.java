/*
 * Runs call signalling and voice on UDP port 4447 from one background thread. Each datagram starts
 * with a type byte: 0 carries text commands such as RING:, HUP, ACC and BSY, and 1 carries voice
 * bytes. Incoming rings open or refresh one RingDialog per sender. acceptCall makes a sender the
 * single active call, and callHungUp clears it. Voice from any other address is answered with HUP.
 */
package com.telvelor.hypertalk;

import com.telvelor.hypertalk.ui.CallDialog;
import com.telvelor.hypertalk.ui.RingDialog;
import com.telvelor.hypertalk.util.SfxPlayer;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class MessageServer implements Runnable, CallProcessor {
	private Thread parentThread;
	public boolean online = false;
	String identifier;
	DatagramSocket socket;
	/**
	 * callDialog and callAddress together describe the active call. Both are null when idle;
	 * acceptCall sets them and callHungUp clears them.
	 */
	CallDialog callDialog = null;
	private SocketAddress callAddress = null;


	/**
	 * Holds one pending RingDialog per calling address. It is synchronized because both the
	 * receive thread and the Swing thread change it.
	 */
	Map<SocketAddress, RingDialog> ringing = Collections
			.synchronizedMap(new HashMap<SocketAddress, RingDialog>());
	public void startRinger() {
		if (online || parentThread != null)
			return;
		parentThread = new Thread(this);
		parentThread.start();
	}

	public void stopRinger() {
		online = false;
		if (parentThread != null) {
			parentThread.interrupt();
		}
	}


	public void run() {
		
		while (true) {
			try {
				// Keep a socket open to listen to all the UDP trafic that is
				// destined for this port
				int PORT = 4447;
				socket = new DatagramSocket(PORT,
						InetAddress.getByName("0.0.0.0"));
				// Room for one type byte plus up to 4096 payload bytes; a longer datagram is cut
				// to the buffer length.
				byte[] recvBuf = new byte[4097];
				System.out
						.println("Message server listening on UDP port " + PORT);
				while (true) {
					DatagramPacket receivePacket = new DatagramPacket(recvBuf,
							recvBuf.length);
					socket.receive(receivePacket);

					// Packet received; an empty one carries nothing
					if (receivePacket.getLength() == 0)
						continue;
					if (receivePacket.getData()[0] == 0) {
						String message = new String(receivePacket.getData(), 1,
								receivePacket.getLength() - 1);
						System.out.println("getting " + message);
						if (message.startsWith("RING:")) {
							// A ring while no call is active alerts the user. During a call, the
							// sender is told BSY instead.
							if(callDialog == null) {
								SfxPlayer.play(this.getClass().getResource("/ringin.wav"));
								setRingDialog(receivePacket.getSocketAddress(), message);
								continue;
							} else {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								baos.write(0x00);
								baos.write("BSY".getBytes());
								byte[] data = baos.toByteArray();

								DatagramPacket packet = new DatagramPacket(data, data.length,
										receivePacket.getSocketAddress());
								socket.send(packet);
								System.out
										.println("Sent hang-up after recieving unexpected voice packet");
								continue;
							}
						}

						if (message.startsWith("HUP")) {
							// HUP ends the call only when it comes from the current peer, so
							// hang-ups from other addresses are ignored.
							if(callDialog != null && receivePacket.getSocketAddress().equals(callAddress)) {
								callDialog.hangUpUser();
							}
							continue;
						}
					} else if (receivePacket.getData()[0] == 1) {
						// Voice is played only when it comes from the call peer and a call dialog
						// exists. Otherwise getVoicePacket returns false, or the address check
						// fails, and the sender gets HUP.
						if(!receivePacket.getSocketAddress().equals(callAddress)
								|| !getVoicePacket(receivePacket.getData(), 1, receivePacket.getLength() - 1)) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							baos.write(0x00);
							baos.write("HUP".getBytes());
							byte[] data = baos.toByteArray();
							DatagramPacket packet = new DatagramPacket(data, data.length,
									receivePacket.getSocketAddress());
							socket.send(packet);
							System.out
									.println("Sent hang-up after recieving unexpected voice packet");
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null,
						"Failed to start discovery service, exiting!",
						"Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			} finally {
				Util.cleanClose(socket);
				socket = null;
			}
			parentThread = null;
			online = false;
			return;

		}
	}

	/**
	 * Repeated RING packets from the same address reset that dialog's timeout instead of opening
	 * another. A new dialog is built and registered on the Swing event thread.
	 */
	private void setRingDialog(SocketAddress addr, String message) {
		if(ringing.containsKey(addr)) {
			ringing.get(addr).resetTimeout();
			return;
		}
		final String identifier = message.replace("RING:", "");
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				RingDialog ringDialog = new RingDialog(MessageServer.this, addr, identifier);
				ringing.put(addr, ringDialog);
				ringDialog.startDialog();
			}
		});
	}

	/**
	 * Removing the entry lets a later RING from that address open a fresh dialog.
	 */
	public void timedOut(RingDialog ringDialog) {
		ringing.remove(ringDialog.getAddress());
	}

	/**
	 * Drops any pending ring for addr, then sends HUP three times, 250 ms apart, which blocks the
	 * caller for about 750 ms. Nothing is sent until the receive thread has opened the socket.
	 */
	@Override
	public void sendHangup(SocketAddress addr) {
		ringing.remove(addr);
		if(socket != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(0x00);
				baos.write("HUP".getBytes());
				byte[] data = baos.toByteArray();
				DatagramPacket packet = new DatagramPacket(data, data.length, addr);
				for(int j = 0; j < 3; j++) {
					socket.send(packet);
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
	public boolean getVoicePacket(byte[] voiceBuffer, int offset, int length) {
		if(callDialog == null) {
			return false;
		}
		callDialog.voice(voiceBuffer, offset, length);
		return true;
	}
	
	/**
	 * Prefixes type byte 1 and sends the first length bytes of buffer. It returns false without
	 * sending when there is no socket or no active call.
	 */
	@Override
	public boolean sendVoicePacket(byte[] buffer, int length, SocketAddress addr) {
		if(socket == null || callDialog == null) {
			return false;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write((byte)0x01);
		baos.write(buffer, 0, length);
		byte[] data = baos.toByteArray();
		try {
			DatagramPacket packet = new DatagramPacket(data, data.length, addr);
			socket.send(packet);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void callHungUp() {
		callDialog = null;
		callAddress = null;
	}

	/**
	 * Records the caller as the active peer before replying, so voice arriving right after ACC
	 * reaches the new CallDialog. ACC goes out three times, 250 ms apart.
	 */
	public void acceptCall(SocketAddress address, String identifier) {
		ringing.remove(address);
		try {
			callAddress = address;
			callDialog = new CallDialog(this, identifier, address);
			callDialog.beginCall();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(0x00);
			baos.write("ACC".getBytes());
			byte[] data = baos.toByteArray();
			DatagramPacket packet = new DatagramPacket(data, data.length, address);
			for(int j = 0; j < 3; j++) {
				socket.send(packet);
				Thread.sleep(250);
			}
		} catch (Exception ex) {
			callDialog.hangUp();
		}
	}

	public void ringStopped(SocketAddress address) {
		ringing.remove(address);
		
	}

}
