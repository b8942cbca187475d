package app.ixralix.android;

public final class R {
  private R() { }

  public static final class string {
    public static int app_name = 2131558428;
    public static int recovery_title = 2131558491;
    public static int recovery_body = 2131558487;
    public static int recovery_action_body = 2131558486;
    public static int recovery_entry = 2131558488;
    public static int recovery_retry = 2131558489;
    public static int recovery_retrying = 2131558490;
    public static int disconnected = 2131558446;
    public static int disconnected_local_only = 2131558447;
    public static int sync_started = 2131558498;
    public static int connection_revoked = 2131558445;
    public static int not_connected = 2131558473;
    public static int env_name = 2131558467;
    public static int env_name_test = 2131558468;
    public static int health_test_label = 2131558471;
    public static int load_error = 2131558472;
    public static int open_link_error = 2131558474;
    public static int config_failed = 2131558444;
    public static int permission_missing = 2131558483;
    public static int rationale_title = 2131558485;
    public static int rationale_body = 2131558484;
    public static int chooser_title = 2131558443;
    public static int chooser_camera = 2131558437;
    public static int chooser_gallery = 2131558442;
    public static int chooser_camera_unavailable = 2131558438;
    public static int chooser_camera_unavailable_use_file = 2131558439;
    public static int chooser_capture_failed = 2131558440;
    public static int chooser_file_unreadable = 2131558441;
    public static int download_started = 2131558465;
    public static int download_ready_title = 2131558457;
    public static int download_ready_message = 2131558456;
    public static int download_open = 2131558454;
    public static int download_save = 2131558458;
    public static int download_share = 2131558463;
    public static int download_saved = 2131558461;
    public static int download_save_cancelled = 2131558459;
    public static int download_save_failed = 2131558460;
    public static int download_no_viewer = 2131558450;
    public static int download_share_failed = 2131558464;
    public static int download_not_signed_in = 2131558453;
    public static int download_not_allowed = 2131558452;
    public static int download_busy = 2131558448;
    public static int download_rate_limited = 2131558455;
    public static int download_too_large = 2131558466;
    public static int download_server = 2131558462;
    public static int download_not_a_file = 2131558451;
    public static int download_network = 2131558449;
    public static int switch_title = 2131558497;
    public static int switch_message = 2131558495;
    public static int switch_confirm = 2131558494;
    public static int switch_old_not_ended = 2131558496;
    public static int cancel = 2131558436;
    public static int pair_title = 2131558481;
    public static int pair_message = 2131558478;
    public static int pair_confirm = 2131558476;
    public static int pair_failed = 2131558477;
    public static int paired_toast = 2131558482;
    public static int hc_unavailable = 2131558469;
    public static int hc_update_required = 2131558470;
    public static int pair_code_invalid = 2131558475;
    public static int pair_rate_limited = 2131558480;
    public static int pair_no_server = 2131558479;

    private string() { }
  }

  public static final class style {
    public static int Theme_Ixralix = 2131624202;

    private style() { }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755008;
    public static int network_security_config = 2131755010;
    public static int file_paths = 2131755009;

    private xml() { }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() { }
  }
}
