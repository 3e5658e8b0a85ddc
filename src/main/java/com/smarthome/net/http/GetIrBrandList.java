/*
 * Parses a JSON array of device classes, fetched from a caller-supplied URL, into nested lists of
 * maps stored in the inherited data Bundle along with the raw reply. Each class holds a brand
 * list, and each brand holds a list of integer codes. Brands within a class are kept ordered by
 * one key letter, through insertion as they are read. With a Chinese default locale the key comes
 * from the PinYinMap code for the brand's Chinese name, falling back to its English name; other
 * locales use the English name. makeSendBuffer fills PinYinMap, so it must run before
 * processResult for the Chinese keys to apply.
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

//parse
public class GetIrBrandList extends HttpPacket {

    /**
     * Maps exact Chinese names to Latin letter codes; it is filled by makeSendBuffer, and only the
     * first character of a code is ever read.
     */
    Map<String, String> PinYinMap = new HashMap<String, String>();

    @Override
    public int makeSendBuffer(Bundle args) {
        iniPinYinMap();
        // Bundle.getString gives null when no url was passed.
        url = args.getString("url");
        return 0;
    }

    @Override
    protected void processResult(String json) throws IOException,
            DsProtocolException, JSONException {

        ArrayList<Map<String, Object>> ClassList = new ArrayList<Map<String, Object>>();
        // Unlike GetCategory, the reply's top level is the array itself, with no result code.
        JSONArray jsonArray = new JSONArray(json);
        String language = Locale.getDefault().getLanguage();

        for (int i = 0; i < jsonArray.length(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            // brand_list and code are read as text and each parsed again as a JSON array; every
            // code element must be an int.
            String brand_list = jsonObj.getString("brand_list");
            map.put("class_id", jsonObj.getInt("class_id"));
            map.put("name_cn", jsonObj.getString("cn"));
            map.put("name_en", jsonObj.getString("en"));

            ArrayList<Map<String, Object>> BrandList = new ArrayList<Map<String, Object>>();
            JSONArray jsonArray_brand = new JSONArray(brand_list);
            for (int j = 0; j < jsonArray_brand.length(); j++) {
                Map<String, Object> BrandMap = new HashMap<String, Object>();
                JSONObject jsonObj_brand = jsonArray_brand.getJSONObject(j);
                String code_list = jsonObj_brand.getString("code");
                BrandMap.put("id", jsonObj_brand.getInt("id"));
                String name_cn = jsonObj_brand.getString("cn");
                BrandMap.put("name_cn", name_cn);
                String name_en = jsonObj_brand.getString("en");
                BrandMap.put("name_en", name_en);

                ArrayList<Integer> CodeList = new ArrayList<Integer>();
                JSONArray jsonArray_code = new JSONArray(code_list);
                // k is declared outside the loop because it is reused below as the insertion
                // index.
                int k = 0;
                for (k = 0; k < jsonArray_code.length(); k++) {
                    CodeList.add(jsonArray_code.getInt(k));
                }

                BrandMap.put("code_list", CodeList);

                if (language.equals("zh")) {
                    char name_c;
                    // A name found in the map is keyed by its code's first letter. Otherwise the
                    // first letter of the upper-cased English name is used, and an empty English
                    // name would throw StringIndexOutOfBoundsException.
                    if (PinYinMap.get(name_cn) != null) {
                        name_c = PinYinMap.get(name_cn).charAt(0);
                    } else {
                        name_c = name_en.toUpperCase().charAt(0);
                    }

                    char name_compared_c;
                    // Finds the first brand already placed whose key letter is strictly greater
                    // and inserts before it, recomputing that key from its names each time. Equal
                    // letters keep arrival order: with keys A, C, F placed, a new C stops at F,
                    // index 2, and lands after the existing C.
                    for (k = 0; k < BrandList.size(); k++) {
                        String name_compared = (String) BrandList.get(k).get(
                                "name_cn");
                        if (PinYinMap.get(name_compared) != null) {
                            name_compared_c = PinYinMap.get(name_compared)
                                    .charAt(0);
                        } else {
                            name_compared_c = ((String) BrandList.get(k).get(
                                    "name_en")).toUpperCase().charAt(0);
                        }
                        if (name_compared_c > name_c) {
                            break;
                        }
                    }

                    // name_py holds only the single key letter, not the full code.
                    BrandMap.put("name_py", "" + name_c);
                    // If no greater key was found, k equals the list size and the brand is
                    // appended.
                    BrandList.add(k, BrandMap);
                } else {
                    // Outside a zh locale PinYinMap is ignored, and only the English name decides
                    // the order.
                    char name_c = name_en.toUpperCase().charAt(0);

                    char name_compared_c;
                    for (k = 0; k < BrandList.size(); k++) {
                        String name_compared = (String) BrandList.get(k).get(
                                "name_en");
                        // Compares UTF-16 char values, so names starting with digits come before
                        // letters.
                        name_compared_c = name_compared.toUpperCase().charAt(0);
                        if (name_compared_c > name_c) {
                            break;
                        }
                    }
                    BrandMap.put("name_py", "" + name_c);
                    BrandList.add(k, BrandMap);
                }
            }

            map.put("brand_list", BrandList);
            ClassList.add(map);
        }

        // The list of classes is stored under BrandList, and the unparsed reply is kept beside it
        // as json.
        data.putSerializable("BrandList", ClassList);
        data.putString("json", json);
        Log.v("PROTO:(Get_Ir_Brand_List) OK");
    }

    /**
     * Several names share a code, and some codes share a first letter; only that first letter
     * affects ordering, so such brands sort together in arrival order.
     */
    private void iniPinYinMap() {
        PinYinMap.put("\u957F\u8679", "CH");// 长虹
        PinYinMap.put("\u521B\u7EF4", "CW");// 创维
        PinYinMap.put("\u4E1C\u829D", "DZ");// 东芝
        PinYinMap.put("\u98DE\u5229\u6D66", "FLP");// 飞利浦
        PinYinMap.put("\u6D77\u4FE1", "HX");// 海信
        PinYinMap.put("\u6D77\u5C14", "HE");// 海尔
        PinYinMap.put("\u91D1\u661F", "JX");// 金星
        PinYinMap.put("\u5EB7\u4F73", "KJ");// 康佳
        PinYinMap.put("LG", "LG");// LG
        PinYinMap.put("\u6E05\u534E\u540C\u65B9", "QHTF");// 清华同方
        PinYinMap.put("\u65E5\u7ACB", "RL");// 日立
        PinYinMap.put("\u4E09\u661F", "SX");// 三星
        PinYinMap.put("\u7D22\u5C3C", "SN");// 索尼
        PinYinMap.put("\u677E\u4E0B", "SX");// 松下
        PinYinMap.put("\u4E09\u83F1", "SL");// 三菱
        PinYinMap.put("TCL", "TCL");// TCL
        PinYinMap.put("\u53A6\u534E", "XH");// 厦华
        PinYinMap.put("\u718A\u732B", "XM");// 熊猫
        PinYinMap.put("\u590F\u666E", "XP");// 夏普
        PinYinMap.put("\u6FB3\u67EF\u739B", "AKM");// 澳柯玛
        PinYinMap.put("\u6625\u5170", "CL");// 春兰
        PinYinMap.put("\u683C\u529B", "GL");// 格力
        PinYinMap.put("\u5965\u514B\u65AF", "AKS");// 奥克斯
        PinYinMap.put("\u5317\u4EAC", "BJ");// 北京
        PinYinMap.put("\u5929\u6D25", "TJ");// 天津
        PinYinMap.put("\u4E0A\u6D77", "SH");// 上海
        PinYinMap.put("\u91CD\u5E86", "CQ");// 重庆
        PinYinMap.put("\u6CB3\u5317", "HB");// 河北
        PinYinMap.put("\u6CB3\u5357", "HN");// 河南
        PinYinMap.put("\u4E91\u5357", "YN");// 云南
        PinYinMap.put("\u8FBD\u5B81", "LN");// 辽宁
        PinYinMap.put("\u9ED1\u9F99\u6C5F", "HLJ");// 黑龙江
        PinYinMap.put("\u6E56\u5357", "HN");// 湖南
        PinYinMap.put("\u5B89\u5FBD", "AH");// 安徽
        PinYinMap.put("\u65B0\u7586", "XJ");// 新疆
        PinYinMap.put("\u6C5F\u82CF", "JS");// 江苏
        PinYinMap.put("\u6D59\u6C5F", "ZJ");// 浙江
        PinYinMap.put("\u6C5F\u897F", "JX");// 江西
        PinYinMap.put("\u6E56\u5317", "HB");// 湖北
        PinYinMap.put("\u5C71\u4E1C", "SD");// 山东
        PinYinMap.put("\u5E7F\u897F", "GX");// 广西
        PinYinMap.put("\u7518\u8083", "GS");// 甘肃
        PinYinMap.put("\u5C71\u897F", "SX");// 山西
        PinYinMap.put("\u5185\u8499\u53E4", "NMG");// 内蒙古
        PinYinMap.put("\u9655\u897F", "SX");// 陕西
        PinYinMap.put("\u5409\u6797", "JL");// 吉林
        PinYinMap.put("\u798F\u5EFA", "FJ");// 福建
        PinYinMap.put("\u8D35\u5DDE", "GZ");// 贵州
        PinYinMap.put("\u5E7F\u4E1C", "GD");// 广东
        PinYinMap.put("\u9752\u6D77", "QH");// 青海
        PinYinMap.put("\u897F\u85CF", "XZ");// 西藏
        PinYinMap.put("\u56DB\u5DDD", "SC");// 四川
        PinYinMap.put("\u5B81\u590F", "NX");// 宁夏
        PinYinMap.put("\u6D77\u5357", "HN");// 海南
        PinYinMap.put("\u9999\u6E2F", "XG");// 香港
        PinYinMap.put("\u6FB3\u95E8", "AM");// 澳门
        PinYinMap.put("\u53F0\u6E7E", "TW");// 台湾
        PinYinMap.put("\u9493\u9C7C\u5C9B", "DYD");// 钓鱼岛
        PinYinMap.put("\u5176\u4ED6", "QT");// 其他
    }
}
