package com.sellanix.messenger;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f060076;
    public static int splashscreen_background = 0x7f0603c1;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800fb;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080142;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080143;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080144;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080145;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080146;
    public static int notification_icon = 0x7f08014e;
    public static int rn_edit_text_material = 0x7f080159;
    public static int splashscreen_logo = 0x7f08015b;
    public static int src_assets_loginscreenbg_logicscreenbg1 = 0x7f08015c;
    public static int src_assets_loginscreenbg_logicscreenbg2 = 0x7f08015d;
    public static int src_assets_loginscreenbg_logicscreenbg3 = 0x7f08015e;
    public static int src_assets_loginscreenbg_logicscreenbg4 = 0x7f08015f;
    public static int src_assets_loginscreenbg_logicscreenbg5 = 0x7f080160;
    public static int src_assets_loginscreenbg_logicscreenbg6 = 0x7f080161;
    public static int src_assets_loginscreenbg_logicscreenbg7 = 0x7f080162;
    public static int src_assets_loginscreenbg_logicscreenbg8 = 0x7f080163;
    public static int src_assets_logo_color = 0x7f080164;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int call_incoming = 0x7f110000;
    public static int call_incoming2 = 0x7f110001;
    public static int call_incoming3 = 0x7f110002;
    public static int call_incoming4 = 0x7f110003;
    public static int call_incoming5 = 0x7f110004;
    public static int keep = 0x7f110006;
    public static int notification_01 = 0x7f110007;
    public static int notification_02 = 0x7f110008;
    public static int notification_03 = 0x7f110009;
    public static int notification_04 = 0x7f11000a;
    public static int notification_05 = 0x7f11000b;
    public static int notification_06 = 0x7f11000c;
    public static int notification_07 = 0x7f11000d;
    public static int notification_08 = 0x7f11000e;
    public static int notification_09 = 0x7f11000f;
    public static int notification_10 = 0x7f110010;
    public static int notification_11 = 0x7f110011;
    public static int notification_12 = 0x7f110012;
    public static int src_assets_sounds_call_ended = 0x7f110013;
    public static int src_assets_sounds_call_incoming = 0x7f110014;
    public static int src_assets_sounds_call_incoming2 = 0x7f110015;
    public static int src_assets_sounds_call_incoming3 = 0x7f110016;
    public static int src_assets_sounds_call_incoming4 = 0x7f110017;
    public static int src_assets_sounds_call_incoming5 = 0x7f110018;
    public static int src_assets_sounds_call_muted = 0x7f110019;
    public static int src_assets_sounds_call_unmuted = 0x7f11001a;
    public static int src_assets_sounds_notification_01 = 0x7f11001b;
    public static int src_assets_sounds_notification_02 = 0x7f11001c;
    public static int src_assets_sounds_notification_03 = 0x7f11001d;
    public static int src_assets_sounds_notification_04 = 0x7f11001e;
    public static int src_assets_sounds_notification_05 = 0x7f11001f;
    public static int src_assets_sounds_notification_06 = 0x7f110020;
    public static int src_assets_sounds_notification_07 = 0x7f110021;
    public static int src_assets_sounds_notification_08 = 0x7f110022;
    public static int src_assets_sounds_notification_09 = 0x7f110023;
    public static int src_assets_sounds_notification_10 = 0x7f110024;
    public static int src_assets_sounds_notification_11 = 0x7f110025;
    public static int src_assets_sounds_notification_12 = 0x7f110026;
    public static int src_assets_sounds_notification_friend_request = 0x7f110027;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;
    public static int expo_splash_screen_resize_mode = 0x7f1200a3;
    public static int gcm_defaultSenderId = 0x7f1200af;
    public static int google_api_key = 0x7f1200b3;
    public static int google_app_id = 0x7f1200b4;
    public static int google_crash_reporting_api_key = 0x7f1200b5;
    public static int google_storage_bucket = 0x7f1200b6;
    public static int project_id = 0x7f120135;
    public static int react_native_dev_server_ip = 0x7f120137;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f13027f;
  }
}
