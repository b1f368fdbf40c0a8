/*
 * Lets the user cancel the order passed in the "order" intent extra, choosing one of three preset
 * reasons or typing a free-text reason. Row clicks and checkbox listeners keep one checkbox
 * checked by clearing all four and then re-checking one. Each choice also sets whyCancel: the
 * preset text, or empty for the free-text option. On submit, isDataCorrect merges whyCancel with
 * the typed text and checks it, and cancelOrder sends it through OrderApi behind a progress
 * dialog. Paid orders also show the amount and the refund way.
 */
package me.cytafen.customer.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.cytafen.customer.R;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.UserPrefs;

public class CancelOrderActivity extends BaseActivity implements View.OnClickListener, TopBar.OnTopBarClickListener {
	private TopBar topBar;
	private TextView tvOrderSn;
	private TextView tvOrderMoney;
	private TextView tvRefoundType;
	private View layoutFirst;
	private View layoutSecond;
	private View layoutThird;
	private View layoutOther;
	private CheckBox cbFirst;
	private CheckBox cbSecond;
	private CheckBox cbThird;
	private CheckBox cbForth;
	private EditText etContent;
	private Button btnSubmit;
	private OrderApi orderApi;
	private Order order;
	private View layoutMoney;
	private View layoutWay;
	/**
	 * Starts empty, so submitting with nothing chosen and nothing typed fails the reason check in
	 * isDataCorrect.
	 */
	private String whyCancel = "";
	private ProgressDialog dialog;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_apply_refound );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		// Must run before setupViews, which reads order to fill in the order number and amount.
		getData();
		setupViews();
		setupEventListeners();
	}

	private void getData() {
		order = (Order) getIntent().getSerializableExtra( "order" );
	}

	private void setupEventListeners() {
		layoutFirst.setOnClickListener( this );
		layoutSecond.setOnClickListener( this );
		layoutThird.setOnClickListener( this );
		layoutOther.setOnClickListener( this );
		btnSubmit.setOnClickListener( this );
		topBar.setOnTopBarClickListener( this );

		// Focusing the text field selects the free-text option, so typed text always belongs to
		// that choice.
		etContent.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if ( hasFocus ) {
					resetCbStatus();
					cbForth.setChecked( true );
				}
			}
		} );
		cbForth.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if ( isChecked ) {
					// resetCbStatus also unchecks this box, so it is checked again right after.
					resetCbStatus();
					cbForth.setChecked( true );
					whyCancel = "";
				}
			}
		} );
		cbFirst.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if ( isChecked ) {
					// Focus is cleared and the field emptied because isDataCorrect appends the
					// field's text to a preset reason; leftover text would be added to it.
					etContent.clearFocus();
					resetCbStatus();
					cbFirst.setChecked( true );
					whyCancel = "买多了";
					etContent.setText( "" );
				}
			}
		} );
		cbSecond.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if ( isChecked ) {
					resetCbStatus();
					etContent.clearFocus();
					cbSecond.setChecked( true );
					whyCancel = "后悔了,不想要了";
					etContent.setText( "" );
				}
			}
		} );
		cbThird.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if ( isChecked ) {
					resetCbStatus();
					etContent.clearFocus();
					cbThird.setChecked( true );
					whyCancel = "其他家更便宜,且东西不比这差";
					etContent.setText( "" );
				}
			}
		} );
	}

	private void setupViews() {
		orderApi = new OrderApi();
		topBar = (TopBar) findViewById( R.id.apply_refound_top );
		tvOrderSn = (TextView) findViewById( R.id.apply_refound_tv_order_sn );
		tvOrderMoney = (TextView) findViewById( R.id.apply_refound_tv_money );
		tvRefoundType = (TextView) findViewById( R.id.apply_refound_tv_way );
		layoutFirst = findViewById( R.id.apply_refound_layout_reason_first );
		layoutSecond = findViewById( R.id.apply_refound_layout_reason_second );
		layoutThird = findViewById( R.id.apply_refound_layout_reason_third );
		layoutOther = findViewById( R.id.apply_refound_layout_reason_other );
		cbFirst = (CheckBox) findViewById( R.id.apply_refound_cb_reason_first );
		cbSecond = (CheckBox) findViewById( R.id.apply_refound_cb_reason_second );
		cbThird = (CheckBox) findViewById( R.id.apply_refound_cb_reason_third );
		cbForth = (CheckBox) findViewById( R.id.apply_refound_cb_reason_other );
		etContent = (EditText) findViewById( R.id.apply_refound_et_other_content );
		btnSubmit = (Button) findViewById( R.id.apply_refound_btn_submit );
		layoutMoney = findViewById( R.id.apply_refound_layout_money );
		layoutWay = findViewById( R.id.apply_refound_layout_way );

		if ( order != null ) {
			tvOrderSn.setText( order.getOrder_sn() );
			// Only a "paid" order shows the amount and refund-way rows; the refund way is always
			// the same fixed text.
			if ( order.getStatus().equals( "paid" ) ) {
				layoutMoney.setVisibility( View.VISIBLE );
				layoutWay.setVisibility( View.VISIBLE );
				// Cents to yuan with a yuan sign, e.g. 1250 is shown as "¥12.5".
				tvOrderMoney.setText( String.format( Locale.ENGLISH, "¥%s", order.getOrder_money() / 100d ) );
				tvRefoundType.setText( "原路退回" );
			} else {
				layoutMoney.setVisibility( View.GONE );
				layoutWay.setVisibility( View.GONE );
			}
		}
	}

	@Override
	public void onClick( View v ) {
		// Clicking a reason row repeats the checkbox listener's steps; setChecked(true) also fires
		// that checkbox's listener, which does the same work again with the same result.
		switch ( v.getId() ) {
			case R.id.apply_refound_layout_reason_first:
				resetCbStatus();
				etContent.clearFocus();
				cbFirst.setChecked( true );
				whyCancel = "买多了";
				etContent.setText( "" );
				break;
			case R.id.apply_refound_layout_reason_second:
				resetCbStatus();
				etContent.clearFocus();
				cbSecond.setChecked( true );
				whyCancel = "后悔了,不想要了";
				etContent.setText( "" );
				break;
			case R.id.apply_refound_layout_reason_third:
				resetCbStatus();
				etContent.clearFocus();
				cbThird.setChecked( true );
				whyCancel = "其他家更便宜,且东西不比这差";
				etContent.setText( "" );
				break;
			// Unlike the preset rows, this keeps any typed text and the field's focus.
			case R.id.apply_refound_layout_reason_other:
				resetCbStatus();
				cbForth.setChecked( true );
				whyCancel ="";
				break;
			case R.id.apply_refound_btn_submit:
				cancelOrder();
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing beyond the toasts from isDataCorrect when validation fails, and no request is
	 * sent.
	 */
	private void cancelOrder() {
		if ( isDataCorrect() ) {
			String userId = UserPrefs.getUser( this ).getUser_id();
			dialog = new ProgressDialog( this );
			dialog.setMessage( "正在提交......" );
			dialog.show();
			orderApi.cancelOrder( this, userId, order.getOrder_sn(), whyCancel, new HttpCallback() {
				@Override
				public void onSuccess( Object response ) {
					closeDialog( dialog );
					// Tells local receivers registered for "order_pay" that the order changed,
					// then returns result code 1 to the caller.
					localBroadcastManager.sendBroadcast( new Intent( "order_pay" ) );
					setResult( 1, new Intent() );
					finish();
				}

				@Override
				public void onMessage( String status, String message ) {
					// A server-reported failure closes the dialog and shows the server's message.
					closeDialog( dialog );
					Toast.makeText( CancelOrderActivity.this, message, Toast.LENGTH_SHORT ).show();
				}

				@Override
				public void onError( String msg ) {
					closeDialog( dialog );
					Toast.makeText( CancelOrderActivity.this, "网络连接失败,请重试", Toast.LENGTH_SHORT ).show();
				}
			} );
		}
	}

	/**
	 * Rebuilds whyCancel as a side effect before checking it. With a preset chosen and an empty
	 * field, whyCancel is just the preset text. With the free-text option and "too slow" typed, it
	 * is "too slow". With the free-text option and an empty field, the first toast is shown.
	 */
	private boolean isDataCorrect() {
		boolean isCorrect = false;
		String content = etContent.getText().toString();
		// The free-text option's own reason is empty, so a second submit does not repeat the text.
		whyCancel = ( cbForth.isChecked() ? "" : whyCancel ) + content;
		if ( cbForth.isChecked() && TextUtils.isEmpty( content ) ) {
			Toast.makeText( this, "输入内容不能为空", Toast.LENGTH_SHORT ).show();
		} else if ( TextUtils.isEmpty( whyCancel.trim() ) ) {
			Toast.makeText( this, "请选择取消原因", Toast.LENGTH_SHORT ).show();
		} else {
			isCorrect = true;
		}
		return isCorrect;
	}

	/**
	 * Dismisses only a showing dialog, so calling it after the dialog has gone does nothing.
	 */
	private void closeDialog( ProgressDialog dialog ) {
		if ( dialog.isShowing() ) {
			dialog.dismiss();
		}
	}

	/**
	 * Unchecking fires each box's listener with isChecked false, and those listeners ignore that
	 * case.
	 */
	private void resetCbStatus() {
		cbFirst.setChecked( false );
		cbSecond.setChecked( false );
		cbThird.setChecked( false );
		cbForth.setChecked( false );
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
}
