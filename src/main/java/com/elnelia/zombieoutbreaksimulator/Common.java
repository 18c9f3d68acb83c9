package com.elnelia.zombieoutbreaksimulator;

/**
 * Holds compile-time switches for the build and for map tile loading. BUILD_TYPE picks one of
 * three build codes, and the BUILD_TYPE_IS flags and the id getters all derive from it, so
 * changing that one constant changes every per-build id. TILE_LOAD_METHOD works the same way for
 * tile loading, with one boolean flag per method.
 */
public class Common {

    public static final int BUILD_TYPE_DEV = 1;
    public static final int BUILD_TYPE_BETA = 2;
    public static final int BUILD_TYPE_PROD = 3;

    /**
     * Must be one of the three codes above. Any other value makes getFacebookAppId,
     * getGoogleAnalyticsPropertyId and the other BUILD_TYPE switches throw RuntimeException when
     * first called.
     */
    public static final int BUILD_TYPE = BUILD_TYPE_PROD;

    /**
     * For a valid BUILD_TYPE exactly one of these three flags is true; with the current value 3,
     * only BUILD_TYPE_IS_PROD is true.
     */
    public static final boolean BUILD_TYPE_IS_DEV = (BUILD_TYPE == BUILD_TYPE_DEV);
    public static final boolean BUILD_TYPE_IS_BETA = (BUILD_TYPE == BUILD_TYPE_BETA);
    public static final boolean BUILD_TYPE_IS_PROD = (BUILD_TYPE == BUILD_TYPE_PROD);

    public static final String Base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * App id for Facebook app.
     */
    public static String getFacebookAppId() {
        String facebookAppId;
        // With BUILD_TYPE at 3 this takes the prod branch.
        switch (Common.BUILD_TYPE) {
            case Common.BUILD_TYPE_DEV:
                facebookAppId = "YOUR_FACEBOOK_APP_ID_DEV";
                break;

            case Common.BUILD_TYPE_BETA:
                facebookAppId = "YOUR_FACEBOOK_APP_ID_BETA";
                break;

            case Common.BUILD_TYPE_PROD:
                facebookAppId = "YOUR_FACEBOOK_APP_ID_PROD";
                break;

            default:
                throw new RuntimeException("Invalid build type");
        }

        return facebookAppId;
    }

    /**
     * Google Analytics property id.
     */
    public static String getGoogleAnalyticsPropertyId() {
        String googleAnalyticsPropertyId;
        // Same mapping as getFacebookAppId: one string per build code, and a throw for any other
        // value.
        switch (Common.BUILD_TYPE) {
            case Common.BUILD_TYPE_DEV:
                googleAnalyticsPropertyId = "YOUR_GA_PROPERTY_ID_DEV";
                break;

            case Common.BUILD_TYPE_BETA:
                googleAnalyticsPropertyId = "YOUR_GA_PROPERTY_ID_BETA";
                break;

            case Common.BUILD_TYPE_PROD:
                googleAnalyticsPropertyId = "YOUR_GA_PROPERTY_ID_PROD";
                break;

            default:
                throw new RuntimeException("Invalid build type");
        }

        return googleAnalyticsPropertyId;
    }
    /**
     * Selects how map tiles are loaded.
     */
    public static final int TILE_LOAD_METHOD_ASYNC_CCIMAGE_OPENGL = 1;
    public static final int TILE_LOAD_METHOD_ASYNC_CCIMAGE_ONLY = 2;
    public static final int TILE_LOAD_METHOD_SYNC = 3;
    /**
     * Currently 2, so of the three flags below only
     * TILE_LOAD_METHOD_IS_TILE_LOAD_METHOD_ASYNC_CCIMAGE_ONLY is true.
     */
    public static final int TILE_LOAD_METHOD = TILE_LOAD_METHOD_ASYNC_CCIMAGE_ONLY;

    public static final boolean TILE_LOAD_METHOD_IS_TILE_LOAD_METHOD_ASYNC_CCIMAGE_OPENGL = (TILE_LOAD_METHOD == TILE_LOAD_METHOD_ASYNC_CCIMAGE_OPENGL);
    public static final boolean TILE_LOAD_METHOD_IS_TILE_LOAD_METHOD_ASYNC_CCIMAGE_ONLY = (TILE_LOAD_METHOD == TILE_LOAD_METHOD_ASYNC_CCIMAGE_ONLY);
    public static final boolean TILE_LOAD_METHOD_IS_TILE_LOAD_METHOD_SYNC = (TILE_LOAD_METHOD == TILE_LOAD_METHOD_SYNC);
}
