package com.brirenix.android;

/** Resource IDs. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131034199;
    public static int ic_stat_player = 2131034200;
  }

  public static final class id {
    private id() {}

    public static int blackout = 2131165226;
    public static int contentRoot = 2131165232;
    public static int mainZone = 2131165300;
    public static int messageView = 2131165303;
    public static int pitchMap = 2131165312;
    public static int playerView = 2131165313;
    public static int root = 2131165317;
    public static int statusText = 2131165319;
    public static int ticker = 2131165338;
    public static int uiRoot = 2131165341;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131296256;
    public static int view_player_surface = 2131296285;
    public static int view_player_texture = 2131296286;
  }

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1 = 2131427328;
    public static int isrg_root_x2 = 2131427329;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492865;
    public static int device_admin_description = 2131492873;
    public static int notif_channel_name = 2131492926;
    public static int notif_text = 2131492927;
    public static int notif_title = 2131492928;
  }

  public static final class style {
    private style() {}

    public static int Theme_BrireNix = 2131558442;
  }

  public static final class xml {
    private xml() {}

    public static int device_admin = 2131689472;
    public static int network_security_config = 2131689473;
  }
}
