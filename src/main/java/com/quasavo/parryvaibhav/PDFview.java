package com.quasavo.parryvaibhav;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows an uploaded invoice: extra "url" is its address, extra "desc" its file type. Pictures are
 * shown as an image, anything else in a web view.
 */
public class PDFview extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfview);
        String url = getIntent().getStringExtra("url");
        String desc = getIntent().getStringExtra("desc");
        ImageView image = (ImageView) findViewById(R.id.imgview);
        WebView web = (WebView) findViewById(R.id.webView);
        if (desc != null && desc.toLowerCase().matches("jpe?g|png|gif|bmp|webp")) {
            web.setVisibility(View.GONE);
            Picasso.with(this).load(url).into(image);
        } else {
            image.setVisibility(View.GONE);
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(url);
        }
    }
}
