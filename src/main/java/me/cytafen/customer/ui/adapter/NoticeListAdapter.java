/*
 * Binds Notice records to RecyclerView rows from notice_list_item, showing each title and creation
 * date. Taps are passed, with the row position, to the listener set through
 * setOnItemClickListener. setDataChanged replaces the list and redraws every row.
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
import me.cytafen.customer.bean.Notice;
import me.cytafen.customer.util.StringUtils;

public class NoticeListAdapter extends RecyclerView.Adapter<NoticeListAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private Context context;
    private List<Notice> data;

    public NoticeListAdapter(Context context, List<Notice> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Replaces the held list; getItemCount and binding then read from it.
     */
    public void setDataChanged(List<Notice> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.notice_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Notice notice = data.get(position);
        // Title and date are cleared when empty, so a reused row keeps nothing of the previous
        // notice.
        if (!StringUtils.isNullOrEmpty(notice.getTitle())) {
            holder.tvTitle.setText(notice.getTitle());
        } else {
            holder.tvTitle.setText("");
        }
        if (!StringUtils.isNullOrEmpty(notice.getCreate_time())) {
            holder.tvDate.setText(notice.getCreate_time());
        } else {
            holder.tvDate.setText("");
        }
        // A fresh listener is attached on each bind, so the reported position matches the notice
        // now in the row. The listener field itself is read at tap time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onItemClick(holder.itemView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Keeps the title and date views, looked up once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvDate;

        public ViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.notice_list_item_tv_title);
            tvDate = (TextView) view.findViewById(R.id.notice_list_item_tv_date);
        }
    }
}
