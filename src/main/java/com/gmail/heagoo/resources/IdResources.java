/*
 * Integer view ids passed to findViewById by the list screen and adapter. Fields with an
 * initializer are constant expressions, which Java copies into every class that reads them, so
 * changing one requires recompiling those classes. Fields set in the static block are read at run
 * time instead and cannot serve as switch case labels.
 */
package com.gmail.heagoo.resources;

public final class IdResources {

    public static final int app_desc1;
    public static final int app_desc2;
    public static final int app_icon;
    public static final int app_name;
    public static final int application_list;
    public static final int apptype = 2131296323;
    public static final int header_layout = 2131296322;
    public static final int footer_layout = 2131296328;
    public static final int layout_app_searching;
    public static final int progress_bar = 2131296326;
    public static final int tv_tip = 2131296327;
    public static final int btn_close;
    public static final int btn_search;
    public static final int et_keyword;
    public static final int adViewLayout = 2131296332;

    // assigned here so the values are not inlined as compile-time constants
    static {
        app_desc1 = 2131296335;
        app_desc2 = 2131296336;
        app_icon = 2131296333;
        app_name = 2131296334;
        application_list = 2131296324;
        btn_close = 2131296331;
        btn_search = 2131296330;
        et_keyword = 2131296329;
        layout_app_searching = 2131296325;
    }
}
