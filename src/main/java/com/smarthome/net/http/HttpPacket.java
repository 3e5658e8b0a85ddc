/*
 * Base for the request classes. clone creates a subclass by simple name in this package and binds
 * its handler and context, makeSendBuffer fills url and params, and SendRequest hands them to
 * AsyncRunner with the shared Listener. Each callback sets errNo and errMsg, lets the subclass
 * parse a completed response into data, and then sendResult posts data to the handler. Subclasses
 * report outcomes by throwing: IOException and JSONException become errNo 100, and
 * DsProtocolException goes through setErrNo.
 */
package com.smarthome.net.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public abstract class HttpPacket {

	protected Context context = null;
	/**
	 * One bundle per instance collects the parsed fields and is sent with the errno and errmsg
	 * keys added.
	 */
	protected Bundle data = null;
	protected int errNo = 0;
	protected String errMsg = null;
	
	protected DsProtocol proto = DsProtocol.getInstance();
	
	protected AsyncRunner AsyncRunner;
	protected HttpParameters params;
	protected Handler handler;
	protected String url;
	
	protected AsyncRunner.RequestListener Listener;
	
	public HttpPacket()
	{
		data = new Bundle();
		AsyncRunner = new AsyncRunner(this);
		params = new HttpParameters();
		
		Listener = new AsyncRunner.RequestListener() {

        public void onIOException(IOException e) {
        	errNo = 100;
        	fail(e);
        	sendResult();
        }
        
        public void onError(DsProtocolException e) {
        	setErrNo(e);
        	fail(e);
        	sendResult();
        }
        
		public void onComplete(String response) {
			// Reset before parsing so the result reflects only this response; a subclass may set
			// errNo itself before throwing.
			errNo = 0;
			errMsg = "";
			
			try 
			{
				processResult(response);
			} 
			catch (IOException e) 
			{	
				errNo = 100;
				fail(e);
			} 
			catch (DsProtocolException e) 
			{
				setErrNo(e);
				// Here errMsg is the bare exception message, not the class-name form that fail
				// builds.
				errMsg = e.getMessage();
				e.printStackTrace();
			}catch (JSONException e) 
			{
				errNo = 100;
				fail(e);
			}

			sendResult();
		}
		};
	}
	
	public void setContext(Context context) {
		this.context = context;
		AsyncRunner.setContext(context);
	}

	protected String getTime(long time)
	{
		// Formats epoch milliseconds in the default time zone; for example, 0 in UTC gives
		// "1970-01-01 00:00:00".
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(time));
	}
	
	public static HttpPacket clone(Context context, String clsName, Handler handler) {
		HttpPacket pkt = null; 
		String pkg = HttpPacket.class.getPackage().getName();
		
		try{
			// newInstance needs a public no-argument constructor; on any of the caught failures
			// the method returns null.
			pkt = (HttpPacket)Class.forName(pkg +"."+ clsName).newInstance();
			pkt.setHandler(handler);
			pkt.setContext(context);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	
		return pkt;
	}
	
	abstract public int makeSendBuffer(Bundle bundle);

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Opens the given URL with the given HTTP method and parameters and
	 * returns the response.
	 * 
	 * @param url
	 *            - the resource to open
	 * @param params
	 *            - http parameters
	 * @return the URL contents as a String
	 */
	
	public String request(Context context, String url, HttpParameters params, String httpMethod ) throws DsProtocolException{		
		String rlt=Utility.openUrl(context, url, httpMethod, params);
		return rlt;
	}
	
	protected void fail(Exception e) {
		errMsg = e.getClass().getName() + ": " + e.getMessage();
		e.printStackTrace();
	}
	
	/** Status 3 is kept as the error number; any other failure is 100 unless one is set already. */
	private void setErrNo(DsProtocolException e) {
		if(3 == e.getStatus())
		{
			errNo = 3;
		}
		else if(0==errNo)
		{
			errNo=100;
		}
	}
	
	private void sendResult() {
		if(handler != null)
		{
			Message msg = new Message();
			// what is always 0; receivers tell the outcome by the errno value in the bundle.
			// Without a handler the result is dropped.
			msg.what = 0;
			data.putInt("errno", errNo);
			data.putString("errmsg", errMsg);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
	
	protected abstract void processResult(String response) throws IOException,DsProtocolException,JSONException;

	public void SendRequest(String httpMethod){
		AsyncRunner.request(url, params, httpMethod, Listener);
	}
}
