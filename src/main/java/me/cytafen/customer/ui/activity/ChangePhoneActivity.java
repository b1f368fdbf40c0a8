/*
 * Changes the signed-in user's phone number with a verification code sent to the new number. "Get
 * code" checks the new number, asks UserApi to send a code and starts a 60-second countdown that
 * disables the button. Submit validates all three fields and calls updateMobile. On success it
 * saves the returned mobile into the stored user and returns it under "new_phone" with result code
 * 101. The timer field is shared by startTimeDown, the send callbacks and onDestroy.
 */
package me.cytafen.customer.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;

import me.cytafen.customer.R;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.widget.ClearEditText;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.JsonUtils;
import me.cytafen.customer.util.RegexUtils;
import me.cytafen.customer.util.UserPrefs;

public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener, TopBar.OnTopBarClickListener {
	private TopBar topBar;
	private ClearEditText etOldPhone;
	private ClearEditText etNewPhone;
	private ClearEditText etCode;
	private Button btnGetCode;
	private Button btnSubmit;
	private UserApi userApi;
	private ProgressDialog dialog;
	/**
	 * Assigned only in startTimeDown, which getAuthCode calls right after starting the send
	 * request; the send callbacks use it to end the countdown early.
	 */
	private CountDownTimer timer;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_change_phone );
		setupViews();
		setupEventListeners();
	}


	private void setupEventListeners() {
		topBar.setOnTopBarClickListener( this );
		btnGetCode.setOnClickListener( this );
		btnSubmit.setOnClickListener( this );
	}

	private void setupViews() {
		userApi = new UserApi();
		topBar = (TopBar) findViewById( R.id.change_phone_top );

		etOldPhone = (ClearEditText) findViewById( R.id.change_phone_et_old_phone );
		etNewPhone = (ClearEditText) findViewById( R.id.change_phone_et_new_phone );
		etCode = (ClearEditText) findViewById( R.id.change_phone_et_code );

		btnGetCode = (Button) findViewById( R.id.change_phone_btn_get_code );
		btnSubmit = (Button) findViewById( R.id.change_phone_btn_submit );
	}

	@Override
	public void onClick( View v ) {

		switch ( v.getId() ) {
			case R.id.change_phone_btn_get_code:
				getAuthCode();
				break;
			case R.id.change_phone_btn_submit:
				changePhoneNum();
				break;

		}
	}

	private void changePhoneNum() {
		String oldPhone = etOldPhone.getText().toString();
		String newPhone = etNewPhone.getText().toString();
		String code = etCode.getText().toString();
		String userId = UserPrefs.getUser( this ).getUser_id();
		if ( isDataCorrect( oldPhone, newPhone, code ) ) {
			dialog = new ProgressDialog( this );
			dialog.setMessage( "正在提交" );
			dialog.show();
			userApi.updateMobile( this, userId, oldPhone, newPhone, code, new HttpCallback() {
				@Override
				public void onSuccess( Object response ) {
					closeDialog();

					// The response is serialized back to JSON so that "mobile" can be read
					// whatever object type it arrived as. If it is missing, the dialog closes but
					// the screen stays open.
					String json = new Gson().toJson( response );
					String mobile = JsonUtils.optStringFromString( json, "mobile", "" );
					if ( !TextUtils.isEmpty( mobile ) ) {
						User user = UserPrefs.getUser( ChangePhoneActivity.this );
						user.setMobile( mobile );
						UserPrefs.saveUser( ChangePhoneActivity.this, user );

						Intent intent = new Intent();
						intent.putExtra( "new_phone", mobile );
						setResult( 101, intent );
						finish();
					}
				}

				@Override
				public void onMessage( String status, String message ) {
					closeDialog();
					// A null or empty status closes the dialog with no message; statuses not
					// listed below also show nothing.
					if ( status == null || TextUtils.isEmpty( status ) ) {
						return;
					}
					switch ( status ) {
						case "auth_code_error":
							Toast.makeText( ChangePhoneActivity.this, "验证码错误", Toast.LENGTH_SHORT ).show();
							break;
						case "mobile_exist":
							Toast.makeText( ChangePhoneActivity.this, "新手机号码已是注册用户，请直接登录", Toast.LENGTH_SHORT ).show();
							break;
						case "original_mobile_error":
							Toast.makeText( ChangePhoneActivity.this, "原手机号码错误", Toast.LENGTH_SHORT ).show();
							break;
						case "auth_code_expired":
							Toast.makeText( ChangePhoneActivity.this, "验证码已过期", Toast.LENGTH_SHORT ).show();
							break;
					}
				}

				@Override
				public void onError( String msg ) {
					closeDialog();
					Toast.makeText( ChangePhoneActivity.this, "网络连接失败,请重试", Toast.LENGTH_SHORT ).show();
				}
			} );
		}
	}

	private void closeDialog() {
		if ( dialog != null && dialog.isShowing() ) {
			dialog.dismiss();
		}
	}

	/**
	 * Checks run in order and only the first failure is reported. Errors in the new number and the
	 * code appear as field errors rather than toasts. Example: the same valid number typed in both
	 * fields passes the format checks and then fails the final equality check.
	 */
	private boolean isDataCorrect( String oldPhone, String newPhone, String code ) {
		boolean isCorrect = false;
		if ( TextUtils.isEmpty( oldPhone ) ) {
			Toast.makeText( this, "请输入原手机号", Toast.LENGTH_SHORT ).show();
		} else if ( TextUtils.isEmpty( newPhone ) ) {
			Toast.makeText( this, "请输入新手机号码", Toast.LENGTH_SHORT ).show();
		} else if ( TextUtils.isEmpty( code ) ) {
			Toast.makeText( this, "请输入验证码", Toast.LENGTH_SHORT ).show();
		} else if ( !RegexUtils.isPhone( oldPhone ) ) {
			Toast.makeText( this, "原手机号码错误", Toast.LENGTH_SHORT ).show();
		} else if ( !RegexUtils.isPhone( newPhone ) ) {
			etNewPhone.setError( "请输入正确的手机号码" );
		} else if ( !RegexUtils.isFourDigits( code ) ) {
			etCode.setError( "请输入正确的验证码" );
		} else if ( oldPhone.equals( newPhone ) ) {
			Toast.makeText( this, "俩次输入的手机号相同", Toast.LENGTH_SHORT ).show();
		} else {
			isCorrect = true;
		}
		return isCorrect;
	}

	/**
	 * Only the new number is checked, since the code is sent to it.
	 */
	private void getAuthCode() {
		String newPhone = etNewPhone.getText().toString();
		if ( TextUtils.isEmpty( newPhone ) ) {
			etNewPhone.setError( "新输入新手机号码" );
		} else if ( !RegexUtils.isPhone( newPhone ) ) {
			etNewPhone.setError( "请输入正确的手机号码" );
		} else {
			userApi.sendAuthCode( newPhone, new HttpCallback() {
				@Override
				public void onSuccess( Object response ) {
				}

				@Override
				public void onMessage( String status, String message ) {
					Toast.makeText( ChangePhoneActivity.this, message, Toast.LENGTH_SHORT ).show();
					// cancel does not call onFinish, so it is called directly to restore and
					// re-enable the button at once.
					timer.cancel();
					timer.onFinish();
				}

				@Override
				public void onError( String msg ) {
					Toast.makeText( ChangePhoneActivity.this, "网络连接失败,请重试", Toast.LENGTH_SHORT ).show();
					timer.cancel();
					timer.onFinish();
				}
			} );
			// The countdown starts without waiting for the send request's response; a failed
			// send shows why and ends it.
			startTimeDown();
		}
	}

	private void startTimeDown() {
		// Counts down 60,000 ms and ticks every 1,000 ms; the seconds shown use integer division,
		// so 42,300 ms left shows as 42.
		timer = new CountDownTimer( 60 * 1000, 1000 ) {
			@Override
			public void onTick( long millisUntilFinished ) {
				// 还剩下多少s
				btnGetCode.setText( String.format( "%ds重新获取", millisUntilFinished / 1000 ) );
				// The greyed style and disabled state are reapplied on every tick, which blocks
				// repeat requests until onFinish.
				btnGetCode.setBackgroundResource( R.drawable.rectangle_right_gray_hollow_with_conner );
				btnGetCode.setTextColor( getResources().getColor( R.color.app_text_color ) );
				btnGetCode.setEnabled( false );
			}

			@Override
			public void onFinish() {
				// Restores the theme-coloured style and re-enables the button, whether the
				// countdown ran out or a failed send ended it.
				btnGetCode.setText( "获取验证码" );
				btnGetCode.setBackgroundResource( R.drawable.rectangle_right_app_theme_hollow_with_conner );
				btnGetCode.setTextColor( getResources().getColor( R.color.app_theme_color ) );
				btnGetCode.setEnabled( true );
			}
		}.start();
	}


	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onRightClick() {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so it no longer updates the button after the activity is destroyed;
		// the timer is null if no code was ever requested.
		if ( timer != null ) {
			timer.cancel();
		}
	}
}
