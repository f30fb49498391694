/*
 * Shows the help page by loading help.htm from the app's bundled assets into the WebView of the
 * help layout.
 */
package com.gmail.heagoo.filemon;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        WebView webView = (WebView) findViewById(R.id.helpWeb);
        webView.loadUrl("file:///android_asset/help.htm");
    }

}
