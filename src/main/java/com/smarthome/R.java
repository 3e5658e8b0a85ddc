package com.smarthome;

/*
 * This file is an excerpt of the generated resource class R. It shows only the nested
 * drawable and id classes, which hold the resource identifier constants used by the app.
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
    }
    
}
