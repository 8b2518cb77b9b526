package com.gallanix;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int notification_icon_color=0x7f0500ae;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_grest_notification=0x7f07006d;
    public static int rn_edit_text_material=0x7f07007b;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f090005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_round=0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0e001d;
    public static int default_notification_channel_id=0x7f0e004b;
    public static int default_notification_channel_name=0x7f0e004c;
    public static int firebase_database_url=0x7f0e004e;
    public static int gcm_defaultSenderId=0x7f0e004f;
    public static int google_api_key=0x7f0e0050;
    public static int google_app_id=0x7f0e0051;
    public static int google_crash_reporting_api_key=0x7f0e0052;
    public static int google_storage_bucket=0x7f0e0053;
    public static int project_id=0x7f0e005c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f0f0007;
  }
}
