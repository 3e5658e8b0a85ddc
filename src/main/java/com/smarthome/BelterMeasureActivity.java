/*
 * Shows one stored health measurement for a family member and gets its evaluation and advice from
 * an HTTP service. onCreate builds the first pager page of six label rows and makes sure an auth
 * key is available. onResume queries the record at the passed time over the packet channel, and
 * getMeasureDataHandler fills the rows according to the kind of measurement. It then sends a
 * suggestion request and one upload request, whose reply handlers write verdicts, the score row
 * and four advice pages into the same rows, finding each row by the ViewHolder id it was tagged
 * with. The weight and body-composition upload handlers also install the handler that the "more"
 * button uses to toggle between results and normal ranges, and a delete removes the record from
 * the cached chart data before the screen closes.
 */
package com.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The Handler fields below are created with the no-argument constructor during construction on the
 * main thread, so their replies run on the main thread and can touch views directly. They share
 * Views, count and the result and range strings.
 */
public class BelterMeasureActivity extends MyActivity {
    /**
     * Records from the latest query reply. Only element 0 is displayed, and each successful reply
     * replaces the list rather than adding to it.
     */
    private ArrayList<DsProtocol.BelterMeasureData> MeasureDataList = new ArrayList<DsProtocol.BelterMeasureData>();
    /**
     * Chart cache read from gcfg in onStart: one map per chart, keyed by parameter type code, each
     * value a list of points carrying a time field. deleData edits it in place and writes it back
     * under the same key.
     */
    ArrayList<Map<Integer, ArrayList<Coordinates.pointData>>> measure_data;
    /**
     * Intent extras. onClickBk and onKeyDown read name and type from it again to rebuild the
     * extras for the list screen.
     */
    private Bundle params;
    private TextView cur_member;
    /**
     * Delete button. onResume makes it unclickable, and it becomes clickable again only when a
     * query reply carries at least one record.
     */
    private Button btn_del;

    /**
     * Header of the first page; it shows the measurement category, or the no-data text when
     * nothing was found.
     */
    private TextView v1_title;
    /**
     * Line under the header. It shows the blood-pressure verdict, the range label in range mode,
     * or nothing.
     */
    private TextView v1_result;
    /**
     * Health badge. Upload and toggle handlers show it only when every verdict for the record
     * matches a healthy string.
     */
    private ImageView v1_image_health;
    /**
     * Results/ranges toggle. onStart hides it, and only the weight and body-composition upload
     * handlers make it visible again.
     */
    private Button btn_more;
    /**
     * The v2–v5 fields stay null until RefreshViewPager inflates the advice pages.
     * getSuggestionHandler tests v2_title for null so that those pages are built only once.
     */
    private TextView v2_title;
    private TextView v2_content;
    private ImageView v2_img;
    private TextView v3_title;
    private TextView v3_content;
    private ImageView v3_img;
    private TextView v4_title;
    private TextView v4_content;
    private ImageView v4_img;
    private TextView v5_title;
    private TextView v5_content;
    private ImageView v5_img;
    /**
     * The six rows of the first page, created in initViewPager. Measurement rows fill from index 0
     * upward, the score goes at index count, and the last row holds the measurement time.
     */
    private ViewHolder[] Views;

    /**
     * First record of the latest reply. onClickHistory, delMeasureData and deleData all act on it.
     */
    private DsProtocol.BelterMeasureData MeasureData;

    /**
     * Set true in each onStart, so the no-data toast appears at most once per start even if
     * several queries return nothing.
     */
    private boolean first_show; // 第一次显示标记
    /**
     * True while rows show ranges. onStart resets it to false together with the button label,
     * matching the default results view.
     */
    private boolean ShowRange; //标记是否显示范囿
    private int fm_id;
    /**
     * Device serial from the extras. It is combined with fm_id into Belter_id and sent with the
     * auth request.
     */
    private long devicesn;
    /**
     * Member height from the extras, sent with every weight upload.
     */
    private int height;
    /**
     * Record timestamp in seconds from the extras. onResume passes it as both the begin and end of
     * the query so that exactly that record is fetched.
     */
    private int time;
    /**
     * Body weight from the extras, default 1. It converts muscle mass in kg to a percentage for
     * upload and turns percentage muscle ranges back into kg.
     */
    private float weight;
    /**
     * Index of the first row not used by measurement values. getSuggestionHandler writes the score
     * there: row 1 after a weight, row 3 after a full blood-pressure record, row 4 after four
     * body-composition values.
     */
    private int count;

    /**
     * Built in onStart. Its pattern gives unpadded month, day and hour with two-digit minutes for
     * the time row.
     */
    private SimpleDateFormat sdf;

    /**
     * Device serial followed by fm_id padded to two digits. It is the lookup key for the cached
     * auth key.
     */
    private String Belter_id;
    /**
     * Auth key for the HTTP requests. getSuggestion and the three upload methods refuse to send
     * while it is null and show err_security_key instead.
     */
    private String Belter_SecurityKey;

    /**
     * Toggle target installed by a weight or body-composition upload reply. While it is null,
     * onClickMoreInfo sends nothing and leaves the label unchanged.
     */
    private Handler handler;

    private ViewPager viewPager;	//对应的viewPager   
    /**
     * Page 0 is the results page; RefreshViewPager appends the four advice pages once.
     * GuidePageAdapter reads this list directly.
     */
    private ArrayList<View> pageViews; //viewPager适配器中的关键list

    /**
     * Scratch reference to the most recently created indicator dot.
     */
    private ImageView imageView;
    /**
     * One indicator dot per page, rebuilt whenever pageViews changes. onPageSelected indexes it by
     * page position, so its length must equal pageViews.size().
     */
    private ImageView[] imageViews; //一个装载导航图片的数组
    private ViewGroup group; //viewGroup和imageView ,imageViews都为引导图片而设.

    /**
     * Verdict and range strings from the upload replies. The toggle handlers reread them, which
     * works because each upload handler assigns them before installing handler.
     */
    private String weight_result;
    private String weight_range;
    private String blood_pressure_result;
    private String moisture_result;
    private String moisture_range;
    private String adiposerate_result;
    private String adiposerate_range;
    private String muscle_result;
    private String muscle_range;
    private String visceralfat_result;
    private String visceralfat_range;

    /**
     * Reply to the CmdMeasureQ query sent by getMeasureData. It renders the first record and
     * starts the suggestion and upload requests that fill in the verdicts.
     */
    private Handler getMeasureDataHandler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            // On error, a toast shows the text for errNo, with info_getdataerr as the fallback.
            // Only when the message code is 142 and errNo is 42 is the packet whose id is in arg1
            // removed from rsThread.
            if (this.getError(msg) != 0) {
                AlertToast.showAlert(BelterMeasureActivity.this, BelterMeasureActivity.this.getErrStr(this.errNo, getString(R.string.info_getdataerr)));
                if (msg.what == 142) {
                    int errno_t = this.errNo;
                    if (errno_t == 42) {
                        rsThread.remove(msg.arg1);
                    }
                }
            } else {
                // The old list is cleared before the reference is replaced by the reply's list.
                if (MeasureDataList != null)
                    MeasureDataList.clear();
                MeasureDataList = (ArrayList<DsProtocol.BelterMeasureData>) rData.getSerializable("MeasureData");
                // Only a non-empty list is rendered and a null list shows the no-data state. A
                // non-null empty list matches neither branch, so the previous rows stay as they
                // were.
                if (MeasureDataList != null && MeasureDataList.size() > 0) {
                    btn_del.setClickable(true);
                    MeasureData = MeasureDataList.get(0);
                    // Every row is wiped first because a new record may fill fewer rows than the
                    // previous one.
                    for (int i = 0; i < Views.length; i++) {
                        Views[i].title.setText("");
                        Views[i].data.setText("");
                        Views[i].unit.setText("");
                        Views[i].result.setText("");
                    }
                    v1_result.setText("");
                    // Resetting count makes the measurement rows fill from row 0 again.
                    count = 0;
                    if (MeasureDataList.get(0).parameter_count > 0) {
                        switch (MeasureDataList.get(0).md_id) {
                            case 1: //称重
                                v1_title.setText(getString(R.string.belter_coordinates_weight));
                                Views[count].title.setText(getString(R.string.belter_measure_weight) + "：");
                                // A weight record is read from parameter 0 without checking its
                                // type, and it takes exactly one row.
                                Views[count].data.setText(MeasureDataList.get(0).parameter.get(0).data + "");
                                Views[count].unit.setText("kg");
                                // Tag 28 is the id that the weight upload and toggle handlers
                                // search for when placing the verdict or range.
                                Views[count].id = 28;
                                count++;
                                getSuggestion(MeasureDataList.get(0).md_id, MeasureDataList.get(0).parameter);
                                // The int time is cast to long before multiplying. For example,
                                // 1,500,000,000 s times 1000 would overflow int's 2,147,483,647,
                                // but as a long it gives 1,500,000,000,000 ms.
                                UploadWeightData(MeasureDataList.get(0).parameter.get(0).data,
                                        height, ((long) MeasureDataList.get(0).time) * 1000);
                                break;
                            case 2: //身体成份
                                v1_title.setText(getString(R.string.belter_coordinates_body_composition));
                                float adiposerate = 0;
                                float moisture = 0;
                                float muscle = 0;
                                float visceralfat = 0;
                                // Only types 20, 21, 22 and 27 take a row, in the order they
                                // arrive. Any other type is skipped without using a row, so count
                                // stays equal to the number of rows filled.
                                for (int i = 0; i < MeasureDataList.get(0).parameter_count; i++) {
                                    if (MeasureDataList.get(0).parameter.get(i).type == 20) {
                                        Views[count].title.setText(getString(R.string.belter_measure_fat) + "：");
                                        Views[count].data.setText(MeasureDataList.get(0).parameter.get(i).data + "");
                                        Views[count].unit.setText("%");
                                        Views[count].id = 20;
                                        adiposerate = MeasureDataList.get(0).parameter.get(i).data;
                                        count++;
                                    } else if (MeasureDataList.get(0).parameter.get(i).type == 21) {
                                        Views[count].title.setText(getString(R.string.belter_measure_water) + "：");
                                        Views[count].data.setText(MeasureDataList.get(0).parameter.get(i).data + "");
                                        Views[count].unit.setText("%");
                                        Views[count].id = 21;
                                        moisture = MeasureDataList.get(0).parameter.get(i).data;
                                        count++;
                                    } else if (MeasureDataList.get(0).parameter.get(i).type == 22) {
                                        Views[count].title.setText(getString(R.string.belter_measure_muscle) + "：");
                                        Views[count].data.setText(MeasureDataList.get(0).parameter.get(i).data + "");
                                        Views[count].unit.setText("kg");
                                        Views[count].id = 22;
                                        // The row shows kg, but the upload gets a percentage of
                                        // body weight to one decimal. For example, 45.3 kg at
                                        // weight 60 gives 45.3/60*100*10 = 755, Math.round gives
                                        // 755, and the cast to float before /10 gives 75.5.
                                        muscle = (float) Math.round(MeasureDataList.get(0).parameter.get(i).data /
                                                weight * 100 * 10) / 10;
                                        count++;
                                    } else if (MeasureDataList.get(0).parameter.get(i).type == 27) {
                                        Views[count].title.setText(getString(R.string.belter_measure_visceral_fat) + "：");
                                        Views[count].data.setText(MeasureDataList.get(0).parameter.get(i).data + "");
                                        Views[count].unit.setText("");
                                        Views[count].id = 27;
                                        visceralfat = MeasureDataList.get(0).parameter.get(i).data;
                                        count++;
                                    }
                                }
                                getSuggestion(MeasureDataList.get(0).md_id, MeasureDataList.get(0).parameter);
                                // Visceral fat is truncated to int for the upload, so 9.8 becomes
                                // 9.
                                UploadBodyCompositionData(adiposerate, moisture,
                                        muscle, (int) visceralfat,
                                        ((long) MeasureDataList.get(0).time) * 1000);
                                break;
                            case 3: //血压
                                v1_title.setText(getString(R.string.belter_coordinates_pressure));
                                int systole = 0;
                                int diastole = 0;
                                int heartbeat = 0;
                                // Types 29, 30 and 31 fill rows, and their values are truncated to
                                // int both for display and for the upload.
                                for (int i = 0; i < MeasureDataList.get(0).parameter_count; i++) {
                                    if (MeasureDataList.get(0).parameter.get(i).type == 29) {
                                        Views[count].title.setText(getString(R.string.belter_measure_pressure_h) + "：");
                                        Views[count].data.setText((int) MeasureDataList.get(0).parameter.get(i).data + "");
                                        Views[count].unit.setText("mmHg");
                                        Views[count].id = 29;
                                        systole = (int) MeasureDataList.get(0).parameter.get(i).data;
                                        count++;
                                    } else if (MeasureDataList.get(0).parameter.get(i).type == 30) {
                                        Views[count].title.setText(getString(R.string.belter_measure_pressure_l) + "：");
                                        Views[count].data.setText((int) MeasureDataList.get(0).parameter.get(i).data + "");
                                        Views[count].unit.setText("mmHg");
                                        Views[count].id = 30;
                                        diastole = (int) MeasureDataList.get(0).parameter.get(i).data;
                                        count++;
                                    } else if (MeasureDataList.get(0).parameter.get(i).type == 31) {
                                        Views[count].title.setText(getString(R.string.belter_measure_plus) + "：");
                                        Views[count].data.setText((int) MeasureDataList.get(0).parameter.get(i).data + "");
                                        Views[count].unit.setText(R.string.belter_measure_unit_plus);
                                        Views[count].id = 31;
                                        heartbeat = (int) MeasureDataList.get(0).parameter.get(i).data;
                                        count++;
                                    }
                                }
                                getSuggestion(MeasureDataList.get(0).md_id, MeasureDataList.get(0).parameter);
                                UploadBloodPressureData(systole, diastole, heartbeat, ((long) MeasureDataList.get(0).time) * 1000);
                                break;
                            default:
                                break;
                        }
                        // The last row always gets the record time, converted from seconds to
                        // milliseconds with a long multiply before formatting with sdf.
                        Views[Views.length - 1].title.setText(getString(R.string.belter_measure_time));
                        Views[Views.length - 1].data.setText(sdf.format(new Date(MeasureDataList.get(0).time * 1000L)));
                        Views[Views.length - 1].unit.setText("");
                    } else {
                        for (int i = 0; i < Views.length; i++) {
                            Views[i].title.setText("");
                            Views[i].data.setText("");
                            Views[i].unit.setText("");
                            Views[i].result.setText("");
                        }
                        v1_result.setText("");
                        v1_title.setText(R.string.belter_info_no_data);
                        if (first_show) {
                            AlertToast.showAlert(BelterMeasureActivity.this, getString(R.string.belter_info_no_data));
                            first_show = false;
                        }
                    }
                } else {
                    // A missing MeasureData entry in the reply produces the same no-data display
                    // as a record without parameters.
                    if (MeasureDataList == null) {
                        for (int i = 0; i < Views.length; i++) {
                            Views[i].title.setText("");
                            Views[i].data.setText("");
                            Views[i].unit.setText("");
                            Views[i].result.setText("");
                        }
                        v1_result.setText("");
                        v1_title.setText(R.string.belter_info_no_data);
                        if (first_show) {
                            AlertToast.showAlert(BelterMeasureActivity.this, getString(R.string.belter_info_no_data));
                            first_show = false;
                        }
                    }
                }
            }
        }
    };

    /**
     * Reply to CmdMeasureDel. On success, deleData first removes the point from the shared chart
     * cache, then a toast confirms and the activity finishes without starting the list screen.
     */
    private Handler delMeasureDataHandler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (this.getError(msg) != 0) {
                AlertToast.showAlert(BelterMeasureActivity.this, BelterMeasureActivity.this.getErrStr(this.errNo, getString(R.string.info_getdataerr)));
            } else {
                deleData();
                AlertToast.showAlert(BelterMeasureActivity.this, getString(R.string.belter_del_measure_succeed));
                finish();
            }
        }
    };

    /**
     * Reply to the auth request made in onCreate. The key is stored and passed to pushSecurityKey
     * under Belter_id, the id onCreate looks up with getSecurityKey. If the measurement reply
     * arrives before this one, the suggestion and upload requests find the key null and are not
     * sent.
     */
    private Handler getAuthKeyHandler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (this.getError(msg) != 0) {
                AlertToast.showAlert(BelterMeasureActivity.this, errMsgInner);
            } else {
                Belter_SecurityKey = rData.getString("authkey");
                pushSecurityKey(Belter_id, Belter_SecurityKey);
            }
        }

    };

    /**
     * Reply to getSuggestion. It writes the overall score into the row after the measurements and
     * fills the four advice pages.
     */
    private Handler getSuggestionHandler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (this.getError(msg) != 0) {
                AlertToast.showAlert(BelterMeasureActivity.this, errMsgInner);
            } else {
                String score = rData.getString("score");
                String sportSuggestion = rData.getString("sportSuggestion");
                String foodSuggestion = rData.getString("foodSuggestion");
                String doctorSuggestion = rData.getString("doctorSuggestion");
                String conventionSuggestion = rData.getString("conventionSuggestion");
                String sportImage1 = rData.getString("sportImage1");
                String sportImage2 = rData.getString("sportImage2");
                String foodImage1 = rData.getString("foodImage1");
                String doctorImage1 = rData.getString("doctorImage1");
                String conventionImage1 = rData.getString("conventionImage1");
                // The first reply inflates the advice pages. Later replies find v2_title set and
                // reuse the same pages.
                if (v2_title == null)
                    RefreshViewPager();
                // The score uses row count, the first row free after the measurement rows, and is
                // shown in orange through an HTML font tag.
                Views[count].title.setText(getString(R.string.belter_colligation_score));
                Views[count].data.setText(Html.fromHtml("<font color='#EE9A00'>" + score + "</font>"));
                Views[count].unit.setText("");
                // Pages 1 to 4 always carry doctor, food, sport and convention advice in that
                // order, each with its fixed drawable.
                v2_title.setText(R.string.belter_doctor_suggestion);
                v2_content.setText(doctorSuggestion);
                v2_img.setBackgroundResource(R.drawable.belter_doctor_suggestion);
                v3_title.setText(R.string.belter_food_suggestion);
                v3_content.setText(foodSuggestion);
                v3_img.setBackgroundResource(R.drawable.belter_food_suggestion);
                v4_title.setText(R.string.belter_sport_suggestion);
                v4_content.setText(sportSuggestion);
                v4_img.setBackgroundResource(R.drawable.belter_sport_suggestion);
                v5_title.setText(R.string.belter_convention_suggestion);
                v5_content.setText(conventionSuggestion);
                v5_img.setBackgroundResource(R.drawable.belter_convention_suggestion);
            }
        }

    };

    /**
     * Toggle target for weight records. onClickMoreInfo sends 65530 to show the verdict and 65531
     * to show the normal range.
     */
    private Handler WeightDataHandler = new Handler() {

        public void handleMessage(Message msg) {
            // Results mode repeats the upload rendering: the badge shows when the verdict equals
            // either healthy string, and an unhealthy verdict is shown in red. The loop stops at
            // the first row tagged 28.
            if (msg.what == 65530) {
                if (weight_result.equals(getString(R.string.belter_weight_healthy1)) ||
                        weight_result.equals(getString(R.string.belter_weight_healthy2))) {
                    v1_image_health.setVisibility(View.VISIBLE);
                } else
                    v1_image_health.setVisibility(View.GONE);
                v1_result.setText("");
                for (int i = 0; i < Views.length; i++) {
                    if (Views[i].id == 28) {
                        if (weight_result.equals(getString(R.string.belter_weight_healthy1)) ||
                                weight_result.equals(getString(R.string.belter_weight_healthy2))) {
                            Views[i].result.setText(weight_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + weight_result + "</font>"));
                        }
                        break;
                    }
                }
            } else if (msg.what == 65531) {
                if (weight_result.equals(getString(R.string.belter_weight_healthy1)) ||
                        weight_result.equals(getString(R.string.belter_weight_healthy2))) {
                    v1_image_health.setVisibility(View.VISIBLE);
                } else
                    v1_image_health.setVisibility(View.GONE);
                // Ranges mode puts the range label under the header and weight_range in the weight
                // row. The badge still follows the verdict.
                v1_result.setText(getString(R.string.belter_range));
                for (int i = 0; i < Views.length; i++) {
                    if (Views[i].id == 28) {
                        Views[i].result.setText(weight_range);
                    }
                }
            }
        }
    };

    /**
     * Toggle target for body-composition records. It handles the same two message codes as
     * WeightDataHandler for the four values.
     */
    private Handler BodyCompositionDataHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 65530) {
                // The badge needs all four verdicts healthy: water matches any of four healthy
                // strings, fat either of two, and muscle and visceral fat one each.
                if ((moisture_result.equals(getString(R.string.belter_water_healthy_man)) ||
                        moisture_result.equals(getString(R.string.belter_water_healthy_woman)) || moisture_result.equals(getString(R.string.belter_water_healthy_man1)) ||
                        moisture_result.equals(getString(R.string.belter_water_healthy_woman1)))
                        && visceralfat_result.equals(getString(R.string.belter_healthy))
                        && muscle_result.equals(getString(R.string.belter_muscle_healthy))
                        && (adiposerate_result.equals(getString(R.string.belter_fat_healthy_man)) ||
                        adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman)))) {
                    v1_image_health.setVisibility(View.VISIBLE);
                } else
                    v1_image_health.setVisibility(View.GONE);
                v1_result.setText("");
                // Each tagged row gets its own verdict, in red when it matches none of the healthy
                // strings for that value. Rows tagged otherwise are left alone.
                for (int i = 0; i < Views.length; i++) {
                    if (Views[i].id == 20) {
                        if (adiposerate_result.equals(getString(R.string.belter_fat_healthy_man)) ||
                                adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman))) {
                            Views[i].result.setText(adiposerate_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + adiposerate_result + "</font>"));
                        }
                    } else if (Views[i].id == 21) {
                        if (moisture_result.equals(getString(R.string.belter_water_healthy_man)) ||
                                moisture_result.equals(getString(R.string.belter_water_healthy_woman)) || moisture_result.equals(getString(R.string.belter_water_healthy_man1)) ||
                                moisture_result.equals(getString(R.string.belter_water_healthy_woman1))) {
                            Views[i].result.setText(moisture_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + moisture_result + "</font>"));
                        }
                    } else if (Views[i].id == 22) {
                        if (muscle_result.equals(getString(R.string.belter_muscle_healthy))) {
                            Views[i].result.setText(muscle_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + muscle_result + "</font>"));
                        }
                    } else if (Views[i].id == 27) {
                        if (visceralfat_result.equals(getString(R.string.belter_healthy))) {
                            Views[i].result.setText(visceralfat_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + visceralfat_result + "</font>"));
                        }
                    }
                }
            } else if (msg.what == 65531) {
                if ((moisture_result.equals(getString(R.string.belter_water_healthy_man)) ||
                        moisture_result.equals(getString(R.string.belter_water_healthy_woman)) || moisture_result.equals(getString(R.string.belter_water_healthy_man1)) ||
                        moisture_result.equals(getString(R.string.belter_water_healthy_woman1)))
                        && visceralfat_result.equals(getString(R.string.belter_healthy))
                        && muscle_result.equals(getString(R.string.belter_muscle_healthy))
                        && (adiposerate_result.equals(getString(R.string.belter_fat_healthy_man)) ||
                        adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman)))) {
                    v1_image_health.setVisibility(View.VISIBLE);
                } else
                    v1_image_health.setVisibility(View.GONE);
                // Ranges mode shows the range label under the header and each stored range in its
                // row. The muscle range first needs converting to kg.
                v1_result.setText(getString(R.string.belter_range));
                for (int i = 0; i < Views.length; i++) {
                    if (Views[i].id == 20) {
                        Views[i].result.setText(adiposerate_range);
                    } else if (Views[i].id == 21) {
                        Views[i].result.setText(moisture_range);
                    } else if (Views[i].id == 22) {
                        // A null or empty muscle range leaves the muscle row showing whatever it
                        // had before.
                        if (muscle_range != null && muscle_range.length() != 0) {
                            // muscle range arrives as percentages; convert to kg using the body weight
                            String[] muscle_str;
                            // Splitting on % or - turns "30%-40%" into ["30", "", "40"]. With
                            // weight 60, the row reads "18.0kg-24.0kg". Any other shape, such as
                            // "30-40", which gives two parts, leaves the row unchanged.
                            muscle_str = muscle_range.split("%|-");
                            if (muscle_str.length == 3)
                                Views[i].result.setText(String.format("%.01f", Float.parseFloat(muscle_str[0]) * weight / 100) + "kg-" +
                                        String.format("%.01f", Float.parseFloat(muscle_str[2]) * weight / 100) + "kg");
                        }
                    } else if (Views[i].id == 27) {
                        Views[i].result.setText(visceralfat_range);
                    }
                }
            }
        }
    };

    /**
     * Reply to UploadWeightData. It stores the verdict and range, marks the weight row, then
     * enables the results/ranges toggle.
     */
    private Handler UploadWeightDataHandler = new MyHandler() {

        public void handleMessage(Message msg) {
            if (this.getError(msg) == 0) {
                weight_result = rData.getString("result");
                weight_range = rData.getString("weight_range");
                String foodSuggestion = rData.getString("foodSuggestion");
                String sportSuggestion = rData.getString("sportSuggestion");
                // The result column and header line are cleared first so that no verdict from an
                // earlier record remains.
                for (int i = 0; i < Views.length; i++) {
                    Views[i].result.setText("");
                }
                v1_result.setText("");
                if (weight_result.equals(getString(R.string.belter_weight_healthy1)) ||
                        weight_result.equals(getString(R.string.belter_weight_healthy2))) {
                    v1_image_health.setVisibility(View.VISIBLE);
                } else
                    v1_image_health.setVisibility(View.GONE);
                for (int i = 0; i < Views.length; i++) {
                    if (Views[i].id == 28) {
                        if (weight_result.equals(getString(R.string.belter_weight_healthy1)) ||
                                weight_result.equals(getString(R.string.belter_weight_healthy2))) {
                            Views[i].result.setText(weight_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + weight_result + "</font>"));
                        }
                        break;
                    }
                }
                // Installing the toggle target after the strings are set means the first press of
                // btn_more already has a range to show.
                handler = WeightDataHandler;
                btn_more.setVisibility(View.VISIBLE);
            } else
                AlertToast.showAlert(BelterMeasureActivity.this, errMsgInner);
        }
    };

    /**
     * Reply to UploadBloodPressureData. The verdict goes under the header rather than into a row,
     * and this handler does not touch handler or btn_more.
     */
    private Handler UploadBloodPressureDataHandler = new MyHandler() {

        public void handleMessage(Message msg) {
            if (this.getError(msg) == 0) {
                blood_pressure_result = rData.getString("result");
                String foodSuggestion = rData.getString("foodSuggestion");
                String sportSuggestion = rData.getString("sportSuggestion");
                for (int i = 0; i < Views.length; i++) {
                    Views[i].result.setText("");
                }
                v1_result.setText("");
                if (blood_pressure_result.equals(getString(R.string.belter_blood_pressure_healthy1)) ||
                        blood_pressure_result.equals(getString(R.string.belter_blood_pressure_healthy2))) {
                    v1_image_health.setVisibility(View.VISIBLE);
                } else
                    v1_image_health.setVisibility(View.GONE);
                v1_result.setText(blood_pressure_result);
                // The systolic and diastolic rows get fixed reference ranges written here rather
                // than ranges from the reply. The pulse row gets none.
                for (int i = 0; i < Views.length; i++) {
                    if (Views[i].id == 29) {
                        Views[i].result.setText("90-130");
                    } else if (Views[i].id == 30) {
                        Views[i].result.setText("60-85");
                    }
                }
            } else
                AlertToast.showAlert(BelterMeasureActivity.this, errMsgInner);
        }
    };

    /**
     * Reply to UploadBodyCompositionData. It stores four verdicts and four ranges, marks each
     * tagged row, then enables the toggle.
     */
    private Handler UploadBodyCompositionDataHandler = new MyHandler() {

        public void handleMessage(Message msg) {
            if (this.getError(msg) == 0) {
                moisture_result = rData.getString("moisture_result");
                String moisture_advice = rData.getString("moisture_advice");
                moisture_range = rData.getString("moisture_range");
                adiposerate_result = rData.getString("adiposerate_result");
                String adiposerate_advice = rData.getString("adiposerate_advice");
                adiposerate_range = rData.getString("adiposerate_range");
                muscle_result = rData.getString("muscle_result");
                String muscle_advice = rData.getString("muscle_advice");
                muscle_range = rData.getString("muscle_range");
                visceralfat_result = rData.getString("visceralfat_result");
                String visceralfat_advice = rData.getString("visceralfat_advice");
                visceralfat_range = rData.getString("visceralfat_range");
                for (int i = 0; i < Views.length; i++) {
                    Views[i].result.setText("");
                }
                v1_result.setText("");
                // Same all-four-healthy rule for the badge as in BodyCompositionDataHandler.
                if ((moisture_result.equals(getString(R.string.belter_water_healthy_man)) ||
                        moisture_result.equals(getString(R.string.belter_water_healthy_woman)) || moisture_result.equals(getString(R.string.belter_water_healthy_man1)) ||
                        moisture_result.equals(getString(R.string.belter_water_healthy_woman1)))
                        && visceralfat_result.equals(getString(R.string.belter_healthy))
                        && muscle_result.equals(getString(R.string.belter_muscle_healthy))
                        && (adiposerate_result.equals(getString(R.string.belter_fat_healthy_man)) ||
                        adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman)))) {
                    v1_image_health.setVisibility(View.VISIBLE);
                } else
                    v1_image_health.setVisibility(View.GONE);
                for (int i = 0; i < Views.length; i++) {
                    if (Views[i].id == 20) {
                        if (adiposerate_result.equals(getString(R.string.belter_fat_healthy_man)) ||
                                adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman))) {
                            Views[i].result.setText(adiposerate_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + adiposerate_result + "</font>"));
                        }
                    } else if (Views[i].id == 21) {
                        if (moisture_result.equals(getString(R.string.belter_water_healthy_man)) ||
                                moisture_result.equals(getString(R.string.belter_water_healthy_woman)) || moisture_result.equals(getString(R.string.belter_water_healthy_man1)) ||
                                moisture_result.equals(getString(R.string.belter_water_healthy_woman1))) {
                            Views[i].result.setText(moisture_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + moisture_result + "</font>"));
                        }
                    } else if (Views[i].id == 22) {
                        if (muscle_result.equals(getString(R.string.belter_muscle_healthy))) {
                            Views[i].result.setText(muscle_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + muscle_result + "</font>"));
                        }
                    } else if (Views[i].id == 27) {
                        if (visceralfat_result.equals(getString(R.string.belter_healthy))) {
                            Views[i].result.setText(visceralfat_result);
                        } else {
                            Views[i].result.setText(Html.fromHtml("<font color='red'>" + visceralfat_result + "</font>"));
                        }
                    }
                }
                // The body-composition toggle target is installed only after every verdict and
                // range field has been assigned above.
                handler = BodyCompositionDataHandler;
                btn_more.setVisibility(View.VISIBLE);
            } else
                AlertToast.showAlert(BelterMeasureActivity.this, errMsgInner);
        }
    };

    /**
     * getViews must run before initViewPager, which uses the pager and the indicator group it
     * finds. The extras are read afterward, so the rows exist before any data arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.belter_measure);
        getViews();
        initViewPager();

        Intent intent = getIntent();
        params = intent.getExtras();
        if (params != null) {
            if (params.getString("name") != null)
                cur_member.setText(params.getString("name"));
            fm_id = params.getInt("fm_id", 0);
            devicesn = params.getLong("devicesn", 0);
            height = params.getInt("height", 0);
            time = params.getInt("time", 0);
            // The default weight of 1 keeps the muscle division in getMeasureDataHandler from
            // dividing by zero when the extra is missing.
            weight = params.getFloat("weight", 1);
        }
        btn_del.setText(R.string.belter_del_measure);
        DecimalFormat nf = new DecimalFormat("00");
        // DecimalFormat "00" pads to at least two digits: fm_id 3 becomes "03", 12 stays "12", and
        // 123 stays "123".
        Belter_id = proto.formatSn(devicesn) + nf.format(fm_id);
        MeasureDataList = new ArrayList<DsProtocol.BelterMeasureData>();
        // A cached key is used directly; otherwise getAuthKey requests one and getAuthKeyHandler
        // stores it when the reply comes.
        if (getSecurityKey(Belter_id) == null) {
            getAuthKey();
        } else
            Belter_SecurityKey = getSecurityKey(Belter_id);
    }

    /**
     * Resets the per-start display state: the no-data toast is re-armed, results mode is selected,
     * and the toggle is hidden until an upload reply shows it.
     */
    @Override
    public void onStart() {
        super.onStart();
        sdf = new SimpleDateFormat("yyyy-M-d H:mm");
        first_show = true;
        ShowRange = false;
        btn_more.setText(R.string.belter_normal_range);
        btn_more.setVisibility(View.GONE);
        // The chart cache is reloaded only if gcfg holds one, so otherwise the value from an
        // earlier start remains.
        if (gcfg.get("measure_data") != null) {
            measure_data = (ArrayList<Map<Integer, ArrayList<Coordinates.pointData>>>) gcfg.get("measure_data");
        }
    }

    /**
     * The record is queried again on every resume, and delete stays disabled until the reply
     * arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        btn_del.setClickable(false);
        // Type 0, one record, and begin and end both set to the record's own timestamp.
        getMeasureData(0, 1, time, time);
    }

    /**
     * The button label names the view the next press switches to. The message goes through
     * sendMessage, so the rows change once the handler processes it, not during this call.
     */
    public void onClickMoreInfo(View v) {
        Message msg = new Message();
        if (ShowRange) {
            msg.what = 65530;
            if (handler != null) {
                handler.sendMessage(msg);
                btn_more.setText(R.string.belter_normal_range);
                ShowRange = false;
            }
        } else {
            msg.what = 65531;
            if (handler != null) {
                handler.sendMessage(msg);
                btn_more.setText(R.string.belter_measure_result);
                ShowRange = true;
            }
        }
    }

    /**
     * Only the views in the activity layout are looked up here; the row and page views live in
     * inflated pages.
     */
    private void getViews() {
        viewPager = (ViewPager) findViewById(R.id.guidePages_measure);
        group = (ViewGroup) findViewById(R.id.viewGroup_measure);
        cur_member = (TextView) findViewById(R.id.text_next_measure);
        btn_del = (Button) findViewById(R.id.Button_history_measure);
    }

    /**
     * Builds page 0 with six rows, one indicator dot and the adapter. It runs once from onCreate
     * before any data exists.
     */
    private void initViewPager() {
        View v1 = (View) getLayoutInflater().inflate(R.layout.item01, null);

        // Six holders, matching the Row1 to Row6 ids looked up below. Raising this number needs
        // matching ids in item01.
        Views = new ViewHolder[6];
        for (int i = 0; i < Views.length; i++) {
            Views[i] = new ViewHolder();
        }
        v1_title = (TextView) v1.findViewById(R.id.text_item1_measure_title);
        v1_result = (TextView) v1.findViewById(R.id.text_item1_measure_result);
        v1_image_health = (ImageView) v1.findViewById(R.id.ImageView_measure_health);
        // The badge image depends on the language preference, defaulting to "zh". Any value other
        // than "en" or "zh" keeps the layout's own image.
        if (ihomePref.getString("language", "zh").equals("en")) {
            v1_image_health.setImageResource(R.drawable.icon_measure_health1);
        } else if (ihomePref.getString("language", "zh").equals("zh")) {
            v1_image_health.setImageResource(R.drawable.icon_measure_health);
        }
        btn_more = (Button) v1.findViewById(R.id.btn_item1_measure_result_more);
        Views[0].title = (TextView) v1.findViewById(R.id.text_item1_measure_Row1_title);
        Views[0].data = (TextView) v1.findViewById(R.id.text_item1_measure_Row1_content);
        Views[0].unit = (TextView) v1.findViewById(R.id.text_item1_measure_Row1_unit);
        Views[0].result = (TextView) v1.findViewById(R.id.text_item1_measure_Row1_result);
        Views[1].title = (TextView) v1.findViewById(R.id.text_item1_measure_Row2_title);
        Views[1].data = (TextView) v1.findViewById(R.id.text_item1_measure_Row2_content);
        Views[1].unit = (TextView) v1.findViewById(R.id.text_item1_measure_Row2_unit);
        Views[1].result = (TextView) v1.findViewById(R.id.text_item1_measure_Row2_result);
        Views[2].title = (TextView) v1.findViewById(R.id.text_item1_measure_Row3_title);
        Views[2].data = (TextView) v1.findViewById(R.id.text_item1_measure_Row3_content);
        Views[2].unit = (TextView) v1.findViewById(R.id.text_item1_measure_Row3_unit);
        Views[2].result = (TextView) v1.findViewById(R.id.text_item1_measure_Row3_result);
        Views[3].title = (TextView) v1.findViewById(R.id.text_item1_measure_Row4_title);
        Views[3].data = (TextView) v1.findViewById(R.id.text_item1_measure_Row4_content);
        Views[3].unit = (TextView) v1.findViewById(R.id.text_item1_measure_Row4_unit);
        Views[3].result = (TextView) v1.findViewById(R.id.text_item1_measure_Row4_result);
        Views[4].title = (TextView) v1.findViewById(R.id.text_item1_measure_Row5_title);
        Views[4].data = (TextView) v1.findViewById(R.id.text_item1_measure_Row5_content);
        Views[4].unit = (TextView) v1.findViewById(R.id.text_item1_measure_Row5_unit);
        Views[4].result = (TextView) v1.findViewById(R.id.text_item1_measure_Row5_result);
        Views[5].title = (TextView) v1.findViewById(R.id.text_item1_measure_Row6_title);
        Views[5].data = (TextView) v1.findViewById(R.id.text_item1_measure_Row6_content);
        Views[5].unit = (TextView) v1.findViewById(R.id.text_item1_measure_Row6_unit);
        Views[5].result = (TextView) v1.findViewById(R.id.text_item1_measure_Row6_result);
        v1_title.setText("");
        v1_result.setText("");
        for (int i = 0; i < Views.length; i++) {
            Views[i].title.setText("");
            Views[i].data.setText("");
            Views[i].unit.setText("");
            Views[i].result.setText("");
        }

        pageViews = new ArrayList<View>();
        pageViews.add(v1);

        // Dots are sized 20 by 20 with 20 padding on each side. The first one starts focused
        // because the pager opens on page 0.
        imageViews = new ImageView[pageViews.size()];
        group.removeAllViews();
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(BelterMeasureActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            imageView.setPadding(20, 0, 20, 0);
            imageViews[i] = imageView;
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.page_indicator);
            }
            group.addView(imageViews[i]);
        }

        viewPager.setAdapter(new GuidePageAdapter());
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    /**
     * Adds the four advice pages and rebuilds the dots for all five pages. It is called only while
     * v2_title is null, so the pages are added once.
     */
    private void RefreshViewPager() {
        LayoutInflater inflater = getLayoutInflater();
        // All four pages use the same item02 layout. Each page's views are found inside that
        // page's own inflated tree, so the same ids do not clash.
        View v2 = (View) inflater.inflate(R.layout.item02, null);
        View v3 = (View) inflater.inflate(R.layout.item02, null);
        View v4 = (View) inflater.inflate(R.layout.item02, null);
        View v5 = (View) inflater.inflate(R.layout.item02, null);
        v2_title = (TextView) v2.findViewById(R.id.text_item2_measure_title);
        v2_content = (TextView) v2.findViewById(R.id.text_item2_measure_content);
        v2_img = (ImageView) v2.findViewById(R.id.ImageView_item2_measure);
        v3_title = (TextView) v3.findViewById(R.id.text_item2_measure_title);
        v3_content = (TextView) v3.findViewById(R.id.text_item2_measure_content);
        v3_img = (ImageView) v3.findViewById(R.id.ImageView_item2_measure);
        v4_title = (TextView) v4.findViewById(R.id.text_item2_measure_title);
        v4_content = (TextView) v4.findViewById(R.id.text_item2_measure_content);
        v4_img = (ImageView) v4.findViewById(R.id.ImageView_item2_measure);
        v5_title = (TextView) v5.findViewById(R.id.text_item2_measure_title);
        v5_content = (TextView) v5.findViewById(R.id.text_item2_measure_content);
        v5_img = (ImageView) v5.findViewById(R.id.ImageView_item2_measure);
        pageViews.add(v2);
        pageViews.add(v3);
        pageViews.add(v4);
        pageViews.add(v5);

        // imageViews is reallocated to the new page count so that onPageSelected never indexes
        // past its end.
        imageViews = new ImageView[pageViews.size()];
        group.removeAllViews();
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(BelterMeasureActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            imageView.setPadding(20, 0, 20, 0);
            imageViews[i] = imageView;
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.page_indicator);
            }
            group.addView(imageViews[i]);
        }

        // Setting a new adapter makes the pager re-read the page count and bind the added pages.
        viewPager.setAdapter(new GuidePageAdapter());
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    /**
     * Returns to BelterMeasureDataListActivity with the member's extras and finishes this screen.
     */
    @Override
    public void onClickBk(View v) {
        Bundle bundle1 = new Bundle();
        bundle1.putString("name", params.getString("name"));
        bundle1.putInt("fm_id", fm_id);
        bundle1.putLong("devicesn", devicesn);
        bundle1.putInt("height", height);
        bundle1.putFloat("weight", weight);
        bundle1.putInt("type", params.getInt("type", 0));
        Intent intent = new Intent();
        intent.setClass(this, BelterMeasureDataListActivity.class);
        intent.putExtras(bundle1);
        startActivity(intent);
        finish();
    }

    /**
     * The first back press, with repeat count 0, goes to the list screen the same way as
     * onClickBk. super.onKeyDown still runs afterward.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("name", params.getString("name"));
            bundle1.putInt("fm_id", fm_id);
            bundle1.putLong("devicesn", devicesn);
            bundle1.putInt("height", height);
            bundle1.putFloat("weight", weight);
            bundle1.putInt("type", params.getInt("type", 0));
            Intent intent = new Intent();
            intent.setClass(this, BelterMeasureDataListActivity.class);
            intent.putExtras(bundle1);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handler for the delete button. Shared (public) use is refused with a toast, and nothing
     * happens until a record has been loaded into MeasureData.
     */
    public void onClickHistory(View v) {
        if (isPublic) {
            AlertToast.showAlert(context, getString(R.string.info_share_belter_control));
            return;
        }
        if (MeasureData != null) {
            delMeasureData();
        }
    }

    /**
     * Removes the deleted record's points from the cached chart data, matching them by timestamp,
     * then writes the cache back to gcfg. It does nothing when no cache was loaded.
     */
    private void deleData() {
        if (measure_data != null) {
            switch (MeasureData.md_id) {
                case 1:
                    // Weight records: every map holding key 28 loses the first point whose time
                    // equals the record's.
                    for (int i = 0; i < measure_data.size(); i++) {
                        if (measure_data.get(i).get(28) != null) {
                            for (int j = 0; j < measure_data.get(i).get(28).size(); j++) {
                                if (measure_data.get(i).get(28).get(j).time == MeasureData.time) {
                                    measure_data.get(i).get(28).remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    // Because of the else-if chain, each map is searched under only the first key
                    // found in the order 20, 21, 22, 27. At most one point is removed per map.
                    for (int i = 0; i < measure_data.size(); i++) {
                        if (measure_data.get(i).get(20) != null) {
                            for (int j = 0; j < measure_data.get(i).get(20).size(); j++) {
                                if (measure_data.get(i).get(20).get(j).time == MeasureData.time) {
                                    measure_data.get(i).get(20).remove(j);
                                    break;
                                }
                            }
                        } else if (measure_data.get(i).get(21) != null) {
                            for (int j = 0; j < measure_data.get(i).get(21).size(); j++) {
                                if (measure_data.get(i).get(21).get(j).time == MeasureData.time) {
                                    measure_data.get(i).get(21).remove(j);
                                    break;
                                }
                            }
                        } else if (measure_data.get(i).get(22) != null) {
                            for (int j = 0; j < measure_data.get(i).get(22).size(); j++) {
                                if (measure_data.get(i).get(22).get(j).time == MeasureData.time) {
                                    measure_data.get(i).get(22).remove(j);
                                    break;
                                }
                            }
                        } else if (measure_data.get(i).get(27) != null) {
                            for (int j = 0; j < measure_data.get(i).get(27).size(); j++) {
                                if (measure_data.get(i).get(27).get(j).time == MeasureData.time) {
                                    measure_data.get(i).get(27).remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < measure_data.size(); i++) {
                        // Blood pressure: a map with both 29 and 30 loses the matching point from
                        // each list. Only maps lacking either key are searched under 31.
                        if (measure_data.get(i).get(29) != null &&
                                measure_data.get(i).get(30) != null) {
                            for (int j = 0; j < measure_data.get(i).get(29).size(); j++) {
                                if (measure_data.get(i).get(29).get(j).time == MeasureData.time) {
                                    measure_data.get(i).get(29).remove(j);
                                    break;
                                }
                            }
                            for (int j = 0; j < measure_data.get(i).get(30).size(); j++) {
                                if (measure_data.get(i).get(30).get(j).time == MeasureData.time) {
                                    measure_data.get(i).get(30).remove(j);
                                    break;
                                }
                            }
                        } else if (measure_data.get(i).get(31) != null) {
                            for (int j = 0; j < measure_data.get(i).get(31).size(); j++) {
                                if (measure_data.get(i).get(31).get(j).time == MeasureData.time) {
                                    measure_data.get(i).get(31).remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // The edited list is written back under the same key that onStart reads.
            gcfg.put("measure_data", measure_data);
        }
    }

    /**
     * Sends CmdMeasureQ through rsThread, and the reply goes to getMeasureDataHandler. The handle
     * is registered once per type key and reused. The count parameter hides the field of the same
     * name.
     */
    private void getMeasureData(int type, int count, int begin_time, int end_time) {
        if (getHandle("getmeasuredata" + type) == null)
            pushHandle("getmeasuredata" + type, getHandle());
        Packet pkt = Packet.clone("CmdMeasureQ", getHandle("getmeasuredata" + type), getMeasureDataHandler, true, 15);
        if (pkt != null) {
            sData = new Bundle();
            sData.putInt("begin_time", begin_time); //从某个时间点开始
            sData.putInt("end_time", end_time);
            sData.putInt("fm_id", fm_id);
            sData.putInt("type", type);
            sData.putInt("count", count);
            // A nonzero result from makeSendBuffer means the packet is never queued and only the
            // error toast appears.
            if (pkt.makeSendBuffer(sData) != 0) {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            } else
                rsThread.add(pkt);
        }
    }

    /**
     * Sends CmdMeasureDel with the displayed record's time, fm_id, md_id and parameter list, and
     * delMeasureDataHandler handles the reply. MeasureData must be non-null, which onClickHistory
     * checks.
     */
    private void delMeasureData() {
        if (getHandle("delmeasuredata") == null)
            pushHandle("delmeasuredata", getHandle());
        Packet pkt = Packet.clone("CmdMeasureDel", getHandle("delmeasuredata"), delMeasureDataHandler);
        if (pkt != null) {
            sData = new Bundle();
            sData.putInt("time", MeasureData.time);
            sData.putInt("fm_id", MeasureData.fm_id);
            sData.putInt("md_id", MeasureData.md_id);
            sData.putSerializable("Parameter", MeasureData.parameter);
            if (pkt.makeSendBuffer(sData) != 0) {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            } else
                rsThread.add(pkt);
        }
    }


    /**
     * HTTP GET for the auth key, identified by devicesn and fm_id. Unlike getMeasureData, the
     * result of makeSendBuffer is not checked before sending.
     */
    private void getAuthKey() {
        HttpPacket pkt = HttpPacket.clone(this, "BelterUserAuth", getAuthKeyHandler);
        if (pkt != null) {
            sData = new Bundle();
            sData.putLong("devicesn", devicesn);
            sData.putInt("fm_id", fm_id);
            pkt.makeSendBuffer(sData);
            pkt.SendRequest("GET");
        }
    }

    /**
     * Requests the score and advice for one record, with getSuggestionHandler handling the reply.
     * The MeasureData parameter hides the field and holds only the parameter list.
     */
    private void getSuggestion(int md_id, ArrayList<DsProtocol.BelterMeasureParameter> MeasureData) {
        if (Belter_SecurityKey == null) {
            AlertToast.showAlert(this, getString(R.string.err_security_key));
        } else {
            HttpPacket pkt = HttpPacket.clone(this, "BelterGetSuggestion", getSuggestionHandler);
            if (pkt != null) {
                sData = new Bundle();
                sData.putString("authkey", Belter_SecurityKey);
                sData.putInt("md_id", md_id);
                sData.putSerializable("data", MeasureData);
                sData.putFloat("weight", weight);
                pkt.makeSendBuffer(sData);
                pkt.SendRequest("GET");
            }
        }
    }

    /**
     * Uploads a weight reading, asking for a verdict but no advice, with UploadWeightDataHandler
     * handling the reply. The parameters hide the weight, height and time fields, and time here is
     * in milliseconds.
     */
    private void UploadWeightData(float weight, int height, long time) {
        if (Belter_SecurityKey == null) {
            AlertToast.showAlert(this, getString(R.string.err_security_key));
        } else {
            HttpPacket pkt = HttpPacket.clone(this, "BelterUploadWeightData", UploadWeightDataHandler);
            if (pkt != null) {
                sData = new Bundle();
                sData.putString("authkey", Belter_SecurityKey);
                sData.putFloat("weight", weight);
                // The int height is sent as a float, so 170 goes out as 170.0.
                sData.putFloat("height", height);
                sData.putLong("time", time);
                sData.putBoolean("showresult", true);
                sData.putBoolean("showadvice", false);
                pkt.makeSendBuffer(sData);
                pkt.SendRequest("GET");
            }
        }
    }

    /**
     * Uploads systolic, diastolic and pulse values with a millisecond timestamp, and
     * UploadBloodPressureDataHandler receives the verdict.
     */
    private void UploadBloodPressureData(int systole, int diastole, int heartbeat, long time) {
        if (Belter_SecurityKey == null) {
            AlertToast.showAlert(this, getString(R.string.err_security_key));
        } else {
            HttpPacket pkt = HttpPacket.clone(this, "BelterUploadBloodPressureData", UploadBloodPressureDataHandler);
            if (pkt != null) {
                sData = new Bundle();
                sData.putString("authkey", Belter_SecurityKey);
                sData.putInt("systolic", systole);
                sData.putInt("diastolic", diastole);
                sData.putInt("pulse", heartbeat);
                sData.putLong("time", time);
                sData.putBoolean("showresult", true);
                sData.putBoolean("showadvice", false);
                pkt.makeSendBuffer(sData);
                pkt.SendRequest("GET");
            }
        }
    }

    /**
     * Uploads fat and water percentages, muscle as a percentage of body weight and a whole-number
     * visceral fat value. UploadBodyCompositionDataHandler receives the verdicts and ranges.
     */
    private void UploadBodyCompositionData(float adiposerate, float moisture, float muscle, int visceralfat, long time) {
        if (Belter_SecurityKey == null) {
            AlertToast.showAlert(this, getString(R.string.err_security_key));
        } else {
            HttpPacket pkt = HttpPacket.clone(this, "BelterUploadBodyCompositionData", UploadBodyCompositionDataHandler);
            if (pkt != null) {
                sData = new Bundle();
                sData.putString("authkey", Belter_SecurityKey);
                sData.putFloat("adiposerate", adiposerate);
                sData.putFloat("moisture", moisture);
                sData.putFloat("muscle", muscle);
                sData.putInt("visceralfat", visceralfat);
                sData.putLong("time", time);
                sData.putBoolean("showresult", true);
                sData.putBoolean("showadvice", false);
                pkt.makeSendBuffer(sData);
                pkt.SendRequest("GET");
            }
        }
    }

    /**
     * Adapter backed directly by pageViews, so the pages it serves always come from that list. A
     * changed page count needs a new adapter, which RefreshViewPager provides.
     */
    private class GuidePageAdapter extends PagerAdapter { 
        // 获得当前界面数      
        @Override
        public int getCount() {       
              
            return pageViews.size();       
        }   
           
        // 判断是否由对象生成界面      
        @Override      
        public boolean isViewFromObject(View arg0, Object arg1) {          
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return (arg0 == arg1);       
        }   
           
        @Override      
        public int getItemPosition(Object object) {       
              
            return super.getItemPosition(object);      
        }   
        /**
         * Removes the view at the given position, the same list entry that instantiateItem added.
         */
        @Override   
        public void destroyItem(View arg0, int arg1, Object arg2) {       
            ((ViewPager) arg0).removeView(pageViews.get(arg1));      
        }   
      
        @Override      
        public Object instantiateItem(View arg0, int arg1){       
            ((ViewPager)arg0).addView(pageViews.get(arg1));       
            return pageViews.get(arg1);       
        }  
         
        @Override      
        public void restoreState(Parcelable arg0, ClassLoader arg1) {        
              
        }   
     
        /**
         * Returning null saves no pager state, so page views are not restored from saved state.
         */
        @Override      
        public Parcelable saveState() {        
              
            return null;       
        }   
           
         @Override      
        public void startUpdate(View arg0) {        
              
        }   
    
        @Override      
        public void finishUpdate(View arg0) {        
              
        }       
    }  
     
    /**    
     * 指引页面更改事件监听器    
     *      
     */    
    private class GuidePageChangeListener implements ViewPager.OnPageChangeListener{   
           
        @Override      
        public void onPageScrollStateChanged(int arg0) {      
              
        }      
     
        @Override      
        public void onPageScrolled(int arg0, float arg1, int arg2) {       
              
        }   
     
        /**
         * Marks the dot at the selected position as focused and resets every other dot. This
         * relies on imageViews having one entry per page.
         */
        @Override      
        public void onPageSelected(int arg0) { 
            for(int i=0;i<imageViews.length;i++){   
                imageViews[arg0].setBackgroundResource(R.drawable.page_indicator_focused);   
                   
                if(arg0!=i){   
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator);              
                }   
            }    
        }         
    } 

    /**
     * One row of the results page: label, value, unit, verdict or range, and the parameter type
     * code it was filled with.
     */
    public final class ViewHolder {
        TextView title;
        TextView data;
        TextView unit;
        TextView result;
        /**
         * Type code 28, 20, 21, 22, 27, 29, 30 or 31, which the result handlers match rows
         * against. Clearing the row texts leaves id as it was; only the next fill of the same row
         * sets it again.
         */
        int id;
    }
}
