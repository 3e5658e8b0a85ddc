/*
 * Collects raw audio chunks from callers and encodes them on one background thread. Each chunk is
 * copied and tagged with an increasing counter, so the priority queue hands chunks back in arrival
 * order. The thread started by startEncoding clears the queue, drains it, encodes each chunk with
 * AudioCodec.encode and passes the result to the camera's sendAudio with a rolling sequence
 * number. setCamera must be called before the first chunk is encoded. stopEncoding only clears the
 * flag, and the loop notices within about a second because each poll waits at most one second.
 */
package com.smarthome.utils;

import com.galaxywind.ds007.utils.AudioCodec;
import com.smarthome.proto.CameraProtocol;
import com.smarthome.proto.Log;

import java.util.Random;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioEncoder implements Runnable
{
	/**
	 * Passed to AudioCodec.init when the encode thread starts.
	 */
	final private static int codec_sample = 20;
	
	private volatile boolean isEncoding = false;
	private CameraProtocol camera;
	private static AudioEncoder encoder;		
	private int seq;
	private long dataCount = 0;
	
	public static AudioEncoder getInstance()
	{
		if(encoder == null)
		{
			encoder = new AudioEncoder();
		}
		return encoder;
	}
	
	/**
	 * 音频原数据队列
	 */	
	private PriorityBlockingQueue< AudioData > dataList = null;
	private AudioEncoder()
	{
		dataList = new PriorityBlockingQueue< AudioData >();
		isEncoding = false;
	}
	
	public void setCamera(CameraProtocol camera)
	{
		this.camera = camera;
	}
	
	/**
	 * 添加音频原数据
	 * @param data 原数据buffer
	 * @param size 音频原数据真实长度
	 */		
	public void addData( byte[] data, int size )
	{
		// Holding the queue lock keeps the counter increment and the enqueue together, so
		// concurrent callers get distinct, increasing order values.
		synchronized (dataList) 
		{
			AudioData rawData = new AudioData();
			rawData.setSize( size );
			// The first size bytes are copied, so the caller may reuse its buffer as soon as this
			// returns.
			byte[] tempData = new byte[ size ];
			System.arraycopy( data, 0, tempData, 0, size );
			rawData.setRealData( tempData );
			rawData.order = dataCount++;
			dataList.add( rawData );
		}
	}
	
	public synchronized void startEncoding()
	{
        Log.d( "Start encode thread." );
		System.out.println( "Start encode thread." );
		if( isEncoding )
		{
			Log.e( "Encode thread has been started, it can not start again." );
		}
		else
		{
			isEncoding = true;
	        new Thread( this ).start();
		}
	}
	
	public void stopEncoding()
	{
		isEncoding = false;
	}

	@Override
	public void run() 
	{
		// One output buffer is reused for every chunk, and sendAudio receives only its first
		// encodeSize bytes.
		byte[] encodedData = new byte [8196];
		// Chunks queued before the thread started are discarded.
		dataList.clear();
		AudioCodec.init( codec_sample );  
    	// The starting sequence number is random in 0..9999, seeded from the current time.
    	seq = new Random(System.currentTimeMillis()).nextInt(10000);
		try
		{
		    while( isEncoding )
		    {
		    	AudioData rawData = dataList.poll( 1, TimeUnit.SECONDS );
				if( rawData != null )
				{
			    	int encodeSize = AudioCodec.encode( rawData.getRealData(), 0, rawData.getSize(), 
			    															encodedData, 0 );
			    	if( encodeSize > 0 )
			    	{
			    		// The number wraps after passing 65536. For example, 65536 is sent,
			    		// becomes 65537, and the next packet is sent as 0.
			    		if( seq > 65536 )
			    		{
			    			seq = 0;
			    		}
			    		camera.sendAudio( seq, encodedData, encodeSize );
			    		seq++;
			    	}		  
			    	// The sample bytes are released once encoded.
			    	rawData.realData = null;
    	    	}		    	
		    }		    
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any other failure ends the loop and clears the flag, so startEncoding can start a
			// new thread later.
			isEncoding = false;
		}
		System.out.println( "Encode thread is end." );
		Log.d( "Encode thread is end." );
	}
 
	
	public class AudioData implements Comparable< AudioData >
	{
		int size;
		byte[] realData;
		long order;
		
		@Override
		public int compareTo(AudioData another) 
		{
			// A three-way comparison is used instead of subtraction, so large long counters cannot
			// overflow an int result.
			return order < another.order ? -1 : ( order == another.order ? 0 : 1 );
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public byte[] getRealData() {
			return realData;
		}

		public void setRealData(byte[] realData) {
			this.realData = realData;
		}
	}


}
