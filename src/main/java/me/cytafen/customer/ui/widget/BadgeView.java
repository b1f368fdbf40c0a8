/*
 * Draws a small rounded count label in a corner of another view. setTargetView places it in a
 * FrameLayout over the target, adding a wrapping FrameLayout when the target's parent is not one,
 * and setBadgeCount sets the text and decides whether the badge shows. The badge starts hidden and
 * stays hidden for counts of 0 or less unless hideOnNull is turned off.
 */
package me.cytafen.customer.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.cytafen.customer.util.DensityUtil;

/**
 * A count badge drawn over a target view. With hideOnNull a count of 0 hides it.
 */
public class BadgeView extends TextView {
    private boolean hideOnNull = true;

    public BadgeView(Context context) {
        super(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // FrameLayout params with top-right gravity put the badge in the target's top-right corner
        // once it joins a FrameLayout.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        setLayoutParams(params);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setMinWidth(DensityUtil.dp2px(context, 16));
        setPadding(DensityUtil.dp2px(context, 5), DensityUtil.dp2px(context, 1),
                DensityUtil.dp2px(context, 5), DensityUtil.dp2px(context, 1));
        setBackground(8, Color.RED);
        setVisibility(View.GONE);
    }

    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
    }

    public void setBadgeGravity(int gravity) {
        // Expects the layout params to still be FrameLayout.LayoutParams, as the constructor sets
        // them; any other kind fails this cast.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * Rounded background of the given corner radius (dp) and colour.
     */
    public void setBackground(int dipRadius, int badgeColor) {
        float radius = DensityUtil.dp2px(getContext(), dipRadius);
        // RoundRectShape takes an x and a y radius for each of the four corners, so eight equal
        // values round every corner alike.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(badgeColor);
        ViewCompat.setBackground(this, drawable);
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
        // For example, with hideOnNull set, 0 shows nothing and 5 shows "5"; with it cleared, 0
        // shows "0".
        setVisibility(hideOnNull && count <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts the badge over the target: added to the target's FrameLayout parent, or else the
     * target is wrapped in a new FrameLayout that takes its place and layout params.
     */
    public void setTargetView(View target) {
        // Detaching first lets the badge move from one target to another without being added
        // twice.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // A null target just leaves the badge detached.
        if (target == null) {
            return;
        }
        // A target with no parent matches neither branch, so the badge is not attached anywhere.
        if (target.getParent() instanceof FrameLayout) {
            ((FrameLayout) target.getParent()).addView(this);
        } else if (target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);

            FrameLayout container = new FrameLayout(getContext());
            // The container takes the target's index and layout params, so the surrounding layout
            // places it exactly where the target was, and the target then fills it.
            parent.addView(container, index, targetParams);
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this);
        }
    }
}
