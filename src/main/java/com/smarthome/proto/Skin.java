/*
 * Lazily created singleton holding a title string; getResourceId always returns 0.
 */
package com.smarthome.proto;

public class Skin {

	private static Skin _instance= null;
	public static Skin getInstance()
	{
		if(_instance==null)
		{
			_instance = new Skin();
		}
		
		return _instance;
	}
	public int getResourceId(){
		return 0;		
	}
	
	public String title;

}
