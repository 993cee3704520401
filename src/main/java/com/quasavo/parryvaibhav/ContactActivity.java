/*
 * Shows a contact screen whose address comes from a string resource parsed as HTML, so markup in
 * that resource appears as styled text.
 */
package com.quasavo.parryvaibhav;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class ContactActivity extends AppCompatActivity{


    private TextView address;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        address=(TextView)findViewById(R.id.address);
       String text = getResources().getString(R.string.address);
        address.setText(Html.fromHtml(text));
    }

}
