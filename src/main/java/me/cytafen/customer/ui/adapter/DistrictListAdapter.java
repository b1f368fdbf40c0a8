/*
 * Shows District names in RecyclerView rows inflated from city_list_item. A tapped row reports its
 * District object, not its position, to an optional listener. setDataChanged swaps in a new list
 * and redraws all rows.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.District;

public class DistrictListAdapter extends RecyclerView.Adapter<DistrictListAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private Context context;
    private List<District> districtList;

    public DistrictListAdapter(Context context, List<District> districtList) {
        this.context = context;
        this.districtList = districtList;
    }

    /**
     * Replaces the list and rebinds every row; getItemCount then reports the new list's size.
     */
    public void setDataChanged(List<District> districtList) {
        this.districtList = districtList;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.city_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The District is captured on each bind, so the click handler hands back the exact item
        // this row now shows.
        final District district = districtList.get(position);
        holder.tvName.setText(district.getDistrict_name());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps are ignored.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.itemView, district);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return districtList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, District district);
    }

    /**
     * Holds the single name TextView, found once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.city_list_item_tv);
        }
    }
}
