/*
 * Provides stateless helpers behind a lazily created singleton. They convert between dotted IPv4
 * strings and packed ints, format MAC address bytes, and find the device's first non-loopback IPv4
 * address.
 */
package com.smarthome.utils;

import com.smarthome.proto.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class IpTools 
{
	private static IpTools _self = null;

	private IpTools(){}

	public static IpTools getInstance()
	{
		if(_self == null)
		{
			_self = new IpTools();
		}

		return _self;
	}

    public String intToIp(int i) 
    {
       
       return ( i >> 24 & 0xFF) + "." + 
    		  ( i >> 16 & 0xFF) + "." +  
              ( i >>  8 & 0xFF) + "." +  
              ( i       & 0xFF ) ;
    }
    
	/**
	 * Each byte becomes two uppercase hex digits, zero-padded, joined by colons with none after
	 * the last. For example, {0x0A, 0xFF} becomes "0A:FF", and an empty array gives "".
	 */
	public String byteToMac(byte[] address)
	{
		String mac_addr = "";
		for(int i = 0; i < address.length; i++)
		{
			if(i == ((address.length) - 1))
			{
				if(("" + Integer.toHexString(address[i] & 0xFF)).length() < 2)
				{
					mac_addr += "0" + Integer.toHexString(address[i] & 0xFF);
				}
				else
				{
					mac_addr += Integer.toHexString(address[i] & 0xFF);
				}
			}
			else if(("" + Integer.toHexString(address[i] & 0xFF)).length() < 2)
			{
				mac_addr += "0" + Integer.toHexString(address[i] & 0xFF) + ":";
			}
			else
			{
				mac_addr += Integer.toHexString(address[i] & 0xFF) + ":";
			}
		}

		return mac_addr.toUpperCase();	
	}
	
	public int ipToInt(String ip) 
	{
		String[] temp = ip.split("\\.");
	    
	    if( temp.length == 4 )
	    {
	    	return (Integer.parseInt( temp[0] )<<24) | (Integer.parseInt( temp[1] )<<16) | (Integer.parseInt( temp[2] )<<8) | (Integer.parseInt( temp[3] ));
	    }
	    else
	    {
	    	return -1;
	    }	  
	}
	
	public boolean isIp(String ip)
	{
		try
		{
			int value = ipToInt( ip );
			if( value != -1 || ip.split("\\.").length == 4 )
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}
	

	/**
	 * Interfaces and their addresses are scanned in enumeration order, and the first IPv4 address
	 * that is not loopback is returned. The result is null when none is found or when listing
	 * interfaces fails.
	 */
	public String getLocalIpAddress() 
	{
        try 
        {
        	for ( Enumeration< NetworkInterface > en = NetworkInterface.getNetworkInterfaces(); 
        														en.hasMoreElements(); ) 
        	{
                NetworkInterface intf = en.nextElement();
                for ( Enumeration< InetAddress > enumIpAddr = intf.getInetAddresses(); 
        														enumIpAddr.hasMoreElements(); ) 
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) 
                    {
                        return inetAddress.getHostAddress().toString();
                    }
                }
			}
        } 
        catch (SocketException ex) 
        {
            Log.v(ex.getMessage() );
        }
        return null;
    }

}
