/*
 * Collects feedback text and a contact, checks them, and sends them with the user id. The contact
 * field starts with the saved user's mobile number. On submit, isDataCorrect must pass before a
 * progress dialog shows and the request is made. Success thanks the user and closes the screen,
 * while a network failure closes the dialog and keeps the screen open.
 */
package me.cytafen.customer.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import me.cytafen.customer.R;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.RegexUtils;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, TopBar.OnTopBarClickListener {
    private TopBar topBar;
    private Button btnSubmit;
    private EditText etContent,etContact;

    private ProgressDialog dialog;
    private UserApi userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupViews();
        setupEventListeners();

    }

    private void setupEventListeners() {
        topBar.setOnTopBarClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    private void setupViews() {
        userApi=new UserApi();
        topBar= (TopBar) findViewById(R.id.feedback_top);
        btnSubmit= (Button) findViewById(R.id.feedback_btn);
        etContact= (EditText) findViewById(R.id.feedback_et_contact);
        etContent= (EditText) findViewById(R.id.feedback_et_content);
        // Prefilled from the saved user; it may be replaced with another phone number or an email
        // address.
        etContact.setText(UserPrefs.getUser(getApplicationContext()).getMobile());
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onRightClick() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.feedback_btn:
                feedBack();
                break;
        }
    }

    private void feedBack() {
        String content=etContent.getText().toString();
        String contact=etContact.getText().toString();
        String user_id=UserPrefs.getUser(getApplicationContext()).getUser_id();
        // Invalid input shows one toast from isDataCorrect and sends nothing.
        if (isDataCorrect(content,contact)){
            dialog=new ProgressDialog(FeedbackActivity.this);
            dialog.setMessage("正在提交......");
            dialog.show();
            userApi.addFeedback(contact, content, user_id, new HttpCallback() {
                @Override
                public void onSuccess(Object result) {
                    closeDialog();
                    ToastUtils.showToast(getApplicationContext(), "感谢您的宝贵意见");
                    FeedbackActivity.this.finish();
                }

                @Override
                public void onMessage(String code, String message) {
                    // A server message closes the dialog and is shown; the screen stays open for
                    // another try.
                    closeDialog();
                    ToastUtils.showToast(getApplicationContext(), message);
                }

                @Override
                public void onError(String message) {
                    closeDialog();
                    ToastUtils.showToast(getApplicationContext(), "网络连接连接失败,请重试");
                }
            });
        }

    }

    private boolean isDataCorrect(String content, String contact) {
        boolean isCorrect=false;
        // Checks stop at the first failure, each with its own toast: empty content, then empty
        // contact, then a contact that RegexUtils accepts as neither phone nor email. Example:
        // with content filled in, the contact "abc" fails the last check.
        if (TextUtils.isEmpty(content)){
            ToastUtils.showToast(getApplicationContext(),"请输入你的建议");
        }else if (TextUtils.isEmpty(contact)){
            ToastUtils.showToast(getApplicationContext(),"请输入您的联系方式");
        }else if (!RegexUtils.isPhone(contact)&&!RegexUtils.isEmail(contact)) {
            ToastUtils.showToast(getApplicationContext(), "请输入正确的联系方式");
        }else {
            isCorrect=true;
        }
        return isCorrect;
    }

    private void closeDialog() {
        // Only reached from request callbacks, which run after feedBack has assigned dialog.
        if (dialog.isShowing()){
            dialog.dismiss();
        }

    }


    /**
     * onResume and onPause add nothing beyond the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
