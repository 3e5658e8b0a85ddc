/*
 * Stand-in for the vendor's native H.264 decoder library (JNI), compiled into the app.
 * Decoding is handed to jcodec's pure-Java H264Decoder (Annex-B input, progressive frames);
 * each decoded frame is written into `out` from offset 0 as a JPEG, which the app shows and saves
 * as a .jpg snapshot.
 *
 * GetKey is not video: it derives the 16-byte AES key of the vendor cloud's `shardev` reply.
 * The real algorithm is not known, so this project fixes it as key = MD5(seed[0..seedLen)).
 * The HTTP stand-in encrypts with the same rule.
 */
package com.galaxywind.ds007.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import android.graphics.Bitmap;

public class H264Decode {
	private static H264Decoder decoder;
	private static Size size;
	private static byte[][] planes;
	private static Picture rgb;

	public static synchronized int Initialize() {
		decoder = new H264Decoder();
		size = null;
		planes = null;
		rgb = null;
		return 0;
	}

	/**
	 * Decodes one access unit of inLen bytes. Returns the size of the image written into out, or
	 * -1 when no picture came out (no SPS/IDR seen yet, bad data, or out too small). flag is not
	 * used by this decoder.
	 */
	public static synchronized int DecodeOneFrame(byte[] in, int inLen, byte[] out, boolean flag) {
		if (decoder == null)
			Initialize();
		try {
			ByteBuffer data = ByteBuffer.wrap(in, 0, inLen);
			VideoCodecMeta meta = hasSps(in, inLen) ? decoder.getCodecMeta(data.duplicate()) : null;
			if (meta != null && meta.getSize() != null
					&& (size == null || size.getWidth() != meta.getSize().getWidth() || size.getHeight() != meta.getSize().getHeight())) {
				size = meta.getSize();
				// planes for whole macroblocks
				planes = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData();
				rgb = null;
			}
			if (planes == null)
				return -1;
			Picture pic = decoder.decodeFrame(data, planes);
			if (pic == null)
				return -1;
			if (rgb == null || rgb.getWidth() != pic.getWidth() || rgb.getHeight() != pic.getHeight())
				rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
			Rect crop = pic.getCrop();
			int x0 = crop == null ? 0 : crop.getX();
			int y0 = crop == null ? 0 : crop.getY();
			int w = crop == null ? pic.getWidth() : crop.getWidth();
			int h = crop == null ? pic.getHeight() : crop.getHeight();
			return writeJpeg(rgb, x0, y0, w, h, out);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public static synchronized int Destory() {
		decoder = null;
		size = null;
		planes = null;
		rgb = null;
		return 0;
	}

	// key16 = MD5(seed[0..seedLen)), see the comment at the top
	public static int GetKey(byte[] seed, int seedLen, byte[] key16) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(seed, 0, seedLen);
			System.arraycopy(md5.digest(), 0, key16, 0, 16);
			return 0;
		} catch (NoSuchAlgorithmException e) {
			return -1;
		}
	}

	// an Annex-B start code followed by a NAL unit of type 7
	private static boolean hasSps(byte[] in, int len) {
		for (int i = 0; i + 3 < len; i++)
			if (in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1 && (in[i + 3] & 0x1f) == 7)
				return true;
		return false;
	}

	// -1 if it does not fit; jcodec keeps samples as signed bytes (value - 128)
	private static int writeJpeg(Picture rgb, int x0, int y0, int w, int h, byte[] out) {
		byte[] src = rgb.getPlaneData(0);
		int srcStride = rgb.getWidth() * 3;
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			int s = (y0 + y) * srcStride + x0 * 3;
			for (int x = 0; x < w; x++, s += 3)
				argb[y * w + x] = 0xff000000 | ((src[s] + 128) << 16) | ((src[s + 1] + 128) << 8) | (src[s + 2] + 128);
		}
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, jpg);
		if (jpg.size() > out.length)
			return -1;
		System.arraycopy(jpg.toByteArray(), 0, out, 0, jpg.size());
		return jpg.size();
	}
}
