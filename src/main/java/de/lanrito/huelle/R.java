package de.lanrito.huelle;

public final class R {

  private R() {}

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int SuiteFenster = 2131689670;
    public static int SuiteStartfenster = 2131689671;
  }

  public static final class color {
    private color() {}

    public static int akzent = 2131034139;
    public static int flaeche = 2131034176;
    public static int grund = 2131034179;
    public static int ic_launcher_background = 2131034182;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_produkt = 2131165300;
    public static int splash = 2131165315;
    public static int startzeichen = 2131165316;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_monochrome = 2131492866;
    public static int ic_launcher_round = 2131492867;
    public static int product_icon = 2131492868;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class bool {
    private bool() {}

    public static int helle_leisten = 2130968578;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131820544;
    public static int file_paths = 2131820545;
    public static int keine_sicherung = 2131820546;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623990;
    public static int title_activity_main = 2131624004;
    public static int kanal_gespraech = 2131623996;
    public static int kanal_nachrichten = 2131623998;
    public static int gespraech_laeuft = 2131623994;
    public static int gespraech_zurueck = 2131623995;
    public static int kanal_gespraech_text = 2131623997;
    public static int kanal_nachrichten_text = 2131623999;
    public static int package_name = 2131624001;
    public static int download_laeuft = 2131623992;
    public static int download_fehler = 2131623991;
  }
}
