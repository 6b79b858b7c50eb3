/*
 * Checks every codec that CodecFactory gives by name. A tone must come back with the right encoded
 * length, its original PCM length and a relative error under a bound. Fixed inputs must give fixed
 * codes, and an unknown name must throw UnsupportedEncodingException.
 */
package cn.org.quabeza.acodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class CodecFactoryTest {
	private static final int SAMPLES = 800;

	/** 0.1 s of a 440 Hz tone, 16-bit signed little-endian mono at 8 kHz. */
	private static byte[] tone() {
		byte[] pcm = new byte[SAMPLES * 2];
		for (int i = 0; i < SAMPLES; i++) {
			// The amplitude 8000 stays well inside the 16-bit range, and 440 Hz at 8000 samples a
			// second gives about 18 samples a cycle.
			int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	private static void roundTrip(String name, int encodedLength, double maxError) throws Exception {
		AudioCodec codec = CodecFactory.getCodec(name);
		byte[] pcm = tone();
		byte[] encoded = codec.fromPCM(pcm);
		assertEquals(name, encodedLength, encoded.length);
		byte[] decoded = codec.toPCM(encoded);
		assertEquals(name, pcm.length, decoded.length);
		double error = 0, signal = 0;
		for (int i = 0; i < pcm.length; i += 2) {
			int in = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			int out = (short) ((decoded[i] & 0xFF) | (decoded[i + 1] << 8));
			error += (double) (in - out) * (in - out);
			signal += (double) in * in;
		}
		// The error is the RMS of the difference over the RMS of the tone, so 0.03 allows about 3
		// percent.
		assertTrue(name + " error " + Math.sqrt(error / signal), Math.sqrt(error / signal) < maxError);
	}

	@Test
	public void eachCodecRoundTripsAToneWithinItsError() throws Exception {
		// The names mix their case, so lookup must ignore it; ADPCM packs two samples a byte,
		// giving 400 bytes for 800 samples.
		roundTrip("g711u", SAMPLES, 0.03);
		roundTrip("G711A", SAMPLES, 0.03);
		roundTrip("ADPCM", SAMPLES / 2, 0.15);
	}

	/**
	 * ADPCM trace: 8000 against step 7 sets bits 4, 2 and 1, so code 7 and predictor 11 with index
	 * 8; then 0 gives diff -11 against step 16, so sign 8 plus bit 2, which is 0xA.
	 */
	@Test
	public void referenceCodes() throws Exception {
		AudioCodec uLaw = CodecFactory.getCodec("g711u");
		assertArrayEquals(new byte[] { (byte) 0xFF }, uLaw.fromPCM(new byte[2]));
		assertArrayEquals(new byte[2], uLaw.toPCM(new byte[] { (byte) 0xFF }));
		AudioCodec aLaw = CodecFactory.getCodec("g711a");
		assertArrayEquals(new byte[] { (byte) 0xD5 }, aLaw.fromPCM(new byte[2]));
		// A zero sample does not come back exactly: it decodes to 8.
		assertArrayEquals(new byte[] { 8, 0 }, aLaw.toPCM(new byte[] { (byte) 0xD5 }));
		// IMA ADPCM of the samples 8000 and 0 from a zero start: codes 7 and 0xA, the first low.
		assertArrayEquals(new byte[] { (byte) 0xA7 }, CodecFactory.getCodec("adpcm").fromPCM(new byte[] { 0x40, 0x1F, 0, 0 }));
	}

	@Test(expected = UnsupportedEncodingException.class)
	public void unknownNameIsRefused() throws Exception {
		CodecFactory.getCodec("mp3");
	}
}
