/*
 * Lets the user rate one order with one to five stars and optional text, then submits the rating.
 * onCreate binds the five star images in order, wires their clicks and reads order_sn from the
 * launch intent. Each star tap redraws the row and stores the rating in star. Submit is refused
 * while star is 0, and a successful upload ends the screen with result code 200.
 */
package me.cytafen.customer.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;

public class EvaluateOrderActivity extends BaseActivity implements View.OnClickListener, TopBar.OnTopBarClickListener {
   private TopBar topBar;
    private Button btnSubmit;
    private EditText etContent;
    private ProgressDialog dialog;
    private OrderApi orderApi;
    /**
     * 0 means no star is chosen yet and blocks submitting; otherwise the value is 1 to 5.
     */
    private int star=0;
    private String order_sn;
    /**
     * Filled in setupViews in order from one to five; setImgChecked relies on index i being star i
     * + 1.
     */
    private List<ImageView> imgs=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_order);
        setupViews();
        // setupEventListeners loops over imgs, so setupViews must fill the list first.
        setupEventListeners();
        getData();

    }

    private void getData() {
        order_sn=getIntent().getStringExtra("order_sn");
    }

    private void setupEventListeners() {
        btnSubmit.setOnClickListener(this);
        topBar.setOnTopBarClickListener(this);
        for (ImageView image:imgs){
            image.setOnClickListener(this);
        }
    }

    private void setupViews() {
        orderApi=new OrderApi();
        imgs.add((ImageView) findViewById(R.id.evaluate_order__img_star_one));
        imgs.add((ImageView) findViewById(R.id.evaluate_order__img_star_two));
        imgs.add((ImageView) findViewById(R.id.evaluate_order__img_star_three));
        imgs.add((ImageView) findViewById(R.id.evaluate_order__img_star_four));
        imgs.add((ImageView) findViewById(R.id.evaluate_order__img_star_five));
        topBar= (TopBar) findViewById(R.id.evaluate_order_top);
        btnSubmit= (Button) findViewById(R.id.evaluate_order__btn_submit);
        etContent= (EditText) findViewById(R.id.evaluate_order_edittext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.evaluate_order__img_star_one:
                setStar(1);
                break;
            case R.id.evaluate_order__img_star_two:
                setStar(2);
                break;
            case R.id.evaluate_order__img_star_three:
                setStar(3);
                break;
            case R.id.evaluate_order__img_star_four:
                setStar(4);
                break;
            case R.id.evaluate_order__img_star_five:
                setStar(5);
                break;
            case R.id.evaluate_order__btn_submit:
                if (star==0){
                    Toast.makeText(EvaluateOrderActivity.this,"订单评价还没有选择哦！",Toast.LENGTH_SHORT).show();
                }else {
                    evaluateOrder();
                }
                break;
        }
    }

    private void evaluateOrder() {
        // With no order number, nothing is sent and no message is shown.
        if (order_sn!=null&&!TextUtils.isEmpty(order_sn)){
            dialog=new ProgressDialog(EvaluateOrderActivity.this);
            dialog.setMessage("正在提交......");
            dialog.show();

            String user_id = UserPrefs.getUser(getApplicationContext()).getUser_id();
            String content = etContent.getText().toString();
            orderApi.addOrderComment(getApplicationContext(), user_id, order_sn, star, content, new HttpCallback() {
                @Override
                public void onSuccess(Object result) {
                    closeDialog();
                    // Result code 200 with an empty Intent tells the starting activity that the
                    // comment was saved.
                    setResult(200,new Intent());
                    finish();
                }

                @Override
                public void onMessage(String code, String message) {
                    closeDialog();
                    // A generic failure toast always shows, followed by the server's message when
                    // there is one.
                    Toast.makeText(EvaluateOrderActivity.this,"评价失败，请重试", Toast.LENGTH_SHORT).show();
                    if (message!=null&&!TextUtils.isEmpty(message)){
                        ToastUtils.showToast(EvaluateOrderActivity.this,message);
                    }
                }

                @Override
                public void onError(String message) {
                    closeDialog();
                    Toast.makeText(EvaluateOrderActivity.this,"网络连接失败，请重试", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void closeDialog() {
        // dialog exists only after a submission has started, hence the null check.
        if (dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onRightClick() {

    }
    private void setStar(int i) {
        // Every tap first clears all five stars, so choosing fewer than before turns the rest off.
        // Values outside 1 to 5 only clear the row and leave star unchanged.
        resetImgStatus();
        switch (i){
            case 1:
                setImgChecked(1);
                break;
            case 2:
                setImgChecked(2);
                break;
            case 3:
                setImgChecked(3);
                break;
            case 4:
                setImgChecked(4);
                break;
            case 5:
                setImgChecked(5);
                break;
        }
    }

    private void setImgChecked(int checkedCount) {
        star=checkedCount;
        // Example: setImgChecked(3) marks imgs 0, 1 and 2 and sets star to 3; stars four and five
        // keep the normal image from the reset.
        for (int i = 0; i <checkedCount; i++) {
            imgs.get(i).setBackgroundResource(R.mipmap.ic_evaluate_order_star_checkd);
        }
    }

    private void resetImgStatus() {
        for (ImageView image:imgs){
            image.setBackgroundResource(R.mipmap.ic_evaluate_order_star_normal);
        }
    }

}
