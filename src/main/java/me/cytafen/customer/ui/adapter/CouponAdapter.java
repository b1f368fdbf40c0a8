/*
 * Renders coupons for an AdapterView in one of two modes fixed at construction: usable coupons get
 * white amount text and a background chosen by coupon category, unusable ones get the app text
 * color, the overdue background and, when present, their use conditions joined into one line.
 * getView reuses rows through a CouponViewHolder kept in the view's tag, then sets the limit,
 * value, name, validity dates and remaining-days text before the mode-specific styling.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Coupon;
import me.cytafen.customer.util.CollectionUtils;

public class CouponAdapter extends BaseAdapter {

	private Context context;
	private List<Coupon> data;
	public static final int COUPONS_USEABLE = 1;//可用优惠券标志
	public static final int COUPONS_UNUSEABLE = 2;//已失效优惠券标志
	/**
	 * Expected to be COUPONS_USEABLE or COUPONS_UNUSEABLE; any other value skips both styling
	 * branches in getView.
	 */
	private int coupon_type;

	public CouponAdapter(Context context, List<Coupon> data, int coupon_type) {
		this.context = context;
		this.data = data;
		this.coupon_type = coupon_type;
	}

	public void setDataChanged(List<Coupon> data){
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final CouponViewHolder holder;

		if (convertView == null) {
			holder = new CouponViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.coupon_list_item, parent, false);
			holder.tvType = convertView.findViewById(R.id.coupon_list_item_tv_type);
			holder.tvValidDate = convertView.findViewById(R.id.coupon_list_item_tv_valid_date);
			holder.tvRemainDays =  convertView.findViewById(R.id.coupon_list_item_tv_remain_days);
			holder.tvValue = convertView.findViewById(R.id.coupon_list_item_tv_value);
			holder.tvLimitValue = convertView.findViewById(R.id.coupon_list_item_tv_limit_value);
			holder.layoutLeft = convertView.findViewById(R.id.coupon_list_item_layout_left);
			holder.tvRmb = convertView.findViewById(R.id.coupon_list_item_tv_rmb);
			holder.tvConditions = convertView.findViewById(R.id.coupon_list_item_conditions);
			holder.layoutConditions = convertView.findViewById(R.id.coupon_list_item_layout_conditions);
			holder.imgArrow = convertView.findViewById(R.id.ic_coupon_list_item_img_arrow);
			
			convertView.setTag(holder);
		} else {
			holder = (CouponViewHolder) convertView.getTag();
		}

		Coupon model = data.get(position);

		// A limit of 0 means no minimum order and shows 无金额限制; otherwise the number is shown as
		// is, so 50 gives 满50元可用.
		if(model.getOrder_limit_money() != 0){
			holder.tvLimitValue.setText("满" + model.getOrder_limit_money() + "元可用");
		}else{
			holder.tvLimitValue.setText("无金额限制");
		}
		
		holder.tvValue.setText(String.valueOf(model.getCoupon_money()));
		holder.tvType.setText(model.getCoupon_name());
		holder.tvValidDate.setText(model.getStart_use_date() + " - " + model.getDate_of_expiry());
		// Exactly one day left shows 即将过期; any other count, 0 included, shows the number, so 5
		// gives 剩余5天过期.
		if (model.getAvailable_days() == 1){
			holder.tvRemainDays.setText("即将过期");
		}else{
			holder.tvRemainDays.setText("剩余"+ model.getAvailable_days() + "天过期");
		}

		// Usable coupons never show conditions. Text colors are set only when the coupon has a
		// type, and a type other than general, activity or invite sets no background.
		if(coupon_type == COUPONS_USEABLE){
			holder.layoutConditions.setVisibility(View.GONE);
			holder.tvConditions.setVisibility(View.GONE);
			if (model.getCoupon_type() != null){
				holder.tvRmb.setTextColor(context.getResources().getColor(R.color.white));
				holder.tvLimitValue.setTextColor(context.getResources().getColor(R.color.white));
				holder.tvValue.setTextColor(context.getResources().getColor(R.color.white));

				switch (model.getCoupon_type()){
					case "general":
						holder.layoutLeft.setBackgroundResource(R.mipmap.ic_coupon_normal);
						break;
					case "activity":
						holder.layoutLeft.setBackgroundResource(R.mipmap.ic_coupon_activity);
						break;
					case "invite":
						holder.layoutLeft.setBackgroundResource(R.mipmap.ic_coupon_invite);
						break;
				}
			}
		}else if(coupon_type == COUPONS_UNUSEABLE){
			holder.tvRmb.setTextColor(context.getResources().getColor(R.color.app_text_color));
			holder.tvLimitValue.setTextColor(context.getResources().getColor(R.color.app_text_color));
			holder.tvValue.setTextColor(context.getResources().getColor(R.color.app_text_color));
			// Unusable coupons share one background whatever their type.
			holder.layoutLeft.setBackgroundResource(R.mipmap.ic_coupon_overdue);
			holder.layoutConditions.setVisibility(View.GONE);

			List<String> conditions = model.getUse_conditions();
			// The conditions view is shown or hidden on each bind, so a reused row does not keep
			// another coupon's conditions.
			if (!CollectionUtils.isEmpty(conditions)){
				holder.tvConditions.setVisibility(View.VISIBLE);
				holder.tvConditions.setText(getConditionsStr(conditions));
			}else{
				holder.tvConditions.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Joins conditions with ";" and replaces the trailing one with "。", so ["A", "B"] becomes
	 * "A;B。". It relies on a non-empty list, which its only caller checks first, so there is
	 * always a trailing ";" to cut.
	 */
	private String getConditionsStr(List<String> conditions){
		String conditionStr = "";
		for (int i = 0; i < conditions.size(); i++) {
			conditionStr += conditions.get(i) + ";";
		}

		//删除最后一个分号，并添加句号
		return conditionStr.substring(0, conditionStr.length() - 1) + "。";
	}

	/**
	 * A non-static inner class holding the row's views, created once per inflated row and stored
	 * as the view's tag.
	 */
	class CouponViewHolder {
		TextView tvType;
		TextView tvValidDate;
		TextView tvRemainDays;
		TextView tvValue;
		TextView tvLimitValue;
		RelativeLayout layoutLeft;
		TextView tvRmb;
		TextView tvConditions;
		View layoutConditions;
		ImageView imgArrow;

	}

}
