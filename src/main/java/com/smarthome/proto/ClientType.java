/*
 * Lazily created process-wide singleton that answers whether a client type code is supported: the
 * five codes registered in the constructor map to true.
 */
package com.smarthome.proto;

import java.util.HashMap;

public class ClientType {
	public static final int DS007 = 0;
	public static final int DS003 = 3;
	public static final int DS006 = 6;
	public static final int DS008 = 8;
	public static final int DS001 = 1;
	
	private static ClientType _instance = null;
	HashMap<Integer, Boolean> support = new HashMap<Integer, Boolean>();
	public static ClientType getInstance()
	{
		if(_instance==null)
		{
			_instance = new ClientType();
			
		}
		return _instance;
	}
	private ClientType()
	{
		support.put(DS007 , true);
		support.put(DS006 , true);
		support.put(DS008 , true);
		support.put(DS003 , true);
		support.put(DS001 , true);
	}
	
	public boolean isSupport(int aim)
	{
		// Unknown codes give null from the map and are answered false instead of being unboxed.
		return (support.get(aim)!=null) ? support.get(aim):false;
	}
}
