/*
 * Shows province names in a RecyclerView, one city_list_item row each, and reports a tapped row
 * together with its Province to a listener set through setOnItemClickListener. setDataChanged
 * replaces the whole list and redraws every row.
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
import me.cytafen.customer.bean.Province;

public class ProvinceListAdapter extends RecyclerView.Adapter<ProvinceListAdapter.ViewHolder> {
    private Context context;
    private List<Province> provinceList;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Null until set; taps made before then are ignored.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View itemView, Province data);
    }


    public ProvinceListAdapter(Context context, List<Province> provinceList) {
        this.context = context;
        this.provinceList = provinceList;
    }

    public void setDataChanged(List<Province> dataList) {
        this.provinceList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.city_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Province province = provinceList.get(position);
        holder.tvName.setText(province.getProvince_name());
        // A fresh listener is set on each bind and replaces the old one, so a recycled row reports
        // the province it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.itemView, province);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return provinceList.size();
    }


    /**
     * Looks up the name view once per created row, so binding only has to set its text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.city_list_item_tv);
        }
    }
}
