/*
 * Holds the app-wide constants: note category codes, paging size, preference keys, and request
 * codes for activity results.
 */
package com.jaldenix.quickmemo;

public class Const {
    // 퀘리의 카테고리별 환경 설정
    static final int WRITING = 0;
    /**
     * In AddDrawing, DRAWING and SHOTING decide what the erase button does and whether the picture
     * is saved as PNG or JPEG.
     */
    static final int DRAWING = 1;
    static final int SHOTING = 2;
    static final int RECORDING = 3;
    static final int CAMMING = 4;
    static final int MAX_PER_GET = 50;

    static final String HTTP_HOST = "http://203.0.113.10";

    static final String PREF_SORT = "sort";
    static final String PREF_FILTER_MEDIA = "filterMedia";
    static final String PREF_THEME_STYLE = "theme_style";
    static final String PREF_PREMIUM = "is_premium";
    static final String PREF_PAYLOAD = "payload";

    static final String INITIALIZED_ELASTICSEARCH = "initialized_elasticsearch";
    static final String TEMPFILE = "/temp.jpg";
    static final String DONATE_URL = "https://donate-page.example/donate";
    static final int REQUEST_CAMERA = 1000;
    static final int REQUEST_IMPORT = 1001;
    /**
     * AddDrawing passes REQUEST_ALARM when it opens the alarm screen.
     */
    static final int REQUEST_ALARM = 1002;
    static final int REQUEST_VIDEO = 1005;

}
