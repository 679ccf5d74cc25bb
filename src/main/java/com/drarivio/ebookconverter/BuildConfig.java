package com.drarivio.ebookconverter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.drarivio.ebookconverterpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ebookpro";
  public static final int VERSION_CODE = 82;
  public static final String VERSION_NAME = "1.8";
}
