package com.gmail.heagoo.resources;

/**
 * Layout ids passed to setContentView and LayoutInflater.inflate.
 */
public final class LayoutResources {

    public static final int applistutil_activity_app_list;
    public static final int applistutil_app_item;

    // assigned here so the values are not inlined as compile-time constants
    static {
        applistutil_activity_app_list = 2130903066;
        applistutil_app_item = 2130903067;
    }
}
