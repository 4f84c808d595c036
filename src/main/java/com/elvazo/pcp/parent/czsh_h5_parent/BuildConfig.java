package com.elvazo.pcp.parent.czsh_h5_parent;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.elvazo.pcp.parent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10008;
  public static final String VERSION_NAME = "7.1.0-I";
  public static final String H5_ADDRESS = "https://portal.example";
  public static final String PARENT_CLIENT_ADDRESS = "https://downloads.example/parent-client.apk";
  public static final String PUSH_SERVER_IP = "https://portal.example/push/v1/assignServer";
}
