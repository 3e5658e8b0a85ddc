/*
 * Captures microphone audio at 8 kHz, mono, 16-bit PCM and feeds it to AudioEncoder in blocks.
 * startRecording sizes the buffers from the platform minimum, creates the AudioRecord and starts a
 * thread. run starts the encoder with this recorder's camera, reads samples into a staging buffer,
 * and hands whole 320-byte frames to the encoder. stopRecording clears the flag, after which the
 * thread flushes what is left, releases the recorder and stops the encoder. setCamera must come
 * before startRecording, because run passes the camera on.
 */
package com.smarthome.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.smarthome.proto.CameraProtocol;
import com.smarthome.proto.Log;

public class AudioRecorder implements Runnable
{
    private final static int sampleRate = 8000;  //采样率 
    private final static int channelConfig = AudioFormat.CHANNEL_IN_MONO;  //声道 
    private final static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//采样数据位宽，得到量化的数据 
	private final static int audioSource = MediaRecorder.AudioSource.MIC; //指定音频来源，即从哪里采集音频，这里是指定从麦克风进行音频采集 
	
    private AudioRecord audioRecord;
	private volatile boolean isRecording = false;   
    /**
     * This is set before the thread exists and cleared only at the end of run, so isStartThread
     * reports the whole lifetime of a recording.
     */
    private boolean isStartThread = false;
	private CameraProtocol camera;
	private static AudioRecorder Recorder;
	
    private int audioBufSize = 0;
    private byte[] samples;
    private byte[] encode_buffer; 
    
    private int bufferRead = 0;
    private int bufferSize = 0;
    private int Recorder_timeout = 60000;
    
	public static AudioRecorder getInstance()
	{
		if(Recorder == null)
		{
			Recorder = new AudioRecorder();
		}
		return Recorder;
	}

	public void setCamera(CameraProtocol camera)
	{
		this.camera = camera;
	}
	
    public void startRecording() 
    {  
    	isStartThread = true;
        audioBufSize = AudioRecord.getMinBufferSize( sampleRate, 
                									 channelConfig, 
                									 audioFormat );
        // Only ERROR_BAD_VALUE is checked. If it is returned, no recorder or thread is created.
        if(audioBufSize == AudioRecord.ERROR_BAD_VALUE)
        {
        	Log.e("audioBufSize error");
        }
        else
        {
        	bufferSize = audioBufSize * 10; //录音缓存大小为最小缓存的10倍
        	// Each read fills at most one minimum-sized chunk. Those chunks are collected in
        	// encode_buffer, which is ten times larger.
        	samples = new byte[ audioBufSize ]; //每次读取的采样
        	encode_buffer = new byte[bufferSize]; //录音缓存
        	audioRecord = new AudioRecord( audioSource, 
        								   sampleRate, 
                    					   channelConfig, 
                    					   audioFormat, 
                    					   audioBufSize ); 
        	isRecording = true;
        	new Thread( this ).start();
        }
    } 

    public void stopRecording() 
    {
        isRecording = false;  
    }  
    
    public boolean isRecording()
    {
    	return isRecording;
    }
    
    public boolean isStartThread()
    {
    	return isStartThread;
    }
	@Override
	public void run() 
	{
		AudioEncoder encoder = AudioEncoder.getInstance();
		encoder.setCamera( camera );
		encoder.startEncoding();
		audioRecord.startRecording();
		int pos = 0;
		while( isRecording && audioRecord != null ) 
		{   
	    	bufferRead = audioRecord.read( samples, 0, audioBufSize ); 
			if( bufferRead > 0 ) 
			{
				// When a read would run past bufferSize, the copy length is limited to the space
				// left.
				System.arraycopy(samples, 0, encode_buffer, pos, bufferRead + pos > bufferSize ? bufferSize - pos : bufferRead);
				pos += bufferRead;
				// A batch is sent once at least 4096 bytes are held or the buffer is full. At 8000
				// samples per second and 2 bytes per sample, a 320-byte frame is 20 ms of audio.
				// For example, pos = 4200 gives temp_pos = 4200 - 40 = 4160. Those 4160 bytes are
				// sent, the 40 leftover bytes move to the front, and pos becomes 40.
				if(pos >= 4096 || pos >= bufferSize) 
				{
					//只编码完整的320字节帧，剩余数据保留到buffer前端
					int temp_pos = pos - (pos % 320);
					encoder.addData(encode_buffer, temp_pos);
					if( pos - temp_pos > 0 ) 
					{
						System.arraycopy(encode_buffer, temp_pos, encode_buffer, 0, pos - temp_pos);
					}
					pos -= temp_pos;
				}
			}
		}
		// The final flush sends whatever is left, even if it is not a whole number of 320-byte
		// frames.
		encoder.addData(encode_buffer, pos);
        audioRecord.stop();   
        audioRecord.release(); 
        audioRecord = null;
        // The encoder is stopped only after the last data has been queued, so its thread can still
        // pick that data up until its next poll notices the flag.
        encoder.stopEncoding();
        isRecording = false; 
        encode_buffer = null; 
        samples = null;
        isStartThread = false;
        Log.d( "Recorder is end." );
	}  
  
}
