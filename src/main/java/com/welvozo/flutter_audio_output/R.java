package com.welvozo.flutter_audio_output;

public final class R {
  private R() {}
}
