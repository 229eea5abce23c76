package com.github.gzuliyujiang.oaid;

/**
 * 构建信息
 *
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.github.gzuliyujiang.oaid";
    public static final String BUILD_TYPE = "release";

    public static final String BUILD_TIME = "2024-10-09 15:24";
    public static final String GIT_BRANCH = "error";
    public static final String GIT_LATEST_COMMIT_HASH = "1728458659";
}
