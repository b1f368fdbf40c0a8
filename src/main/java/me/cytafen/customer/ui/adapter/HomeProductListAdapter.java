/*
 * Feeds product cards to a list widget through BaseAdapter, reusing row views via a holder kept in
 * each view's tag. For each product it loads the image and shows the title. It shows a price or a
 * price range built from amounts in cents, marks sold-out items, and shows the cart quantity read
 * from CartManager. Tapping the detail text opens ProductDetailActivity with the product passed as
 * an extra. setDataChanged swaps the list and redraws.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ProductPrice;
import me.cytafen.customer.ui.activity.ProductDetailActivity;
import me.cytafen.customer.util.CartManager;
import me.cytafen.customer.util.CollectionUtils;
import me.cytafen.customer.util.DensityUtil;

public class HomeProductListAdapter extends BaseAdapter{
    private Context context;
    private List<Product> data;


    public HomeProductListAdapter(Context context, List<Product> data) {
        this.context = context;
        this.data = data;
    }

    public void setDataChanged(List<Product> data) {
        this.data = data;
        this.notifyDataSetChanged();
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
        // Ids are the row positions, so they follow list order rather than the product.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        HomeProductItemHolder holder = null;
        // A null view means there is no row to recycle: inflate one, look up its children once and
        // keep them in the tag. Otherwise the holder is read back from the tag.
        if (view == null) {
            holder = new HomeProductItemHolder();
            view = LayoutInflater.from(context).inflate(R.layout.home_product_list_item, null);
            holder.title = (TextView) view.findViewById(R.id.product_list_item_tv_title);
            holder.price = (TextView) view.findViewById(R.id.product_list_item_tv_price);
            holder.detail = (TextView) view.findViewById(R.id.product_list_item_product_detail);
            holder.marketPrice = (TextView) view.findViewById(R.id.product_list_item_product_market_price);
            holder.image = (SimpleDraweeView) view.findViewById(R.id.product_list_item_img);
            holder.soldOutIcon = (ImageView) view.findViewById(R.id.product_list_item_tv_sold_out);
            holder.count = (TextView) view.findViewById(R.id.product_list_item_tv_count);

            view.setTag(holder);
        } else {
            holder = (HomeProductItemHolder) view.getTag();

        }
        final Product product = data.get(position);
        // Fixes the image's width-to-height ratio at 1.33, so every card's picture has the same
        // shape.
        holder.image.setAspectRatio(1.33f);
        holder.image.setImageURI(Uri.parse(product.getPic()));
        holder.title.setText(product.getProduct_title());
        // Prices are in cents. With no tiers the single price is shown, so 1250 becomes "¥ 12.5"
        // and 1200 becomes "¥ 12.0". The span then draws the leading "¥" at 12sp.
        if (CollectionUtils.isEmpty(product.getMore_price())) {
            holder.price.setText(String.format("¥ %s", product.getPrice()/100.00));
            String temp = holder.price.getText().toString();
            SpannableString spannableString = new SpannableString(temp);
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(context, 12)), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.price.setText(spannableString);
        } else {
            List<ProductPrice> prices = product.getMore_price();
            // Sorting uses ProductPrice's own ordering, and the first and last entries after
            // sorting give the two ends of the range. For 800 and 1500 the text is "¥ 8.0 - ¥
            // 15.0", and the second span covers the "¥" at index 8 found by lastIndexOf.
            Collections.sort(prices);
            double minPrice = prices.get(0).getPrice() /100.0;
            double maxPrice = prices.get(prices.size()-1).getPrice() / 100.0;
            holder.price.setText("¥ " + minPrice + " - ¥ " + maxPrice);
            String temp = holder.price.getText().toString();
            SpannableString spannableString = new SpannableString(temp);
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(context, 12)), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(context, 12)), temp.lastIndexOf("¥"), temp.lastIndexOf("¥")+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.price.setText(spannableString);
        }
        // The listener is set on every bind, so a recycled row opens the product it now shows.
        // putExtra accepts a Product only because Product is Serializable or Parcelable.
        holder.detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProductDetailActivity.class);
                intent.putExtra("product", product);
                context.startActivity(intent);
            }
        });

        // Zero or negative stock shows the sold-out icon. Both branches set visibility, so a
        // reused row never keeps the previous state.
        if (product.getStock_num() <= 0) {
            holder.soldOutIcon.setVisibility(View.VISIBLE);
        } else {
            holder.soldOutIcon.setVisibility(View.GONE);
        }

        // The count badge appears only when the cart is non-empty and holds this product, and it
        // then shows CartManager's quantity for it. Every other case hides it.
        if (CartManager.getInstance(context).isCartEmpty()) {
            holder.count.setVisibility(View.GONE);
        } else {
            if (CartManager.getInstance(context).containsProduct(product)) {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(String.valueOf(CartManager.getInstance(context).getProductNum(product)));
            } else {
                holder.count.setVisibility(View.GONE);
            }
        }


        return view;
    }

    /**
     * Child views of one row, kept in that row's tag.
     */
    static class HomeProductItemHolder {
        private TextView title;
        private TextView price;
        private TextView detail;
        private TextView marketPrice;
        private SimpleDraweeView image;
        private ImageView soldOutIcon;
        private TextView count;
    }

}
