/*
 * Shows a list of choices as a sheet fixed to the bottom of the screen, built in code instead of
 * from a layout. builder() creates the dialog and the item container, so it must run before
 * setCancelable, setCanceledOnTouchOutside, addSheetItem or show, since all of them use these.
 * Items appear in the order they are added, with a one-pixel divider between neighbours. Every
 * row, the cancel row included, closes the dialog when tapped.
 */
package me.cytafen.customer.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.cytafen.customer.util.DensityUtil;

/**
 * Bottom sheet of items with a 取消 row below them. Call builder() first, then add items; tapping
 * an item runs its listener and closes the sheet.
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    /**
     * Holds the item rows and their dividers. It sits above the cancel row, so items added after
     * builder() always appear above 取消.
     */
    private LinearLayout itemLayout;
    /**
     * Counts the items added so far; each item's position is this count at the moment it is added.
     */
    private int itemCount;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog: full width at the bottom of the screen, items on white rows.
     */
    public ActionSheetDialog builder() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The grey root shows only in the 8dp gap above the cancel row, because every row paints
        // its own white background.
        root.setBackgroundColor(Color.parseColor("#eeeeee"));

        itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(itemLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancelView = createRow("取消", Color.parseColor("#333333"));
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 48));
        cancelParams.topMargin = DensityUtil.dp2px(context, 8);
        root.addView(cancelView, cancelParams);

        // FEATURE_NO_TITLE has to be requested before setContentView, which is why it comes first.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // A plain background drops the dialog frame's insets, so the sheet spans the full width.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Bottom gravity together with a MATCH_PARENT width pins the sheet to the bottom edge
        // across the whole screen.
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Adds a row; the listener gets the row's 1-based position.
     */
    public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
                                          final OnSheetItemClickListener listener) {
        itemCount++;
        // which is copied into a final local so each row's listener reports its own position and
        // not the count at tap time; the third item added reports 3.
        final int which = itemCount;
        // A divider goes before every item except the first, so n items get n - 1 dividers.
        if (which > 1) {
            View divider = new View(context);
            divider.setBackgroundColor(Color.parseColor("#dddddd"));
            itemLayout.addView(divider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        TextView itemView = createRow(text, Color.parseColor(
                (color == null ? SheetItemColor.Blue : color).getColor()));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed, and the row then only closes the sheet; otherwise
                // the listener runs before dismiss().
                if (listener != null) {
                    listener.onClick(which);
                }
                dialog.dismiss();
            }
        });
        itemLayout.addView(itemView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 48)));
        return this;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Every row shares this look: 17sp centred text on white. The row height comes from the layout
     * params it is added with, 48dp in both callers.
     */
    private TextView createRow(String text, int textColor) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.WHITE);
        return textView;
    }

    public enum SheetItemColor {
        Blue("#037BFF"), Red("#FD4A2E");

        private String color;

        SheetItemColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * Receives the position of the tapped item, counted in the order the items were added.
     */
    public interface OnSheetItemClickListener {
        void onClick(int which);
    }
}
