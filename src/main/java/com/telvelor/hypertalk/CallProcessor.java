/*
 * Contract for a call's packet traffic: sending hang-ups and voice, taking in received voice, and
 * learning that the call ended.
 */
package com.telvelor.hypertalk;

import java.net.SocketAddress;

public interface CallProcessor {
	public void sendHangup(SocketAddress address);
	public boolean sendVoicePacket(byte[] buffer, int length, SocketAddress address);
	public boolean getVoicePacket(byte[] voiceBuffer, int offset, int length);
	public void callHungUp();
}
