/*
 * Records each receive event as one text line starting with a tag such as [FRAME] or [NACK_N] and
 * the current time in milliseconds, written through a buffered stream over the given file.
 */
package com.smarthome.proto;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraProtoSaveFile implements CameraProtoRecord {
	public static final String CAMERA_FILE = "CameraProtoRecord.bin";
	private FileOutputStream outFile;
	private DataOutputStream out;
	
	CameraProtoSaveFile(FileOutputStream outFile){
		this.outFile = outFile;
		// writeStr flushes after every line, so buffered records reach the file even though this
		// class does not close the stream.
		this.out = new DataOutputStream( new BufferedOutputStream( this.outFile ) );
	}
	
	private void writeStr(String s) {
		String str = s;
		try {
			// writeBytes keeps only the low byte of each char, and each record ends with CRLF.
			out.writeBytes(str + "\r\n");
			out.flush();
		} catch (IOException e) {
			// Write errors are printed and dropped, so a failed write does not interrupt the
			// caller.
			e.printStackTrace();
		}
	}
	@Override
	public void init_win(int drop, int show, int n, int dyn,int pos) {
		// The n argument is logged under the label nack.
		String str = "[WIN] " + System.currentTimeMillis() + " pos:" + pos + " drop:" + drop + " show:" + show + " nack:" + n + " dyn:" + dyn;
		writeStr(str);
	}
	@Override
	public void save_pos(int pos) {
		String str = "[POS] " + System.currentTimeMillis() + " pos:" + pos;
		writeStr(str);
	}
	@Override
	public void init_frame(int idx, int serial, int frag_num, int timestamp) {
		String str = "[FRAME] " + System.currentTimeMillis() + " index:" + idx + " serial:" + serial +
								" fragment:" + frag_num + " timestamp:" + timestamp;
		writeStr(str);
	}
	@Override
	public void add_frag(int idx, int frag_idx, int timestamp) {
		String str = "[FRAG] " + System.currentTimeMillis() + " index:" + idx + " frag_idx:" + frag_idx + " timestamp:" + timestamp;
		writeStr(str);
	}
	@Override
	public void send_complete_nack(int idx) {
		String str = "[NACK_N] " + System.currentTimeMillis() + " index:" + idx;
		writeStr(str);
	}
	@Override
	public void send_incomplete_nack(int idx) {
		String str = "[NACK_O] " + System.currentTimeMillis() + " index:" + idx;
		writeStr(str);
	}
	@Override
	public void send_jpg(int idx) {
		String str = "[JPEG] " + System.currentTimeMillis() + " index:" + idx;
		writeStr(str);
	}
}
