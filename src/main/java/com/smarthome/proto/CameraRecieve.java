/*
 * Rebuilds video frames that arrive as numbered fragments, using a 64-slot ring, asks the camera
 * to resend missing fragments, and passes finished frames on for display. After init, jpegPacket
 * places each fragment relative to `first`, the oldest serial still awaited, which sits in ring
 * slot `pos`. inQueue stores the fragment, sends a NACK that lists the missing pieces, and slides
 * the window once a frame is complete. Completed frames go straight to camera.sendJpgMsg, or, for
 * three encrypt values, into a priority queue drained by a lazily started thread that decodes
 * H.264 into one reused 4 MB buffer.
 */
package com.smarthome.proto;

import com.galaxywind.ds007.utils.H264Decode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CameraRecieve {
	/**
	 * Serial of the oldest frame still awaited; every fragment's ring slot is counted from it.
	 */
	private int first = 0;								//第一个帧缓存
	/**
	 * Ring slot that holds serial `first`, so serial s lives in slot (pos + offset of s from
	 * first) % 64.
	 */
	private int pos = 0;								//位置指针
	private static final int TIMEUNIT = 10;				//超时倍数
	/**
	 * A fragment 16 or more serials ahead of `first` restarts the window at that fragment.
	 */
	private static final int WINDOWSIZE = 16;			//帧缓存窗口大小
	private static final int RINGLEN = 64;				//帧缓冲循环队列长度
	private int local_seq = 0;
	private boolean showtime = false;					//帧显示时间标志
	private long showtimestamp = 0;						//帧显示时间标志
	private CameraProtocol camera = null;					//camera
	public static final int TIMEOUT = 20000;					//超时时间
	private int timeout = 0;							//上一帧的超时值

	private byte[] h264data = null;

	/**
	 * Set by the decode thread once H264Decode.Initialize has run, so the decoder is set up only
	 * once per instance.
	 */
	private boolean init_H264 = false;

	/**
	 * Ring slot of the last frame shown on the delayed path; the next display scan starts just
	 * after it.
	 */
	private int last_show_pos = 0;
	
	
	//---------------------------------------------
	// 窗口定义
	//---------------------------------------------
	private Frame frames[] = new Frame[RINGLEN];
	
	/**
	 * The decode thread is not started here; showImg starts it when the first frame needs
	 * decoding.
	 */
	public CameraRecieve(int win, CameraProtocol camera) {
		init_win(win);
		pos = 0;
		this.camera = camera;
		DecodeQ = new PriorityBlockingQueue<Frame>(1024);
		decodeThread = null;
	}
	
	public CameraRecieve(CameraProtocol camera) {
		this.camera = camera;
		DecodeQ = new PriorityBlockingQueue<Frame>(1024);
		decodeThread = null;
	}
	
	/**
	 * Optional; when set, it receives every frame creation, fragment and completion NACK together
	 * with the frame's ring slot.
	 */
	private CameraProtoRecord record = null;
	
	public void setRecord(CameraProtoRecord record) {
		this.record = record;
	}
	//---------------------------------------------
    //  入队
    //---------------------------------------------

    private void inQueue(int serial, int timestamp, int total, Fragment frag) {

    	// The offset wraps at 65536, so with first 65534 and serial 2 the offset is 4 and the slot
    	// is (pos + 4) % 64.
    	int offset = u16_offset(first, serial);

    	int idx = (pos + offset) % RINGLEN;

    	// A slot holding another serial, such as a frame 64 positions older, is replaced, and the
    	// fragments gathered for that older frame are dropped.
    	if(frames[idx] == null || frames[idx].serial != serial) {

    		frames[idx] = new Frame(serial, total);
    		frames[idx].timestamp = timestamp;
    		if(record != null)
    		    record.init_frame(idx, serial, total, timestamp);
    	}
    	
    	setShowtime(true);


    	if(!camera.isTimeConnect()) {

    		frames[idx].addFrag(frag);
    		if(record != null)
    		    record.add_frag(idx, frag.index, timestamp);

    		// For idx 2, per_pos is 1 and show_pos is 61 (five slots back, wrapping).
    		int per_pos = (idx + RINGLEN - 1) % RINGLEN;
    		int show_pos = (idx + RINGLEN - 5) % RINGLEN;

    		// Once a fragment for a later slot arrives, the previous frame gets its NACK with
    		// whatever is still missing; is_send_nack limits this to one NACK per frame.
    		if(frames[per_pos] != null && frames[per_pos].is_send_nack == false)
    			sendNack(frames[per_pos]);

    		// 收到完整帧
    		if(frames[idx].isFull()) {

    			if(frames[idx].is_send_nack == false)
    				sendNack(frames[idx]);
    			if(record != null)
        		    record.send_complete_nack(idx);

    		    // 滑动窗口，遇满新帧时才滑动
    			pos = (idx + 1) % RINGLEN;
    			first = serial + 1;	
    		}

    		// Checks (show_pos - last_show_pos) mod 64 slots after last_show_pos, e.g.
    		// last_show_pos 10 and show_pos 14 check slots 11 to 14. Only the first full frame
    		// found is shown, its slot is cleared so it can't show twice, and incomplete frames
    		// before it are skipped.
    		for(int i = 0; ( i < (show_pos + RINGLEN - last_show_pos) % RINGLEN ); i ++) {

    			if(frames[(last_show_pos + 1 + i) % RINGLEN] != null 
    					&& frames[(last_show_pos + 1 + i) % RINGLEN].isFull()) {

    				showImg(frames[(last_show_pos + 1 + i) % RINGLEN]);
    				frames[(last_show_pos + 1 + i) % RINGLEN] = null;
    				last_show_pos = (last_show_pos + 1 + i) % RINGLEN;
    				break;
    			}
    		}
    	}
    	else {
    		
    		frames[idx].addFrag(frag);
    		if(record != null)
    		    record.add_frag(idx, frag.index, timestamp);

    		// 收到完整帧
    		if(frames[idx].isFull()) {

    			//显示帧
    			sendNack(frames[idx]);
    			if(record != null)
        		    record.send_complete_nack(idx);
    			
    			// With a time connection, each frame is shown the moment it completes, with no
    			// display delay.
    			showImg(frames[idx]);

    			// 滑动窗口，遇满新帧时才滑动
    			pos = (idx + 1) % RINGLEN;
    			// Masking to 16 bits makes the serial after 65535 become 0.
    			first = (serial + 1) & 0xFFFF;	
    		}
    	}
    }
	
	private void init_win(int win) {

	}

	private boolean in_zone(int serial, int first, int win) {
		return (serial - first) < win;
	}

	//---------------------------------------------
    //  回复NACK包
    //---------------------------------------------

    private void sendNack(Frame frm) {

        try {
        	
        	// If camera.sendNack throws, the flag stays false, so a later call retries the NACK.
        	if(frm!=null && frm.is_send_nack == false) {
        		camera.sendNack(frm.serial, frm.getNack());
        		frm.is_send_nack = true;
        		Log.d("Send NACK, serial: " + frm.serial + " total:" + frm.total_frag + " recv:" + frm.recvd_frag);
        	}
        } catch (IOException e) {
            Log.e(e.getMessage());
        }
    }


    //---------------------------------------------
    //  解码并发送图片数据
    //---------------------------------------------
    private PriorityBlockingQueue<Frame> DecodeQ;

    /**
     * Takes frames from DecodeQ in Frame.compareTo order until camera.getStop(); the one-second
     * poll timeout lets it see a stop even when no frames arrive.
     */
    private class DecodeThread extends Thread {

    	@Override
		public void run() {
    		this.setName("sendThread");          
            Log.i("start sendThread.");
            
            while(!camera.getStop()){
                try {

                	Frame frm = DecodeQ.poll(1, TimeUnit.SECONDS);
                	if(frm == null) {
                		Log.v("sendQ poll timeout.");
                		continue;
                	}
                	
                	if(init_H264 == false) {
                		H264Decode.Initialize();
                		init_H264 = true;
                		camera.init_H264 = true;
                		Log.d("H264 initialize!");
                	}
                	// Allocated once and reused, so each decoded image overwrites the previous one
                	// in h264data.
                	if(null == h264data) {
                		System.gc();
                		h264data = new byte[4 * 1024 * 1024];
                	}
                	
                	if(frm.getFrame() != null && frm.getFrame().length > 0) { 
                		int ret = -1;
                		// The two calls differ only in the last flag, which is the inverse of
                		// camera.getSupportSensit().
                		if(camera.getSupportSensit())
                			ret = H264Decode.DecodeOneFrame(frm.getFrame(), frm.getFrame().length, h264data, false);
                		else
                			ret = H264Decode.DecodeOneFrame(frm.getFrame(), frm.getFrame().length, h264data, true);
                          	
                		// Frames whose decode returns a negative value are dropped without being
                		// sent.
                		if(ret >=0) {
                			camera.sendJpgMsg(frm.serial, h264data);
                		}
                	}
                	
                } catch(InterruptedException e) {

                    e.printStackTrace();
                } catch (IOException e) {
                	
                	e.printStackTrace();
                }
            }
        }
    }

    private Thread decodeThread = null;

	private void showImg(Frame frm) {
		
		// Frames not yet full are ignored; the encrypt check decides between sending the raw
		// joined bytes and queueing the frame for decoding.
		if(frm != null && frm.isFull() ) {
			try {
				if(camera.encrypt != -125 && camera.encrypt != -124 &&
						camera.encrypt != -123) {
					
					camera.sendJpgMsg(frm.serial, frm.getFrame());

				} else {
					synchronized (DecodeQ) {
						
						DecodeQ.add(frm);
					}
					
					if(decodeThread == null) {
						decodeThread=new DecodeThread();
						decodeThread.start();
					}

				}
			} catch (IOException e) {
	               Log.v(e.getMessage());
	               e.printStackTrace();
	        }
			Log.d("Show JPG, serial:" + frm.serial + " total:" + frm.total_frag + " lasttimeout:" + timeout);
		}
	}
	
	/************************************************************
	* 
	* 重要特性：
	* 1. 不保证丢包之后的重新排序
	* 
	*************************************************************/

	public void init(int serial, int timestamp, int total, int win, int index, byte[] data) {
		
		// 接收帧的初始化
		if(!validFragment(total, index))
			return;
		// Resets the window so this serial becomes `first` in slot 0; unlike inQueue, it sends no
		// NACK and shows nothing, and leaves other slots and last_show_pos as they are.
		Fragment fg = new Fragment(index, data);
    	pos = 0;
    	int idx = pos;
    	int fst = serial;
    	first = fst;
    	frames[idx] = new Frame(serial, total);
    	frames[idx].timestamp = timestamp;
    	frames[idx].addFrag(fg);	
    	setShowtime(false);

	}

	//三种情况：1、新包；2、重传；3、超期包
    //New 和 Fst之间的窗口按照Fst开始的窗口自动处理，超出窗口之外认为通路阻塞，抛弃
	
    //Just make sure the serial is in Fst's window
    private int u16_offset(int cur_seq, int pkt_seq) {
    	// Forward distance from cur_seq to pkt_seq modulo 65536, for values in 0..65535: cur 65530
    	// and pkt 3 give 9, while pkt 65529 (one behind) gives 65535.
    	return (pkt_seq >= cur_seq) ? (pkt_seq - cur_seq) : (pkt_seq - cur_seq + 65536);
    }
   
    private boolean u16_isbigger(int a, int b) {
    	if(b >= a)
    		return true;
    	int c = b - a + 65536;
    	return (c > 0);
    }
    
	private boolean validFragment(int total, int index) {
		// Keeps the index inside the Frame's fragment array; total 0 or less is rejected.
		return total > 0 && index >= 0 && index < total;
	}

	public void jpegPacket(int serial, int timestamp, int total, int index, byte[] data) {

		if(!validFragment(total, index))
			return;
		Fragment fg = new Fragment(index, data);
    	// With first 100, serial 90 gives offset 65526 (65520 or more) and is dropped as up to 16
    	// behind, serial 120 gives 20 and restarts the window there, and serial 50 gives 65486 and
    	// also restarts it.
    	int offset = u16_offset(first, serial);
		//计算这个seq在first seq的前后
		//first是等待接收的包
    	
		//收包的方法，函数表达的思路：首先确认到达包的位置
		
		//1、确认到达包在First后面的位置
		if(offset < 65536 - WINDOWSIZE) {
			//First已经过了16包之后，必须更新First
			if(offset >= WINDOWSIZE) {
				
				//以当前包的位置重新开始窗口
				first = serial;
				pos = 0;
			}
			inQueue(serial, timestamp, total, fg);
		}
	}
	

	public boolean isShowtime() {
		return true;
	}

	private void setShowtime(boolean showtime) {
		this.showtime = showtime;
	}

	public class Fragment {
		public int index;
		public byte[] data;
		public Fragment(int index, byte[] data) {
			this.index = index;
			this.data = data;
		}
	}
	
	//---------------------------------------------
	// 单帧定义，可能包含多个分段
	//---------------------------------------------
	public class Frame implements Comparable<Frame>{
		public int serial;
		public int timestamp;
		/**
		 * One entry per fragment index; an entry stays null until that fragment arrives.
		 */
		private Fragment[] frags;
		private int total_frag;
		private int recvd_frag;
		public boolean is_send_nack;
		public Frame(int serial, int total) {
			this.serial = serial;
			frags = new Fragment[total];
			total_frag = total;
			recvd_frag = 0;
			is_send_nack = false;
		}
		
		@Override
		public int compareTo(Frame f){
			// The short cast makes ordering wrap-aware: 65535 against 2 gives (short)65533 = -3,
			// so 65535 sorts first, which holds while serials are under 32768 apart.
			return (short)(serial - f.serial);
		}
		
		public void addFrag(Fragment frag) {
			try {
				// A repeated index is ignored so recvd_frag counts distinct fragments; an
				// out-of-range index throws, and the exception is caught and logged.
				if(frags[frag.index] == null) {
					frags[frag.index] = frag;
					recvd_frag++;
				}
			} catch (Exception e) {
				Log.v(e.getMessage());
			}
		}
		
		public Fragment getFrag(int index) {
			return frags[index];
		}
		
		public boolean isFull() {

			return (total_frag == recvd_frag);
		}
		
		public byte[] getFrame() throws IOException {
		
			ByteArrayOutputStream bufferOut = new ByteArrayOutputStream(); 	

				// Joins the fragments in index order and skips missing ones, so only a full frame
				// yields the whole payload.
				for(int i = 0; i < total_frag; i++) {
					if(frags[i] != null) {
						bufferOut.write(frags[i].data);
					}
				}
			
			return bufferOut.toByteArray();
		}
		
		public int[] getNack() {
			// Layout is {missing count, serial, missing indexes...}: total 5 with 2 and 4 missing
			// gives {2, serial, 2, 4}, and a full frame gives {0, serial}.
			int nack_len = total_frag - recvd_frag + 2;
			int[] nack = new int[nack_len];
			int field = 0;
			nack[field++] = 0;
			nack[field++] = serial;
			for(int i = 0; i < total_frag; i++) {
				if(frags[i] == null) {
					nack[field++] = i;
					nack[0] ++;
				}
			}
			return nack;
		}
	}

}
