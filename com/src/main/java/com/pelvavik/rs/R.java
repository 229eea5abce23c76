package com.pelvavik.rs;

public final class R {

  private R() {
  }

  public static final class drawable {

    private drawable() {
    }

    public static int icon = 2131099827;
    public static int loading = 2131099835;
    public static int push = 2131099850;
    public static int splash = 2131099866;
  }

  public static final class id {

    private id() {
    }

    public static int loadingimg = 2131165410;
    public static int loadingtip = 2131165411;
    public static int myloading = 2131165421;
    public static int myweb = 2131165422;
  }

  public static final class layout {

    private layout() {
    }

    public static int activity_web = 2131296284;
  }

  public static final class string {

    private string() {
    }

    public static int app_name = 2131492903;
  }

  public static final class style {

    private style() {
    }

    public static int DCloudActivityTheme = 2131558563;
  }
}
