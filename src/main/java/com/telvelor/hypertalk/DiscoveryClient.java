/*
 * Finds peers by UDP broadcast. It sends a discovery request naming an identifier to port 4446,
 * where DiscoveryServer listens, and then collects the text addresses that peers put in their
 * replies. It returns the distinct addresses once replies stop, or null if any other exception
 * occurs.
 */
package com.telvelor.hypertalk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class DiscoveryClient {

    public List<InetAddress> sendDiscoveryRequest(String identifier) {
    	int PORT = 4446;
    	DatagramSocket socket = null;
    	ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
        try {
            socket = new DatagramSocket(4445);
            socket.setBroadcast(true);
            byte[] sendData = ("DISCOVER_REQUEST:" + identifier).getBytes();
            InetAddress broadcastAddr = InetAddress.getByName(System.getProperty("hypertalk.broadcast", "255.255.255.255"));
            // Sent three times, 250 ms apart, so that one lost datagram does not hide a peer.
            for(int i = 0; i < 3; i++) {
            	DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddr, PORT);
            	socket.send(sendPacket);
            	Thread.sleep(250);
            }
            System.out.println("Discovery request sent.");
	        // Wait for a response
	        byte[] recvBuf = new byte[256];
	        // The timeout covers each receive call, so gathering ends only after 2 s pass with no
	        // packet at all; that timeout is the normal way out.
	        socket.setSoTimeout(2000);
	        try {
		        while(true) {
			        DatagramPacket receivePacket = new DatagramPacket(
	                        recvBuf, recvBuf.length);
		        	socket.receive(receivePacket);
		        	
		        	String message = new String(receivePacket.getData(), 0, receivePacket.getLength());
		        	if(!message.startsWith("DISCOVER_RESPONSE:"))
		        		continue;
		        	System.out.println("Discovered: " + receivePacket.getSocketAddress() + "," + receivePacket.getAddress() + " > " + message);

		        	InetAddress addr = InetAddress.getByName(message.replace("DISCOVER_RESPONSE:", ""));
	        		// Duplicates can arise because a peer may answer more than one of the three
	        		// requests.
	        		if(!addresses.contains(addr))
	        			addresses.add(addr);
			    }
	        } catch(SocketTimeoutException e) {
	        	System.out.println("Discovery finished.");
	        	return addresses;
	        }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Util.cleanClose(socket);
        }
		return null;
    }
}
