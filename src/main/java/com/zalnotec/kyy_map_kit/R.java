package com.zalnotec.kyy_map_kit;

public final class R {
  private R() {}
}
