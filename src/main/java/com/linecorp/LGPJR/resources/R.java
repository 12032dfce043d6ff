package com.linecorp.LGPJR.resources;

public final class R {
    private R() {}
    
	public static final class string {
		private string() {}
        public static final int app_name = 0x7f0d001d;        
        public static final int auth_line_button_cancel = 0x7f0d001e;
        public static final int auth_line_button_close = 0x7f0d001f;
        public static final int auth_line_button_ok = 0x7f0d0020;
        public static final int auth_line_game_terms_allow = 0x7f0d0021;
        public static final int auth_line_game_terms_cancel = 0x7f0d0022;
        public static final int auth_line_game_terms_loading = 0x7f0d0023;
        public static final int auth_line_game_terms_reload = 0x7f0d0024;
        public static final int auth_line_game_terms_timeout = 0x7f0d0025;
        public static final int auth_line_game_terms_title = 0x7f0d0026;
        public static final int google_app_id = 0x7f0d003b;       
        public static final int litmus_confirm = 0x7f0d003d;
        public static final int litmus_detected_cheating = 0x7f0d003e;
	}
	
	public static final class raw {
		private raw() {}
		public static final int push = 0x7f0c0002;
        public static final int small_icon = 0x7f0c0003;
	}
	
	public static final class layout {
		private layout() {}

		public static final int line_game_terms = 0x7f0a001b;
        public static final int noti = 0x7f0a001e;
        public static final int webview = 0x7f0a0031;
        public static final int webview_navigator = 0x7f0a0032;
	}
	public static final class integer {
		private integer() {}
        public static final int google_play_services_version = 0x7f090004;
	}

	public static final class id {
		private id() {}
		public static final int auth_line_game_terms_bottom = 0x7f080023;
        public static final int auth_line_game_terms_content = 0x7f080024;
        public static final int auth_line_game_terms_progressbar = 0x7f080025;
        public static final int auth_line_game_terms_topbar = 0x7f080026;
        public static final int auth_line_game_terms_webview = 0x7f080027;   
        public static final int layout = 0x7f08004c;
        public static final int loading_progress = 0x7f080052;
        public static final int navi_closed = 0x7f080057;
        public static final int navi_layout = 0x7f080058;
        public static final int navi_refresh = 0x7f080059;
        public static final int navi_title = 0x7f08005a;        
        public static final int notiicon = 0x7f080062;
        public static final int notitext = 0x7f080063;
        public static final int notitime = 0x7f080064;
        public static final int notititle = 0x7f080065;
            public static final int termAgree = 0x7f0800a4;
            public static final int termDisagree = 0x7f0800a5;
            public static final int webview = 0x7f0800b6;
            public static final int webview_bg = 0x7f0800b7;
	}
	
	public static final class drawable {
		private drawable() {}
        public static final int auth_line_guest_play_terms_bottom_line = 0x7f070053;
        public static final int auth_line_guest_play_terms_button_allow = 0x7f070054;
        public static final int auth_line_guest_play_terms_button_cancel = 0x7f070055;
        public static final int auth_line_guest_play_terms_navbar_bg = 0x7f070056;
        public static final int board_bg = 0x7f070059;
        public static final int board_close = 0x7f07005a;
        public static final int ic_cp_refresh = 0x7f070070;
        public static final int ic_stat = 0x7f070072;
        public static final int lan_notice_btn_x = 0x7f070073;
        public static final int lan_top_bar_and = 0x7f070074;
        public static final int lead_line_btn_small_normal = 0x7f070075;
        public static final int lead_line_btn_small_pressed = 0x7f070076;
        public static final int login_btn_guest = 0x7f07007a;
        public static final int login_btn_icon_line = 0x7f07007b;
        public static final int login_btn_login_line_01g = 0x7f07007c;
        public static final int ml_push_exit = 0x7f07007d;
        public static final int ml_push_expression = 0x7f07007e;
        public static final int ml_push_line_rangers = 0x7f07007f;
        public static final int pionpr_default_back = 0x7f070091;
        public static final int pionpr_default_checked = 0x7f070092;
        public static final int pionpr_default_close = 0x7f070093;
        public static final int pionpr_default_close_big = 0x7f070094;
        public static final int pionpr_default_unchecked = 0x7f070095;
        public static final int popup_bg_pattern = 0x7f070096;
        public static final int push_btn = 0x7f07009b;
        public static final int push_btn_b = 0x7f07009c;
        public static final int push_btn_g = 0x7f07009d;
        public static final int push_btn_pressed = 0x7f07009e;
        public static final int push_logo_frame = 0x7f07009f;
        public static final int push_logo_r = 0x7f0700a0;
        public static final int push_pop_bg_bottom = 0x7f0700a1;
        public static final int push_pop_bg_center = 0x7f0700a2;
        public static final int push_pop_bg_top = 0x7f0700a3;
        public static final int small_icon = 0x7f0700a4;
        public static final int unity_static_splash = 0x7f0700a8; 

	}
	
	public static final class dimen {
		private dimen() {}		
        public static final int activity_horizontal_margin = 0x7f06004a;
        public static final int activity_vertical_margin = 0x7f06004b;	
	}
	
	public static final class color {
		private color() {}
        public static final int auth_line_game_terms_allow_button_text_shadow = 0x7f05001a;
        public static final int auth_line_game_terms_bottom = 0x7f05001b;
        public static final int auth_line_game_terms_button_text = 0x7f05001c;
        public static final int auth_line_game_terms_cancel_button_text_shadow = 0x7f05001d;
        public static final int auth_line_game_terms_topbar_text = 0x7f05001e;
        public static final int auth_line_game_welcome_background_land = 0x7f05001f;
        public static final int auth_line_game_welcome_background_port = 0x7f050020;
        public static final int auth_line_game_welcome_guest_connect_button_shadow = 0x7f050021;
        public static final int auth_line_game_welcome_guest_connect_button_text = 0x7f050022;
        public static final int auth_line_game_welcome_line_connect_button_shadow = 0x7f050023;
        public static final int auth_line_game_welcome_line_connect_button_text = 0x7f050024;
        public static final int auth_line_lead_message_1 = 0x7f050025;
        public static final int auth_line_lead_message_2 = 0x7f050026;
        public static final int black = 0x7f05002c;
        public static final int gray = 0x7f05004a;
        public static final int white = 0x7f050072;
	}

	public static final class bool {
		private bool() {}
        public static final int config_useRoundIcon = 0x7f040005;
	}

	public static final class style {
		private style() {}
        public static final int AppBaseTheme = 0x7f0e0005;
        public static final int AppTheme = 0x7f0e0006;
	}

	public static final class array {
		private array() {}
        public static final int trident_deps = 0x7f020000;
        public static final int trident_modules = 0x7f020001;
        
	}
}
