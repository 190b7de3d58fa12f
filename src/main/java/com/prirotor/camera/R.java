package com.prirotor.camera;

public final class R {
    public static final class anim {
        public static final int toggle_enter=0x7f040000;
        public static final int toggle_exit=0x7f040001;
    }
    public static final class array {
        public static final int emoji_array_happy=0x7f060000;
    }
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f070000;
        public static final int navpage=0x7f070001;
    }
    public static final class dimen {
        /**  Dimention for dialog. 
         */
        public static final int dialog_button_width=0x7f08000f;
        public static final int dialog_content_height=0x7f080011;
        public static final int dialog_content_width=0x7f080010;
        public static final int focus_area_size=0x7f080008;
        public static final int gallery_cell_height=0x7f080004;
        public static final int gallery_cell_picture_size=0x7f080005;
        public static final int gallery_cell_width=0x7f080003;
        public static final int gallery_end_x=0x7f080001;
        public static final int gallery_height=0x7f080006;
        public static final int gallery_padding_x=0x7f080002;
        public static final int gallery_start_x=0x7f080000;
        public static final int gallery_text_size=0x7f080007;
        public static final int guide_marker_text_gap=0x7f08000e;
        public static final int radio_end=0x7f08000c;
        public static final int radio_gap=0x7f08000d;
        public static final int radio_start=0x7f08000b;
        public static final int toggle_height=0x7f08000a;
        public static final int toggle_width=0x7f080009;
    }
    public static final class drawable {
        public static final int bottom_background=0x7f020000;
        public static final int btn=0x7f020001;
        public static final int btn_cancel=0x7f020002;
        public static final int btn_shutter=0x7f020003;
        public static final int btn_switch=0x7f020004;
        public static final int button=0x7f020005;
        public static final int button_camera_switch=0x7f020006;
        public static final int button_camera_switch_pressed=0x7f020007;
        public static final int button_cancel=0x7f020008;
        public static final int button_cancel_pressed=0x7f020009;
        public static final int button_pressed=0x7f02000a;
        public static final int button_shutter=0x7f02000b;
        public static final int button_shutter_pressed=0x7f02000c;
        public static final int focus_area=0x7f02000d;
        public static final int gallery_background=0x7f02001e;
        public static final int gallery_item_background=0x7f02000e;
        public static final int gallery_item_mask=0x7f02000f;
        public static final int header_background=0x7f020010;
        public static final int ic_launcher=0x7f020011;
        public static final int share_again_background=0x7f020012;
        public static final int share_again_icon=0x7f020013;
        public static final int share_back_icon=0x7f020014;
        public static final int share_background=0x7f020015;
        public static final int share_beaty_background=0x7f020016;
        public static final int share_beaty_icon=0x7f020017;
        public static final int share_icon_friend=0x7f020018;
        public static final int share_icon_success=0x7f020019;
        public static final int share_icon_txweibo=0x7f02001a;
        public static final int share_icon_wechat=0x7f02001b;
        public static final int share_icon_weibo=0x7f02001c;
        public static final int transparent=0x7f02001d;
    }
    public static final class id {
        public static final int beaty=0x7f090013;
        public static final int bottom_bar=0x7f090001;
        public static final int button_cancel=0x7f090008;
        public static final int button_circle=0x7f090014;
        public static final int button_home=0x7f09000f;
        public static final int button_ok=0x7f09000b;
        public static final int button_return=0x7f09000d;
        public static final int button_switch_camera=0x7f090007;
        public static final int button_take_picture=0x7f09000a;
        public static final int button_weibo_sina=0x7f090016;
        public static final int button_weibo_tencent=0x7f090017;
        public static final int button_weixin=0x7f090015;
        public static final int category_vitality=0x7f090003;
        public static final int content=0x7f090011;
        public static final int content_title=0x7f090010;
        public static final int emoji_category=0x7f090002;
        public static final int gallery=0x7f090000;
        public static final int photo_again=0x7f090012;
        public static final int preview=0x7f090006;
        public static final int text=0x7f09000c;
        public static final int thumb_nal=0x7f090009;
        public static final int title=0x7f09000e;
        public static final int view_mask=0x7f090005;
        public static final int view_surface=0x7f090004;
    }
    public static final class interpolator {
        public static final int accelerate_cubic=0x7f050000;
        public static final int accelerate_quint=0x7f050001;
        public static final int decelerate_cubic=0x7f050002;
        public static final int decelerate_quint=0x7f050003;
    }
    public static final class layout {
        public static final int activity_guloo_camera=0x7f030000;
        public static final int guide_layout=0x7f030001;
        public static final int resp_from_wx=0x7f030002;
        public static final int share_layout=0x7f030003;
        public static final int show_from_wx=0x7f030004;
    }
    public static final class string {
        public static final int already_saved_at=0x7f0a0009;
        public static final int app_name=0x7f0a0000;
        public static final int camera_alert=0x7f0a0002;
        public static final int camera_error_title=0x7f0a0003;
        public static final int dialog_ok=0x7f0a0004;
        public static final int image_file_name_format=0x7f0a0001;
        public static final int orien_picture=0x7f0a0005;
        public static final int str_back_home=0x7f0a0008;
        public static final int str_beaty=0x7f0a000f;
        public static final int str_circle=0x7f0a000a;
        public static final int str_photo_again=0x7f0a000e;
        public static final int str_return=0x7f0a0007;
        public static final int str_share=0x7f0a0006;
        public static final int str_weibo_sina=0x7f0a000c;
        public static final int str_weibo_tencent=0x7f0a000d;
        public static final int str_weixin=0x7f0a000b;
        public static final int str_share_to=0x7f0a0010;
        public static final int cb_take_picture=0x7f0a0013;
        public static final int cb_thumb_nal=0x7f0a0012;
        public static final int cd_switch_camera=0x7f0a0011;
        /** string for wexin callback
         */
        public static final int wxresponse_string=0x7f0a0014;
        public static final int errcode_success = 0x7f0a0015;
        public static final int errcode_cancel = 0x7f0a0016;
        public static final int errcode_deny = 0x7f0a0017;
        public static final int errcode_unknown = 0x7f0a0018;
        public static final int weibosdk_cancel_download_weibo = 0x7f0a001a;
        public static final int weibosdk_toast_auth_failed = 0x7f0a0019;
        public static final int weibosdk_toast_share_success = 0x7f0a001b;
        public static final int weibosdk_toast_share_failed = 0x7f0a001c;
        public static final int weibosdk_toast_share_canceled = 0x7f0a001d;
        public static final int weibosdk_not_support_api_hint = 0x7f0a001e;
    }
    public static final class style {
        /** Base application theme.
         */
        public static final int AppBaseTheme=0x7f0b0000;
        /** Application theme.
         */
        public static final int AppTheme=0x7f0b0001;
        /** Button bar style (e.g. for the dialog action buttons)
         */
        public static final int ButtonBar=0x7f0b0003;
        /** Button bar button style
         */
        public static final int ButtonBarButton=0x7f0b0004;
        public static final int FullscreenActionBarStyle=0x7f0b0006;
        public static final int FullscreenTheme=0x7f0b0002;
        public static final int NavPage=0x7f0b0005;
    }
    public static final class styleable {
        /** Attributes for our themed button bar container.
         */
        public static final int[] ButtonBarContainerTheme={
            0x7f010000, 0x7f010001
        };
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle=1;
        public static final int ButtonBarContainerTheme_buttonBarStyle=0;
    }
}
