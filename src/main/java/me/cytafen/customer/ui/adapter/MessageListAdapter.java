/*
 * Binds Message records to RecyclerView rows from message_list_item, showing title, creation time
 * and content. Row taps go, with the row position, to the listener set by setOnItemClickListener.
 * The list is held by reference and replaced wholesale by setDataChanged.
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
import me.cytafen.customer.bean.Message;
import me.cytafen.customer.util.StringUtils;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private Context context;
    private List<Message> data;

    public MessageListAdapter(Context context, List<Message> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Swaps in the new list and redraws every row, since no per-item change is reported.
     */
    public void setDataChanged(List<Message> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Message message = data.get(position);
        // Each field shows the message's value, or is cleared when that is empty, so a reused row
        // keeps nothing of the previous message.
        if (!StringUtils.isNullOrEmpty(message.getTitle())) {
            holder.tvTitle.setText(message.getTitle());
        } else {
            holder.tvTitle.setText("");
        }
        if (!StringUtils.isNullOrEmpty(message.getCreate_time())) {
            holder.tvDate.setText(message.getCreate_time());
        } else {
            holder.tvDate.setText("");
        }
        if (!StringUtils.isNullOrEmpty(message.getContent())) {
            holder.tvContent.setText(message.getContent());
        } else {
            holder.tvContent.setText("");
        }

        // The listener field is read at tap time, not at bind time, so setting it after binding
        // still takes effect. The position is the value captured at bind time.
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

    /**
     * Callback for row taps. It receives the whole row view and the position the row had when it
     * was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Caches the row's three text views when the row is created, so each bind only sets text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvDate;
        private TextView tvContent;

        public ViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.message_list_item_tv_title);
            tvDate = (TextView) view.findViewById(R.id.message_list_item_tv_time);
            tvContent = (TextView) view.findViewById(R.id.message_list_item_tv_content);
        }
    }
}
