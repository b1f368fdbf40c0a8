/*
 * Lets the user pick a coupon from a Coupons object passed as the serializable "coupons" extra,
 * which splits coupons into usable and unusable lists shown in two sections of a ScrollView.
 * getData picks one of three layouts: both lists empty replaces the scroll view with an empty
 * view, one empty list hides that section's header and list, otherwise both sections get adapters.
 * Only a tap on a usable coupon returns a result, with code 102 and the coupon under
 * "selected_coupon", and then closes the screen.
 */
package me.cytafen.customer.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Coupon;
import me.cytafen.customer.bean.Coupons;
import me.cytafen.customer.ui.adapter.CouponAdapter;
import me.cytafen.customer.ui.widget.ListViewForScrollView;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.CollectionUtils;

public class SelectCouponActivity extends BaseActivity implements
		TopBar.OnTopBarClickListener{
	private TopBar topBar;
	private ScrollView scrollView;
	private ListViewForScrollView useableListView;
	private ListViewForScrollView unuseableListView;
	private TextView tvUseable;
	private TextView tvUnuseable;
	private View layoutUseable;
	private View layoutUnuseable;
	private CouponAdapter useableAdapter;
	private CouponAdapter unuseableAdapter;
	private List<Coupon> useableCouponList = new ArrayList<>();
	private List<Coupon> unuseableCouponList = new ArrayList<>();
	private ViewStub layoutEmpty;
	private Coupons coupons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_coupon);
		setupViews();
		setupEventListeners();
		scrollView.smoothScrollBy(0, 0);
		getData();
	}

	private void getData() {
		Intent intent = getIntent();
		// The caller must supply this extra; its lists are read with no null check on coupons.
		coupons = (Coupons) intent.getSerializableExtra("coupons");
		useableCouponList = coupons.getUsable();
		unuseableCouponList = coupons.getUnusable();
		// For example 0 usable and 3 unusable coupons takes the middle branch: the usable section
		// is hidden and the header reads the unusable label with "(3)".
		if (CollectionUtils.isEmpty(useableCouponList) && CollectionUtils.isEmpty(unuseableCouponList)) {
			setEmptyLayout();
		} else if (CollectionUtils.isEmpty(useableCouponList)) {
			layoutUseable.setVisibility(View.GONE);
			useableListView.setVisibility(View.GONE);
			setUnuseableAdapter();
		} else {
			setUseableAdapter();
			if (CollectionUtils.isEmpty(unuseableCouponList)) {
				layoutUnuseable.setVisibility(View.GONE);
				unuseableListView.setVisibility(View.GONE);
			} else {
				setUnuseableAdapter();
			}
		}
	}

	private void setUnuseableAdapter() {
		// The header shows the list size in brackets, so 3 coupons gives "(3)" after the label.
		tvUnuseable.setText("不可用优惠券("+unuseableCouponList.size()+")");
		if (unuseableAdapter == null) {
			// The last argument tells the adapter which list it holds.
			unuseableAdapter = new CouponAdapter(this, unuseableCouponList, CouponAdapter.COUPONS_UNUSEABLE);
			unuseableListView.setAdapter(unuseableAdapter);
		} else {
			// On later calls the existing adapter receives the list instead of being recreated.
			unuseableAdapter.setDataChanged(unuseableCouponList);
		}
	}

	private void setUseableAdapter() {
		tvUseable.setText("可用优惠券("+useableCouponList.size()+")");
		if (useableAdapter == null) {
			useableAdapter = new CouponAdapter(this, useableCouponList, CouponAdapter.COUPONS_USEABLE);
			useableListView.setAdapter(useableAdapter);
		} else {
			useableAdapter.setDataChanged(useableCouponList);
		}
	}
	private void setEmptyLayout() {
		// The scroll view holding both sections is hidden so the empty view stands alone.
		scrollView.setVisibility(View.GONE);
		if (layoutEmpty == null) {
			// Inflated and configured only once; later calls just make it visible again.
			layoutEmpty = (ViewStub) findViewById(R.id.select_coupon_empty);
			 View view = layoutEmpty.inflate();
			ImageView img = (ImageView) view.findViewById(R.id.data_empty_img);
			TextView textView = (TextView) view.findViewById(R.id.data_empty_textview);
			img.setBackgroundResource(R.mipmap.ic_coupon_empty);
			textView.setText("您还没有可用的优惠券");
		} else {
			layoutEmpty.setVisibility(View.VISIBLE);
		}
	}

	private void setupEventListeners() {
		topBar.setOnTopBarClickListener(this);
		// Only usable coupons can be selected
		useableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 // The position is taken within the usable list, because the listener is only set
				 // on useableListView.
				 Coupon coupon = (Coupon) useableAdapter.getItem(position);
				setResult(coupon);

			}
		});
	}

	private void setupViews() {
		topBar = (TopBar) findViewById(R.id.select_coupon_top);
		scrollView = (ScrollView) findViewById(R.id.select_coupon_scrollview);
		useableListView = (ListViewForScrollView) findViewById(R.id.select_coupon_listview_useable);
		unuseableListView = (ListViewForScrollView) findViewById(R.id.select_coupon_listview_unuseable);
		layoutUseable = findViewById(R.id.select_coupon_layout_useable);
		layoutUnuseable = findViewById(R.id.select_coupon_layout_unuseable);
		tvUseable = (TextView) findViewById(R.id.select_coupon_tv_useable);
		tvUnuseable = (TextView) findViewById(R.id.select_coupon_tv_unuseable);
	}

	@Override
	public void onLeftClick() {
			finish();

	}

	@Override
	public void onRightClick() {
	}

	private void setResult(Coupon coupon) {
		Intent intent = new Intent();
		intent.putExtra("selected_coupon", coupon);
		// The caller must check for result code 102 to read the "selected_coupon" extra.
		setResult(102, intent);
		finish();
	}
}
