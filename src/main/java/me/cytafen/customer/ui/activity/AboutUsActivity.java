/*
 * Shows the about page: the app version read through AppUtil, a row that opens ProtocolActivity
 * and a row that opens the dialer with a fixed number. setupViews must run before
 * setupEventListeners, because the listeners are attached to the fields that setupViews fills. The
 * top bar's left button closes the page.
 */
package me.cytafen.customer.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import me.cytafen.customer.R;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.AppUtil;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener,
        TopBar.OnTopBarClickListener {

    private TopBar topBar;
    private View layoutProtocol;
    private View layoutCall;
    private TextView tvVersion;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setupViews();
        setupEventListeners();
    }

    private void setupEventListeners() {
        topBar.setOnTopBarClickListener(this);
        layoutCall.setOnClickListener(this);
        layoutProtocol.setOnClickListener(this);
    }

    private void setupViews() {
        topBar = (TopBar) findViewById(R.id.about_us_top);
        layoutProtocol = findViewById(R.id.about_us_layout_protocol);
        layoutCall = findViewById(R.id.about_us_layout_call);
        tvVersion = (TextView) findViewById(R.id.about_us_tv_version);
        String versionName = AppUtil.getVersionName(this);
        // The version line is set only for a non-empty name; otherwise the layout's own text
        // stays.
        if (versionName != null && ! TextUtils.isEmpty(versionName)){
            tvVersion.setText(String.format(" 示例商店 V%s", versionName));
        }
    }

    @Override public void onLeftClick() {
        finish();
    }

    /**
     * The right top-bar button has no action on this page.
     */
    @Override public void onRightClick() {

    }

    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.about_us_layout_protocol:
                Intent intent = new Intent(this, ProtocolActivity.class);
                startActivity(intent);
                break;
            case R.id.about_us_layout_call:
                // ACTION_DIAL only puts the number into the dialer, so no call permission is
                // needed and the user places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4001234567")));
                break;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        
    }

    @Override protected void onPause() {
        super.onPause();
        
    }


}
