package com.zalnotec.kyy_umeng_share;

public final class R {
  private R() {}

  public static final class xml {
    public static int filepaths = 0x7f150000;

    private xml() {}
  }
}
