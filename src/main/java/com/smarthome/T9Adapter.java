package com.smarthome;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Contact list filtered by keypad digits. A contact matches when its number contains the digits,
 * or when the T9 digits of its name initials or of its full pinyin contain them. Empty input shows
 * every contact. Tapping a row sends its number to the handler (what = T9MsgWhat).
 */
public class T9Adapter extends BaseAdapter implements Filterable {
	private LayoutInflater mInflater;
	private ArrayList<ContactBean> allList = new ArrayList<ContactBean>();
	private ArrayList<ContactBean> list = new ArrayList<ContactBean>();
	private Handler handler;
	private T9Filter filter;

	public T9Adapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** Keeps the given list itself; it may still be filling while the adapter is in use. */
	public void assignment(ArrayList<ContactBean> list) {
		this.allList = list;
		this.list = new ArrayList<ContactBean>(list);
		notifyDataSetChanged();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		final ContactBean contact = list.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.getDisplayName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(contact.getPhoneNum());
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(DeviceSecuritySelectContactActivity.T9MsgWhat, contact.getPhoneNum());
					handler.sendMessage(msg);
				}
			}
		});
		return convertView;
	}

	public Filter getFilter() {
		if (filter == null) {
			filter = new T9Filter();
		}
		return filter;
	}

	private static boolean matches(ContactBean contact, String digits) {
		if (contact.getPhoneNum() != null && contact.getPhoneNum().contains(digits)) {
			return true;
		}
		if (contact.getFormattedNumber() != null && contact.getFormattedNumber().contains(digits)) {
			return true;
		}
		return contact.getPinyin() != null && toT9(contact.getPinyin()).contains(digits);
	}

	/** Letters to their keypad digits; other characters are kept. */
	private static String toT9(String s) {
		final String keys = "22233344455566677778889999";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toLowerCase().toCharArray()) {
			sb.append(c >= 'a' && c <= 'z' ? keys.charAt(c - 'a') : c);
		}
		return sb.toString();
	}

	private class T9Filter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			ArrayList<ContactBean> source = new ArrayList<ContactBean>(allList);
			ArrayList<ContactBean> result = new ArrayList<ContactBean>();
			String digits = constraint == null ? "" : constraint.toString().replaceAll(" ", "");
			for (ContactBean contact : source) {
				if (digits.length() == 0 || matches(contact, digits)) {
					result.add(contact);
				}
			}
			FilterResults results = new FilterResults();
			results.values = result;
			results.count = result.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			list = (ArrayList<ContactBean>) results.values;
			notifyDataSetChanged();
		}
	}
}
