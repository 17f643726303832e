package com.obbetra.hisnkids;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obbetra.hisnkids";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.1.7";
  public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
}
