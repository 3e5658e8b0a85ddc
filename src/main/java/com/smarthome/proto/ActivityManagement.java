/*
 * Keeps one shared map of activities keyed by a caller-chosen string so they can be finished
 * together. exit finishes every registered activity, or all but the login screen on logout, and on
 * full exit ends the process.
 */
package com.smarthome.proto;

import android.app.Activity;

import com.smarthome.LoginActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityManagement {
	private Map<String, Activity> ActivityMap = new HashMap<String, Activity>();
	private static ActivityManagement instance;     

    private ActivityManagement() {}
    
    public static ActivityManagement getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new ActivityManagement();
        }
        return instance;
    }
    /**
     * 添加Activity到容器中
     * 
     * @param Key
     * @param activity
     */
    public void add(String Key,Activity activity) {
    	// Adding under an existing key replaces the earlier activity.
    	ActivityMap.put(Key,activity);
    }
   
    public void remove(String Key) {
    	ActivityMap.remove(Key);
    }
    
    
    /**
     * 遍历所有Activity并finish
     */
   
   public void exit(boolean isLogout){
	     Iterator<Map.Entry<String, Activity>> iter = ActivityMap.entrySet().iterator(); 
	             while (iter.hasNext()){ 
	            	 Map.Entry<String, Activity> entry = iter.next(); 
	                 Activity val = entry.getValue(); 
	                 String key = entry.getKey();
		                  // On logout the entry keyed by LoginActivity's class name stays open, so
		                  // it must be registered under that name to survive.
		                  if(isLogout && !((LoginActivity.class.getName()).equals(key))){
	                         val.finish(); 
		                  }
		                  else if(!isLogout){
		                	  val.finish(); 
		                  }
	            } 
	             // Only a full exit ends the process; logout leaves it running.
	             if(!isLogout){
	            	 Log.d("Process exit!!!");
	            	 System.exit(0); 
	             }
	  }
}
