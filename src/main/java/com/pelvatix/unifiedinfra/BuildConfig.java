package com.pelvatix.unifiedinfra;

@SuppressWarnings({ "PointlessBooleanExpression" })
public final class BuildConfig {

    /**
     * The build type used to generate the current package.
     */
    public static final String buildType = "release";

    /**
     * The package name of the library.
     */
    public static final String libraryPackageName = "com.pelvatix.unifiedinfra";
    public static final boolean debug = false;
}
