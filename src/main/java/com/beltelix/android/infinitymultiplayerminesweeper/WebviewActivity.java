/*
 * Sets the title to English when the stored language is 1 and loads one of two remote images by
 * language with built-in zoom enabled. The nested client zooms the page out once it has loaded.
 * Both the on-screen back control and the back key end the activity.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the how-to-play image in a WebView, picked by the stored language. Leaving finishes it, back
 * to the menu that opened it.
 */
public class WebviewActivity extends AppCompatActivity {

    WebView myWebView;
    int language = 0;
    SharedPreferences data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        data = PreferenceManager.getDefaultSharedPreferences(this);
        language = data.getInt("language",0);
        if(language==1){
            TextView textview = findViewById(R.id.text1);
            textview.setText("How to Play");
        }
        myWebView = findViewById(R.id.webView);
        // This custom client is what triggers the delayed zoom-out after loading.
        myWebView.setWebViewClient(new ViewClient());
        myWebView.getSettings().setBuiltInZoomControls(true);

        if(language == 0){
            myWebView.loadUrl("https://guide.example/upload_dir/4625c9250570e78493e06c9ccac8d96f.png");
        }else if(language == 1){
            myWebView.loadUrl("https://guide.example/upload_dir/f3d45b85858a779c2f014563292e0361.png");
        }
    }

    public void back(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and finishes this screen; other keys report unhandled.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else{
            return false;
        }
    }



    public final class ViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Three seconds after load, ten zoomOut steps shrink the image. The Handler binds to
            // the current thread's looper, the UI thread that delivers onPageFinished.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    for(int i=0;i<10;i++){
                        myWebView.zoomOut();
                    }

                }
            }, 3000);
        }
    }
}
