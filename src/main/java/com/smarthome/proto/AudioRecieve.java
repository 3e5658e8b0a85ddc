/*
 * Reassembles fragmented audio frames, numbered by a 16-bit serial, in a 64-slot ring and plays
 * them. init must be called first with the first fragment and the stream's rate, format, channel
 * and bit settings; audioPacket then feeds each later fragment into inQueue, which files it, sends
 * a NACK for a completed frame if not yet sent, and plays at most one completed frame lying
 * between the last played slot and a point eight slots behind. Format 1 frames go through a
 * priority queue to a decoding thread; format 0 frames go straight to the player.
 */
package com.smarthome.proto;

import com.galaxywind.ds007.utils.AudioCodec;
import com.smarthome.utils.AudioPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioRecieve {
	public static final int TIMEOUT	= 20000;	/* 20Sec timeout */
	
	/**
	 * Ordered by Frame.compareTo, so the decode thread takes the lowest serial first.
	 */
	private PriorityBlockingQueue<Frame>	 DecodeQ;
	private Thread														 AudioDecodeThread;
	private static final int							TIMEUNIT		= 10;			/* 10ms/uint for timeout */
	private static final int 							WINDOWSIZE 		= 16;
	private static final int 							RINGLEN 		= 64;			/* WINDOWSIZE*4 */
	private static final int							MAX_BUFFER_SIZE = 102400;
	
	/**
	 * Serial expected at ring slot pos.
	 */
	private int										first	 		= 0;
	private int 									pos 			= 0;				
	private int 									local_seq		= 0;
	private boolean 								showtime 		= false;
	private long 									showtimestamp 		= 0;
	private int 									timeout			= 0;
	private byte[] 							h264data 		= null;
	
	private CameraProtocol							camera;
	/* 记录收发包 */
	private CameraProtoRecord record;
	/* 播放器 */
	private AudioPlayer								player			= null;
	/**
	 * Ring of frames indexed by slot; a slot is reused when a frame with a different serial lands
	 * on it.
	 */
	private Frame[] 								frames 			= new Frame[RINGLEN];
	private int rate;
	private int format;
	private int channel;
	private int bit;
	private byte[] decodedData;
	
	private boolean init_Audio = false;

	
	public AudioRecieve(CameraProtocol camera){
		this.camera = camera;
		
		DecodeQ = new PriorityBlockingQueue<AudioRecieve.Frame>(1024);
		AudioDecodeThread = null;
	}
	
	private class AudioDecodeThread extends Thread {
		public void run() {
			setName("AudioDecodeThread");
			Log.i("start AudioDecodeThread.");
			
			AudioPlayer player = AudioPlayer.getInstance();
			
			player.setParameter(rate, bit, channel);
			player.startPlaying();
			decodedData = new byte[MAX_BUFFER_SIZE];
			
	    	// Each poll wakes after one second with no frame, so the stop flag is rechecked.
	    	while( !camera.getStop())
			{
	           try{
	        	   Frame frm = DecodeQ.poll( 1, TimeUnit.SECONDS );
	        	   if( null == frm ){
						Log.v("sendQ poll timeout.");
						continue;
					}
	        	   // While muted, frames are still taken from the queue but discarded.
	        	   if( !camera.getMute())
					{
	        		   // The codec is set up once, on the first unmuted frame.
	        		   if( init_Audio == false )
	        		   {
	        			   AudioCodec.init(20);
	        			   init_Audio = true;
	        			   Log.d("AudioCodec initialize!");
	        		   }
						// Output goes into the shared MAX_BUFFER_SIZE buffer and only the first
						// decodeSize bytes are handed to the player.
						int decodeSize = AudioCodec.decode(frm.getFrame(), 0, frm.getFrame().length, decodedData,0);
						if( decodeSize > 0){
							player.addData(decodedData, decodeSize);
						}
	        			   
					}
	           }  catch (InterruptedException e) {
	        	   e.printStackTrace();
	        	   player.stopPlaying();
	           }
	           catch (IOException e) {
		           e.printStackTrace();
		           player.stopPlaying();
	           }
			}
			player.stopPlaying();
		}
	}
	
	public void setRecord(CameraProtoRecord record){
		this.record = record;
	}
	public class Fragment {
		public int 										index;
		public byte[] 							data;
		
		public Fragment(int index,byte[] data){
			this.index 		= index;
			this.data		= data;
		}
	}
	public class Frame implements Comparable<Frame>{
		private Fragment[] 						frags;
		private int 									total_frag;
		private int 									recvd_frag;
		public boolean 				  is_send_nack;
		public int 										serial;
		public int 										timestamp;
		public Frame(int serial,int total){
			this.serial = serial;
			this.frags 	= new Fragment[total];
			this.total_frag = total;
			this.recvd_frag = 0;
			this.is_send_nack = false;
		}
		public void addFrag(Fragment frag) {
			try{
				// Duplicates are ignored so recvd_frag counts distinct indexes; an index outside
				// the array is caught and logged.
				if( this.frags[frag.index] == null ){
					this.frags[frag.index] = frag;
					this.recvd_frag++;
				}
			}
			catch(Exception e){
				Log.v(e.getMessage());
			}
		}
		public Fragment getFrag(int index) {
			return this.frags[index];
		}
		public boolean isFull(){
			return this.total_frag == this.recvd_frag;
		}
		/**
		 * Concatenates fragments in index order, skipping missing ones.
		 */
		public byte[] getFrame() throws IOException{
			ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
			for(int g=0;g<this.total_frag;g++){
				if( this.frags[g] != null )
					bufferOut.write(this.frags[g].data);
			}
			return bufferOut.toByteArray();
		}
		/* nack[0]: count of missing fragments, nack[1]: serial, then the missing indexes */
		public int[] getNack(){
			// For example, 5 fragments with 0, 1 and 3 received give [2, serial, 2, 4]; a full
			// frame gives [0, serial].
			int nack[] = new int[this.total_frag-this.recvd_frag+2];
			int i = 0;
			nack[i++] = 0;
			nack[i++] = this.serial;
			for(int g=0;g<this.total_frag;g++){
				if( this.frags[g] == null ){
					nack[i++] = g;
					nack[0] += 1;
				}
			}
			return nack;
		}

		@Override
		public int compareTo(Frame another) {
			// Casting the difference to short follows 16-bit wrap-around: serial 2 against 65535
			// gives 3, so 2 sorts after 65535.
			return (short)(this.serial - another.serial);
		}
	}
	public AudioRecieve(int win,CameraProtocol camera){
		this.init_win(win);
		this.pos = 0;
		this.camera = camera;
		
		DecodeQ = new PriorityBlockingQueue<AudioRecieve.Frame>(1024);
		AudioDecodeThread = null;
	}
	
	private void init_win(int win) {
	}
	
	/* 需要保证单调递增 */
	private int u16_offset(int cur_seq,int pkt_seq)
	{
		// Forward distance from cur_seq with wrap: cur 65530 and pkt 3 give 9.
		if( pkt_seq >= cur_seq )
			return pkt_seq - cur_seq;
		else
			return pkt_seq - cur_seq + 65536;
	}
	
	private boolean u16_isbigger(int a,int b) {
		if( b >= a )
			return true;
		else
		if((b - a + 65536) > 0)
			return true;
		else
			return false;
	}
	private void inQueue(int serial,int timestamp,int total,Fragment frag) {
		int offset	= u16_offset(this.first,serial);
		// offset is below WINDOWSIZE here because audioPacket restarts the ring otherwise, so the
		// frame lands within 16 slots after pos.
		int pos		= ( this.pos + offset )%RINGLEN;
		
		// A slot holding another serial is replaced, discarding its old fragments.
		if((frames[pos] == null) || (frames[pos].serial != serial))
		{
			frames[pos] = new Frame(serial,total);		/* 清除过去数据 */
			frames[pos].timestamp = timestamp;
			
			if( record != null )
				record.init_frame(pos, serial, total, timestamp);
		}
		
	    frames[pos].addFrag(frag);

	    if( record != null )
	    	record.add_frag(pos, frag.index, timestamp);
	    
		// Eight slots behind the current slot: pos 3 gives 59.
		int show_pos = ( pos + RINGLEN - WINDOWSIZE / 2 ) % RINGLEN;		//show_pos是个中间位置
		
		/* 完成发完整NACK，并移动 first */
		if( frames[pos].isFull() ) {
			if( this.frames[pos].is_send_nack == false )
			{
				this.sendNack(this.frames[pos]);
			}
			
			if( record != null )
				record.send_complete_nack(pos);
			
			// Advance past the completed frame, counted from its own slot rather than the previous
			// pos.
			this.pos	= (pos + 1) % RINGLEN;
			this.first	= serial + 1;
		}
		
		/* 播放 last_show_pos 与 show_pos 之间的第一个完整帧 */
		for(int i=0;i<(show_pos + RINGLEN - last_show_pos) % RINGLEN;i++ ) {
		    // Scans the slots after last_show_pos up to show_pos: with last_show_pos 0 and
		    // show_pos 2 it checks slots 1 and 2; the break below plays at most one frame per
		    // call.
		    if( frames[(last_show_pos + 1 + i)%RINGLEN] != null ) {
			    if( frames[(last_show_pos + 1 + i)%RINGLEN].isFull() ) {
						if( !camera.getMute())
							this.playAudio(frames[(last_show_pos + 1 + i)%RINGLEN]);
						
						// Clearing the slot and moving last_show_pos keep the frame from being
						// played twice.
						frames[(last_show_pos + 1 + i)%RINGLEN] = null; /* Show过的清除 */
						last_show_pos = (last_show_pos + 1 + i)%RINGLEN;
					break;
			    }
			}
		}
	}
	private boolean in_zone(int serial,int first,int win) {
		if( serial - first < win )
			return true;
		else
			return false;
	}
	private void sendNack(Frame frm) {
		try {
			if( frm != null ){
				if( frm.is_send_nack == false){
					camera.sendAudioNack(frm.serial,frm.getNack());
					frm.is_send_nack = true;
					Log.d("Send NACK, serial: " + frm.serial + " total:" + frm.total_frag + " recv:" + frm.recvd_frag);
				}
			}
		} catch (IOException e) {
			Log.e(e.getMessage());
		}
	}

	/* 在这个里面完成声音的播放 */
	private void playAudio(Frame frm) {
		if( frm != null ){
			if( frm.isFull() ) {
				try {
					if( this.format == 1){
						synchronized(this.DecodeQ) {
							DecodeQ.add(frm);
						}
						
						// The first format 1 frame also starts the decode thread, which reads the
						// rate, bit and channel stored by init.
						if( null == AudioDecodeThread ){
							/***********初始化相关设置************/
							AudioDecodeThread = new AudioDecodeThread();
							/***********开启解码线程************/
							AudioDecodeThread.start();
						}
					}
					else
					if( this.format == 0)
					{
						// Muted format 0 frames are dropped without playing.
						if( camera.getMute() )
							return;
						byte[] data = frm.getFrame();
						int len = data.length;
						// The player is fetched, configured and started once, on the first frame.
						if( null == player ){
							/***********初始化相关设置************/
							player = AudioPlayer.getInstance();
							/***********配置播放参数************/
							player.setParameter(rate, bit, channel);
							/***********开启播放************/
							player.startPlaying();
						}
						player.addData(data, len);
					}
				}
				catch (IOException e ) {
					Log.v(e.getMessage());
					e.printStackTrace();
				}
				
				Log.d("Play audio, serial:" + frm.serial + " total:" + frm.total_frag + " lasttimeout:" + this.timeout );
			}
		}
	}
	
	private int last_show_pos = 0;
	
	/**
	 * Restarts the ring at slot 0 with serial as first and keeps the audio settings read later
	 * when playback starts.
	 */
	public void init(int serial,int timestamp,int total,int win,int index,byte[] data,int rate,int format,int channel,int bit) {
		Fragment fg = new Fragment(index,data);
		this.pos = 0;
		int pos = this.pos;
		this.first = serial;
		
		frames[pos] = new Frame(serial,total);
		frames[pos].timestamp = timestamp;
		frames[pos].addFrag(fg);
		
		this.rate = rate;
		this.format = format;
		this.channel = channel;
		this.bit = bit;
	}
	
	public void audioPacket(int serial,int timestamp,int total,int index,byte[] data) {
		Fragment fg = new Fragment(index,data);
		// Offsets among the top WINDOWSIZE values, serials up to 16 behind first, are treated as
		// late and dropped; e.g. first 100 and serial 90 give 65526.
		int offset	= u16_offset(this.first,serial);
		
		/* First 小于 serial */
		if( offset < 65536 - WINDOWSIZE )
		{
			/* 超出窗口，移动First */
			if( offset >= WINDOWSIZE) {
				// Too far ahead: first 100 and serial 120 give offset 20, so the ring restarts at
				// this serial in slot 0.
				this.first	= serial;
				this.pos 	= 0;
			}
			
			/* 进入队列，该函数包含处理逻辑 */
			inQueue(serial,timestamp,total,fg);
		}
	}
	public boolean isShowtime() {
		return true;
	}
	private void setShowtime(boolean showtime) {
		this.showtime = showtime;
	}
}
