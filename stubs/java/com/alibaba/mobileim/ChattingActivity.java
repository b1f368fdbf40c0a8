// Stand-in for the OpenIM chat SDK (not served): its chat screen, built in code; it shows whom the user talks to.
package com.alibaba.mobileim;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ChattingActivity extends Activity {
    static final String EXTRA_CONTACT_ID = "contact_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);
        String title = contactId == null ? "客服" : "客服: " + contactId;
        setTitle(title);
        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        setContentView(textView);
    }
}
