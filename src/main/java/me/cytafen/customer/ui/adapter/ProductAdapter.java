/*
 * Shows products as list rows with name, quantity with unit, and a unit price, reusing row views
 * through a holder in each view's tag. When a product has price tiers, the shown price is the tier
 * picked by the ordered quantity; otherwise it is the single price. All amounts are in cents and
 * divided by 100 for display.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ProductPrice;
import me.cytafen.customer.util.CollectionUtils;

public class ProductAdapter extends BaseAdapter {

    private Context context;

    private List<Product> products;

    public ProductAdapter(Context context, List<Product> products) {
        this.context = context;
        this.products = products;
    }

    /**
     * Swaps the list reference and redraws the whole list.
     */
    public void setDataChanged(List<Product> products) {
        this.products = products;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int i) {
        return products.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ProductItemHolder holder;
        // A null view means nothing to recycle: inflate, look up the three text views once and
        // store them in the tag. Later calls read the holder back from the tag.
        if (view == null) {
            holder = new ProductItemHolder();
            view = LayoutInflater.from(context).inflate(R.layout.product_item, null);
            holder.name = (TextView) view.findViewById(R.id.product_item_tv_name);
            holder.count = (TextView) view.findViewById(R.id.product_item_tv_count);
            holder.price = (TextView) view.findViewById(R.id.product_item_tv_price);

            view.setTag(holder);
        } else {
            holder = (ProductItemHolder) view.getTag();
        }

        final Product product = products.get(i);
        // Quantity and unit are joined with no space, so 3 and "kg" give "3kg". %d requires getNum
        // to return an integer type.
        holder.count.setText(String.format("%d%s", product.getNum(), product.getUnit()));
        // With no tiers, 1250 cents shows as "¥12.5".
        if (CollectionUtils.isEmpty(product.getMore_price()))
            holder.price.setText(String.format("¥%s", product.getPrice() / 100.0));
        else {
            // Tiers are checked in list order and each match overwrites the previous text. The
            // last tier whose min_num is at or below the quantity wins. This matches the intended
            // tier only when tiers are in ascending min_num order. For example, tiers (1, 1000)
            // and (10, 900) with a quantity of 12 show "¥9.0". Below every tier's min_num the
            // first tier's price is shown, as CartManager counts it.
            holder.price.setText(String.format("¥%s", product.getMore_price().get(0).getPrice() / 100.0));
            // The one-, two- and three-tier branches run, index by index, the same test the loop
            // below applies to every tier.
            if (product.getMore_price().size() == 1) {
                if (product.getNum() >= product.getMore_price().get(0).getMin_num()) {
                    holder.price.setText(String.format("¥%s", product.getMore_price().get(0).getPrice() / 100.0));
                }
            } else if (product.getMore_price().size() == 2) {
                if (product.getNum() >= product.getMore_price().get(0).getMin_num()) {
                    holder.price.setText(String.format("¥%s", product.getMore_price().get(0).getPrice() / 100.0));
                }
                if (product.getNum() >= product.getMore_price().get(1).getMin_num()) {
                    holder.price.setText(String.format("¥%s", product.getMore_price().get(1).getPrice() / 100.0));
                }
            } else if (product.getMore_price().size() == 3) {
                if (product.getNum() >= product.getMore_price().get(0).getMin_num()) {
                    holder.price.setText(String.format("¥%s", product.getMore_price().get(0).getPrice() / 100.0));
                }
                if (product.getNum() >= product.getMore_price().get(1).getMin_num()) {
                    holder.price.setText(String.format("¥%s", product.getMore_price().get(1).getPrice() / 100.0));
                }
                if (product.getNum() >= product.getMore_price().get(2).getMin_num()) {
                    holder.price.setText(String.format("¥%s", product.getMore_price().get(2).getPrice() / 100.0));
                }
            } else {
                // Any tier count above three takes this loop, which applies that test to each tier
                // in turn.
                for (ProductPrice price : product.getMore_price()) {
                    if (product.getNum() >= price.getMin_num()) {
                        holder.price.setText(String.format("¥%s", price.getPrice() / 100.0));
                    }
                }
            }
        }
        holder.name.setText(product.getProduct_name());
        return view;
    }

    /**
     * The row's child views, cached in the tag and read directly by getView.
     */
    static class ProductItemHolder {
        TextView name;
        TextView count;
        TextView price;
    }
}
