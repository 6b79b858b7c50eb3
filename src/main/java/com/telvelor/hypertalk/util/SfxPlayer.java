package com.telvelor.hypertalk.util;

import com.telvelor.hypertalk.Util;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Plays sound effects on the default output, each on a thread of its own so that the event
 * thread and the network threads never wait for it.
 */
public class SfxPlayer {

	public static void play(URL sound) {
		play(sound, 1);
	}

	public static void play(final URL sound, final int times) {
		Thread player = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioInputStream inputStream = null;
				Clip clip = null;
				try {
					inputStream = AudioSystem.getAudioInputStream(sound);
					clip = AudioSystem.getClip();
					clip.open(inputStream);
					clip.loop(times - 1);
					Thread.sleep(clip.getMicrosecondLength() * times / 1000 + 100);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Util.cleanClose(clip);
					Util.cleanClose(inputStream);
				}
			}
		});
		player.setDaemon(true);
		player.start();
	}
}
