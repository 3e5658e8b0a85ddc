/*
 * Shows a letter-indexed list of remote-control brands for one device type and, when a brand is
 * tapped, passes the selection on to the model-selection or IR-matching screen. Types 10 to 13
 * take a model-list path: they fetch a version over HTTP, then either refetch the list or reuse
 * the cached JSON and parse it with formatModelJson. Every other type takes the IR-list path:
 * GetIrUrl queues a device packet, and the reply's version and URL decide whether to download a
 * new list or parse the cached one with formatJson. Both paths put the chosen class's brands into
 * the shared BrandList field before a new ListAdapter is set, and the adapter's constructor
 * rebuilds alphaIndexer and sections for the side letter bar. The overlay window is added in
 * onCreate and removed in onDestroy.
 */
package com.smarthome;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;
import com.smarthome.net.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectManufacturerActivity extends MyActivity {
	/**
	 * Device type taken from the launching extras; it chooses the fetch path and, for the model
	 * list, the class id as type - 9.
	 */
	private int type;
	/**
	 * When true, a brand tap opens SelectModelActivity; otherwise IrMatchActivity gets the brand's
	 * code list.
	 */
	private boolean support001E;
	private long bind_sn;
	private int max;
	private int area_id;
	private String area_name;
	private int local_id;
	private int class_id;
	private String DeviceName;
	/**
	 * Brands of the chosen class, already ordered by first letter, with keys id, name_cn, name_en,
	 * name_py and, from formatJson, code_list; it is replaced wholesale by the parse methods and
	 * list handlers, and the adapter reads it on every call.
	 */
	private ArrayList<Map<String, Object>> BrandList = new ArrayList<Map<String, Object>>();
	private int ir_version;
	private int ir_model_version;
    private Bundle params;
    private ListView ManufacturerList;
	private MyLetterListView letterListView;
	/**
	 * Maps a section letter to the position of the first brand in that letter group; the adapter
	 * constructor rebuilds it, and the letter bar listener reads it.
	 */
	Map<String, Integer> alphaIndexer;
	/**
	 * Indexed by list position; only the first position of each letter group holds that letter, so
	 * a position read through alphaIndexer always finds a non-null entry.
	 */
	private String[] sections;
	private Handler handler;
	private OverlayThread overlayThread;
	private TextView overlay;
	private WindowManager windowManager;
	private TextView text_title;
	/**
	 * Chinese names mapped to letter codes; only the first character of a code is used for
	 * sorting, and the map is cleared and refilled before each parse.
	 */
	private Map<String, String> PinYinMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectmanufacturer);
		// The overlay must exist before any letter touch reaches LetterListViewListener, and
		// onDestroy removes this same view.
		initOverlay();
	    Intent intent = getIntent();
	    // Without extras every field keeps its Java default, so type is 0 and the IR-list path is
	    // taken.
	    params = intent.getExtras();
		if(params != null){
		    type = params.getInt("type");
		    support001E = params.getBoolean("001E", false);
		    bind_sn = params.getLong("sn", 0);
		    max = params.getInt("max", 0);
		    area_id = params.getInt("area_id", 0);
		    area_name = params.getString("area_name");
		    local_id = params.getInt("local_id", 0);
		    DeviceName = params.getString("device_name");
		}
    	// Runs on the main thread and is used only to hide the overlay after a delay.
    	handler = new Handler();
		overlayThread = new OverlayThread();
	    getViews();
	}

    @Override
    public void onStart() {
    	super.onStart();
		// Starts the shared task each time the screen starts; getData below is the hook that
		// chooses which request to send.
		myTask.execute("get_ir_url");
    }
    
    @Override
    public void onDestroy() {
    	// Removes the window added by initOverlay before the activity goes away.
    	windowManager.removeView(overlay);
    	super.onDestroy();
    }

	@Override
    protected void getData() {
		// For example, type 12 sends the model-version request and later selects class 3 (12 - 9);
		// type 1 sends a device packet with version 0.
		if(type == 10 || type == 11 || type == 12 || type == 13) {
			GetNewIrVersion();
		}
		else {
			GetIrUrl(0);
		}
    }

	private void GetNewIrVersion() {
    	// The reply goes to getNewIrVersionHandler, which decides between the cached model JSON
    	// and a fresh download.
    	HttpPacket pkt = HttpPacket.clone(this, "GetIRVersion", getNewIrVersionHandler);
        if (pkt != null) {
            sData = new Bundle();
            pkt.makeSendBuffer(sData);
            pkt.SendRequest("GET");
        }
	}

    /**
     * Moves on to AddDeviceActivity with no brand: empty factory and model names, an empty code
     * list and isSkip set, keeping type, sn, max and area; this screen is then closed.
     */
    public void onClickSkip(View v) {
	    Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    bundle.putInt("type", type);
	    bundle.putString("factory_name", "");
	    bundle.putLong("sn",bind_sn);
	    bundle.putBoolean("isSkip", true);
	    bundle.putSerializable("code", new ArrayList<Integer>());
	    bundle.putInt("max", max);
	    bundle.putString("model_name","");
	    bundle.putInt("area_id", area_id);
	    bundle.putString("area_name", area_name);
	    intent.setClass(this, AddDeviceActivity.class);
	    intent.putExtras(bundle);
	    startActivity(intent);
	    finish();
    }

	@Override
    protected void doTaskError(int ErrNo) {
		// Only error code 24 is handled here; the cached JSON for the current path is parsed and
		// shown, and if nothing is cached the list stays as it was.
		if(type == 10 || type == 11 || type == 12 || type == 13) {
			if(ErrNo == 24) {
				if(proto.ir_model_json != null) {
					PinYinMap.clear();
					initPinYinMap();
					formatModelJson(proto.ir_model_json);
					ManufacturerList.setAdapter(new ListAdapter(SelectManufacturerActivity.this));
				}
			}
		}
		else {
			if(ErrNo == 24) {
				if(proto.ir_json != null) {
					PinYinMap.clear();
					initPinYinMap();
					formatJson(proto.ir_json);
					ManufacturerList.setAdapter(new ListAdapter(SelectManufacturerActivity.this));
				}
			}
		}
    }

	/**
	 * Handles the model-version reply and always ends in one of three outcomes: a download through
	 * getIrBrandList2, the cached model list being shown, or an alert.
	 */
	private Handler getNewIrVersionHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			
			if (getError(msg) != 0) {	
				// Only this error pair falls back to local data; any other error shows an alert
				// and leaves the list empty.
				if(msg.what == 142 && errNo == 42) {
	            	if(proto.ir_model_json == null) {
	            		// Built-in class and brand list in the same JSON shape that
	            		// formatModelJson reads, used when no model list has been cached yet.
	            		proto.ir_model_json = "[{\"class_id\":\"1\",\"cn\":\"电视\",\"en\":\"TV\",\"brand_list\":[{\"id\":\"1\",\"cn\":\"长虹\",\"en\":\"ChangHong\"},{\"id\":\"3\",\"cn\":\"康佳\",\"en\":\"Konka\"},{\"id\":\"5\",\"cn\":\"创维\",\"en\":\"Skyworth\"},{\"id\":\"7\",\"cn\":\"TCL\",\"en\":\"TCL\"},{\"id\":\"9\",\"cn\":\"厦华\",\"en\":\"Xoceco\"},{\"id\":\"11\",\"cn\":\"海信\",\"en\":\"Hisense\"},{\"id\":\"13\",\"cn\":\"海尔\",\"en\":\"Haier\"},{\"id\":\"15\",\"cn\":\"金星\",\"en\":\"Venus\"},{\"id\":\"17\",\"cn\":\"熊猫\",\"en\":\"Panda\"},{\"id\":\"19\",\"cn\":\"索尼\",\"en\":\"Sony\"},{\"id\":\"21\",\"cn\":\"松下\",\"en\":\"Panasonic\"},{\"id\":\"23\",\"cn\":\"日立\",\"en\":\"Hitachi\"},{\"id\":\"25\",\"cn\":\"夏普\",\"en\":\"Sharp\"},{\"id\":\"27\",\"cn\":\"三菱\",\"en\":\"Mitsubishi\"},{\"id\":\"29\",\"cn\":\"东芝\",\"en\":\"Toshiba\"},{\"id\":\"31\",\"cn\":\"飞利浦\",\"en\":\"Philips\"},{\"id\":\"33\",\"cn\":\"三星\",\"en\":\"Samsung\"},{\"id\":\"35\",\"cn\":\"清华同方\",\"en\":\"Tsinghua-Tongfang\"},{\"id\":\"37\",\"cn\":\"LG\",\"en\":\"LG\"}]},{\"class_id\":\"2\",\"cn\":\"机顶盒\",\"en\":\"ITV\",\"brand_list\":[{\"id\":\"39\",\"cn\":\"华为\",\"en\":\"huawei\"},{\"id\":\"41\",\"cn\":\"中兴\",\"en\":\"ZTE\"},{\"id\":\"43\",\"cn\":\"乐视\",\"en\":\"letv\"},{\"id\":\"45\",\"cn\":\"百视通\",\"en\":\"BesTV\"}]},{\"class_id\":\"3\",\"cn\":\"空调\",\"en\":\"AIR-CONDITION\",\"brand_list\":[{\"id\":\"1\",\"cn\":\"长虹\",\"en\":\"ChangHong\"},{\"id\":\"11\",\"cn\":\"海信\",\"en\":\"Hisense\"},{\"id\":\"13\",\"cn\":\"海尔\",\"en\":\"Haier\"},{\"id\":\"25\",\"cn\":\"夏普\",\"en\":\"Sharp\"},{\"id\":\"47\",\"cn\":\"格力\",\"en\":\"GREE\"},{\"id\":\"49\",\"cn\":\"澳柯玛\",\"en\":\"Aucma\"},{\"id\":\"51\",\"cn\":\"奥克斯\",\"en\":\"Orcs\"},{\"id\":\"53\",\"cn\":\"春兰\",\"en\":\"ChunLan\"},{\"id\":\"55\",\"cn\":\"美的\",\"en\":\"Midea\"},{\"id\":\"57\",\"cn\":\"志高\",\"en\":\"Chigo\"}]}]";
	            	}
		            
	            	// The map is refilled before parsing because formatModelJson reads it to pick
	            	// each brand's sort letter.
	            	PinYinMap.clear();
		            initPinYinMap();
					formatModelJson(proto.ir_model_json);
					ManufacturerList.setAdapter(new ListAdapter(SelectManufacturerActivity.this));
			        if(!myTask.isCancelled())
			        	myTask.setCancel(true);
	            }
	            else {
	                AlertToast.showAlert(SelectManufacturerActivity.this, getErrStr(errNo,getString(R.string.info_getusrerr)));
	            }
			}
            else {
            	// Kept in a field so that getIrBrandListHandler2 can store it next to the
            	// downloaded JSON.
            	ir_model_version = rData.getInt("version");
            	
            	if(proto.ir_model_json == null)
			        getIrBrandList2();
		        else
		        {
		        	// Any difference from the stored version causes a refetch, in either
		        	// direction; an equal version reuses the cached JSON with no network call.
		        	if(ihomePref.getInt("Ir_Model_List_Version", 0) != ir_model_version)
			        {
		        		getIrBrandList2();
			        }
			        else
			        {
			        	PinYinMap.clear();
			            initPinYinMap();
						formatModelJson(proto.ir_model_json);
						ManufacturerList.setAdapter(new ListAdapter(SelectManufacturerActivity.this));
				        if(!myTask.isCancelled())
				        	myTask.setCancel(true);
			        }
		        }
            }
		}
	};	
	
	/**
	 * Handles the device reply to GetIrUrl; unlike the model path, it has no built-in fallback, so
	 * on the 142/42 error only a cached ir_json can fill the list.
	 */
	private Handler GetIrUrlHandler = new MyHandler() {
				
		@Override
		public void handleMessage(Message msg) {
			
			if (getError(msg) != 0) {	
				// If proto.ir_json is null here, formatJson does nothing and an adapter over the
				// previous BrandList is set.
				if(msg.what == 142 && errNo == 42) {
			    	PinYinMap.clear();
			        initPinYinMap();
					formatJson(proto.ir_json);
					ManufacturerList.setAdapter(new ListAdapter(SelectManufacturerActivity.this));
			        if(!myTask.isCancelled())
			        	myTask.setCancel(true);
	            }
	            else {
	                AlertToast.showAlert(SelectManufacturerActivity.this, getErrStr(errNo,getString(R.string.info_getusrerr)));
	            }
			} else {
				// Stored for getIrBrandListHandler, which writes it to preferences along with the
				// downloaded JSON.
				ir_version = rData.getInt("version");		
		        
				if(proto.ir_json == null) 
			        getIrBrandList(rData.getString("url"));
		        else {
					// Only a newer server version triggers a download; for example, a stored 5 and
					// a reply of 5 or 4 reuse the cached list, while 6 fetches from the reply's
					// URL.
					if(ihomePref.getInt("Ir_List_Version", 0) < rData.getInt("version"))
					{
						getIrBrandList(rData.getString("url"));
					}
					else {
						PinYinMap.clear();
				        initPinYinMap();
						formatJson(proto.ir_json);
						ManufacturerList.setAdapter(new ListAdapter(SelectManufacturerActivity.this));
				        if(!myTask.isCancelled())
				        	myTask.setCancel(true);
					}
		        }
			}
	       
		}
	};

	/**
	 * Receives the downloaded IR list; it depends on GetIrUrlHandler having set ir_version first,
	 * since that value is what gets stored.
	 */
	private Handler getIrBrandListHandler = new MyHandler() {   
		@Override
		public void handleMessage(Message msg) {  
			if (getError(msg) != 0) {	
				AlertToast.showAlert(SelectManufacturerActivity.this, errMsgInner);  
			}
			else {	
				// The packet hands back both the parsed class list and the raw JSON, so a
				// non-empty result is used directly without calling formatJson.
				ArrayList<Map<String, Object>> ClassList = (ArrayList<Map<String, Object>>)rData.getSerializable("BrandList");
				if(ClassList.size() > 0){
					proto.ir_json = rData.getString("json");
					if(ihomePref.contains("Ir_List"))
						ihomePref.edit().remove("Ir_List").commit();
					// The JSON and its version are written in one commit, so the next version
					// check compares against the list that was actually saved.
					ihomePref.edit().putString("Ir_List", proto.ir_json).putInt("Ir_List_Version", ir_version).commit();
					
					for(int i = 0; i < ClassList.size(); i++) {
						// Like formatJson, this lookup compares class_id with type directly.
						if(((Integer)ClassList.get(i).get("class_id")).intValue() == type) {
							class_id = (Integer) ClassList.get(i).get("class_id");
							BrandList = (ArrayList<Map<String, Object>>)ClassList.get(i).get("brand_list");
							break;
						}
					}
				}
				else{
					// An empty download falls back to parsing whatever JSON was cached earlier.
					formatJson(proto.ir_json);
				}
				ManufacturerList.setAdapter(new ListAdapter(SelectManufacturerActivity.this));
		        if(!myTask.isCancelled())
		        	myTask.setCancel(true);
			}
		}
    };

	/**
	 * Same flow as getIrBrandListHandler for the model list, storing under the model keys with
	 * ir_model_version.
	 */
	private Handler getIrBrandListHandler2 = new MyHandler() {   
		@Override
		public void handleMessage(Message msg) {  
			if (getError(msg) != 0) {	
				AlertToast.showAlert(SelectManufacturerActivity.this, errMsgInner);  
			}
			else {	
				System.out.println("getIrBrandListHandler2 ok");
				ArrayList<Map<String, Object>> ClassList = (ArrayList<Map<String, Object>>)rData.getSerializable("BrandList");
				if(ClassList.size() > 0){
					proto.ir_model_json = rData.getString("json");
					if(ihomePref.contains("Ir_Model_List"))
						ihomePref.edit().remove("Ir_Model_List").commit();
					ihomePref.edit().putString("Ir_Model_List", proto.ir_model_json).putInt("Ir_Model_List_Version", ir_model_version).commit();
					
					for(int i = 0; i < ClassList.size(); i++) {
						// The type check means that for types outside 10 to 13 no class matches
						// and BrandList keeps its earlier contents.
						if((type == 10 || type == 11 || type == 12 || type == 13) 
								&& ((Integer)ClassList.get(i).get("class_id")).intValue() == type - 9) {
							class_id = (Integer) ClassList.get(i).get("class_id");
							BrandList = (ArrayList<Map<String, Object>>)ClassList.get(i).get("brand_list");
							break;
						}
					}
				}
				else{
					formatModelJson(proto.ir_model_json);
				}
				ManufacturerList.setAdapter(new ListAdapter(SelectManufacturerActivity.this));
		        if(!myTask.isCancelled())
		        	myTask.setCancel(true);
			}
		}
    };
    
    /**
     * The reply goes to getIrBrandListHandler2.
     */
    private void getIrBrandList2() {
    	HttpPacket pkt = HttpPacket.clone(this, "GetIrBrandList2", getIrBrandListHandler2);
        if (pkt != null) {
            sData = new Bundle();
            pkt.makeSendBuffer(sData);
            pkt.SendRequest("GET");
        }
    }
    
	private void GetIrUrl(int version) {
    	// The "GetIrUrl" handle is registered on first use and reused by later calls, so repeated
    	// starts do not register new handles.
    	if(getHandle("GetIrUrl") == null)
            pushHandle("GetIrUrl", getHandle());
        Packet pkt = Packet.clone("CmdIrUrl", getHandle("GetIrUrl").intValue(), GetIrUrlHandler);
        if (pkt != null) {
            sData = new Bundle();
            // The request carries the master device serial number and the version the caller
            // passes; getData always passes 0.
            sData.putLong("mastersn", dispatchServer.serialNumber);
            sData.putInt("version", version);
            // A non-zero result from building the buffer means nothing is queued and only an alert
            // is shown; otherwise rsThread sends the packet.
            if (pkt.makeSendBuffer(sData) != 0)
            	AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
            else
            	rsThread.add(pkt);
        }
	}

    /**
     * Downloads the list from the URL given in the device reply; the result is handled by
     * getIrBrandListHandler.
     */
    private void getIrBrandList(String url) {
    	HttpPacket pkt = HttpPacket.clone(this, "GetIrBrandList", getIrBrandListHandler);
        if (pkt != null) {
            sData = new Bundle();
            sData.putString("url", url);
            pkt.makeSendBuffer(sData);
            pkt.SendRequest("GET");
        }
    }	

    private void getViews() {
    	text_title = (TextView)findViewById(R.id.text_addsence_title);
    	// Type 2 replaces the default title with the set-top-box area prompt.
    	if(this.type == 2) {
    		text_title.setText(getString(R.string.choose_tvbox_area));
    	}
    	
	    ManufacturerList = (ListView)findViewById(R.id.list_view);
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
    } 
    
	@Override
	public void onClickBk(View v) {
		finish();
	}

    /**
     * Binds BrandList to rows, showing a letter header at the start of each group, and sends a tap
     * to the next screen.
     */
    private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		
		public ListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			// Recomputed on each construction, so a new adapter must be set after BrandList
			// changes to keep the letter bar in step.
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[BrandList.size()]; 
			for (int i = 0; i < BrandList.size(); i++) { 
				String currentStr = (String)BrandList.get(i).get("name_py");
				// Position 0 is compared with a space, so the first brand always starts a group;
				// for name_py C, C, H the result is alphaIndexer {C:0, H:2} and sections [C, null,
				// H].
				String previewStr = (i - 1) >= 0 ? (String)BrandList.get(i - 1).get("name_py") : " ";
				if (!previewStr.equals(currentStr)) {
					String name = (String)BrandList.get(i).get("name_py");
					alphaIndexer.put(name, i);
					sections[i] = name;
				} 
			} 
		}
		
		@Override
		public int getCount() {
			return BrandList.size();
		}

		@Override
		public Object getItem(int position) {
			return BrandList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse their ViewHolder, so the header visibility and click listener are
		 * reset on every bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.bar = (View) convertView.findViewById(R.id.list_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The display language comes from the inherited language field, while the sort letters
			// were picked with Locale.getDefault() during parsing.
			if(language.equals("zh"))
			{
				holder.name.setText((String)BrandList.get(position).get("name_cn"));
			}
			else
			{
				holder.name.setText((String)BrandList.get(position).get("name_en"));
			}

			String currentStr = (String)BrandList.get(position).get("name_py");
			// Uses the same rule as the constructor, so headers appear exactly at the positions
			// stored in alphaIndexer.
			String previewStr = (position - 1) >= 0 ? (String)BrandList.get(position - 1).get("name_py") : " ";
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			AddOnClickListener(holder,position);
			return convertView;
		}
		
		/**
		 * The listener is attached to each row on every bind, capturing the current position, so a
		 * recycled row never opens the brand it showed before.
		 */
		private void AddOnClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("type", type);
						// The factory name is the text shown on the row, so it follows the display
						// language.
						bundle.putString("factory_name", holder.name.getText().toString());
						bundle.putInt("factory_id", (Integer)BrandList.get(position).get("id"));
						bundle.putInt("version", 0);
						bundle.putInt("local_id", local_id);
						bundle.putString("device_name", DeviceName);
						bundle.putInt("max", max);
						bundle.putInt("area_id", area_id);
						bundle.putString("area_name", area_name);
						bundle.putInt("class_id", class_id);
						// The serial number travels only on the model path; the IR-match path
						// sends the brand's code_list instead, which only formatJson and the
						// downloaded IR list provide.
						if(support001E) {
							bundle.putLong("sn",bind_sn);
						    intent.setClass(SelectManufacturerActivity.this, SelectModelActivity.class);
						    intent.putExtras(bundle);
						    startActivity(intent);
						    finish();
						}
						else {
						    bundle.putSerializable("code", (ArrayList<Integer>)BrandList.get(position).get("code_list"));
						    intent.setClass(SelectManufacturerActivity.this, IrMatchActivity.class);
						    intent.putExtras(bundle);
						    startActivity(intent);
						    finish();
						}
					}
				}
			);
		}
		
		private class ViewHolder {
			TextView alpha;
			TextView name;	
			View bar;
		}
    }

    /**
     * Jumps the list to the tapped letter and shows that letter in the overlay.
     */
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
    	@Override
	    public void onTouchingLetterChanged(final String s) {
	    	// Letters with no brands are ignored, so the list does not move.
	    	if(alphaIndexer.get(s) != null) {
			    int position = alphaIndexer.get(s);
			    ManufacturerList.setSelection(position);
			    overlay.setText(sections[position]);
			    overlay.setVisibility(View.VISIBLE);
			    // Cancelling the pending hide first means each new touch restarts the 1500 ms
			    // timer.
			    handler.removeCallbacks(overlayThread);
			    handler.postDelayed(overlayThread, 1500);
	        }		
	    }
    }
    
	
    /**
     * A Runnable posted to the main-thread handler, not a separate thread; it only hides the
     * overlay.
     */
    private class OverlayThread implements Runnable {
    	@Override
	    public void run() {
	    	overlay.setVisibility(View.GONE);
	    }
    }
    
    /**
     * Adds the letter overlay as its own window; it cannot be focused or touched, so touches fall
     * through to the list beneath it.
     */
    private void initOverlay() {
	    overlay = (TextView)LayoutInflater.from(this).inflate(R.layout.overlay, null);
	    overlay.setVisibility(View.INVISIBLE);
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
	        WindowManager.LayoutParams.WRAP_CONTENT,
	        WindowManager.LayoutParams.WRAP_CONTENT,
	        WindowManager.LayoutParams.TYPE_APPLICATION,
	        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
	        PixelFormat.TRANSLUCENT);
	    windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
	    windowManager.addView(overlay, lp);
    }
    
	/**
	 * Codes are looked up by the Chinese name; several codes share a first letter, and those
	 * brands sort into the same group.
	 */
	private void initPinYinMap() {
		PinYinMap.put("长虹", "CH");
		PinYinMap.put("创维", "CW");
		PinYinMap.put("东芝", "DZ");
		PinYinMap.put("飞利浦", "FLP");
		PinYinMap.put("海信", "HX");
		PinYinMap.put("海尔", "HE");
		PinYinMap.put("金星", "JX");
		PinYinMap.put("康佳", "KJ");
		PinYinMap.put("LG", "LG");
		PinYinMap.put("清华同方", "QHTF");
		PinYinMap.put("日立", "RL");
		PinYinMap.put("三星", "SX");
		PinYinMap.put("索尼", "SN");
		PinYinMap.put("松下", "SX");
		PinYinMap.put("三菱", "SL");
		PinYinMap.put("TCL", "TCL");
		PinYinMap.put("厦华", "XH");
		PinYinMap.put("熊猫", "XM");
		PinYinMap.put("夏普", "XP");
		PinYinMap.put("澳柯玛", "AKM");
		PinYinMap.put("春兰", "CL");
		PinYinMap.put("格力", "GL");
		PinYinMap.put("奥克斯", "AKS");
		PinYinMap.put("北京", "BJ");
		PinYinMap.put("天津", "TJ");
		PinYinMap.put("上海", "SH");
		PinYinMap.put("重庆", "CQ");
		PinYinMap.put("河北", "HB");
		PinYinMap.put("河南", "HN");
		PinYinMap.put("云南", "YN");
		PinYinMap.put("辽宁", "LN");
		PinYinMap.put("黑龙江", "HLJ");
		PinYinMap.put("湖南", "HN");
		PinYinMap.put("安徽", "AH");
		PinYinMap.put("新疆", "XJ");
		PinYinMap.put("江苏", "JS");
		PinYinMap.put("浙江", "ZJ");
		PinYinMap.put("江西", "JX");
		PinYinMap.put("湖北", "HB");
		PinYinMap.put("山东", "SD");
		PinYinMap.put("广西", "GX");
		PinYinMap.put("甘肃", "GS");
		PinYinMap.put("山西", "SX");
		PinYinMap.put("内蒙古", "NMG");
		PinYinMap.put("陕西", "SX");
		PinYinMap.put("吉林", "JL");
		PinYinMap.put("福建", "FJ");
		PinYinMap.put("贵州", "GZ");
		PinYinMap.put("广东", "GD");
		PinYinMap.put("青海", "QH");
		PinYinMap.put("西藏", "XZ");
		PinYinMap.put("四川", "SC");
		PinYinMap.put("宁夏", "NX");
		PinYinMap.put("海南", "HN");
		PinYinMap.put("香港", "XG");
		PinYinMap.put("澳门", "AM");
		PinYinMap.put("台湾", "TW");
		PinYinMap.put("钓鱼岛", "DYD");
		PinYinMap.put("其他", "QT");
	}
    
	/**
	 * Parses the IR list JSON into classes of letter-sorted brands, then copies the class whose id
	 * equals type into class_id and BrandList.
	 */
	private void formatJson(String json) {
		if(json != null) {
			ArrayList<Map<String, Object>> ClassList = new ArrayList<Map<String, Object>>();
			ArrayList<Integer> CodeList = null;
			try {
				JSONArray jsonArray = new JSONArray(json);
				JSONObject jsonObj;
				JSONArray jsonArray_brand;
				JSONObject jsonObj_brand;
				JSONArray jsonArray_code;
				String brand_list;
				String code_list;
				String name_cn;
				String name_en;
				// The sort letter follows the device locale at parse time, independent of the
				// language field used for display.
				String language = Locale.getDefault().getLanguage();			
				char name_c;
				char name_compared_c;
			    for(int i = 0; i < jsonArray.length(); i++) {
			    	Map<String, Object> map = new HashMap<String, Object>();
			    	jsonObj = jsonArray.getJSONObject(i);
			    	brand_list = jsonObj.getString("brand_list");
			    	map.put("class_id", jsonObj.getInt("class_id"));
			    	map.put("name_cn", jsonObj.getString("cn"));
			    	map.put("name_en", jsonObj.getString("en"));
                    ArrayList<Map<String, Object>> BrandList = new ArrayList<Map<String, Object>>();
		    		// brand_list is read as a string and parsed again, since getString on an array
		    		// value returns its JSON text.
		    		jsonArray_brand = new JSONArray(brand_list);
			    	for(int j = 0; j < jsonArray_brand.length(); j++)
			    	{
				    	Map<String, Object> BrandMap = new HashMap<String, Object>();
				    	jsonObj_brand = jsonArray_brand.getJSONObject(j);
				    	code_list = jsonObj_brand.getString("code");
				    	BrandMap.put("id", jsonObj_brand.getInt("id"));
				    	name_cn = jsonObj_brand.getString("cn");
				    	BrandMap.put("name_cn", name_cn);
				    	name_en = jsonObj_brand.getString("en");
				    	BrandMap.put("name_en", name_en);

			    		CodeList = new ArrayList<Integer>();
			    		// Each brand's code entry is parsed in the same way, into a list of
			    		// integers.
			    		jsonArray_code = new JSONArray(code_list);
			    	    for(int k = 0; k < jsonArray_code.length(); k++)
					    	CodeList.add(jsonArray_code.getInt(k));	            	
				    	BrandMap.put("code_list", CodeList);
				    	
				    	// Under a Chinese locale the sort letter comes from PinYinMap, keyed by
				    	// the Chinese name. Names not in the map fall back to the first letter of
				    	// the English name. Every other locale sorts by the first letter of the
				    	// English name.
				    	if(language.equals("zh"))
				    	{
					    	if (PinYinMap.get(name_cn) != null) 
					    		name_c = PinYinMap.get(name_cn).charAt(0);
					    	else
					    		name_c = name_en.toUpperCase().charAt(0);
					    	
					    	// Insertion sort by first letter: the loop stops at the first entry
					    	// with a greater letter, so equal letters keep their input order; for
					    	// letters [C, H, S] a new H goes in at index 2, giving [C, H, H, S].
					    	int k;
					    	for(k = 0; k < BrandList.size(); k++) {
					    		String name_compared = (String) BrandList.get(k).get("name_cn");
					    		if (PinYinMap.get(name_compared) != null) 
					    			name_compared_c = PinYinMap.get(name_compared).charAt(0);
					    		else
					    			name_compared_c = ((String)BrandList.get(k).get("name_en")).toUpperCase().charAt(0);
					    		
					    		if(name_compared_c > name_c) {
				    				break;
					    		}
					    	}
				    		// The one-letter name_py is what the adapter uses to find group starts
				    		// and header text.
				    		BrandMap.put("name_py", name_c + "");
				    		BrandList.add(k, BrandMap);
				    	}
					    else {
					    	name_c = name_en.toUpperCase().charAt(0);
					    	int k;
					    	for(k = 0; k < BrandList.size(); k++) {
					    		String name_compared = (String) BrandList.get(k).get("name_en");
					    		name_compared_c = name_compared.toUpperCase().charAt(0);				    		
					    		if(name_compared_c > name_c) {
				    				break;
					    		}
					    	}
				    		BrandMap.put("name_py", name_c + "");
				    		BrandList.add(k, BrandMap);
				    	}
			    	}
				    
				    map.put("brand_list", BrandList);
		    		ClassList.add(map);
			    }
			    
			    for(int i = 0; i < ClassList.size(); i++) {
					// The IR list numbers its classes by remote type (1 TV, 2 set-top box, 3 air
					// conditioner), as getIrBrandListHandler matches them. If no class matches,
					// BrandList keeps whatever it held before.
					if(((Integer)ClassList.get(i).get("class_id")).intValue() == type) {
						class_id = (Integer)ClassList.get(i).get("class_id");
						BrandList = (ArrayList<Map<String, Object>>)ClassList.get(i).get("brand_list");
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same parse and sort as formatJson, except that brands carry no code list and the class is
	 * chosen as type - 9.
	 */
	private void formatModelJson(String json) {
		if(json != null) {
			ArrayList<Map<String, Object>> ClassList = new ArrayList<Map<String, Object>>();
			try {
				JSONArray jsonArray = new JSONArray(json);
				JSONObject jsonObj;
				JSONArray jsonArray_brand;
				JSONObject jsonObj_brand;
				String brand_list;
				String name_cn;
				String name_en;
				String language = Locale.getDefault().getLanguage();			
				char name_c;
				char name_compared_c;
			    for(int i = 0; i < jsonArray.length(); i++) {
			    	Map<String, Object> map = new HashMap<String, Object>();
			    	jsonObj = jsonArray.getJSONObject(i);
			    	brand_list = jsonObj.getString("brand_list");
			    	map.put("class_id", jsonObj.getInt("class_id"));
			    	map.put("name_cn", jsonObj.getString("cn"));
			    	map.put("name_en", jsonObj.getString("en"));
                    ArrayList<Map<String, Object>> BrandList = new ArrayList<Map<String, Object>>();
		    		jsonArray_brand = new JSONArray(brand_list);
			    	for(int j = 0; j < jsonArray_brand.length(); j++)
			    	{
				    	Map<String, Object> BrandMap = new HashMap<String, Object>();
				    	jsonObj_brand = jsonArray_brand.getJSONObject(j);
				    	BrandMap.put("id", jsonObj_brand.getInt("id"));
				    	name_cn = jsonObj_brand.getString("cn");
				    	BrandMap.put("name_cn", name_cn);
				    	name_en = jsonObj_brand.getString("en");
				    	BrandMap.put("name_en", name_en);
				    	if(language.equals("zh"))
				    	{
					    	if (PinYinMap.get(name_cn) != null) 
					    		name_c = PinYinMap.get(name_cn).charAt(0);
					    	else
					    		name_c = name_en.toUpperCase().charAt(0);
					    	
					    	int k;
					    	for(k = 0; k < BrandList.size(); k++) {
					    		String name_compared = (String) BrandList.get(k).get("name_cn");
					    		if (PinYinMap.get(name_compared) != null) 
					    			name_compared_c = PinYinMap.get(name_compared).charAt(0);
					    		else
					    			name_compared_c = ((String)BrandList.get(k).get("name_en")).toUpperCase().charAt(0);
					    		
					    		if(name_compared_c > name_c) {
				    				break;
					    		}
					    	}
				    		BrandMap.put("name_py", name_c + "");
				    		BrandList.add(k, BrandMap);
				    	}
					    else {
					    	name_c = name_en.toUpperCase().charAt(0);
					    	int k;
					    	for(k = 0; k < BrandList.size(); k++) {
					    		String name_compared = (String) BrandList.get(k).get("name_en");
					    		name_compared_c = name_compared.toUpperCase().charAt(0);				    		
					    		if(name_compared_c > name_c) {
				    				break;
					    		}
					    	}
				    		BrandMap.put("name_py", name_c + "");
				    		BrandList.add(k, BrandMap);
				    	}
			    	}
				    
				    map.put("brand_list", BrandList);
		    		ClassList.add(map);
			    }
			    
			    for(int i = 0; i < ClassList.size(); i++) {
					// For example, type 10 selects class_id 1 and type 13 selects class_id 4; if
					// no class matches, BrandList stays as it was.
					if((((Integer)ClassList.get(i).get("class_id")).intValue() == type - 9)) {
						class_id = (Integer)ClassList.get(i).get("class_id");
						BrandList = (ArrayList<Map<String, Object>>)ClassList.get(i).get("brand_list");
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
