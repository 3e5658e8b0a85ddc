/*
 * Callbacks through which the audio receiver reports window, frame, fragment and NACK events for
 * recording.
 */
package com.smarthome.proto;

public interface CameraProtoRecord {
	public void init_win(int drop,int show,int n,int dyn,int pos);
	public void save_pos(int pos);
	public void init_frame(int index,int serial,int num,int timestamp);
	public void add_frag(int index,int fragidx,int timestamp);
	public void send_complete_nack(int index);
	public void send_incomplete_nack(int index);
	public void send_jpg(int index);
}
