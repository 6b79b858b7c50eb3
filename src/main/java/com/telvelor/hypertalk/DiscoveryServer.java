/*
 * Answers discovery broadcasts on UDP port 4446 from a background thread. A request gets a reply
 * when it ends with * or with :identifier, compared after trimming and lowercasing. The reply
 * carries the local IPv4 address that best matches the requester's network. A failure while
 * binding or running shows an error dialog and ends the process.
 */
package com.telvelor.hypertalk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import javax.swing.JOptionPane;

public class DiscoveryServer implements Runnable {
	private Thread parentThread;
	public boolean online = false;
	String identifier;

	public DiscoveryServer(String identifier) {
		this.identifier = identifier.trim().toLowerCase();
	}

	private static InetAddress getClosestLocal(InetAddress addr)
			throws Exception {
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		InetAddress closest = null;
		int matchedOctets = 0;
		search: while (e.hasMoreElements()) {
			NetworkInterface n = e.nextElement();
			Enumeration<InetAddress> ee = n.getInetAddresses();
			while (ee.hasMoreElements()) {
				InetAddress i = ee.nextElement();
				if (i.isLoopbackAddress())
					continue;

				if (!(i instanceof Inet4Address))
					continue;
				byte[] r = addr.getAddress();
				byte[] l = i.getAddress();
				if (r[0] == l[0] && r[1] == l[1] && r[2] == l[2]) {
					matchedOctets = 3;
					closest = i;
					break search;
				}
				if (r[0] == l[0] && r[1] == l[1] && matchedOctets < 2) {
					matchedOctets = 2;
					closest = i;
					continue;
				}
				if (r[0] == l[0] && matchedOctets < 1) {
					matchedOctets = 1;
					closest = i;
				}
			}
		}
		if (closest != null) {
			return closest;
		} else {
			return InetAddress.getLocalHost();
		}

	}

	public void updateIdentifier(String identifier) {
		this.identifier = identifier.trim().toLowerCase();
	}

	public void startDiscovery() {
		// The parentThread check stops a second call from starting another listener on the same
		// port.
		if (online || parentThread != null)
			return;
		parentThread = new Thread(this);
		parentThread.start();
	}

	public void stopDiscovery() {
		online = false;
		if (parentThread != null) {
			parentThread.interrupt();
		}
	}

	public void run() {
		try {
			// Keep a socket open to listen to all the UDP trafic that is
			// destined for this port
			int PORT = 4446;
			DatagramSocket socket = new DatagramSocket(PORT,
					InetAddress.getByName("0.0.0.0"));
			byte[] recvBuf = new byte[256];
			System.out
					.println("Discovery server listening on UDP port " + PORT);
			long lastTime = 0;
			long DEADTIME_MILLIS = 500; //The delay before we respond to another discovery request
			while (true) {
				// A random pause of up to 500 ms comes before each receive, so peers answering the
				// same broadcast do not all reply at the same instant.
				Thread.sleep((long) (500 * Math.random()));
				DatagramPacket receivePacket = new DatagramPacket(recvBuf,
						recvBuf.length);
				socket.receive(receivePacket);
				// Check time
				if (System.currentTimeMillis() - lastTime > DEADTIME_MILLIS) {
					// Enough time has passed to receive another request

					String message= new String(receivePacket.getData(), 0, receivePacket.getLength
							());
					System.out
					.println("getting " + message);
					// Packet received
					
					if (message.startsWith("DISCOVER_REQUEST")
							&& (message.endsWith("*") || message.trim().toLowerCase().endsWith(":" + identifier))) {
						// lastTime moves only when a request is answered. Any packet that arrives
						// within 500 ms of that reply is read and then dropped unanswered.
						lastTime = System.currentTimeMillis();
						String response = "DISCOVER_RESPONSE:"
								+ getClosestLocal(receivePacket.getAddress())
										.getHostAddress();
						// send response
						byte[] sendData = response.getBytes();
						DatagramPacket sendPacket = new DatagramPacket(
								sendData, sendData.length,
								receivePacket.getAddress(),
								receivePacket.getPort());
						socket.send(sendPacket);
						System.out.println(
								"Replied to discovery from "
								+ receivePacket.getAddress());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null,
					"Failed to start discovery service, exiting!",
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			parentThread = null;
			online = false;
		}
	}

}
