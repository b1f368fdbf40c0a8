/*
 * Lists City names in a RecyclerView, one city_list_item row per city. A tap hands the bound City
 * object itself to OnItemClickListener rather than a position, so the receiver needs no access to
 * the list.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.City;

public class CityListAdapter extends RecyclerView.Adapter<CityListAdapter.ViewHolder> {
    private Context context;
    private List<City> cityList;

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public CityListAdapter(Context context, List<City> cityList) {
        this.context = context;
        this.cityList = cityList;
    }

    /**
     * Replaces the list by reference and rebinds every row.
     */
    public void setDataChanged(List<City> cityList){
        this.cityList = cityList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.city_list_item, parent, false);
        return new CityListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Captured as final so the click listener reports the city bound at this time, not
        // whatever the reused holder shows later.
        final City city = cityList.get(position);
        holder.tvName.setText(city.getCity_name());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing until a listener is registered.
                if (onItemClickListener != null){
                    onItemClickListener.onItemClick(holder.itemView, city);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cityList.size();
    }

    public  interface OnItemClickListener {
        void onItemClick(View view, City city);
    }

    /**
     * Holds the single name TextView, looked up once when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.city_list_item_tv);
        }
    }
}
