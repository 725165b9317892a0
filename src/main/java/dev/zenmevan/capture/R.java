package dev.zenmevan.capture;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050034;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070064;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_GaussianCapture = 0x7f0f010d;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110001;
    public static int file_paths = 0x7f110002;
  }
}
