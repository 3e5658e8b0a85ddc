/*
 * Stand-in for the vendor's native audio codec library (JNI), compiled into the app.
 * The vendor codec is not known; this project uses G.711 mu-law (ITU-T G.711, 8-bit samples,
 * stateless, 2:1) on 16-bit little-endian mono PCM. The gateway stand-in uses the same codec.
 */
package com.galaxywind.ds007.utils;

public class AudioCodec {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	// G.711 keeps no state, so there is nothing to set up for the frame length
	public static int init(int frameMs) {
		return 0;
	}

	/**
	 * Encodes len bytes of PCM (len / 2 samples) from pcm[off] into out[outOff]. Returns the
	 * number of bytes written, limited by the room in out.
	 */
	public static int encode(byte[] pcm, int off, int len, byte[] out, int outOff) {
		int n = Math.min(len / 2, out.length - outOff);
		for (int i = 0; i < n; i++) {
			int sample = (short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8));
			out[outOff + i] = linearToUlaw(sample);
		}
		return n;
	}

	/**
	 * Decodes len mu-law bytes from enc[off] into 16-bit PCM at pcmOut[outOff]. Returns the number
	 * of PCM bytes written, limited by the room in pcmOut.
	 */
	public static int decode(byte[] enc, int off, int len, byte[] pcmOut, int outOff) {
		int n = Math.min(len, (pcmOut.length - outOff) / 2);
		for (int i = 0; i < n; i++) {
			int sample = ulawToLinear(enc[off + i]);
			pcmOut[outOff + 2 * i] = (byte) sample;
			pcmOut[outOff + 2 * i + 1] = (byte) (sample >> 8);
		}
		return n * 2;
	}

	private static byte linearToUlaw(int sample) {
		int sign = (sample >> 8) & 0x80;
		if (sign != 0)
			sample = -sample;
		if (sample > CLIP)
			sample = CLIP;
		sample += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (sample >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	private static int ulawToLinear(byte ulaw) {
		int u = ~ulaw & 0xff;
		int exponent = (u >> 4) & 0x07;
		int sample = ((((u & 0x0f) << 3) + BIAS) << exponent) - BIAS;
		return (u & 0x80) != 0 ? -sample : sample;
	}
}
