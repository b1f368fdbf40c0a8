/*
 * Shows a list of Address beans in a RecyclerView, one row each with contact name, address text,
 * phone and an edit button. onCreateViewHolder inflates address_list_item, where ViewHolder looks
 * up the four views once, and onBindViewHolder fills them from the list and re-attaches both click
 * listeners. Row taps and edit taps are passed out as row positions through the
 * OnItemClickListener and OnEditClickListener callbacks, which the hosting screen registers
 * through the two setters.
 */
package me.cytafen.customer.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Address;

public class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied: binding and getItemCount read it directly, and a new list is
     * swapped in through setDataChanged.
     */
    private List<Address> addressList;

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private OnEditClickListener onEditClickListener;

    public void setOnEditClickListener(AddressListAdapter.OnEditClickListener onEditClickListener) {
        this.onEditClickListener = onEditClickListener;
    }

    public AddressListAdapter(Context context, List<Address> addressList) {
        this.context = context;
        this.addressList = addressList;
    }

    /**
     * Replacing the list and calling notifyDataSetChanged makes RecyclerView rebind every visible
     * row, since no finer change is reported.
     */
    public void setDataChanged(List<Address> addressList){
        this.addressList = addressList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.address_list_item, parent, false);
        return new AddressListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        Address address = addressList.get(position);
        holder.tvName.setText(address.getContact());
        holder.tvAddress.setText(address.getAddress());
        holder.tvPhone.setText(address.getPhone());

        // Listeners are set on every bind because holders are reused for other positions; each one
        // captures the position of this bind.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check here, so an edit listener has to be registered before any
                // edit button is pressed.
                onEditClickListener.onEditClick(position);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row taps are ignored while no item listener is set.
                if (onItemClickListener != null){
                    onItemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return addressList.size();
    }

    public  interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnEditClickListener{
        void onEditClick(int position);
    }


    static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tvName;
        private TextView tvAddress;
        private TextView tvPhone;
        private ImageButton btnEdit;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.address_list_item_tv_name);
            tvAddress = itemView.findViewById(R.id.address_list_item_tv_address);
            tvPhone = itemView.findViewById(R.id.address_list_item_tv_phone);
            btnEdit = itemView.findViewById(R.id.address_list_item_btn_edit);
        }
    }
}
