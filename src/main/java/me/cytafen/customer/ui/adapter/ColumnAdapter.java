/*
 * Supplies column entries, each an icon and a name, to an AdapterView through BaseAdapter. getView
 * inflates layout_column_item only when no view is handed in for reuse, keeping a ColumnViewHolder
 * in the view's tag, and then binds the icon through Glide and the name text.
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

import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.bean.Column;

public class ColumnAdapter extends BaseAdapter {

	private List<Column> columns;
	private Context context;

	public ColumnAdapter(Context context, List<Column> columns) {
		this.context = context;
		this.columns = columns;
	}

	public void setDataChanged(List<Column> data){
		this.columns = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return columns.size();
	}

	@Override
	public Object getItem(int position) {
		return columns.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ColumnViewHolder holder;

		// A null convertView means no recycled row is available; otherwise the cached holder comes
		// back from the tag.
		if (convertView == null) {
			holder = new ColumnViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_column_item, parent, false);
			holder.name = (TextView) convertView
					.findViewById(R.id.column_item_name);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.column_item_img_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (ColumnViewHolder) convertView.getTag();
		}
		
		Column column = columns.get(position);
		// The icon string is parsed as a Uri and Glide cross-fades the loaded image into the view.
		Glide.with(context).load(Uri.parse(column.getIcon())).crossFade().into(holder.icon);
		holder.name.setText(column.getColumn_name());

		return convertView;
	}


	static class ColumnViewHolder {
		ImageView icon;
		TextView name;
	}

}
