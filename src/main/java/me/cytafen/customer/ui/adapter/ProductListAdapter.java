/*
 * Fills each row of a product list with the product's title, price, size and unit, picture, a
 * sold-out badge and how many of that product are in the cart. A row view is inflated only when no
 * recycled view is passed in, and its child views are cached in a ProductViewHolder stored as the
 * view's tag. Every later call rebinds those cached views to the product at the requested
 * position. The cart count is read from the CartManager instance each time a row is bound, so it
 * reflects the cart at bind time.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ProductPrice;
import me.cytafen.customer.util.CartManager;
import me.cytafen.customer.util.CollectionUtils;
import me.cytafen.customer.util.NumberUtils;

public class ProductListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Shared with the caller, not copied; setDataChanged swaps in a new list and redraws the rows.
     */
    private List<Product> data;

    public ProductListAdapter(Context context, List<Product> data) {
        this.context = context;
        this.data = data;
    }

    public void setDataChanged(List<Product> data) {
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
        // Ids are positions, so an id follows the row, not the product, when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder holder;
        // The findViewById lookups run only once per inflated view; a reused view gets its holder
        // back from the tag.
        if (convertView == null) {
            holder = new ProductViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.product_list_item, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.product_list_item_tv_title);
            holder.priceView = (TextView) convertView.findViewById(R.id.product_list_item_tv_price);
            holder.sizeView = (TextView) convertView.findViewById(R.id.product_list_item_product_size);
            holder.imageView = (ImageView) convertView.findViewById(R.id.product_list_item_img);
            holder.soldOutView = (ImageView) convertView.findViewById(R.id.product_list_item_tv_sold_out);
            holder.countView = (TextView) convertView.findViewById(R.id.product_list_item_tv_count);
            holder.priceLabelView = (TextView) convertView.findViewById(R.id.product_list_item_tv_price_label);
            convertView.setTag(holder);
        } else {
            holder = (ProductViewHolder) convertView.getTag();
        }

        Product product = data.get(position);
        holder.titleView.setText(product.getProduct_title());
        // Without extra prices, the base price is divided by 100, so a stored 1250 shows as 12.5.
        // With extra prices, the product's own list is sorted in place by ProductPrice's ordering,
        // and its first entry is shown together with the price label.
        if (CollectionUtils.isEmpty(product.getMore_price())) {
            holder.priceView.setText(String.format("%s", product.getPrice() / 100.0));
            holder.priceLabelView.setVisibility(View.GONE);
        } else {
            List<ProductPrice> moreList = product.getMore_price();
            Collections.sort(moreList);
            ProductPrice price = moreList.get(0);
            holder.priceView.setText(String.format("%s", NumberUtils.formatNumber(price.getPrice() / 100.0)));
            holder.priceLabelView.setVisibility(View.VISIBLE);
        }
        holder.sizeView.setText(product.getSize() + "/" + product.getUnit());
        Glide.with(context)
                .load(Uri.parse(product.getPic()))
                .placeholder(R.mipmap.ic_product_holder)
                .error(R.mipmap.ic_product_holder)
                .crossFade()
                .into(holder.imageView);
        // Zero and negative stock both count as sold out. Each visibility here is set in both
        // branches because a recycled row may still show the previous product's state.
        if (product.getStock_num() <= 0) {
            holder.soldOutView.setVisibility(View.VISIBLE);
        } else {
            holder.soldOutView.setVisibility(View.GONE);
        }
        // The count badge shows only when the cart is non-empty and holds this product; the number
        // shown is the cart's count for it.
        if (CartManager.getInstance(context).isCartEmpty()) {
            holder.countView.setVisibility(View.GONE);
        } else {
            if (CartManager.getInstance(context).containsProduct(product)) {
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView.setText(String.valueOf(CartManager.getInstance(context).getProductNum(product)));
            } else {
                holder.countView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    static class ProductViewHolder {
        private TextView titleView;
        private TextView priceView;
        private TextView sizeView;
        private ImageView imageView;
        private ImageView soldOutView;
        private TextView countView;
        private TextView priceLabelView;
    }
}
