/*
 * Shows the result screen after an order is paid and sends the user on from there. The order is
 * read from the launching Intent's extras, and the tip text is set only when that order is
 * present. The order-detail link, the top bar's left button and the hardware back key all open the
 * main screen with item_position 1 and close this screen. The home link opens the main screen
 * without closing this one.
 */
package me.cytafen.customer.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.ShareUtil;

/**
 * 支付成功界面
 *
 */

public class PaySuccessActivity extends BaseActivity implements View.OnClickListener, TopBar.OnTopBarClickListener {
    private TextView tvOrderDetail,tvHome;
    private Order order;
    private TopBar topBar;
    private TextView tvTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        ShareUtil.init(this);
        setupViews();
        setupEventListeners();
        getData();
    }

    private void getData() {
        Intent intent = getIntent();
        // If the extra is missing, order stays null and the tip text keeps its laid-out value.
        order = (Order) intent.getSerializableExtra("order");
        if (order != null) {
            tvTips.setText("您已支付成功，准备为您打包发货");
        }

    }



    private void setupEventListeners() {
        tvOrderDetail.setOnClickListener(this);
        topBar.setOnTopBarClickListener(this);
        tvHome.setOnClickListener(this);
    }

    private void setupViews(){
        topBar = (TopBar) findViewById(R.id.order_pay_success_top);
        tvTips = (TextView) findViewById(R.id.pay_success_tv_tips);
        tvOrderDetail = (TextView) findViewById(R.id.pay_success_btn_order_detail);
        tvHome = (TextView) findViewById(R.id.pay_success_btn_home);
        // Both links are drawn underlined. setPaintFlags replaces any other paint flags on these
        // views.
        tvOrderDetail.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvHome.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pay_success_btn_order_detail:
                startToOrderList();
                break;

            case R.id.pay_success_btn_home:
                startActivity(new Intent(PaySuccessActivity.this,MainActivity.class));
                break;

        }
    }

    /**
     * 跳转到订单界面
     */
    private void startToOrderList() {
        Intent intent = new Intent(PaySuccessActivity.this,MainActivity.class);
        // The main screen is opened with item_position 1. finish() then removes this screen from
        // the back stack.
        intent.putExtra("item_position",1);
        startActivity(intent);
        finish();
    }


    @Override
    public void onLeftClick() {
        startToOrderList();
    }

    @Override
    public void onRightClick() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true and takes the same route as the order-detail link.
        // Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startToOrderList();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
