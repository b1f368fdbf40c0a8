/*
 * Collects an after-sale request for one order, either a refund with an amount or a product
 * exchange, checks it and submits it through OrderApi. The Order arrives as a serializable extra.
 * The two checkboxes act as a single radio choice and write "yes" or "no" into isRefund, which
 * onClick checks before afterSale sends it. On success the screen returns RESULT_OK and closes; on
 * failure it stays open.
 */
package me.cytafen.customer.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import me.cytafen.customer.R;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.widget.ClearEditText;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.NumberUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * 申请售后
 */
public class AfterSaleActivity extends BaseActivity implements View.OnClickListener, TopBar.OnTopBarClickListener {
    private LinearLayout layoutRefund;
    private LinearLayout layoutChangeProduct;
    private CheckBox cbRefund;
    private CheckBox cbChangeProduct;
    private Button btnSubmit;
    /**
     * Null until a choice is made, then "yes" for a refund or "no" for an exchange; this is the
     * value sent to the server.
     */
    private String isRefund;
    private TopBar topBar;
    private Order order;
    private OrderApi orderApi;
    private ClearEditText etMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_sale);
        initViews();
        addListeners();
        getData();
    }

    private void getData() {
        order = (Order) getIntent().getSerializableExtra("order");
        // The hint shows the paid amount divided by 100, so the order stores money in hundredths;
        // the refund limit below uses the same division.
        etMoney.setHint("请输入退款金额(不大于支付金额¥" + NumberUtils.formatNumber(order.getReal_pay_money() / 100) + ")");
    }

    private void addListeners() {
        btnSubmit.setOnClickListener(this);
        topBar.setOnTopBarClickListener(this);
        layoutChangeProduct.setOnClickListener(this);
        layoutRefund.setOnClickListener(this);
        cbChangeProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking one box disables it, then re-enables and unchecks the other, so the
                // pair behaves like radio buttons and a checked box cannot be cleared by tapping
                // it again. Unchecking the other box fires that box's listener with false, which
                // does nothing.
                if (isChecked) {
                    isRefund = "no";
                    etMoney.setVisibility(View.GONE);
                    cbChangeProduct.setEnabled(false);
                    cbRefund.setEnabled(true);
                    cbRefund.setChecked(false);

                }

            }
        });
        cbRefund.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isRefund = "yes";
                    etMoney.setVisibility(View.VISIBLE);
                    cbChangeProduct.setEnabled(true);
                    cbRefund.setEnabled(false);
                    cbChangeProduct.setChecked(false);
                }
            }
        });

    }


    private void initViews() {
        orderApi = new OrderApi();
        layoutRefund = (LinearLayout) findViewById(R.id.after_sale_refund);
        layoutChangeProduct = (LinearLayout) findViewById(R.id.after_sale_change_product);
        cbRefund = (CheckBox) findViewById(R.id.after_sale_refund_cb);
        cbChangeProduct = (CheckBox) findViewById(R.id.after_sale_change_product_cb);
        btnSubmit = (Button) findViewById(R.id.after_sale_btn_submit);
        topBar = (TopBar) findViewById(R.id.after_sale_top);
        etMoney = (ClearEditText) findViewById(R.id.after_sale_refund_et_money);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping either row checks its box, which runs the listener above.
            case R.id.after_sale_refund:
                cbRefund.setChecked(true);
                break;
            case R.id.after_sale_change_product:
                cbChangeProduct.setChecked(true);
                break;
            case R.id.after_sale_btn_submit:

                // isRefund stays null until a box has been checked once, so this catches a submit
                // made before any choice.
                if (isRefund == null) {
                    Toast.makeText(this, "请选择申请售后内容", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The amount is only required and validated for a refund; a lone decimal point is
                // no amount either.
                if (cbRefund.isChecked() && !etMoney.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
                    Toast.makeText(this, "请输入退款金额", Toast.LENGTH_SHORT).show();
                    break;
                }
                // This runs only after the pattern check, so parseDouble gets a numeric string.
                // For example, "12.5" against a payment of 1000 hundredths is compared as 12.5 >
                // 10 and rejected.
                if (cbRefund.isChecked() && Double.parseDouble(etMoney.getText().toString()) > (order.getReal_pay_money() / 100)) {
                    Toast.makeText(this, "退款金额不能大于实际支付金额", Toast.LENGTH_SHORT).show();
                    break;
                }
                afterSale();
                break;
        }
    }

    /**
     * 提交申请
     */
    private void afterSale() {

        // Each of the three callbacks dismisses the dialog.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载.....");
        progressDialog.show();

        // The typed amount is multiplied by 100 so it is sent in the same hundredths the order
        // uses; "12.5" becomes 1250.0 before formatting. An exchange sends an empty string.
        String refundMoney = isRefund.equals("yes") ? NumberUtils.formatPrice(Double.parseDouble(etMoney.getText().toString()) * 100) : "";
        String userId = UserPrefs.getUser(getApplicationContext()).getUser_id();
        orderApi.applyAfterSale(getApplicationContext(), userId, order.getOrder_sn(), isRefund, refundMoney, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                progressDialog.dismiss();
                // RESULT_OK tells the calling screen that the request was accepted.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onMessage(String code, String message) {
                progressDialog.dismiss();
                Toast.makeText(AfterSaleActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(AfterSaleActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onRightClick() {

    }
}
