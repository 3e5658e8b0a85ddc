/*
 * Plays PCM chunks on an AudioTrack in streaming mode from a background thread. addData copies
 * each chunk and tags it with an increasing counter, so the priority queue yields chunks in
 * arrival order. setParameter turns codes into a sample rate, bit width and channel layout. These
 * values are read only when the thread builds the track, so they must be set before startPlaying
 * to take effect. stopPlaying clears the flag, and within about a second the loop exits, then
 * stops and releases the track.
 */
package com.smarthome.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.smarthome.proto.Log;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayer implements Runnable 
{
	private AudioTrack audioTrack;
	private PriorityBlockingQueue< AudioData > dataList = null;
	private volatile boolean isPlaying = false;
	private static AudioPlayer player;
	
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;  
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT; 
	
	public static AudioPlayer getInstance()
	{
		if(player == null)
		{
			player = new AudioPlayer();
		}
		return player;
	}
	
	private AudioData playData;
	private long dataSeq = 0;
	private AudioPlayer()
	{
		// 1024 is only the initial capacity, because PriorityBlockingQueue grows without bound.
		dataList = new PriorityBlockingQueue< AudioData >( 1024 );
	}
		
	/**
	 * 添加音频播放数据
	 * @param rawData 原数据buffer
	 * @param size 音频原数据真实长度
	 */		
	public void addData( byte[] rawData, int size )
	{
		// Holding the lock keeps the counter increment and the enqueue together, so each chunk's
		// seq is unique and matches the order in which it was added.
		synchronized ( dataList ) 
		{
			AudioData decodedData = new AudioData();
			decodedData.setSize( size );
			decodedData.seq = dataSeq++;
			byte[] tempData = new byte[ size ];
			System.arraycopy( rawData, 0, tempData, 0, size );
			decodedData.setRealData( tempData );
			dataList.add( decodedData );
		}
	}
	
	/**
	 * Rate codes 0 to 4 map to 8000, 16000, 32000, 44100 and 48000 Hz, and any other code gives
	 * 8000. Bit widths 8 and 16 are accepted, and anything else gives 16. Channel 2 gives stereo,
	 * and anything else gives mono. For example, setParameter(3, 8, 2) selects 44100 Hz, 8-bit,
	 * stereo.
	 */
	public void setParameter(int rate, int bit, int channel)
	{
		switch(rate)
		{
		case 0:
				sampleRate = 8000;
				break;
		case 1:
				sampleRate = 16000;
				break;
		case 2:
				sampleRate = 32000;
				break;
		case 3:
				sampleRate = 44100;
				break;
		case 4:
				sampleRate = 48000;
				break;
		default:
				sampleRate = 8000;
				break;		
		}
		
		switch(bit)
		{
		case 8:
				audioFormat = AudioFormat.ENCODING_PCM_8BIT;
				break;
		case 16:
				audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				break;
		default:
				audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				break;
		}
			
		switch(channel)
		{
		case 1:
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				break;
		case 2:
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
				break;
		default:
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				break;
		}
	}
	
    /**
     * A negative minimum size is an error code, meaning the platform rejects this rate, layout and
     * encoding combination. In that case no track is created and false is returned. Otherwise a
     * music-stream track is built with exactly the minimum buffer and started, so written data
     * plays at once.
     */
    private boolean initAudioTrack()
    {
    	boolean bFlag = true;
        int samplingRate = sampleRate;
        int channelout = channelConfig;
        int encoding = audioFormat;
        int min_buffer_size = AudioTrack.getMinBufferSize(samplingRate, channelout, encoding);
        
        if(min_buffer_size < 0)
        {
        	bFlag = false;
        	Log.e("initialize error!");
        }
        else
        {
    	    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplingRate, channelout, encoding, min_buffer_size, AudioTrack.MODE_STREAM);
    	    //开始播放
    	    audioTrack.play();
        }
        return bFlag;
    }
	
	/**
	 * Being synchronized with the flag check means repeated calls start at most one playback
	 * thread while one is running.
	 */
	public synchronized void startPlaying()
	{
		if( !isPlaying )
		{
			isPlaying = true;
			new Thread( this ).start();
		}
	}
	
	@Override
    public void run()
    {
    	if(initAudioTrack())
    	{
	    	while( isPlaying )
	    	{
				try 
				{
					// The one-second timeout lets the loop recheck isPlaying even when no data
					// arrives.
					playData = dataList.poll( 1, TimeUnit.SECONDS );
					if( playData == null )
					{
						Log.v( "audio play dataList poll timeout.");
						continue;
					}
					// In streaming mode the write blocks until the bytes are queued to the track,
					// which paces this loop to the playback rate.
					audioTrack.write( playData.getRealData(), 0, playData.getSize() );
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
	    	}
	    	
			// The track is stopped and released only if it is still in the playing state.
			if(audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) 
			{
				audioTrack.stop();
				audioTrack.release();
			}
			Log.d("end playing");
    	}
    	else
    	{
    		Log.e("initialized player error!");
    		// Clearing the flag lets a later startPlaying try again, for example after
    		// setParameter picks a supported format.
    		isPlaying = false;
    	}
    }
	
	public void stopPlaying()
	{
		isPlaying = false;
	}

	 public class AudioData implements Comparable< AudioData >
	 {
			long seq;
			int size;
			byte[] realData;
			
			@Override
			public int compareTo(AudioData another) 
			{
				// Orders chunks by their arrival counter, smallest first.
				return seq < another.seq ? -1 : ( seq > another.seq ? 1 : 0 );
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
