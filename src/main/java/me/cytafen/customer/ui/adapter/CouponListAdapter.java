/*
 * Binds a list of Coupon records to RecyclerView rows inflated from coupon_list_item. Each row
 * shows the amount, name, validity range and minimum-spend text. Its background and text colours
 * come from the coupon's status and, for usable coupons, from its type. Rows with use conditions
 * get a collapsible panel whose text is built by getConditionsStr and toggled by tapping its
 * header. Row taps go to the listener set through setOnItemClickListener, which may be left unset.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Coupon;
import me.cytafen.customer.util.CollectionUtils;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.ViewHolder> {

    /**
     * Receives row taps. It is null until set, and the click handler checks it at tap time, so it
     * may be set before or after rows are bound.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private Context context;
    private List<Coupon> data;

    public CouponListAdapter(Context context, List<Coupon> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Swaps in the new list and asks the RecyclerView to rebind every row, since no per-item
     * change is reported.
     */
    public void setDataChanged(List<Coupon> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.coupon_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Coupon coupon = data.get(position);
        // A limit of 0 means no minimum spend. Any other value goes into the format, so a limit of
        // 50 shows "满50元可用".
        if (coupon.getOrder_limit_money() != 0) {
            holder.tvLimitValue.setText(String.format("满%s元可用", coupon.getOrder_limit_money()));
        } else
            holder.tvLimitValue.setText("无金额限制");
        holder.tvValue.setText(String.valueOf(coupon.getCoupon_money()));
        holder.tvCouponType.setText(coupon.getCoupon_name());
        holder.tvValidDate.setText(String.format("%s - %s", coupon.getStart_use_date(), coupon.getDate_of_expiry()));
        // Status decides the look. "expired" and "used" share the overdue background and the app
        // text colour and differ only in the label. Any other status is treated as usable.
        // getStatus() must return non-null here, since equals is called on it.
        if (coupon.getStatus().equals("expired")) {
            holder.layoutType.setBackgroundResource(R.mipmap.ic_coupon_overdue);
            holder.tvRemainDays.setText("已过期");
            holder.tvRmb.setTextColor(context.getResources().getColor(R.color.app_text_color));
            holder.tvLimitValue.setTextColor(context.getResources().getColor(R.color.app_text_color));
            holder.tvValue.setTextColor(context.getResources().getColor(R.color.app_text_color));
        } else if (coupon.getStatus().equals("used")) {
            holder.layoutType.setBackgroundResource(R.mipmap.ic_coupon_overdue);
            holder.tvRemainDays.setText("已使用");
            holder.tvRmb.setTextColor(context.getResources().getColor(R.color.app_text_color));
            holder.tvLimitValue.setTextColor(context.getResources().getColor(R.color.app_text_color));
            holder.tvValue.setTextColor(context.getResources().getColor(R.color.app_text_color));
        } else {
            // One day left shows a "soon to expire" label; otherwise the count is inserted, so 3
            // days shows "剩余3天过期".
            if (coupon.getAvailable_days() == 1) {
                holder.tvRemainDays.setText("即将过期");
            } else {
                holder.tvRemainDays.setText("剩余" + coupon.getAvailable_days() + "天过期");
            }
            // Text colours switch to white only when a type is present. The switch sets a
            // background for "general", "activity" and "invite"; any other type sets none here.
            if (coupon.getCoupon_type() != null) {
                holder.tvRmb.setTextColor(context.getResources().getColor(R.color.white));
                holder.tvLimitValue.setTextColor(context.getResources().getColor(R.color.white));
                holder.tvValue.setTextColor(context.getResources().getColor(R.color.white));
                switch (coupon.getCoupon_type()) {
                    case "general":
                        holder.layoutType.setBackgroundResource(R.mipmap.ic_coupon_normal);
                        break;
                    case "activity":
                        holder.layoutType.setBackgroundResource(R.mipmap.ic_coupon_activity);
                        break;
                    case "invite":
                        holder.layoutType.setBackgroundResource(R.mipmap.ic_coupon_invite);
                        break;
                }
            }
        }

        // On every bind the conditions text starts hidden with a down arrow, whatever state a
        // reused row was left in. With no conditions the whole panel is hidden instead.
        final List<String> useConditions = coupon.getUse_conditions();
        if (CollectionUtils.isEmpty(useConditions)) {
            holder.layoutConditions.setVisibility(View.GONE);
            holder.tvConditions.setVisibility(View.GONE);
        } else {
            holder.layoutConditions.setVisibility(View.VISIBLE);
            holder.tvConditions.setText(getConditionsStr(useConditions));
            holder.tvConditions.setVisibility(View.GONE);
            holder.imgArrow.setBackgroundResource(R.mipmap.ic_coupon_list_item_arrow_down);
        }

        // Tapping the header flips the text between shown and hidden and swaps the arrow to match.
        // The text view's current visibility is the only state used.
        holder.layoutConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.tvConditions.getVisibility() == View.GONE) {
                    holder.tvConditions.setVisibility(View.VISIBLE);
                    holder.imgArrow.setBackgroundResource(R.mipmap.ic_coupon_list_item_arrow_up);
                } else {
                    holder.tvConditions.setVisibility(View.GONE);
                    holder.imgArrow.setBackgroundResource(R.mipmap.ic_coupon_list_item_arrow_down);
                }
            }
        });

        // The position is captured at bind time and passed to the listener as is.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });
    }

    /**
     * Joins the conditions with ";" and replaces the trailing ";" with "。", so ["A", "B"] gives
     * "A;B。". The only caller passes a non-empty list, which keeps the substring end non-negative.
     */
    private String getConditionsStr(List<String> list) {
        String conditions = "";
        for (int i = 0; i < list.size(); i++) {
            conditions += list.get(i) + ";";
        }
        conditions = conditions.substring(0, conditions.length() - 1) + "。";
        return conditions;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Looks up each child view once when the row is created, so binding reuses the references.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCouponType;
        private TextView tvValidDate;
        private TextView tvRemainDays;
        private TextView tvValue;
        private TextView tvLimitValue;
        private RelativeLayout layoutType;
        private TextView tvRmb;
        private TextView tvConditions;
        private View layoutConditions;
        private ImageView imgArrow;

        public ViewHolder(View view) {
            super(view);
            tvCouponType = (TextView) view.findViewById(R.id.coupon_list_item_tv_type);
            tvValidDate = (TextView) view.findViewById(R.id.coupon_list_item_tv_valid_date);
            tvRemainDays = (TextView) view.findViewById(R.id.coupon_list_item_tv_remain_days);
            tvValue = (TextView) view.findViewById(R.id.coupon_list_item_tv_value);
            tvLimitValue = (TextView) view.findViewById(R.id.coupon_list_item_tv_limit_value);
            layoutType = (RelativeLayout) view.findViewById(R.id.coupon_list_item_layout_left);
            tvRmb = (TextView) view.findViewById(R.id.coupon_list_item_tv_rmb);
            tvConditions = (TextView) view.findViewById(R.id.coupon_list_item_conditions);
            layoutConditions = view.findViewById(R.id.coupon_list_item_layout_conditions);
            imgArrow = (ImageView) view.findViewById(R.id.ic_coupon_list_item_img_arrow);
        }
    }
}
