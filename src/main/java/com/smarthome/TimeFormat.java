/*
 * Turns durations into localized text built from string resources. durationFormat takes minutes
 * and can fold whole days out of the hours, while durationFormatSecond takes seconds and always
 * writes hours, minutes and seconds. Both read a static Context that only the constructor sets, so
 * getInstance or the constructor must run before either is called.
 */
package com.smarthome;

import android.content.Context;

public class TimeFormat {
	/**
	 * Shared by all calls and by the static methods; the last constructor call decides which
	 * Context is used.
	 */
	private static Context context;
	private static TimeFormat _instance = null;
	/**
	 * Takes minutes and leaves out zero parts. For example, 1530 with days on gives hour 25, min
	 * 30, day 1, so the text is 1 day, 1 hour, 30 mins. With days off, the hours are not reduced
	 * mod 24, giving 25 hours.
	 */
	public String durationFormat(int duration,boolean isSupportDays){
		String timestr = "";
		if(duration == 0)
		{
			timestr = context.getString(R.string.timeformat_0min);
		}else {
			int hour = duration / 60;
			int min = duration % 60;
			int day = hour / 24;
			
			if(isSupportDays)
			{
				if(day > 1)
				{
					timestr += day+context.getString(R.string.timeformat_days);
					hour = hour % 24; 
				}
				else if(day == 1)
				{
					timestr +=day+ context.getString(R.string.timeformat_day);
					hour = hour % 24; 
				}
			}

			if (hour > 1)
				timestr += hour + context.getString(R.string.timeformat_hours);
			else if(hour == 1)
				timestr += hour + context.getString(R.string.timeformat_hour);

			if (min > 1)
				timestr += min + context.getString(R.string.timeformat_mins);
			else if(min == 1)
				timestr += min + context.getString(R.string.timeformat_min);
		}
		
		return timestr;
	}
	/**
	 * Takes seconds and writes all three parts, zeros included. For example, 3725 gives result
	 * 125, hour 1, min 2, second 5.
	 */
	public static String durationFormatSecond(int duration){
		String timestr = "";
		if(duration == 0)
		{
			timestr = context.getString(R.string.timeformat_0second);
		}else {
			int hour = 0;
			int min = 0;
			int second = 0;
			int result = duration % 3600;
			if(duration >= 3600){
				hour = duration / 3600;
				if (result != 0) {
					if(result >= 60){
						min = result /  60;
					    if ((result % 60 ) != 0) {
							second = result %  60;
						}
					}else{
						second = result;
					}
				}
			}else{
				min = duration / 60;
				if ((duration % 60) != 0) {
					second = duration % 60;
				}
			}
			timestr = hour+ context.getString(R.string.timeformat_hour) + min+ context.getString(R.string.timeformat_min) + second
					+ context.getString(R.string.timeformat_second);
		}
		
		return timestr;
	}
	public static int getHour(int duration){
		return duration / 60;
	}
	public static int getMinute(int duration){
		return duration % 60;
	}
	public  TimeFormat(Context context)
	{
		TimeFormat.context = context;
	}
	/**
	 * Only the first call creates the instance; later calls return it and ignore their context
	 * argument.
	 */
	public static TimeFormat getInstance(Context context)
	{
		if(_instance == null)
			_instance = new TimeFormat(context);
		return _instance;
	}

}
