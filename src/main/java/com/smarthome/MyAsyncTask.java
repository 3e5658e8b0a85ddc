/*
 * AsyncTask base that shows progress while doInBackground runs, then dispatches its Boolean
 * result. It shows a progress dialog when a message was given, otherwise an indeterminate
 * ProgressBar when one was given, otherwise nothing. onPostExecute hides it and calls doOk for
 * true or doError for false; onCancelled hides it after cancellation. Subclasses override
 * doInBackground, doOk and doError.
 */
package com.smarthome;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.smarthome.proto.Log;

public class MyAsyncTask extends AsyncTask<String, Integer, Boolean> {

	private Context context;
	private String msg=null;
	private MyProgressDialog dialog = null;
	private ProgressBar bar = null;
	
	public MyAsyncTask(Activity context) {
		this.context = context;
	}
	
	public MyAsyncTask(Activity context, ProgressBar bar) {
		this.context = context;
		this.bar = bar;
	}
	
	public MyAsyncTask(Context context, String msg) {
		this.context = context;
		this.msg = msg;
	}

	@Override
	protected Boolean doInBackground(String... strs) {
		return false;
	}

    protected void onPreExecute() {
        if (msg != null) {
            showProgress(context, msg);
        } else if(bar != null){
            bar.setIndeterminate(true);
            bar.setVisibility(View.VISIBLE);
        }
     }

     /**
      * Runs on the UI thread after doInBackground; a cancelled task gets onCancelled instead.
      */
     protected void onPostExecute(Boolean s) {
        cancelProgress();
        if(s.equals(true)){
        	doOk();
        }else{
        	doError();
        }
     }
     
     protected void onCancelled() {
    	//cancel不是中断线程，要等到doInBackground线程运行完了，这里才能走。
    	 
    	 try
    	 {
    		 Log.v("wait task thread stoped.");
             get();
        }
        catch (Exception e) {
        	//异常包括已经被取消的任务。
        	Log.v("task thread exception: "+e.getClass().getName());
        }
    	 
     	cancelProgress();
     }
     
    private void showProgress(Context context, String msg) {
    	dialog = new MyProgressDialog(context, this);
    	dialog.setMsg(msg);
    	dialog.setCancelable(false);
    	dialog.show();
    }
    
    /**
     * Hides whichever indicator onPreExecute chose, checking msg before bar in the same order.
     */
    private void cancelProgress(){
    	if(msg!=null){
    		dialog.dismiss();
    	}else if(bar != null){
    		bar.setVisibility(View.INVISIBLE);
    	}
    }
    
    protected void doOk(){
    }
    
    protected void doError(){
    }
}
