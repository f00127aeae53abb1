package com.velnenor.voiceballoonphoto;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velnenor.voiceballoonphoto.xperialabs";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "beta";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}
