/*
 * Shows a feedback form whose type is picked from a drop-down list. onStart fills names with six
 * type strings, and initDropdown lazily builds a focusable PopupWindow around a ListView backed by
 * PopupAdapter, which reads names directly. Touching a row closes the popup and writes that name,
 * prefixed with R.string.sapce, into the type text view. Back, save and feedback all just finish
 * the activity.
 */
package com.smarthome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends MyActivity {
	//ui components
	private ImageButton imageButton_dropdown;
	private TextView editText_feedback_type;
	private View RelativeLayout_feedback_type;
	//data
	private List<String> names = new ArrayList<String>();
	/**
	 * Created together with listView and pop on the first drop-down tap; it reads names live, so
	 * refilling names changes its rows.
	 */
	private PopupAdapter adapter;
	private ListView listView;
	/**
	 * Tracks whether the popup was last shown or dismissed here; the touch listener also returns
	 * it.
	 */
	private boolean isShow =false;
	private PopupWindow pop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		getViews();
		initDropdown();
	}
	//ui components
	private void getViews() {
		imageButton_dropdown=(ImageButton)findViewById(R.id.imageButton_feedback_dropDown);
		editText_feedback_type=(TextView)findViewById(R.id.editText_feedback_type);
		RelativeLayout_feedback_type = findViewById(R.id.RelativeLayout_feedback_type);
	}
	//dropdown view
	private void initDropdown() {
		imageButton_dropdown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is built on the first tap, taking the layout's width at that moment.
				// Later taps show it unless it is showing. It is focusable, so a touch outside it
				// (this button included) only closes it.
				if (pop == null) {
					if (adapter == null) {						
						adapter = new PopupAdapter(FeedbackActivity.this);
						listView = new ListView(FeedbackActivity.this);
						pop = new PopupWindow(listView,
							RelativeLayout_feedback_type.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
						listView.setDivider(null);
						listView.setAdapter(adapter);
						pop.showAsDropDown(editText_feedback_type,-17,15);
						pop.setOutsideTouchable(true);
						isShow = true;
					}
				} else {
					if(pop.isShowing()){
						pop.dismiss();
						isShow = false;
					}else{
						listView.setDivider(null);					
						listView.setAdapter(adapter);
						pop.showAsDropDown(editText_feedback_type,-17,15);
						isShow = true;
					}
				}
			}
		});
	}
	@Override
	public void onStart() {
		super.onStart();
		//反馈类型下拉菜单项
		if(names!=null){
			// Clearing first keeps a later onStart from adding the six entries a second time.
			names.clear();
		}
		names.add(getString(R.string.feedback_type_function));
		names.add(getString(R.string.feedback_type_UI));
		names.add(getString(R.string.feedback_type_operate));
		names.add(getString(R.string.feedback_type_flow));
		names.add(getString(R.string.feedback_type_new));
		names.add(getString(R.string.feedback_type_other));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Dismissed before super.onDestroy so the popup window does not outlive the activity.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		super.onDestroy();
	}
	// 返回按钮单击事件
	public void onClickBack(View v) {
		finish();
	}

	//保存按钮单击事件
	public void onClickSave(View v) {
		finish();		
	}

	//反馈按钮单击事件
	public void onClickFeedback(View v){
		finish();
	}
	class PopupAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		private Context context;

		public PopupAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return names.size();
		}

		public Object getItem(int position) {
			// No item object is offered; rows are built from names by position.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final String name = names.get(position);
			Holder holder;
			// A new row is inflated only when there is no recycled view, and its Holder is kept in
			// the view's tag for reuse.
			if (convertView == null){
				layoutInflater = LayoutInflater.from(context);
				convertView = layoutInflater.inflate(R.layout.spinnerpopup2, null);
				holder = new Holder();
				holder.textView_item= (TextView)convertView.findViewById(R.id.textView_popup2_item);	
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}

			if (holder != null){
				// Both the row and its text view take the position as their id.
				convertView.setId(position);

				holder.setId(position);
				holder.textView_item.setText(name);
			}
			// The listener is set on every call, so a recycled row picks up the name for its
			// current position.
			holder.textView_item.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					pop.dismiss();
					isShow = false;
					editText_feedback_type.setText(getString(R.string.sapce)+name);
					// isShow was just set to false, so the touch is never consumed.
					return isShow;
				}
			});
		
			return convertView;
		}

		class Holder {
			TextView textView_item;

			void setId(int position) {
				textView_item.setId(position);

			}
		}

	}
}
