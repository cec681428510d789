package com.zx.android.api.impl_v3;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int air_light_view_color=0x7f070013;
        public static final int alert_bg_color=0x7f070012;
        public static final int alert_grey_black=0x7f070011;
        public static final int color_black=0x7f070001;
        public static final int color_blue=0x7f070002;
        public static final int color_blue_darker=0x7f070003;
        public static final int color_gray=0x7f070005;
        public static final int color_gray_darker=0x7f070006;
        public static final int color_red=0x7f070004;
        public static final int color_trans=0x7f070007;
        public static final int color_trans_black=0x7f070008;
        public static final int color_white=0x7f070000;
        public static final int dialogColor=0x7f07000f;
        public static final int dialogTxtColor=0x7f070010;
        public static final int dialog_blue=0x7f07000c;
        public static final int dialog_gray=0x7f07000e;
        public static final int dialog_orange=0x7f07000d;
        public static final int white=0x7f070009;
        public static final int white2=0x7f07000a;
        public static final int white3=0x7f07000b;
    }
    public static final class dimen {
        public static final int bg_radius=0x7f080002;
        public static final int icon_size=0x7f080008;
        public static final int space_main=0x7f080000;
        public static final int space_main_x2=0x7f080001;
        public static final int textsize=0x7f080005;
        public static final int textsize_bigger=0x7f080004;
        public static final int textsize_message_bigger=0x7f080006;
        public static final int textsize_number=0x7f080007;
        public static final int textsize_titlebar=0x7f080003;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int bg_blue_button=0x7f020001;
        public static final int bg_blue_button_1=0x7f020002;
        public static final int bg_blue_button_2=0x7f020003;
        public static final int bg_button=0x7f020004;
        public static final int bg_button_1=0x7f020005;
        public static final int bg_button_2=0x7f020006;
        public static final int bg_editableline=0x7f020007;
        public static final int bg_icon_modify=0x7f020008;
        public static final int bg_icon_play=0x7f020009;
        public static final int bg_icon_refresh=0x7f02000a;
        public static final int bg_num_cur=0x7f02000b;
        public static final int bg_num_next=0x7f02000c;
        public static final int bg_num_past=0x7f02000d;
        public static final int bg_radius=0x7f02000e;
        public static final int bg_trans_white_frame=0x7f02000f;
        public static final int ic_launcher=0x7f020010;
        public static final int icon_back_default=0x7f020011;
        public static final int icon_face=0x7f020012;
        public static final int icon_face_frame=0x7f020013;
        public static final int icon_idcard_b=0x7f020014;
        public static final int icon_idcard_f=0x7f020015;
        public static final int icon_idcard_f_2=0x7f020016;
        public static final int icon_mic=0x7f020017;
        public static final int icon_mic_colored=0x7f020018;
        public static final int icon_modify_default=0x7f020019;
        public static final int icon_modify_selected=0x7f02001a;
        public static final int icon_more=0x7f02001b;
        public static final int icon_passed=0x7f02001c;
        public static final int icon_play_default=0x7f02001d;
        public static final int icon_play_selected=0x7f02001e;
        public static final int icon_refresh_default=0x7f02001f;
        public static final int icon_refresh_selected=0x7f020020;
        public static final int icon_video=0x7f020021;
        public static final int icon_warn=0x7f020022;
        public static final int line1_3=0x7f020023;
        public static final int line2=0x7f020024;
        public static final int sc=0x7f020025;
        public static final int sc1=0x7f020026;
        public static final int sc2=0x7f020027;
    }
    public static final class id {
        public static final int bpIntializing=0x7f090003;
        public static final int btAction=0x7f09001f;
        public static final int btCancel=0x7f090001;
        public static final int btCapture=0x7f090023;
        public static final int btModifyNameNumber=0x7f090019;
        public static final int btOk=0x7f09002f;
        public static final int btPlay=0x7f090038;
        public static final int btRefresh=0x7f090014;
        public static final int btSubmit=0x7f090013;
        public static final int camera_preview=0x7f090021;
        public static final int edName=0x7f090034;
        public static final int edNumber=0x7f090035;
        public static final int idcard_preview_frame=0x7f09002b;
        public static final int iv=0x7f090012;
        public static final int ivFace=0x7f090016;
        public static final int ivFaceMask=0x7f090025;
        public static final int ivIDCard=0x7f09000b;
        public static final int ivIDCardMask=0x7f090027;
        public static final int ivLine=0x7f09000c;
        public static final int ivModify=0x7f090008;
        public static final int ivPassed=0x7f090037;
        public static final int ivProcessing=0x7f09001e;
        public static final int ivVideo=0x7f090010;
        public static final int ivWarning=0x7f090036;
        public static final int iv_forbidden_1=0x7f090032;
        public static final int iv_forbidden_2=0x7f090033;
        public static final int layout_auth_result=0x7f09001c;
        public static final int layout_bottom=0x7f090022;
        public static final int layout_face=0x7f090011;
        public static final int layout_face_frames=0x7f090026;
        public static final int layout_idcard_back=0x7f09001b;
        public static final int layout_idcard_front=0x7f09001a;
        public static final int layout_idcardback=0x7f09000e;
        public static final int layout_idcardfront=0x7f09000a;
        public static final int layout_info=0x7f090015;
        public static final int layout_iv=0x7f090030;
        public static final int layout_iv_forbidden=0x7f090031;
        public static final int layout_main=0x7f090005;
        public static final int layout_numbers_container=0x7f090028;
        public static final int layout_titlebar=0x7f090000;
        public static final int layout_top=0x7f09002d;
        public static final int layout_userinfo=0x7f090007;
        public static final int layout_video=0x7f09000f;
        public static final int tv=0x7f090020;
        public static final int tvAuthInfo=0x7f09001d;
        public static final int tvCancel=0x7f090024;
        public static final int tvCenterMessage=0x7f09002c;
        public static final int tvDebug=0x7f090029;
        public static final int tvDebug2=0x7f09002a;
        public static final int tvInfo=0x7f090009;
        public static final int tvLeftTitle=0x7f090002;
        public static final int tvMessage=0x7f090006;
        public static final int tvName=0x7f090017;
        public static final int tvNumber=0x7f090018;
        public static final int tvStep=0x7f09000d;
        public static final int tvSwitch=0x7f09002e;
        public static final int tvWaiting=0x7f090004;
    }
    public static final class layout {
        public static final int item_number=0x7f030000;
        public static final int layout_auth=0x7f030001;
        public static final int layout_auth_center=0x7f030002;
        public static final int layout_confirm_card=0x7f030003;
        public static final int layout_dummy=0x7f030004;
        public static final int layout_liveness=0x7f030005;
        public static final int layout_takephoto_idcard=0x7f030006;
        public static final int subview_handholdidcard_guide2=0x7f030007;
        public static final int subview_input_name_and_number=0x7f030008;
        public static final int subview_profile_item=0x7f030009;
        public static final int x=0x7f03000a;
    }
    public static final class raw {
        public static final int beep=0x7f040000;
        public static final int dontreleasemic=0x7f040001;
        public static final int idcard_back_message=0x7f040002;
        public static final int idcard_front_message=0x7f040003;
        public static final int keepsmile=0x7f040004;
        public static final int keepsmile_handholdidcard=0x7f040005;
        public static final int plscheckenv=0x7f040006;
        public static final int plsclickforfocus=0x7f040007;
        public static final int plsinputnameandnumber=0x7f040008;
        public static final int plslookcenter=0x7f040009;
        public static final int plsnod=0x7f04000a;
        public static final int plsshake=0x7f04000b;
        public static final int plsspeakloudly=0x7f04000c;
        public static final int plsspeekhzs=0x7f04000d;
        public static final int successed=0x7f04000e;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int bt=0x7f060002;
        public static final int dialog_no_border=0x7f060003;
    }
}
