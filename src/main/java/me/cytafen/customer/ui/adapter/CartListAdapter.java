/*
 * Backs the shopping cart list: each row shows a product's title, quantity, a per-unit price
 * picked from its quantity tiers, and its picture loaded with Glide. onCreateViewHolder inflates
 * shopping_cart_list_item and ViewHolder caches its six views; onBindViewHolder fills them and
 * wires three click targets. Row taps go to OnItemClickListener, and the add and reduce buttons go
 * to OnItemDealListener, all identified by position. The adapter never changes a product's
 * quantity itself, so after the listener updates the data the caller must refresh the rows, for
 * example with setDataChanged.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ProductPrice;
import me.cytafen.customer.util.CollectionUtils;

public class CartListAdapter extends RecyclerView.Adapter<CartListAdapter.ViewHolder> {
    private Context context;
    private List<Product> data;

    private OnItemClickListener onItemClickListener;

    /**
     * Receives add and reduce presses; neither this nor the item listener is null-checked when
     * clicked, so both must be set before rows are used.
     */
    private OnItemDealListener onItemDealListener;

    public void setOnItemDealListener(OnItemDealListener onItemDealListener) {
        this.onItemDealListener = onItemDealListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public CartListAdapter(Context context, List<Product> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Swaps in a new list, kept by reference, and rebinds all rows through notifyDataSetChanged.
     */
    public void setDataChanged(List<Product> data){
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.shopping_cart_list_item, parent, false);
        return new CartListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final Product product = data.get(position);
        holder.tvProductTitle.setText(product.getProduct_title());
        // The theme color is set on each bind, so a reused row always shows it.
        holder.tvProductPrice.setTextColor(context.getResources().getColor(R.color.app_theme_color));
        holder.tvProductNum.setText(String.valueOf(product.getNum()));
        // Prices are in cents and divided by 100. for display, so a price of 1250 shows as
        // "¥12.5/" followed by the unit. With no tier list, the base price is used; below every
        // tier's min_num the first tier's price, as CartManager counts it.
        if (!CollectionUtils.isEmpty(product.getMore_price())) {
            holder.tvProductPrice.setText(String.format("¥%s/%s", product.getMore_price().get(0).getPrice() / 100., product.getUnit()));
        }
        // Tiers are checked in list order and each tier whose min_num the quantity reaches
        // overwrites the text, so the last reached tier wins, which is the highest tier only when
        // tiers are sorted by ascending min_num. Example: tiers (min 1, 1000) and (min 10, 800)
        // with num 12 give "¥8.0/" plus the unit, while num 5 gives "¥10.0/".
        if (CollectionUtils.isEmpty(product.getMore_price())){
            holder.tvProductPrice.setText(String.format("¥%s/%s", product.getPrice() / 100., product.getUnit()));
        }else if (product.getMore_price().size() == 1) {
            if (product.getNum() >= product.getMore_price().get(0).getMin_num()) {
                holder.tvProductPrice.setText(String.format("¥%s/%s", product.getMore_price().get(0).getPrice() / 100., product.getUnit()));
            }
        }else if (product.getMore_price().size() == 2) {
            if (product.getNum() >= product.getMore_price().get(0).getMin_num()) {
                holder.tvProductPrice.setText(String.format("¥%s/%s", product.getMore_price().get(0).getPrice() / 100., product.getUnit()));
            }
            if (product.getNum() >= product.getMore_price().get(1).getMin_num()) {
                holder.tvProductPrice.setText(String.format("¥%s/%s", product.getMore_price().get(1).getPrice() / 100., product.getUnit()));
            }
        }else if (product.getMore_price().size() == 3) {
            if (product.getNum() >= product.getMore_price().get(0).getMin_num()) {
                holder.tvProductPrice.setText(String.format("¥%s/%s", product.getMore_price().get(0).getPrice() / 100., product.getUnit()));
            }
            if (product.getNum() >= product.getMore_price().get(1).getMin_num()) {
                holder.tvProductPrice.setText(String.format("¥%s/%s", product.getMore_price().get(1).getPrice() / 100., product.getUnit()));
            }
            if (product.getNum() >= product.getMore_price().get(2).getMin_num()) {
                holder.tvProductPrice.setText(String.format("¥%s/%s", product.getMore_price().get(2).getPrice() / 100., product.getUnit()));
            }
        }else {
            // Four or more tiers: the same overwrite rule as above, applied by a loop.
            for (ProductPrice price : product.getMore_price()) {
                if (product.getNum() >= price.getMin_num()) {
                    holder.tvProductPrice.setText(String.format("¥%s/%s", price.getPrice() / 100., product.getUnit()));
                }
            }
        }

        // Glide loads the picture asynchronously as a bitmap scaled with fitCenter; the holder
        // image shows while loading and when loading fails.
        Glide.with(context)
                .load(product.getPic())
                .asBitmap()
                .fitCenter()
                .placeholder(R.mipmap.ic_product_holder)
                .error(R.mipmap.ic_product_holder)
                .into(holder.imageView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onItemClick(holder.itemView, position);
            }
        });

        holder.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is the one captured at bind time; the listener decides what a press
                // means for the data.
                onItemDealListener.onAdd(position);
            }
        });

        holder.btnReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemDealListener.onReduce(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public  interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemDealListener{
        void onAdd(int position);
        void onReduce(int position);
    }

    /**
     * Caches the row's title, price, count, image and the two quantity buttons so lookups run once
     * per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tvProductTitle;
        private TextView tvProductPrice;
        private TextView tvProductNum;
        private ImageView imageView;
        private ImageButton btnAdd;
        private ImageButton btnReduce;

        public ViewHolder(View itemView) {
            super(itemView);
            tvProductTitle = itemView.findViewById(R.id.shopping_cart_list_item_tv_name);
            tvProductPrice = itemView.findViewById(R.id.shopping_cart_list_item_tv_price);
            tvProductNum = itemView.findViewById(R.id.shopping_cart_list_item_tv_product_count);
            imageView = itemView.findViewById(R.id.shopping_cart_list_item_img);
            btnAdd = itemView.findViewById(R.id.shopping_cart_list_item_btn_add);
            btnReduce = itemView.findViewById(R.id.shopping_cart_list_item_btn_reduce);
        }
    }
}
