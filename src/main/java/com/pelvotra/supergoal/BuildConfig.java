package com.pelvotra.supergoal;

/**
 * 自动生成的配置文件，不要编辑!
 */
public final class BuildConfig {
  /**
   * Application 的包名，可用来判断当前构建的包.
   */
  public static final String APPLICATION_ID = "com.pelvotra.supergoal";
  /**
   * 构建类型: debug 或 release.
   */
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  /**
   * 产品风格.
   */
  public static final String FLAVOR = "flavor";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.0.0";
}
