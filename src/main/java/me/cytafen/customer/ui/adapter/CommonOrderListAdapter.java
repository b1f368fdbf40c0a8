/*
 * Renders order cards: order number, total, status text, a table of the order's products, the
 * delivery contact, and a pay button. onBindViewHolder fills the fixed views and calls
 * setProductsLayout, which rebuilds the product table from scratch with TableRows made in code.
 * The pay button is visible only for orders whose status is "not_paying"; pressing it bundles the
 * order with the "second_pay" flag and starts WXPayEntryActivity. Row taps go to
 * OnItemClickListener by position.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Address;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.util.DensityUtil;
import me.cytafen.customer.wxapi.WXPayEntryActivity;

public class CommonOrderListAdapter extends RecyclerView.Adapter<CommonOrderListAdapter.ViewHolder> {
    private Context context;
    private List<Order> data;

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public CommonOrderListAdapter(Context context, List<Order> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Swaps in the new order list and rebinds every row.
     */
    public void setDataChanged(List<Order> data){
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.order_list_item_layout, parent, false);
        return new CommonOrderListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final Order order = data.get(position);
        // The order number is prefixed with the label 订单号：.
        holder.tvOrderSn.setText(String.format("订单号：%s", order.getOrder_sn()));
        //以分为单位存储，显示时除以100
        holder.tvOrderPrice.setText(String.format(Locale.ENGLISH, "¥%s", order.getOrder_money() / 100.));
        holder.tvOrderStatus.setText(order.getStatus_value());
        // Called on every bind so the table matches this order, not the one the reused row showed
        // before.
        setProductsLayout(order.getProducts(), holder.productsLayout);
        Address address = order.getDelivery_info();
        // The delivery line is only written when the order carries delivery info; otherwise it is
        // cleared so a reused row does not keep the previous order's.
        if (address != null){
            holder.tvDeliveryInfo.setText("收货人：" + address.getContact() + "  " + address.getPhone());
        }else {
            holder.tvDeliveryInfo.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not null-checked, so an item listener must be set before rows are tapped.
                onItemClickListener.onItemClick(holder.itemView,position);
            }
        });

        // getStatus() must be non-null here. Visibility is set in both branches so a recycled row
        // does not keep the button from an earlier unpaid order.
        if (order.getStatus().equals("not_paying")) {
            holder.btnPay.setVisibility(View.VISIBLE);
        }else {
            holder.btnPay.setVisibility(View.GONE);
        }
        holder.btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole Order goes into the Bundle as a Serializable under "order", with
                // "flag" set to "second_pay", and WXPayEntryActivity.startActivity receives it
                // together with the adapter's context.
                Bundle bundle = new Bundle();
                bundle.putSerializable("order", order);
                bundle.putString("flag", "second_pay");
                WXPayEntryActivity.startActivity(context, bundle);
            }
        });
    }


    /**
     * Builds one three-cell TableRow per product: name, quantity as "x" plus num, and price
     * divided by 100. after "¥". Example: num 3 and price 1250 give "x3" and "¥12.5". Old rows are
     * removed first because the TableLayout belongs to a recycled holder and would otherwise keep
     * the previous order's products; an empty product list leaves the table empty.
     */
    private void setProductsLayout(List<Product> datas, TableLayout productsLayout){
        productsLayout.removeAllViews();
        for (Product product : datas) {
            TextView textViewName = new TextView(context);
            TextView textViewNumber = new TextView(context);
            TextView textViewPrice = new TextView(context);

            textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textViewName.setTextColor(Color.parseColor("#969696"));
            textViewNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textViewNumber.setTextColor(Color.parseColor("#969696"));
            textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textViewPrice.setTextColor(Color.parseColor("#969696"));

            // Each cell gets its own LayoutParams with a 30dp height converted to pixels by
            // DensityUtil.
            TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams();
            layoutParams1.height = DensityUtil.dp2px(context, 30);
            layoutParams1.weight = -2;

            TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams();
            layoutParams2.height = DensityUtil.dp2px(context, 30);
            layoutParams2.weight = -2;

            TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams();
            layoutParams3.height = DensityUtil.dp2px(context, 30);
            layoutParams3.weight = -2;

            textViewName.setGravity(Gravity.CENTER_VERTICAL);
            textViewNumber.setGravity(Gravity.CENTER_VERTICAL);
            // Name and count stay at the start while the price is pushed to the end of its cell,
            // all centered vertically.
            textViewPrice.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            textViewName.setLayoutParams(layoutParams1);
            textViewNumber.setLayoutParams(layoutParams2);
            textViewPrice.setLayoutParams(layoutParams3);

            textViewNumber.setText(String.format("x%d", product.getNum()));
            textViewName.setText(product.getProduct_name());
            textViewPrice.setText("¥" + product.getPrice() / 100.);

            TableRow tableRow = new TableRow(context);
            tableRow.addView(textViewName);
            tableRow.addView(textViewNumber);
            tableRow.addView(textViewPrice);

            productsLayout.addView(tableRow);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public  interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Caches the six views of order_list_item_layout, including the TableLayout that
     * setProductsLayout fills.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tvOrderSn;
        private TextView tvOrderStatus;
        private TextView tvOrderPrice;
        private TableLayout productsLayout;
        private Button btnPay;
        private TextView tvDeliveryInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            tvOrderSn = itemView.findViewById(R.id.order_list_item_tv_order_sn);
            tvOrderStatus = itemView.findViewById(R.id.order_list_item_tv_status);
            tvOrderPrice = itemView.findViewById(R.id.order_list_item_tv_price);
            productsLayout = itemView.findViewById(R.id.order_list_item_tablelayout);
            btnPay = itemView.findViewById(R.id.order_list_item_btn);
            tvDeliveryInfo = itemView.findViewById(R.id.order_list_item_delivery_info);
        }
    }
}
