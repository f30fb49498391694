/*
 * Integer string resource ids. SearchClickListener passes keyword_cannot_empty to Toast.makeText,
 * which resolves the id to its text. Because that field is set in the static block, it is read at
 * run time, while the fields with initializers are copied into the classes that use them.
 */
package com.gmail.heagoo.resources;

public final class StringResources {

    public static final int searching = 2131165184;
    public static final int loading = 2131165185;
    public static final int close = 2131165186;
    public static final int find = 2131165187;
    public static final int keyword_hint = 2131165188;
    public static final int keyword_cannot_empty;
    public static final int app_list_order = 2131165190;
    public static final int app_list_oder_summary = 2131165191;
    public static final int app_list_init_size = 2131165192;
    public static final int app_list_init_size_summary = 2131165193;
    public static final int app_list_init_size_title = 2131165194;
    public static final int app_display = 2131165195;

    // assigned here so the value is not inlined as a compile-time constant
    static {
        keyword_cannot_empty = 2131165189;
    }
}
