package com.smarthome;

/*
 * This file is an excerpt of the generated resource class R, which holds the resource identifier
 * constants used by the app. aapt generates the class that is built; res/values/public.xml keeps these values.
 */
public final class R {
    public static final class drawable {
        public static final int remoter_mute1=0x7f02018f;

		public static final int remoter_mute2=0x7f020190;

		public static final int remoter_mute_selector=0x7f020191;

		public static final int remoter_power=0x7f020192;

		public static final int remoter_power2=0x7f020193;

		public static final int remoter_power_selector=0x7f020194;

		public static final int remoter_power_selector2=0x7f020195;

		public static final int remoter_set_selector=0x7f020196;

		public static final int remoter_tv_bg=0x7f020197;

		public static final int remoter_tv_menu_bg=0x7f020198;

		public static final int remoter_tv_set=0x7f020199;

		public static final int remoter_tv_set2=0x7f02019a;

		public static final int remoter_tvbox_back_selector=0x7f02019b;

		public static final int remoter_tvbox_down_selector=0x7f02019c;

		public static final int remoter_tvbox_left_selector=0x7f02019d;

		public static final int remoter_tvbox_menu_selector=0x7f02019e;

		public static final int remoter_tvbox_mute_selector=0x7f02019f;

		public static final int remoter_tvbox_next_selector=0x7f0201a0;

		public static final int remoter_tvbox_ok_selector=0x7f0201a1;

		public static final int remoter_tvbox_power_selector=0x7f0201a2;

		public static final int remoter_tvbox_pre_selector=0x7f0201a3;

		public static final int remoter_tvbox_right_selector=0x7f0201a4;

		public static final int remoter_tvbox_up_selector=0x7f0201a5;

		public static final int remoter_tvbox_volm_selector=0x7f0201a6;

		public static final int remoter_tvbox_volp_selector=0x7f0201a7;

		public static final int remoter_tvmenu_selector=0x7f0201a8;

		public static final int remoter_volumedown_selector=0x7f0201a9;

		public static final int remoter_volumeup_selector=0x7f0201aa;

		public static final int safe_log_num=0x7f0201ab;

		public static final int safe_push_bk=0x7f0201ac;

		public static final int safe_set=0x7f0201ad;

		public static final int safe_sms_bk=0x7f0201ae;

		public static final int save_gray=0x7f0201af;

		public static final int scence_code_delay5=0x7f0201b0;

		public static final int scence_code_delaybefore=0x7f0201b1;

		public static final int scence_gohome=0x7f0201b2;

		public static final int scence_img=0x7f0201b3;

		public static final int scence_leave=0x7f0201b4;

		public static final int scence_switch_off=0x7f0201b5;

		public static final int scence_switch_on=0x7f0201b6;

		public static final int scroller_left=0x7f0201b7;

		public static final int scroller_right=0x7f0201b8;

		public static final int select_contacts_add_from_contact_btn=0x7f0201b9;

		public static final int select_contacts_input_bg=0x7f0201ba;

		public static final int select_contacts_input_bg2=0x7f0201bb;

		public static final int select_contacts_input_btn_selector=0x7f0201bc;

		public static final int select_contacts_input_delete_nor=0x7f0201bd;

		public static final int select_contacts_input_delete_sel=0x7f0201be;

		public static final int select_contacts_input_delete_selector=0x7f0201bf;

		public static final int select_contacts_input_dial_pressed_up=0x7f0201c0;

		public static final int select_contacts_input_dialj_nor=0x7f0201c1;

		public static final int select_contacts_input_dialj_sel=0x7f0201c2;

		public static final int select_contacts_input_dialj_selector=0x7f0201c3;

		public static final int select_contacts_input_dialx_nor=0x7f0201c4;

		public static final int select_contacts_input_dialx_sel=0x7f0201c5;

		public static final int select_contacts_input_dialx_selector=0x7f0201c6;

		public static final int select_contacts_input_nor=0x7f0201c7;

		public static final int select_contacts_input_num0_nor=0x7f0201c8;

		public static final int select_contacts_input_num0_sel=0x7f0201c9;

		public static final int select_contacts_input_num0_selector=0x7f0201ca;

		public static final int select_contacts_input_num1_nor=0x7f0201cb;

		public static final int select_contacts_input_num1_sel=0x7f0201cc;

		public static final int select_contacts_input_num1_selector=0x7f0201cd;

		public static final int select_contacts_input_num2_nor=0x7f0201ce;

		public static final int select_contacts_input_num2_sel=0x7f0201cf;

		public static final int select_contacts_input_num2_selector=0x7f0201d0;

		public static final int select_contacts_input_num3_nor=0x7f0201d1;

		public static final int select_contacts_input_num3_sel=0x7f0201d2;

		public static final int select_contacts_input_num3_selector=0x7f0201d3;

		public static final int select_contacts_input_num4_nor=0x7f0201d4;

		public static final int select_contacts_input_num4_sel=0x7f0201d5;

		public static final int select_contacts_input_num4_selector=0x7f0201d6;

		public static final int select_contacts_input_num5_nor=0x7f0201d7;

		public static final int select_contacts_input_num5_sel=0x7f0201d8;

		public static final int select_contacts_input_num5_selector=0x7f0201d9;

		public static final int select_contacts_input_num6_nor=0x7f0201da;

		public static final int select_contacts_input_num6_sel=0x7f0201db;

		public static final int select_contacts_input_num6_selector=0x7f0201dc;

		public static final int select_contacts_input_num7_nor=0x7f0201dd;

		public static final int select_contacts_input_num7_sel=0x7f0201de;

		public static final int select_contacts_input_num7_selector=0x7f0201df;

		public static final int select_contacts_input_num8_nor=0x7f0201e0;

		public static final int select_contacts_input_num8_sel=0x7f0201e1;

		public static final int select_contacts_input_num8_selector=0x7f0201e2;

		public static final int select_contacts_input_num9_nor=0x7f0201e3;

		public static final int select_contacts_input_num9_sel=0x7f0201e4;

		public static final int select_contacts_input_num9_selector=0x7f0201e5;

		public static final int select_contacts_input_sel=0x7f0201e6;

		public static final int select_contacts_t9_item_selector=0x7f0201e7;

		public static final int select_contactsbottom_bg=0x7f0201e8;

		public static final int sound1=0x7f0201e9;

		public static final int sound2=0x7f0201ea;

		public static final int splash=0x7f0201eb;

		public static final int switch_board=0x7f0201ec;

		public static final int switch_off=0x7f0201ed;

		public static final int switch_on=0x7f0201ee;

		public static final int switch_selector=0x7f0201ef;

		public static final int tabwidget_btn_bg=0x7f0201f0;

		public static final int time_recording=0x7f0201f1;

		public static final int title_bar=0x7f0201f2;

		public static final int title_bg=0x7f0201f3;

		public static final int title_btn_back=0x7f0201f4;

		public static final int title_btn_save=0x7f0201f5;

		public static final int title_btn_share=0x7f0201f6;

		public static final int title_divide_line=0x7f0201f7;

		public static final int title_tab_bg=0x7f0201f8;

		public static final int tool_bar=0x7f0201f9;

		public static final int tool_bar_btn=0x7f0201fa;

		public static final int tool_bar_btn2=0x7f0201fb;

		public static final int tool_bar_selector=0x7f0201fc;

		public static final int tool_camera_application=0x7f0201fd;

		public static final int tool_camera_capture=0x7f0201fe;

		public static final int tool_camera_cloud=0x7f0201ff;

		public static final int tool_camera_quality=0x7f020200;

		public static final int tool_camera_voice=0x7f020201;

		public static final int tool_icon_category_nor=0x7f020202;

		public static final int tool_icon_category_sel=0x7f020203;

		public static final int tool_icon_collect_nor=0x7f020204;

		public static final int tool_icon_collect_press_nor=0x7f020205;

		public static final int tool_icon_device_nor=0x7f020206;

		public static final int tool_icon_device_sel=0x7f020207;

		public static final int tool_icon_home=0x7f020208;

		public static final int tool_icon_home2=0x7f020209;

		public static final int tool_icon_more_nor=0x7f02020a;

		public static final int tool_icon_more_sel=0x7f02020b;

		public static final int tool_icon_scene_nor=0x7f02020c;

		public static final int tool_icon_scene_sel=0x7f02020d;

		public static final int tool_icon_security_nor=0x7f02020e;

		public static final int tool_icon_security_sel=0x7f02020f;

		public static final int trigger__infr=0x7f020210;

		public static final int trigger_coal=0x7f020211;

		public static final int trigger_curtain=0x7f020212;

		public static final int trigger_curtain_wifi=0x7f020213;

		public static final int trigger_curtain_wifi_diy=0x7f020214;

		public static final int trigger_curtain_wifi_diy_code=0x7f020215;

		public static final int trigger_plug=0x7f020216;

		public static final int trigger_smoke=0x7f020217;

		public static final int trigger_switch=0x7f020218;

		public static final int tv_board=0x7f020219;

		public static final int tv_board_big=0x7f02021a;

		public static final int tvbox=0x7f02021b;

		public static final int tvbox_back=0x7f02021c;

		public static final int tvbox_back1=0x7f02021d;

		public static final int tvbox_back2=0x7f02021e;

		public static final int tvbox_bk1=0x7f02021f;

		public static final int tvbox_board=0x7f020220;

		public static final int tvbox_board_big=0x7f020221;

		public static final int tvbox_chand=0x7f020222;

		public static final int tvbox_chanup=0x7f020223;

		public static final int tvbox_down=0x7f020224;

		public static final int tvbox_down1=0x7f020225;

		public static final int tvbox_down2=0x7f020226;

		public static final int tvbox_left=0x7f020227;

		public static final int tvbox_left1=0x7f020228;

		public static final int tvbox_left2=0x7f020229;

		public static final int tvbox_menu=0x7f02022a;

		public static final int tvbox_menu1=0x7f02022b;

		public static final int tvbox_menu2=0x7f02022c;

		public static final int tvbox_mute=0x7f02022d;

		public static final int tvbox_mute1=0x7f02022e;

		public static final int tvbox_mute2=0x7f02022f;

		public static final int tvbox_next1=0x7f020230;

		public static final int tvbox_next2=0x7f020231;

		public static final int tvbox_ok=0x7f020232;

		public static final int tvbox_ok1=0x7f020233;

		public static final int tvbox_ok2=0x7f020234;

		public static final int tvbox_power=0x7f020235;

		public static final int tvbox_power1=0x7f020236;

		public static final int tvbox_power2=0x7f020237;

		public static final int tvbox_pre1=0x7f020238;

		public static final int tvbox_pre2=0x7f020239;

		public static final int tvbox_right=0x7f02023a;

		public static final int tvbox_right1=0x7f02023b;

		public static final int tvbox_right2=0x7f02023c;

		public static final int tvbox_up=0x7f02023d;

		public static final int tvbox_up1=0x7f02023e;

		public static final int tvbox_up2=0x7f02023f;

		public static final int tvbox_volm=0x7f020240;

		public static final int tvbox_volm1=0x7f020241;

		public static final int tvbox_volm2=0x7f020242;

		public static final int tvbox_volp=0x7f020243;

		public static final int tvbox_volp1=0x7f020244;

		public static final int tvbox_volp2=0x7f020245;

		public static final int user=0x7f020246;

		public static final int user_deactivate=0x7f020247;

		public static final int user_modifyname=0x7f020248;

		public static final int user_modifypwd=0x7f020249;

		public static final int video_cloud_selector=0x7f02024a;

		public static final int voice_rcd_blue=0x7f02024b;

		public static final int voice_rcd_hint=0x7f02024c;

		public static final int voice_rcd_red=0x7f02024d;

		public static final int volume1=0x7f02024e;

		public static final int volume1_clicked=0x7f02024f;

		public static final int volume2=0x7f020250;

		public static final int volume2_clicked=0x7f020251;

		public static final int welcome=0x7f020252;

		public static final int wheel_bg=0x7f020253;

		public static final int wheel_val=0x7f020254;

		public static final int wifi_diy=0x7f020255;

		public static final int wifi_diy_big=0x7f020256;

		public static final int zone=0x7f020257;

		public static final int zone2=0x7f020258;
    }
    public static final class id {
        public static final int Button_contacts_delete=0x7f07020b;
        public static final int Button_contacts_edit=0x7f07020c;
        public static final int Button_history_measure=0x7f070022;
        public static final int Button_main_menu_login=0x7f07014d;
        public static final int Button_main_menu_share=0x7f07014f;
        public static final int Button_mute=0x7f070455;
        public static final int Button_pop_horizontalimage_back=0x7f07038c;
        public static final int Button_pop_horizontalimage_close=0x7f07038b;
        public static final int Button_select_contacts_delete=0x7f07040d;
        public static final int Button_select_contacts_dial_Num0=0x7f070418;
        public static final int Button_select_contacts_dial_Num1=0x7f07040e;
        public static final int Button_select_contacts_dial_Num2=0x7f07040f;
        public static final int Button_select_contacts_dial_Num3=0x7f070410;
        public static final int Button_select_contacts_dial_Num4=0x7f070411;
        public static final int Button_select_contacts_dial_Num5=0x7f070412;
        public static final int Button_select_contacts_dial_Num6=0x7f070413;
        public static final int Button_select_contacts_dial_Num7=0x7f070414;
        public static final int Button_select_contacts_dial_Num8=0x7f070415;
        public static final int Button_select_contacts_dial_Num9=0x7f070416;
        public static final int Button_select_contacts_dial_hash=0x7f070419;
        public static final int Button_select_contacts_dial_star=0x7f070417;
        public static final int Button_select_contacts_keyboard_show=0x7f07041a;
        public static final int Button_select_contacts_phone=0x7f07040c;
        public static final int FrameLayout_tab_category=0x7f0702a9;
        public static final int FrameLayout_tab_device=0x7f0702a5;
        public static final int FrameLayout_tab_more=0x7f0702b6;
        public static final int FrameLayout_tab_safe=0x7f0702b1;
        public static final int FrameLayout_tab_scene=0x7f0702ae;
        public static final int GridView_air_diy=0x7f0703d8;
        public static final int GridView_controlDIY_list=0x7f070331;
        public static final int GridView_control_diy=0x7f070089;
        public static final int GridView_controllight_diy=0x7f07009a;
        public static final int GridView_controllight_ways=0x7f070099;
        public static final int GridView_learnlight_diy=0x7f070197;
        public static final int GridView_page_key_list=0x7f0702ce;
        public static final int GridView_pagestyle_list=0x7f0702ff;
        public static final int GridView_tv_diy=0x7f0703ec;
        public static final int HorizontialListView_choosekey=0x7f0702cf;
        public static final int HorizontialListView_pop_horizontalimage=0x7f070391;
        public static final int ImageButton_pagestyle_tab1=0x7f070304;
        public static final int ImageButton_pagestyle_tab2=0x7f070307;
        public static final int ImageButton_pagestyle_tab3=0x7f07030a;
        public static final int ImageButton_pagestyle_tab4=0x7f07030d;
        public static final int ImageView_icon=0x7f0701dc;
        public static final int ImageView_item2_measure=0x7f070187;
        public static final int ImageView_main_menu_logo=0x7f07014c;
        public static final int ImageView_measure_health=0x7f070185;
        public static final int ImageView_pagestyle_line=0x7f070301;
        public static final int ImageView_tab_category=0x7f0702aa;
        public static final int ImageView_tab_device=0x7f0702a6;
        public static final int ImageView_tab_more=0x7f0702b7;
        public static final int ImageView_tab_safe=0x7f0702b2;
        public static final int ImageView_tab_scene=0x7f0702af;
        public static final int ImageView_voice=0x7f070460;
        public static final int Imageview_loading=0x7f07026a;
        public static final int LinearLayout_firstpage_topbar=0x7f070139;
        public static final int LinearLayout_list_deviceOperate=0x7f070210;
        public static final int LinearLayout_list_latelyrecord=0x7f0700e0;
        public static final int LinearLayout_list_plug=0x7f070229;
        public static final int LinearLayout_list_safelog=0x7f07024c;
        public static final int LinearLayout_list_sence_task=0x7f070257;
        public static final int LinearLayout_list_style2=0x7f070208;
        public static final int LinearLayout_list_style8=0x7f0701ec;
        public static final int LinearLayout_list_videolist=0x7f070262;
        public static final int LinearLayout_plug=0x7f070368;
        public static final int LinearLayout_remoter_air_left=0x7f0703d0;
        public static final int LinearLayout_remoter_air_leftmode=0x7f0703b6;
        public static final int LinearLayout_remoter_air_mode=0x7f0703c6;
        public static final int LinearLayout_remoter_air_power=0x7f0703c3;
        public static final int LinearLayout_remoter_air_right=0x7f0703d4;
        public static final int LinearLayout_remoter_air_rightmode=0x7f0703be;
        public static final int LinearLayout_remoter_air_wind=0x7f0703c9;
        public static final int LinearLayout_remoter_air_wind2=0x7f0703cc;
        public static final int LinearLayout_select_contacts_dial=0x7f07040b;
        public static final int LinearLayout_select_contacts_keyboard_tool=0x7f07040a;
        public static final int LinearLayout_select_contacts_t9_list_item=0x7f07041b;
        public static final int LinearLayout_share_device_name=0x7f070437;
        public static final int LinearLayout_tab_category=0x7f0702ac;
        public static final int LinearLayout_tab_safe=0x7f0702b4;
        public static final int Linear_layout_city_list=0x7f070222;
        public static final int ListView_select_contacts_list=0x7f070409;
        public static final int MyLetterListView01=0x7f0702d9;
        public static final int ProgressBar_irmatch=0x7f07015f;
        public static final int RadioGroup_framerate=0x7f0702eb;
        public static final int RadioGroup_lighttype_choose=0x7f0701ce;
        public static final int RadioGroup_login_language=0x7f07027f;
        public static final int RelativeLayout_Item=0x7f070462;
        public static final int RelativeLayout_about=0x7f07000c;
        public static final int RelativeLayout_add_fm=0x7f070054;
        public static final int RelativeLayout_adddevice=0x7f070011;
        public static final int RelativeLayout_adddevice_body=0x7f070017;
        public static final int RelativeLayout_adddevice_content=0x7f070016;
        public static final int RelativeLayout_adddevice_title=0x7f070012;
        public static final int RelativeLayout_addsence_title=0x7f07041f;
        public static final int RelativeLayout_air_close=0x7f0703b5;
        public static final int RelativeLayout_air_modecode=0x7f0703b7;
        public static final int RelativeLayout_air_modewarm=0x7f0703b8;
        public static final int RelativeLayout_air_open=0x7f0703b4;
        public static final int RelativeLayout_air_temminus=0x7f0703c0;
        public static final int RelativeLayout_air_templus=0x7f0703bf;
        public static final int RelativeLayout_air_usual=0x7f0703c2;
        public static final int RelativeLayout_belter_fm_monthSet=0x7f070046;
        public static final int RelativeLayout_belter_fm_yearSet=0x7f070043;
        public static final int RelativeLayout_beltermemberinfo_content_born_date_check=0x7f070042;
        public static final int RelativeLayout_beltermemberinfo_content_height=0x7f07004b;
        public static final int RelativeLayout_beltermemberinfo_content_name=0x7f070039;
        public static final int RelativeLayout_beltermemberinfo_content_sex_check=0x7f07003d;
        public static final int RelativeLayout_beltermemberinfo_content_weight=0x7f070050;
        public static final int RelativeLayout_beltermemberinfo_page=0x7f070031;
        public static final int RelativeLayout_beltermemberinfo_title=0x7f070032;
        public static final int RelativeLayout_btns=0x7f0701b6;
        public static final int RelativeLayout_camera_page=0x7f07044f;
        public static final int RelativeLayout_change_passwd=0x7f07005a;
        public static final int RelativeLayout_choosed_key=0x7f070067;
        public static final int RelativeLayout_controlDIY=0x7f07032b;
        public static final int RelativeLayout_controlDIY_middle=0x7f070330;
        public static final int RelativeLayout_controlDIY_title=0x7f07032c;
        public static final int RelativeLayout_controller_diy=0x7f070083;
        public static final int RelativeLayout_controller_diy_show=0x7f070088;
        public static final int RelativeLayout_controller_diy_title=0x7f070084;
        public static final int RelativeLayout_controllerlight=0x7f07008b;
        public static final int RelativeLayout_controllerlight_all_switch=0x7f070091;
        public static final int RelativeLayout_controllerlight_show=0x7f070090;
        public static final int RelativeLayout_controllerlight_title=0x7f07008c;
        public static final int RelativeLayout_curtain=0x7f070075;
        public static final int RelativeLayout_curtain_close=0x7f070081;
        public static final int RelativeLayout_curtain_open=0x7f07007d;
        public static final int RelativeLayout_curtain_show=0x7f07007a;
        public static final int RelativeLayout_curtain_stop=0x7f07007f;
        public static final int RelativeLayout_curtain_title=0x7f070076;
        public static final int RelativeLayout_device_edit_page=0x7f07009e;
        public static final int RelativeLayout_deviceac_action=0x7f0702dd;
        public static final int RelativeLayout_deviceac_title=0x7f0702da;
        public static final int RelativeLayout_deviceedit_function=0x7f0700a6;
        public static final int RelativeLayout_deviceedit_nickname=0x7f0700a9;
        public static final int RelativeLayout_deviceedit_status=0x7f0700ac;
        public static final int RelativeLayout_deviceedit_title=0x7f0700a3;
        public static final int RelativeLayout_diybtn=0x7f0700bf;
        public static final int RelativeLayout_diybtn_blue=0x7f0700bd;
        public static final int RelativeLayout_edit_device_change_nickname=0x7f0700b7;
        public static final int RelativeLayout_edit_device_change_passwd=0x7f0700ba;
        public static final int RelativeLayout_edit_module_change_nickname=0x7f0702a3;
        public static final int RelativeLayout_edu=0x7f0700c1;
        public static final int RelativeLayout_edu_list=0x7f0700ca;
        public static final int RelativeLayout_edu_title=0x7f0700c2;
        public static final int RelativeLayout_electric=0x7f070358;
        public static final int RelativeLayout_feedback_contentarea=0x7f07012b;
        public static final int RelativeLayout_feedback_savearea=0x7f070134;
        public static final int RelativeLayout_feedback_telarea=0x7f070131;
        public static final int RelativeLayout_feedback_title=0x7f070122;
        public static final int RelativeLayout_feedback_type=0x7f070128;
        public static final int RelativeLayout_feedback_typearea=0x7f070126;
        public static final int RelativeLayout_feedback_userarea=0x7f07012e;
        public static final int RelativeLayout_firstpage=0x7f070136;
        public static final int RelativeLayout_firstpage_title=0x7f070137;
        public static final int RelativeLayout_fmlist_style=0x7f070201;
        public static final int RelativeLayout_frame_set=0x7f0702e8;
        public static final int RelativeLayout_framerate_main=0x7f0702e6;
        public static final int RelativeLayout_inteligent_center_page=0x7f070441;
        public static final int RelativeLayout_irmatch=0x7f070153;
        public static final int RelativeLayout_irmatch_body=0x7f070159;
        public static final int RelativeLayout_irmatch_content=0x7f070158;
        public static final int RelativeLayout_irmatch_title=0x7f070154;
        public static final int RelativeLayout_item1_measure=0x7f070161;
        public static final int RelativeLayout_item1_measure_Row1=0x7f070167;
        public static final int RelativeLayout_item1_measure_Row2=0x7f07016c;
        public static final int RelativeLayout_item1_measure_Row3=0x7f070171;
        public static final int RelativeLayout_item1_measure_Row4=0x7f070176;
        public static final int RelativeLayout_item1_measure_Row5=0x7f07017b;
        public static final int RelativeLayout_item1_measure_Row6=0x7f070181;
        public static final int RelativeLayout_item2_measure=0x7f070186;
        public static final int RelativeLayout_learnguide1_title=0x7f0701c6;
        public static final int RelativeLayout_learnlight=0x7f07018a;
        public static final int RelativeLayout_learnlight0=0x7f070190;
        public static final int RelativeLayout_learnlight_show=0x7f07018f;
        public static final int RelativeLayout_learnlight_title=0x7f07018b;
        public static final int RelativeLayout_lighttype_choose=0x7f0701cc;
        public static final int RelativeLayout_lighttype_choose1=0x7f0701cf;
        public static final int RelativeLayout_list_about=0x7f0701da;
        public static final int RelativeLayout_list_contacts=0x7f07020a;
        public static final int RelativeLayout_list_contacts_title=0x7f07020d;
        public static final int RelativeLayout_list_deviceOperate=0x7f070211;
        public static final int RelativeLayout_list_gatewayinfo_content=0x7f07021b;
        public static final int RelativeLayout_list_latelyrecord=0x7f0700e1;
        public static final int RelativeLayout_list_plug=0x7f07022a;
        public static final int text_edu_title = 0x7f0700c4;
        public static final int text_feedback_content = 0x7f07012c;
        public static final int text_feedback_save = 0x7f070125;
        public static final int text_feedback_tel = 0x7f070132;
        public static final int text_feedback_title = 0x7f070124;
        public static final int text_feedback_user = 0x7f07012f;
        public static final int text_frame = 0x7f0702e7;
        public static final int text_frame_set = 0x7f0702e9;
        public static final int text_height = 0x7f07004a;
        public static final int text_irmatch_title = 0x7f070157;
        public static final int text_item1_measure_Row1_content = 0x7f070168;
        public static final int text_item1_measure_Row1_result = 0x7f07016a;
        public static final int text_item1_measure_Row1_title = 0x7f070166;
        public static final int text_item1_measure_Row1_unit = 0x7f070169;
        public static final int text_item1_measure_Row2_content = 0x7f07016d;
        public static final int text_item1_measure_Row2_result = 0x7f07016f;
        public static final int text_item1_measure_Row2_title = 0x7f07016b;
        public static final int text_item1_measure_Row2_unit = 0x7f07016e;
        public static final int text_item1_measure_Row3_content = 0x7f070172;
        public static final int text_item1_measure_Row3_result = 0x7f070174;
        public static final int text_item1_measure_Row3_title = 0x7f070170;
        public static final int text_item1_measure_Row3_unit = 0x7f070173;
        public static final int text_item1_measure_Row4_content = 0x7f070177;
        public static final int text_item1_measure_Row4_result = 0x7f070179;
        public static final int text_item1_measure_Row4_title = 0x7f070175;
        public static final int text_item1_measure_Row4_unit = 0x7f070178;
        public static final int text_item1_measure_Row5_content = 0x7f07017c;
        public static final int text_item1_measure_Row5_result = 0x7f07017e;
        public static final int text_item1_measure_Row5_title = 0x7f07017a;
        public static final int text_item1_measure_Row5_unit = 0x7f07017d;
        public static final int text_item1_measure_Row6_content = 0x7f070182;
        public static final int text_item1_measure_Row6_result = 0x7f070184;
        public static final int text_item1_measure_Row6_title = 0x7f070180;
        public static final int text_item1_measure_Row6_unit = 0x7f070183;
        public static final int text_item1_measure_result = 0x7f070163;
        public static final int text_item1_measure_title = 0x7f070162;
        public static final int text_item2_measure_content = 0x7f070189;
        public static final int text_item2_measure_title = 0x7f070188;
        public static final int text_learnguide1_title = 0x7f0701c8;
        public static final int text_learnlight0_title = 0x7f070191;
        public static final int text_learnlight_title = 0x7f07018d;
        public static final int text_lighttype_choose = 0x7f0701cd;
        public static final int text_login_help_title = 0x7f07028a;
        public static final int text_master_switch = 0x7f07047e;
        public static final int text_menustyle_num = 0x7f07029b;
        public static final int text_module_name = 0x7f0702a2;
        public static final int text_module_name_title = 0x7f0702a1;
        public static final int text_month = 0x7f070047;
        public static final int text_month_IU = 0x7f070048;
        public static final int text_msg_content = 0x7f070341;
        public static final int text_name = 0x7f070038;
        public static final int text_name_desp = 0x7f07028d;
        public static final int text_netset_save = 0x7f0700ea;
        public static final int text_netset_title = 0x7f0700e9;
        public static final int text_new_passwd = 0x7f070061;
        public static final int text_next_measure = 0x7f07001e;
        public static final int text_next_measure_page = 0x7f070026;
        public static final int text_next_timer = 0x7f070356;
        public static final int text_next_timer_desp = 0x7f070357;
        public static final int text_old_passwd = 0x7f07005e;
        public static final int text_pagearea_title = 0x7f0702c2;
        public static final int text_pagesence_title = 0x7f0702bc;
        public static final int text_pagestyle2list_title = 0x7f070314;
        public static final int text_pagestyle3_title = 0x7f07006e;
        public static final int text_pagestyle3list_title = 0x7f07031c;
        public static final int text_pagestyleContacts_title = 0x7f070346;
        public static final int text_pagestylesafe_title = 0x7f0702d3;
        public static final int text_pagestylesafe_total = 0x7f07033b;
        public static final int text_plug_switch = 0x7f070351;
        public static final int text_plug_switchDesp = 0x7f070352;
        public static final int text_plug_title = 0x7f07034d;
        public static final int text_plugtimer_title = 0x7f07036c;
        public static final int text_pwd = 0x7f070291;
        public static final int text_pwd_desp = 0x7f070292;
        public static final int text_quality = 0x7f070458;
        public static final int text_rate = 0x7f0702ea;
        public static final int text_remoterAir_title = 0x7f0703a8;
        public static final int text_remoterTv_title = 0x7f0703dc;
        public static final int text_remoterTvbox_title = 0x7f0703f0;
        public static final int text_safelog_num = 0x7f070250;
        public static final int text_safepage_alert = 0x7f070336;
        public static final int text_safepage_messageswitch = 0x7f070338;
        public static final int text_safepush_down = 0x7f070246;
        public static final int text_safepush_last = 0x7f070245;
        public static final int text_safepush_name = 0x7f070243;
        public static final int text_safepush_online = 0x7f070244;
        public static final int text_safepush_sms = 0x7f070248;
        public static final int text_safepush_start = 0x7f07024a;
        public static final int text_secnce_more = 0x7f070261;
        public static final int text_select_contacts_t9_list_item_name = 0x7f07041c;
        public static final int text_select_contacts_t9_list_item_number = 0x7f07041e;
        public static final int text_select_contacts_t9_list_item_pinyin = 0x7f07041d;
        public static final int text_select_contacts_title = 0x7f070408;
        public static final int text_sex = 0x7f07003c;
        public static final int text_share_device_desc = 0x7f070438;
        public static final int text_share_device_title = 0x7f070426;
        public static final int text_show_lightclose0 = 0x7f070097;
        public static final int text_show_lightopen0 = 0x7f070094;
        public static final int text_speed = 0x7f070456;
        public static final int text_start_timerlist = 0x7f070380;
        public static final int text_step1_desp = 0x7f0701a3;
        public static final int text_step2_title = 0x7f0701a6;
        public static final int text_step3_title = 0x7f0701ac;
        public static final int text_step_title = 0x7f070198;
        public static final int text_suggest = 0x7f07028e;
        public static final int text_suggest_desp = 0x7f07028f;
        public static final int text_task_exist = 0x7f070326;
        public static final int text_task_set = 0x7f070329;
        public static final int text_tasklist_title = 0x7f070323;
        public static final int text_tempnet_save = 0x7f07010e;
        public static final int text_tempnet_title = 0x7f07010d;
        public static final int text_temporary_internet_switch_desp = 0x7f070112;
        public static final int text_temporary_internet_switch_title = 0x7f070111;
        public static final int text_temporary_internet_time_remind = 0x7f070115;
        public static final int text_time_timerlist = 0x7f070381;
        public static final int text_timer_desp1 = 0x7f070371;
        public static final int text_timer_desp2 = 0x7f070375;
        public static final int text_timer_desp3 = 0x7f070379;
        public static final int text_timer_desp4 = 0x7f07037d;
        public static final int text_timer_list_days = 0x7f070383;
        public static final int text_timer_list_desp = 0x7f07037f;
        public static final int text_timer_title1 = 0x7f070370;
        public static final int text_timer_title2 = 0x7f070374;
        public static final int text_timer_title3 = 0x7f070378;
        public static final int text_timer_title4 = 0x7f07037c;
        public static final int text_title_about = 0x7f07000f;
        public static final int text_title_camera = 0x7f070453;
        public static final int text_title_device_edit = 0x7f0700a1;
        public static final int text_title_module_edit = 0x7f0702a0;
        public static final int text_videolist_list_desp = 0x7f070266;
        public static final int text_videolist_list_state = 0x7f070267;
        public static final int text_videolist_list_title = 0x7f070265;
        public static final int text_viede_sensit_save = 0x7f070468;
        public static final int text_viede_sensit_switch_desp = 0x7f07046b;
        public static final int text_viede_sensit_switch_title = 0x7f07046a;
        public static final int text_viede_sensit_title = 0x7f070467;
        public static final int text_viede_sensit_total = 0x7f070477;
        public static final int text_way1 = 0x7f0701be;
        public static final int text_way1_1 = 0x7f0701bf;
        public static final int text_way2 = 0x7f0701c4;
        public static final int text_way2_1 = 0x7f0701c5;
        public static final int text_way_title = 0x7f070386;
        public static final int text_weight = 0x7f07004f;
        public static final int text_weight_IU = 0x7f070052;
        public static final int text_year = 0x7f070044;
        public static final int text_year_IU = 0x7f070045;
        public static final int textview_loading = 0x7f07026b;
        public static final int timer_list_style_right_arrow1 = 0x7f07036f;
        public static final int timer_list_style_right_arrow2 = 0x7f070373;
        public static final int timer_list_style_right_arrow3 = 0x7f070377;
        public static final int timer_list_style_right_arrow4 = 0x7f07037b;
        public static final int toolbar = 0x7f07045e;
        public static final int total_elec_number = 0x7f07035a;
        public static final int total_elec_title = 0x7f07035b;
        public static final int tv_title = 0x7f070445;
        public static final int tvmenu = 0x7f0703e0;
        public static final int txtResult = 0x7f070405;
        public static final int txt_area_name = 0x7f0702c6;
        public static final int txt_list = 0x7f0702cb;
        public static final int txt_sence_name = 0x7f0702f2;
        public static final int txt_sence_name_desp = 0x7f0702f1;
        public static final int txt_sence_time = 0x7f0702f8;
        public static final int type_image = 0x7f070435;
        public static final int type_text = 0x7f070436;
        public static final int update_dialog_checkBox = 0x7f07044b;
        public static final int update_dialog_title = 0x7f07044a;
        public static final int viewGroup_measure = 0x7f070021;
        public static final int viewfinder_view = 0x7f070404;
        public static final int volumedown = 0x7f0703e2;
        public static final int volumeup = 0x7f0703e1;
        public static final int whatsnew_viewpager = 0x7f070144;
    }
    public static final class layout {
        public static final int about = 0x7f030000;
        public static final int adddevice = 0x7f030001;
        public static final int belter_measure = 0x7f030002;
        public static final int belter_measuredata = 0x7f030003;
        public static final int belter_memberinfo = 0x7f030004;
        public static final int changenick = 0x7f030005;
        public static final int changepwd = 0x7f030006;
        public static final int chgdns = 0x7f030007;
        public static final int choose_key_horizontalimage2 = 0x7f030008;
        public static final int choose_key_horizontalimage3 = 0x7f030009;
        public static final int classify = 0x7f03000a;
        public static final int controller_curtain = 0x7f03000b;
        public static final int controller_diy = 0x7f03000c;
        public static final int controller_light = 0x7f03000d;
        public static final int controller_light_waystyle = 0x7f03000e;
        public static final int device_edit = 0x7f03000f;
        public static final int diy_blue_style = 0x7f030010;
        public static final int diybtnstyle = 0x7f030011;
        public static final int edu = 0x7f030012;
        public static final int edu_history = 0x7f030013;
        public static final int edu_latelyrecord = 0x7f030014;
        public static final int edu_netset = 0x7f030015;
        public static final int edu_tempnet = 0x7f030016;
        public static final int feedback = 0x7f030017;
        public static final int firstpage = 0x7f030018;
        public static final int gateway_detail = 0x7f030019;
        public static final int guide_app = 0x7f03001a;
        public static final int guide_item01 = 0x7f03001b;
        public static final int guide_item02 = 0x7f03001c;
        public static final int guide_item03 = 0x7f03001d;
        public static final int guide_item04 = 0x7f03001e;
        public static final int guide_welcome = 0x7f03001f;
        public static final int irmatch = 0x7f030020;
        public static final int item01 = 0x7f030021;
        public static final int item02 = 0x7f030022;
        public static final int learn_light = 0x7f030023;
        public static final int learnguide_item01 = 0x7f030024;
        public static final int learnguide_item02 = 0x7f030025;
        public static final int learnguide_item03 = 0x7f030026;
        public static final int learnguide_item04 = 0x7f030027;
        public static final int learnguide_item05 = 0x7f030028;
        public static final int learnguide_main = 0x7f030029;
        public static final int learnlight_itemstyle = 0x7f03002a;
        public static final int light_type_choose = 0x7f03002b;
        public static final int list_item = 0x7f03002c;
        public static final int list_item_contact = 0x7f03002d;
        public static final int liststyle_about = 0x7f03002e;
        public static final int liststyle_belter_chart = 0x7f03002f;
        public static final int liststyle_belter_datalist = 0x7f030030;
        public static final int liststyle_belter_memberlist = 0x7f030031;
        public static final int liststyle_childpc = 0x7f030032;
        public static final int liststyle_contacts = 0x7f030033;
        public static final int liststyle_deviceoperate = 0x7f030034;
        public static final int liststyle_gatewayinfo = 0x7f030035;
        public static final int liststyle_lassify = 0x7f030036;
        public static final int liststyle_modeleslist = 0x7f030037;
        public static final int liststyle_plug = 0x7f030038;
        public static final int liststyle_public_device = 0x7f030039;
        public static final int liststyle_safe = 0x7f03003a;
        public static final int liststyle_safe_push = 0x7f03003b;
        public static final int liststyle_safelog = 0x7f03003c;
        public static final int liststyle_select_contacts = 0x7f03003d;
        public static final int liststyle_sence_task = 0x7f03003e;
        public static final int liststyle_video = 0x7f03003f;
        public static final int loading = 0x7f030040;
        public static final int login = 0x7f030041;
        public static final int login_help = 0x7f030042;
        public static final int main_menu = 0x7f030043;
        public static final int menustyle = 0x7f030044;
        public static final int menustyle_key = 0x7f030045;
        public static final int menustyle_key1 = 0x7f030046;
        public static final int module_edit = 0x7f030047;
        public static final int mytabs = 0x7f030048;
        public static final int overlay = 0x7f030049;
        public static final int page_air_key = 0x7f03004a;
        public static final int page_area = 0x7f03004b;
        public static final int page_choose_key = 0x7f03004c;
        public static final int page_contacts_set = 0x7f03004d;
        public static final int page_device_choices = 0x7f03004e;
        public static final int page_manual_frame_rate = 0x7f03004f;
        public static final int page_sence = 0x7f030050;
        public static final int pagestyle = 0x7f030051;
        public static final int pagestyle2 = 0x7f030052;
        public static final int pagestyle2_list = 0x7f030053;
        public static final int pagestyle3 = 0x7f030054;
        public static final int pagestyle3_list = 0x7f030055;
        public static final int pagestyle_choose_task = 0x7f030056;
        public static final int pagestyle_controller_diy = 0x7f030057;
        public static final int pagestyle_safe = 0x7f030058;
        public static final int pagestyle_safe_contacts = 0x7f030059;
        public static final int plug = 0x7f03005a;
        public static final int plug_timer = 0x7f03005b;
        public static final int plugtimer_liststyle = 0x7f03005c;
        public static final int pop_choose_learn_way = 0x7f03005d;
        public static final int pop_gateway_detail = 0x7f03005e;
        public static final int pop_horizontalimage = 0x7f03005f;
        public static final int pop_horizontalimage2 = 0x7f030060;
        public static final int pop_horizontalimage_back = 0x7f030061;
        public static final int pop_tuning = 0x7f030062;
        public static final int pop_vedio_cloud = 0x7f030063;
        public static final int progressdialog = 0x7f030064;
        public static final int remoter_air_condition = 0x7f030065;
        public static final int remoter_air_condition1 = 0x7f030066;
        public static final int remoter_air_condition2 = 0x7f030067;
        public static final int remoter_tv = 0x7f030068;
        public static final int remoter_tv1 = 0x7f030069;
        public static final int remoter_tvbox = 0x7f03006a;
        public static final int scan = 0x7f03006b;
        public static final int select_contacts = 0x7f03006c;
        public static final int select_contacts_t9_list_item = 0x7f03006d;
        public static final int selectmanufacturer = 0x7f03006e;
        public static final int share_device = 0x7f03006f;
        public static final int smart_eyes = 0x7f030070;
        public static final int smart_eyes_serch = 0x7f030071;
        public static final int spinnerpopup = 0x7f030072;
        public static final int spinnerpopup2 = 0x7f030073;
        public static final int splash = 0x7f030074;
        public static final int splash1 = 0x7f030075;
        public static final int tabwidget = 0x7f030076;
        public static final int time_layout = 0x7f030077;
        public static final int update_dialog = 0x7f030078;
        public static final int update_notification = 0x7f030079;
        public static final int video = 0x7f03007a;
        public static final int video_item_menu = 0x7f03007b;
        public static final int video_sensit = 0x7f03007c;
    }

    public static final class menu {
        public static final int menu = 0x7f0b0000;
    }
    public static final class raw {
        public static final int beep = 0x7f040000;
    }
    public static final class string {
        public static final int SD_no = 0x7f080161;
        public static final int about = 0x7f080003;
        public static final int about_about = 0x7f08020f;
        public static final int about_about_title = 0x7f08020c;
        public static final int about_company = 0x7f080206;
        public static final int about_company_title = 0x7f080209;
        public static final int about_tel = 0x7f08020e;
        public static final int about_tel_title = 0x7f08020b;
        public static final int about_title = 0x7f080207;
        public static final int about_us = 0x7f080205;
        public static final int about_ver_title = 0x7f080208;
        public static final int about_web = 0x7f08020d;
        public static final int about_web_title = 0x7f08020a;
        public static final int ac_delete = 0x7f0803d5;
        public static final int ac_modify = 0x7f0803d4;
        public static final int add = 0x7f080291;
        public static final int adddevice_add_sucess = 0x7f080264;
        public static final int adddevice_cloud_cancel = 0x7f08040c;
        public static final int adddevice_cloud_title = 0x7f08040b;
        public static final int adddevice_input_desp = 0x7f08025c;
        public static final int adddevice_input_title = 0x7f080211;
        public static final int adddevice_ir_adding = 0x7f080260;
        public static final int adddevice_ir_desp = 0x7f080263;
        public static final int adddevice_ir_try_cancel = 0x7f08025f;
        public static final int adddevice_ir_try_desp = 0x7f08025d;
        public static final int adddevice_ir_try_ok = 0x7f08025e;
        public static final int adddevice_next = 0x7f080212;
        public static final int adddevice_title = 0x7f080210;
        public static final int adddevice_wifi_diy = 0x7f080404;
        public static final int adddevice_wifi_try_desp = 0x7f080261;
        public static final int adddevice_wifi_try_ok = 0x7f080262;
        public static final int agent = 0x7f080177;
        public static final int airkey_key_close = 0x7f080400;
        public static final int airkey_key_cool = 0x7f0803ff;
        public static final int airkey_key_warm = 0x7f0803fe;
        public static final int airkey_title = 0x7f0803fd;
        public static final int anonymous_computer = 0x7f0800a4;
        public static final int app_exit = 0x7f08018b;
        public static final int app_name = 0x7f080000;
        public static final int applicationlist_no_control = 0x7f080266;
        public static final int applicationlist_no_device = 0x7f080265;
        public static final int applicationlist_not_support = 0x7f080267;
        public static final int applymodify = 0x7f08009c;
        public static final int area_kitchen = 0x7f080042;
        public static final int area_max = 0x7f080407;
        public static final int area_no_device = 0x7f080417;
        public static final int area_no_support = 0x7f080416;
        public static final int area_parlor = 0x7f080041;
        public static final int areaedit_devlist = 0x7f08041a;
        public static final int areaedit_more = 0x7f08041b;
        public static final int areaedit_name = 0x7f080418;
        public static final int areaedit_name_desp1 = 0x7f08041c;
        public static final int areaedit_name_desp2 = 0x7f08041d;
        public static final int areaedit_title = 0x7f080419;
        public static final int arealist_device = 0x7f08041e;
        public static final int arealist_mod_success = 0x7f08041f;
        public static final int belter_addmember_ing = 0x7f08026a;
        public static final int belter_addmember_title = 0x7f080268;
        public static final int belter_blood_pressure_healthy1 = 0x7f0801f8;
        public static final int belter_blood_pressure_healthy2 = 0x7f0801f9;
        public static final int belter_btn_add_member = 0x7f0801b7;
        public static final int belter_colligation_score = 0x7f0801ed;
        public static final int belter_convention_suggestion = 0x7f0801f1;
        public static final int belter_coordinates_body_composition = 0x7f0801eb;
        public static final int belter_coordinates_fat = 0x7f0801e7;
        public static final int belter_coordinates_lock = 0x7f080201;
        public static final int belter_coordinates_muscle = 0x7f0801e9;
        public static final int belter_coordinates_plus = 0x7f0801e6;
        public static final int belter_coordinates_pressure = 0x7f0801e5;
        public static final int belter_coordinates_unlock = 0x7f080202;
        public static final int belter_coordinates_visceral_fat = 0x7f0801ea;
        public static final int belter_coordinates_water = 0x7f0801e8;
        public static final int belter_coordinates_weight = 0x7f0801e4;
        public static final int belter_del_measure = 0x7f080203;
        public static final int belter_del_measure_succeed = 0x7f080204;
        public static final int belter_device_name = 0x7f080192;
        public static final int belter_doctor_suggestion = 0x7f0801f0;
        public static final int belter_error = 0x7f080269;
        public static final int belter_fat_healthy_man = 0x7f0801fe;
        public static final int belter_fat_healthy_woman = 0x7f0801ff;
        public static final int belter_fm_no_next = 0x7f0801d5;
        public static final int belter_food_suggestion = 0x7f0801ef;
        public static final int belter_healthy = 0x7f0801f5;
        public static final int belter_info_addmember = 0x7f0801b8;
        public static final int belter_info_addmember_bddate = 0x7f0801c5;
        public static final int belter_info_addmember_full = 0x7f0801c2;
        public static final int belter_info_addmember_name = 0x7f0801c3;
        public static final int belter_info_addmember_ok = 0x7f0801c1;
        public static final int belter_info_addmember_sex = 0x7f0801c4;
        public static final int belter_info_config_ok = 0x7f0801cb;
        public static final int belter_info_config_prompt = 0x7f0801cf;
        public static final int belter_info_config_wrong = 0x7f0801ce;
        public static final int belter_info_del_fm = 0x7f0801ca;
        public static final int belter_info_delete_full = 0x7f0801d1;
        public static final int belter_info_delete_ok = 0x7f0801d0;
        public static final int belter_info_height = 0x7f0801c7;
        public static final int belter_info_key_off = 0x7f0801d4;
        public static final int belter_info_key_on = 0x7f0801d3;
        public static final int belter_info_modify_fm = 0x7f0801c9;
        public static final int belter_info_no_data = 0x7f0801c8;
        public static final int belter_info_weight = 0x7f0801c6;
        public static final int belter_measure_date = 0x7f0801d9;
        public static final int belter_measure_fat = 0x7f0801e0;
        public static final int belter_measure_history = 0x7f080213;
        public static final int belter_measure_muscle = 0x7f0801e2;
        public static final int belter_measure_plus = 0x7f0801df;
        public static final int belter_measure_pressure = 0x7f0801dc;
        public static final int belter_measure_pressure_h = 0x7f0801dd;
        public static final int belter_measure_pressure_l = 0x7f0801de;
        public static final int belter_measure_result = 0x7f0801f4;
        public static final int belter_measure_time = 0x7f0801ec;
        public static final int belter_measure_unit_plus = 0x7f0801da;
        public static final int belter_measure_visceral_fat = 0x7f0801e3;
        public static final int belter_measure_water = 0x7f0801e1;
        public static final int belter_measure_weight = 0x7f0801db;
        public static final int belter_member_comma = 0x7f0801bc;
        public static final int belter_member_height_iu = 0x7f0801c0;
        public static final int belter_member_old_iu = 0x7f0801bd;
        public static final int belter_member_old_ius = 0x7f0801be;
        public static final int belter_member_sx_man = 0x7f0801ba;
        public static final int belter_member_sx_woman = 0x7f0801bb;
        public static final int belter_member_weight_iu = 0x7f0801bf;
        public static final int belter_modifyinfo_ing = 0x7f08026b;
        public static final int belter_muscle_healthy = 0x7f080200;
        public static final int belter_normal_range = 0x7f0801f3;
        public static final int belter_range = 0x7f0801f2;
        public static final int belter_sport_suggestion = 0x7f0801ee;
        public static final int belter_title_memberlist = 0x7f0801b9;
        public static final int belter_water_healthy_man = 0x7f0801fa;
        public static final int belter_water_healthy_man1 = 0x7f0801fc;
        public static final int belter_water_healthy_woman = 0x7f0801fd;
        public static final int belter_water_healthy_woman1 = 0x7f0801fb;
        public static final int belter_weight_healthy1 = 0x7f0801f6;
        public static final int belter_weight_healthy2 = 0x7f0801f7;
        public static final int beter_add_member = 0x7f08019a;
        public static final int beter_fmlist_desp = 0x7f0801af;
        public static final int beter_fmlist_next = 0x7f0801ae;
        public static final int beter_fmlist_title = 0x7f0801ad;
        public static final int beter_member_born = 0x7f08019f;
        public static final int beter_member_born_month = 0x7f0801a1;
        public static final int beter_member_born_year = 0x7f0801a0;
        public static final int beter_member_delete = 0x7f0801a9;
        public static final int beter_member_desp_sex_man = 0x7f08019e;
        public static final int beter_member_desp_sex_woman = 0x7f08019d;
        public static final int beter_member_height = 0x7f0801a2;
        public static final int beter_member_height_cm = 0x7f0801a3;
        public static final int beter_member_isNext = 0x7f0801a6;
        public static final int beter_member_modify = 0x7f0801a8;
        public static final int beter_member_name = 0x7f08019b;
        public static final int beter_member_save = 0x7f0801a7;
        public static final int beter_member_sex = 0x7f08019c;
		public static final int beter_member_weight=0x7F0801A4;
		public static final int beter_member_weight_kg=0x7F0801A5;
		public static final int bind=0x7F0800B6;
		public static final int bind_fail_binded=0x7F080402;
		public static final int bind_fail_pwd=0x7F080401;
		public static final int bind_off=0x7F0800D2;
		public static final int bind_offline=0x7F0800BA;
		public static final int bind_online=0x7F0800B9;
		public static final int binding=0x7F0800B8;
		public static final int camara_type=0x7F08001C;
		public static final int camera=0x7F080193;
		public static final int camera_capture=0x7F080165;
		public static final int camera_close_motion_detection=0x7F080171;
		public static final int camera_controler=0x7F080166;
		public static final int camera_general=0x7F080169;
		public static final int camera_general_short=0x7F08016C;
		public static final int camera_hd=0x7F08016A;
		public static final int camera_hd_short=0x7F08016D;
		public static final int camera_image_flip=0x7F08016F;
		public static final int camera_intelligent=0x7F080168;
		public static final int camera_intelligent_short=0x7F08016B;
		public static final int camera_not_appl_control=0x7F08016E;
		public static final int camera_open_motion_detection=0x7F080170;
		public static final int camera_setting=0x7F080167;
		public static final int camera_text_frame=0x7F080197;
		public static final int camera_text_quality=0x7F080196;
		public static final int camera_text_quality_intell=0x7F080199;
		public static final int camera_text_rate=0x7F080198;
		public static final int camera_text_speed=0x7F080195;
		public static final int camera_vision=0x7F080164;
		public static final int cancel=0x7F080002;
		public static final int cancle_coll=0x7F080020;
		public static final int cancle_share=0x7F080370;
		public static final int cap_complete=0x7F080163;
		public static final int cap_no=0x7F080160;
		public static final int cap_no_PTZ=0x7F08015E;
		public static final int cap_no_application=0x7F08015F;
		public static final int cap_no_wait=0x7F080162;
		public static final int changenick_input_title=0x7F080214;
		public static final int changepwd_confirm_pwd=0x7F08006B;
		public static final int changepwd_new_pwd=0x7F08006A;
		public static final int changepwd_old_pwd=0x7F080069;
		public static final int child_pc=0x7F08022E;
		public static final int children_computer=0x7F080076;
		public static final int children_computer_current=0x7F0800A0;
		public static final int chooosekey_btn=0x7F0803F8;
		public static final int chooosekey_btn_exist=0x7F0803FC;
		public static final int chooosekey_choose=0x7F0803F7;
		public static final int chooosekey_delay_hint=0x7F0803FA;
		public static final int chooosekey_delay_info=0x7F0803FB;
		public static final int chooosekey_inf_nochoose=0x7F0803F9;
		public static final int choose_add_type=0x7F080292;
		public static final int choose_tvbox_area=0x7F0802AF;
		public static final int city=0x7F08001F;
		public static final int classify=0x7F080018;
		public static final int close=0x7F080217;
		public static final int close_net=0x7F08009A;
		public static final int coll=0x7F08001B;
		public static final int collect=0x7F08001A;
		public static final int collect_none=0x7F080006;
		public static final int comput_name=0x7F0800A3;
		public static final int contact_text=0x7F0802E8;
		public static final int contact_title=0x7F0802E7;
		public static final int content=0x7F08009F;
		public static final int content_set=0x7F080085;
		public static final int controlDIY_title=0x7F080235;
		public static final int control_temper_down=0x7F0802AC;
		public static final int control_temper_up=0x7F0802AD;
		public static final int control_title=0x7F08026D;
		public static final int control_try=0x7F080277;
		public static final int controller_curtain_title=0x7F080215;
		public static final int controller_diy_title=0x7F08021B;
		public static final int controllerlight_close_all=0x7F08021D;
		public static final int controllerlight_open_all=0x7F08021C;
		public static final int controllerlight_title=0x7F08021A;
		public static final int coordinates_title=0x7F08026C;
		public static final int cur_sensitivity=0x7F08034A;
		public static final int current=0x7F0800D4;
		public static final int del_computer=0x7F080098;
		public static final int delete_device=0x7F080295;
		public static final int delete_device_key=0x7F080296;
		public static final int desp_children_computer=0x7F080077;
		public static final int desp_current=0x7F0800E1;
		public static final int desp_history=0x7F08007D;
		public static final int desp_latelyrecord=0x7F08007F;
		public static final int desp_net_set=0x7F080079;
		public static final int desp_net_switch=0x7F08007B;
		public static final int desp_temperature=0x7F0800E3;
		public static final int desp_voltage=0x7F0800E2;
		public static final int developing=0x7F080290;
		public static final int device001elist_title=0x7F08040D;
		public static final int deviceOperate_list_desp=0x7F080230;
		public static final int deviceOperate_list_title=0x7F08022F;
		public static final int device_btn_longac=0x7F080409;
		public static final int device_btn_longtitle=0x7F080408;
		public static final int device_class_alarm=0x7F0803A1;
		public static final int device_class_infr=0x7F08039F;
		public static final int device_class_wifi=0x7F0803A0;
		public static final int device_connect_001e=0x7F080421;
		public static final int device_edit=0x7F0800BC;
		public static final int device_function=0x7F0800BE;
		public static final int device_info_nosppoort_infr=0x7F0803A4;
		public static final int device_infr_title=0x7F0803A2;
		public static final int device_item_info=0x7F08039E;
		public static final int device_keyname_air_close=0x7F0803A7;
		public static final int device_keyname_air_cool=0x7F0803A6;
		public static final int device_keyname_air_warm=0x7F0803A5;
		public static final int device_keyname_tv_cdown=0x7F0803AD;
		public static final int device_keyname_tv_cup=0x7F0803AC;
		public static final int device_keyname_tv_mute=0x7F0803A9;
		public static final int device_keyname_tv_switch=0x7F0803A8;
		public static final int device_keyname_tv_vdown=0x7F0803AB;
		public static final int device_keyname_tv_vup=0x7F0803AA;
		public static final int device_learn_mode=0x7F08037C;
		public static final int device_learn_mode_cancel=0x7F080386;
		public static final int device_learn_mode_electric=0x7F080380;
		public static final int device_learn_mode_electric_desp1=0x7F080381;
		public static final int device_learn_mode_electric_desp2=0x7F080382;
		public static final int device_learn_mode_host=0x7F08037D;
		public static final int device_learn_mode_host_desp1=0x7F08037E;
		public static final int device_learn_mode_host_desp2=0x7F08037F;
		public static final int device_learn_mode_msg=0x7F080384;
		public static final int device_learn_mode_ok=0x7F080385;
		public static final int device_learn_mode_title=0x7F080383;
		public static final int device_mod_area=0x7F080420;
		public static final int device_nickname=0x7F0800BF;
		public static final int device_no_name=0x7F080297;
		public static final int device_reboot_desp=0x7F08040A;
		public static final int device_remote_air=0x7F08004B;
		public static final int device_remote_alarm=0x7F080051;
		public static final int device_remote_curtain=0x7F08004C;
		public static final int device_remote_diy=0x7F080052;
		public static final int device_remote_door=0x7F08004D;
		public static final int device_remote_light=0x7F080050;
		public static final int device_remote_plug=0x7F08004F;
		public static final int device_remote_tv=0x7F080049;
		public static final int device_remote_tvbox=0x7F08004A;
		public static final int device_remote_window=0x7F08004E;
		public static final int device_save_mode_again=0x7F08038A;
		public static final int device_save_mode_cancel=0x7F08038B;
		public static final int device_save_mode_msg=0x7F080388;
		public static final int device_save_mode_ok=0x7F080389;
		public static final int device_save_mode_title=0x7F080387;
		public static final int device_status=0x7F0800C0;
		public static final int device_title_intelgateway=0x7F0800CE;
		public static final int device_title_plug=0x7F0800D0;
		public static final int device_title_wirelesscam=0x7F0800CF;
		public static final int device_tuning_control_ok=0x7F08038C;
		public static final int device_tuning_down=0x7F080395;
		public static final int device_tuning_msg=0x7F080394;
		public static final int device_tuning_ok=0x7F080392;
		public static final int device_tuning_save_again=0x7F08038F;
		public static final int device_tuning_save_msg=0x7F08038E;
		public static final int device_tuning_save_ok=0x7F080390;
		public static final int device_tuning_save_title=0x7F08038D;
		public static final int device_tuning_save_tuning=0x7F080391;
		public static final int device_tuning_test=0x7F080397;
		public static final int device_tuning_title=0x7F080393;
		public static final int device_tuning_up=0x7F080396;
		public static final int device_type=0x7F0800BD;
		public static final int device_wifi_title=0x7F0803A3;
		public static final int deviceedit_i008=0x7F0800C1;
		public static final int deviceedit_no_bind_device=0x7F0800C4;
		public static final int deviceedit_no_name_device=0x7F0800C3;
		public static final int deviceedit_plug=0x7F0800C2;
		public static final int deviceir_mod_success=0x7F080422;
		public static final int diy=0x7F080219;
		public static final int diycontrol_input_desp=0x7F08027D;
		public static final int diycontrol_input_hint=0x7F08027E;
		public static final int download_complete=0x7F080189;
		public static final int downloading_update=0x7F080188;
		public static final int edit_device=0x7F080293;
		public static final int edit_timer_title=0x7F0802A5;
		public static final int editwifi_learn_desp1=0x7F080286;
		public static final int editwifi_learn_desp2=0x7F080287;
		public static final int editwifi_learn_desp3=0x7F080288;
		public static final int editwifi_learn_desp4=0x7F080289;
		public static final int editwifi_learn_desp5=0x7F08028A;
		public static final int editwifi_learn_desp6=0x7F08028B;
		public static final int edu_switch=0x7F080223;
		public static final int edu_title=0x7F080222;
		public static final int entertainment=0x7F080087;
		public static final int entertainmentZh=0x7F08008B;
		public static final int err_agent=0x7F0802F4;
		public static final int err_alarm_log=0x7F080324;
		public static final int err_alarm_log_sync=0x7F080325;
		public static final int err_alarm_phone_not_foud=0x7F080322;
		public static final int err_alarm_video_not_foud=0x7F080323;
		public static final int err_app=0x7F080339;
		public static final int err_card_notime_trans=0x7F0802F2;
		public static final int err_charge=0x7F080310;
		public static final int err_charge_card=0x7F08030F;
		public static final int err_charge_pwd=0x7F08030E;
		public static final int err_charge_sn=0x7F08030D;
		public static final int err_chgnick_nonsupport=0x7F08030C;
		public static final int err_client_ver=0x7F080302;
		public static final int err_cmd_invalid=0x7F0802F9;
		public static final int err_code_adjust=0x7F080330;
		public static final int err_connection_fail=0x7F0801AA;
		public static final int err_database=0x7F080301;
		public static final int err_date_end_more_than_start=0x7F0801D7;
		public static final int err_date_end_more_than_today=0x7F0801D8;
		public static final int err_dev_offline=0x7F080303;
		public static final int err_dev_sys=0x7F080305;
		public static final int err_dev_sys_busy=0x7F080312;
		public static final int err_dev_unlink=0x7F080320;
		public static final int err_dispatch_invalid=0x7F0802F1;
		public static final int err_dpi_for_phone=0x7F08032F;
		public static final int err_email_invalid=0x7F0802F5;
		public static final int err_email_toolong=0x7F080300;
		public static final int err_file_does_not_exist=0x7F0801AB;
		public static final int err_fm_id=0x7F080313;
		public static final int err_fm_limit=0x7F080314;
		public static final int err_get_devlist_fail=0x7F0801AC;
		public static final int err_gnet_nonsupport=0x7F08030B;
		public static final int err_invalid_str=0x7F08006D;
		public static final int err_ir_db_invalid=0x7F080318;
		public static final int err_memory=0x7F0802FC;
		public static final int err_net_connect_fail=0x7F080329;
		public static final int err_net_connect_stop=0x7F08032A;
		public static final int err_net_loginagain=0x7F08031F;
		public static final int err_nickname_conflict=0x7F0802FE;
		public static final int err_nickname_invalid=0x7F0802F7;
		public static final int err_nickname_toolong=0x7F0802FF;
		public static final int err_no_bind_phone=0x7F080321;
		public static final int err_no_controller=0x7F080311;
		public static final int err_no_vtap=0x7F08032D;
		public static final int err_not_vip=0x7F08030A;
		public static final int err_operate=0x7F0800CD;
		public static final int err_out_service=0x7F080309;
		public static final int err_param_invalid=0x7F0802FA;
		public static final int err_password_invalid=0x7F0802F8;
		public static final int err_plug_timer_id=0x7F080316;
		public static final int err_plug_timer_limit=0x7F080315;
		public static final int err_rec_timer_duration=0x7F08032C;
		public static final int err_rec_timer_id=0x7F080328;
		public static final int err_rec_timer_limit=0x7F080326;
		public static final int err_rec_timer_opt=0x7F080327;
		public static final int err_rec_timer_ntp=0x7F08032B;
		public static final int err_remote_busy=0x7F08031C;
		public static final int err_remote_button_limit=0x7F080319;
		public static final int err_remote_code_learn_failed=0x7F08031E;
		public static final int err_remote_id_invalid=0x7F08031A;
		public static final int err_remote_key_id_invalid=0x7F08031B;
		public static final int err_remote_key_valid=0x7F08031D;
		public static final int err_remote_limit=0x7F080317;
		public static final int err_scence_action=0x7F080336;
		public static final int err_scence_busy=0x7F080338;
		public static final int err_scence_fail=0x7F080335;
		public static final int err_scence_id=0x7F080334;
		public static final int err_scence_id_max=0x7F080337;
		public static final int err_scence_version=0x7F080333;
		public static final int err_security_key=0x7F0801D6;
		public static final int err_seller_name_conflict=0x7F080306;
		public static final int err_slave_offline=0x7F08032E;
		public static final int err_sn_invalid=0x7F0802F6;
		public static final int err_system=0x7F0802FD;
		public static final int err_time_set=0x7F0802FB;
		public static final int err_timeout=0x7F0802F3;
		public static final int err_too_many=0x7F080307;
		public static final int err_unknown=0x7F080173;
		public static final int err_video=0x7F080308;
		public static final int err_video_off=0x7F080304;
		public static final int err_vtap_client_exeed=0x7F080331;
		public static final int err_vtap_damage=0x7F080332;
		public static final int exit=0x7F080004;
		public static final int fail=0x7F0800A6;
		public static final int feedback_contact=0x7F080061;
		public static final int feedback_content=0x7F08005F;
		public static final int feedback_save=0x7F080062;
		public static final int feedback_type=0x7F08005D;
		public static final int feedback_type_UI=0x7F080064;
		public static final int feedback_type_flow=0x7F080066;
		public static final int feedback_type_function=0x7F080063;
		public static final int feedback_type_hint=0x7F08005E;
		public static final int feedback_type_new=0x7F080067;
		public static final int feedback_type_operate=0x7F080065;
		public static final int feedback_type_other=0x7F080068;
		public static final int feedback_user=0x7F080060;
		public static final int file_download_complete=0x7F08018A;
		public static final int firstpage_name_area=0x7F080031;
		public static final int firstpage_name_device=0x7F080033;
		public static final int firstpage_name_function=0x7F080032;
		public static final int firstpage_name_more=0x7F080035;
		public static final int firstpage_name_sence=0x7F080030;
		public static final int firstpage_name_user=0x7F080034;
		public static final int function_appliance=0x7F080047;
		public static final int function_education=0x7F080044;
		public static final int function_health=0x7F080046;
		public static final int function_plug=0x7F080045;
		public static final int function_safety=0x7F080048;
		public static final int function_vedio=0x7F080043;
		public static final int gateway_connect_time=0x7F08039C;
		public static final int gateway_info=0x7F080429;
		public static final int gateway_info_title=0x7F080298;
		public static final int gateway_online_time=0x7F08039B;
		public static final int gateway_sofe_version=0x7F080399;
		public static final int gateway_upgrade_version=0x7F08039A;
		public static final int gateway_wan_time=0x7F08039D;
		public static final int gatewayinfo_content_title=0x7F080232;
		public static final int gatewayinfo_title=0x7F080231;
		public static final int high=0x7F08034B;
		public static final int hint_bind=0x7F0800C6;
		public static final int hint_binded=0x7F0800C7;
		public static final int hint_binding=0x7F0800CB;
		public static final int hint_chgnick=0x7F0800C5;
		public static final int hint_modulename=0x7F0800C9;
		public static final int hint_newpasswd=0x7F0800CA;
		public static final int hint_nickname=0x7F0800C8;
		public static final int hint_unbind=0x7F0800CC;
		public static final int history=0x7F08007C;
		public static final int hour=0x7F080090;
		public static final int info_008_no_timer=0x7F080139;
		public static final int info_008_same_timer=0x7F08013A;
		public static final int info_008_timer_add_default=0x7F080141;
		public static final int info_008_timer_no_last=0x7F08013D;
		public static final int info_008_timer_no_name=0x7F08013B;
		public static final int info_008_timer_no_start=0x7F08013C;
		public static final int info_008_timer_save_fail=0x7F080140;
		public static final int info_008_timer_save_ok=0x7F08013F;
		public static final int info_008_timer_week_first=0x7F08013E;
		public static final int info_app_exit=0x7F080007;
		public static final int info_bind=0x7F08014B;
		public static final int info_bind_offline=0x7F080148;
		public static final int info_binding=0x7F080149;
		public static final int info_cancle_share=0x7F080378;
		public static final int info_change_dns=0x7F080016;
		public static final int info_chgdns_sucess=0x7F080017;
		public static final int info_chgnick=0x7F08015D;
		public static final int info_chgnickerr=0x7F080156;
		public static final int info_chgnickok=0x7F080157;
		public static final int info_chgok=0x7F08015B;
		public static final int info_chgpwderr=0x7F08015C;
		public static final int info_childcomputer=0x7F080080;
		public static final int info_confirmerr=0x7F080154;
		public static final int info_date_format=0x7F080150;
		public static final int info_getdataerr=0x7F080143;
		public static final int info_getusrerr=0x7F08014F;
		public static final int info_green_internet_switch=0x7F080075;
		public static final int info_illegal_nick=0x7F08015A;
		public static final int info_irlist_offline=0x7F080428;
		public static final int info_logining=0x7F080180;
		public static final int info_modulename=0x7F08014D;
		public static final int info_netset_timeset=0x7F080142;
		public static final int info_newpasswd=0x7F08014E;
		public static final int info_nickerr=0x7F08017D;
		public static final int info_nickname=0x7F08014C;
		public static final int info_nicknull=0x7F080158;
		public static final int info_no_application=0x7F0802AE;
		public static final int info_no_camera_modules=0x7F080151;
		public static final int info_no_children_computer=0x7F080144;
		public static final int info_no_latelyrecord=0x7F0800A8;
		public static final int info_no_plugs_modules=0x7F080147;
		public static final int info_oldpwderr=0x7F080153;
		public static final int info_opencamera=0x7F080176;
		public static final int info_openfail=0x7F080175;
		public static final int info_samechg=0x7F080155;
		public static final int info_samenick=0x7F080159;
		public static final int info_save=0x7F080145;
		public static final int info_share_belter_control=0x7F080377;
		public static final int info_share_cannt_appl_control=0x7F080376;
		public static final int info_share_cannt_contacts=0x7F080374;
		public static final int info_share_cannt_learn=0x7F080373;
		public static final int info_share_cannt_ptz=0x7F080375;
		public static final int info_share_device_desc=0x7F080372;
		public static final int info_unbind=0x7F08014A;
		public static final int info_vedio_slide=0x7F0802F0;
		public static final int intelcenter_access_way=0x7F0800FF;
		public static final int intelcenter_access_way_wire=0x7F080100;
		public static final int intelcenter_access_way_wireless=0x7F080101;
		public static final int intelcenter_access_way_wireless_password=0x7F080102;
		public static final int intelcenter_bytes_packetrecept=0x7F0800FD;
		public static final int intelcenter_bytes_packetsend=0x7F0800FE;
		public static final int intelcenter_computer_name=0x7F0800F7;
		public static final int intelcenter_connect_stat=0x7F0800FA;
		public static final int intelcenter_connect_stat_off=0x7F0800FC;
		public static final int intelcenter_connect_stat_on=0x7F0800FB;
		public static final int intelcenter_cpu_info=0x7F0800ED;
		public static final int intelcenter_detail_info=0x7F0800EF;
		public static final int intelcenter_inside_port=0x7F0800F5;
		public static final int intelcenter_interface_name=0x7F0800F2;
		public static final int intelcenter_ip_addr=0x7F0800F8;
		public static final int intelcenter_mac_addr=0x7F0800F9;
		public static final int intelcenter_net_interface_info=0x7F0800F1;
		public static final int intelcenter_outside_port=0x7F0800F4;
		public static final int intelcenter_ram_info=0x7F0800EE;
		public static final int intelcenter_sys_info=0x7F0800EB;
		public static final int intelcenter_sys_sn=0x7F0800EC;
		public static final int intelcenter_user_info=0x7F0800F6;
		public static final int intelcenter_wireless_net=0x7F0800F0;
		public static final int intelcenter_wireless_port=0x7F0800F3;
		public static final int irmatch_complete=0x7F080228;
		public static final int irmatch_desp_air=0x7F08029B;
		public static final int irmatch_desp_tv=0x7F08029A;
		public static final int irmatch_last=0x7F080225;
		public static final int irmatch_next=0x7F080227;
		public static final int irmatch_no_code=0x7F08029F;
		public static final int irmatch_replace=0x7F080226;
		public static final int irmatch_save_device=0x7F0802A2;
		public static final int irmatch_send_code=0x7F0802A1;
		public static final int irmatch_start_try=0x7F080299;
		public static final int irmatch_title=0x7F080224;
		public static final int irmatch_try_again=0x7F0802A0;
		public static final int irmatch_try_allcode=0x7F08029D;
		public static final int irmatch_trying=0x7F08029E;
		public static final int irmatch_wait_code=0x7F08029C;
		public static final int irrepeaterlist_otherir=0x7F080415;
		public static final int irrepeaterlist_title=0x7F080414;
		public static final int is_learn=0x7F080270;
		public static final int item01_fat_grade=0x7F0801B4;
		public static final int item01_fat_percent=0x7F0801B1;
		public static final int item01_muscle_percent=0x7F0801B3;
		public static final int item01_result=0x7F0801B0;
		public static final int item01_water_percent=0x7F0801B2;
		public static final int item02_suggestion=0x7F0801B5;
		public static final int item02_suggestion_desp=0x7F0801B6;
		public static final int itv=0x7F080091;
		public static final int key_atuofan=0x7F080349;
		public static final int key_channel_down=0x7F08033D;
		public static final int key_channel_up=0x7F08033C;
		public static final int key_cool=0x7F080343;
		public static final int key_exit=0x7F080341;
		public static final int key_heat=0x7F080342;
		public static final int key_hifan=0x7F080346;
		public static final int key_lowfan=0x7F080348;
		public static final int key_medfan=0x7F080347;
		public static final int key_mute=0x7F08033E;
		public static final int key_off=0x7F080344;
		public static final int key_on=0x7F080345;
		public static final int key_power=0x7F080340;
		public static final int key_tv_av=0x7F08033F;
		public static final int key_voice_down=0x7F08033B;
		public static final int key_voice_up=0x7F08033A;
		public static final int lastweek_access=0x7F080096;
		public static final int latelyrecord=0x7F08007E;
		public static final int latelyrecord_last_time=0x7F080220;
		public static final int learn_code_issave=0x7F08027C;
		public static final int learn_desp_001e_save=0x7F08017B;
		public static final int learn_desp_tv=0x7F08017A;
		public static final int learn_fail=0x7F080274;
		public static final int learn_key_sucess=0x7F080275;
		public static final int learn_start=0x7F08026F;
		public static final int learn_timeout=0x7F08027B;
		public static final int learn_title=0x7F08026E;
		public static final int learnguide_learn_ele=0x7F0803CE;
		public static final int learnguide_learn_ele_desp=0x7F0803CF;
		public static final int learnguide_learn_host=0x7F0803CC;
		public static final int learnguide_learn_host_desp=0x7F0803CD;
		public static final int learnguide_name=0x7F0803AE;
		public static final int learnguide_next=0x7F0803B0;
		public static final int learnguide_pre=0x7F0803AF;
		public static final int learnguide_pulse_set=0x7F0803B3;
		public static final int learnguide_pusle_0=0x7F0803C9;
		public static final int learnguide_pusle_info=0x7F0803CB;
		public static final int learnguide_pusles=0x7F0803CA;
		public static final int learnguide_safe_step1_title=0x7F0803B6;
		public static final int learnguide_safe_step1_title3=0x7F0803C7;
		public static final int learnguide_safe_step2_title=0x7F0803B7;
		public static final int learnguide_safe_step2_title2=0x7F0803C4;
    }
    
}
