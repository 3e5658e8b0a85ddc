/*
 * Requests the infrared brand catalogue and turns its JSON array of device classes into a
 * serializable list of maps, one per class, each holding its own brand list. Within a class,
 * brands are kept in order by an insertion sort on one uppercase letter. Under a Chinese default
 * locale, that letter comes from PinYinMap when the Chinese name is listed there, and otherwise
 * from the English name. makeSendBuffer must run first, since it fills PinYinMap before
 * processResult reads it.
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetIrBrandList2 extends HttpPacket {
	/**
	 * Keys are Chinese names exactly as they arrive in the "cn" field; only the first character of
	 * each value is used, as the sort letter.
	 */
	Map<String, String> PinYinMap = new HashMap<String, String>();
	
	public int makeSendBuffer(Bundle bundle) {
		// Refilled on every call; put replaces equal keys, so repeated calls leave the same
		// entries.
		iniPinYinMap();
		params.add("version", "0");
		url = "http://www.vendor-cloud.example/cgi-bin/ircode";
		return 0;
	}

	protected void processResult(String response) throws IOException, DsProtocolException, org.json.JSONException {

		ArrayList<Map<String, Object>> ClassList = new ArrayList<Map<String, Object>>();
		JSONArray jsonArray = new JSONArray(response);
		String language =Locale.getDefault().getLanguage();//获取语言;

		for (int i = 0; i < jsonArray.length(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			// The brand list is taken as text and parsed into its own array below.
			String brand_list = jsonObj.getString("brand_list");
			map.put("class_id", jsonObj.getInt("class_id"));
			map.put("name_cn", jsonObj.getString("cn"));
			map.put("name_en", jsonObj.getString("en"));
			
			ArrayList<Map<String, Object>> BrandList = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray_brand = new JSONArray(brand_list);
			for (int j = 0; j < jsonArray_brand.length(); j++) {
				Map<String, Object> BrandMap = new HashMap<String, Object>();
				JSONObject jsonObj_brand = jsonArray_brand.getJSONObject(j);
				BrandMap.put("id", jsonObj_brand.getInt("id"));
				String name_cn=jsonObj_brand.getString("cn");
				BrandMap.put("name_cn",name_cn);
				String name_en=jsonObj_brand.getString("en");
				BrandMap.put("name_en", name_en);
				char name_c;
				int k;

				if(language.equals("zh")){

					if(PinYinMap.get(name_cn) !=null){
						name_c =PinYinMap.get(name_cn).charAt(0);
					}else{
						name_c = name_en.toUpperCase ().charAt(0);
					}

					// Finds the first existing brand whose letter is greater than the new one and
					// inserts there, so equal letters keep response order. Example: with letters
					// [C, H] and a new D, C is not greater but H is, so k is 1 and the list
					// becomes [C, D, H]; if none is greater, k equals the size and the brand is
					// appended.
					for(k=0;k<BrandList.size();k++){
						String name_compared=(String)BrandList.get(k).get("name_cn");
						char name_compared_c;

						// Each existing entry's letter is recomputed from its own names by the
						// same rule as name_c, so the comparison matches the order used when it
						// was inserted.
						if(PinYinMap.get(name_compared) !=null){
							name_compared_c =PinYinMap.get(name_compared).charAt(0);
						}else{
							name_compared_c =((String)BrandList.get(k).get("name_en")).toUpperCase().charAt(0);
						}
						if(name_compared_c > name_c){
							break;
						}
					}

					// name_py holds the one-character sort letter, not a full transliteration.
					BrandMap.put("name_py", name_c+"");
					BrandList.add(k, BrandMap);

				} else {

					// Outside a Chinese locale the letter is always the first character of the
					// uppercased English name, and PinYinMap is not consulted.
					name_c=name_en.toUpperCase().charAt(0);

					for(k=0;k<BrandList.size();k++){
						String name_compared=(String)BrandList.get(k).get("name_en");
						char name_compared_c=name_compared.toUpperCase().charAt(0);
						if(name_compared_c > name_c){
							break;
						}
					}

					BrandMap.put("name_py", name_c+"");
					BrandList.add(k, BrandMap);
				}
			}
			map.put("brand_list", BrandList);
			ClassList.add(map);

		}

		// Both the parsed list and the raw response text are returned.
		data.putSerializable("BrandList", ClassList);
		data.putString("json", response);

		Log.v("PROTO:(Get_Ir_Brand_List2) OK");

	}

	private void iniPinYinMap() {
		PinYinMap.put("长虹","CH");
		PinYinMap.put("创维","CW");
		PinYinMap.put("东芝","DZ");
		PinYinMap.put("飞利浦","FLP");
		PinYinMap.put("海信","HX");
		PinYinMap.put("海尔","HE");
		PinYinMap.put("金星","JX");
		PinYinMap.put("康佳","KJ");
		PinYinMap.put("LG","LG");
		PinYinMap.put("清华同方","QHTF");
		PinYinMap.put("日立","RL");
		PinYinMap.put("三星","SX");
		PinYinMap.put("索尼","SN");
		PinYinMap.put("松下","SX");
		PinYinMap.put("三菱","SL");
		PinYinMap.put("TCL","TCL");
		PinYinMap.put("厦华","XH");
		PinYinMap.put("熊猫","XM");
		PinYinMap.put("夏普","XP");				
		PinYinMap.put("澳柯玛","AKM");				
		PinYinMap.put("春兰","CL");				
		PinYinMap.put("格力","GL");
		PinYinMap.put("奥克斯","AKS");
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
}
