/*
 * Builds a bar with a centered title and an image button at each side, styled from XML attributes
 * that are read once in the two-argument constructor. That constructor reads the attributes,
 * creates and styles the three child views, places them with RelativeLayout rules, and routes both
 * buttons' clicks to one optional listener. The public setters change the title, the right icon
 * and the buttons' visibility afterwards.
 */
package me.cytafen.customer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.cytafen.customer.R;
import me.cytafen.customer.util.DensityUtil;

public class TopBar extends RelativeLayout {
    /**
     * Codes for setLeftVisible and setRightVisible: 0 shows the button and 1 removes it from
     * layout; the default is 0.
     */
    private int leftVisibility;
    private int rightVisibility;
    private int background_color;
    private Drawable rightBackground;
    private Drawable leftBackground;
    private String titleText;
    /**
     * Pixels, not sp: the constructor applies it with COMPLEX_UNIT_PX.
     */
    private int textSize;
    private int textColor;
    private RelativeLayout.LayoutParams leftLParams;
    private RelativeLayout.LayoutParams rightParams;
    private RelativeLayout.LayoutParams titleParams;
    private TextView title;
    private ImageButton btnLeft;
    private ImageButton btnRight;
    /**
     * Null until setOnTopBarClickListener is called; taps before then do nothing because the click
     * handlers check for null.
     */
    private OnTopBarClickListener onTopBarClickListener;

    public void setOnTopBarClickListener(OnTopBarClickListener onTopBarClickListener) {
        this.onTopBarClickListener = onTopBarClickListener;
    }

    public TopBar(Context context) {
        // With null attrs every attribute takes its default: no title, no icons, both buttons
        // visible.
        this(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        //取出所有属性值
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.TopBar);
        titleText = typedArray.getString(R.styleable.TopBar_topBarTitle);
        // getDimension already returns pixels, which are truncated to int here; the fallback is
        // DensityUtil.sp2px(context, 20).
        textSize = (int) typedArray.getDimension(R.styleable.TopBar_topBarTitleSize, DensityUtil.sp2px(context, 20));
        textColor = typedArray.getColor(R.styleable.TopBar_topBarTitleColor, Color.WHITE);
        leftBackground = typedArray.getDrawable(R.styleable.TopBar_topBarLeftImage);
        rightBackground = typedArray.getDrawable(R.styleable.TopBar_topBarRightImage);
        background_color = typedArray.getColor(R.styleable.TopBar_topBarBackground,Color.parseColor("#ffaa28"));
        leftVisibility = typedArray.getInt(R.styleable.TopBar_topBarLeftVisibility,0);
        rightVisibility = typedArray.getInt(R.styleable.TopBar_topBarRightVisibility,0);
        // All reads must happen before recycle; the array must not be used after this call.
        typedArray.recycle();
        title = new TextView(context);
        btnLeft = new ImageButton(context);
        btnRight = new ImageButton(context);

        // The child views must exist before this point, since these setters act on title, btnLeft
        // and btnRight directly.
        setTitleText(titleText);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        title.setTextColor(textColor);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Together with single-line and END ellipsizing, a title wider than 8 ems is cut and ends
        // in an ellipsis.
        title.setMaxEms(8);

        // A transparent background, so the buttons show no default button background behind
        // their icon.
        btnLeft.setBackgroundColor(Color.TRANSPARENT);
        btnRight.setBackgroundColor(Color.TRANSPARENT);
        // The padding sits on each button's outer side, which keeps both icons 10 dp inside the
        // bar's edges.
        btnLeft.setPadding(DensityUtil.dp2px(context,10),0,0,0);
        btnRight.setPadding(0,0,DensityUtil.dp2px(context,10),0);

        btnLeft.setImageDrawable(leftBackground);
        setRightBackground(rightBackground);

        setLeftVisible(leftVisibility);
        setRightVisible(rightVisibility);

        btnLeft.setAdjustViewBounds(true);
        btnRight.setAdjustViewBounds(true);


        // CENTER draws each icon at its own size in the middle of its button, without scaling.
        btnLeft.setScaleType(ImageView.ScaleType.CENTER);
        btnRight.setScaleType(ImageView.ScaleType.CENTER);
        setBackgroundColor(background_color);

        // Both buttons fill the bar's height and stay at its side edges, while the title is
        // centered. Because the title is added last, it draws above a button if the two overlap.
        leftLParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        leftLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        leftLParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(btnLeft,leftLParams);
        addView(btnRight,rightParams);
        addView(title,titleParams);

        // The listener field is read at click time, so a listener set after construction still
        // receives clicks.
        btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTopBarClickListener != null) {
                    onTopBarClickListener.onLeftClick();
                }
            }
        });
        btnRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTopBarClickListener != null) {
                    onTopBarClickListener.onRightClick();
                }
            }
        });
    }

    /**
     * A null drawable clears the icon, but the button stays visible and clickable.
     */
    public void setRightBackground(Drawable drawable) {
        btnRight.setImageDrawable(drawable);
    }

    public void setTitleText(String s){
        // A null or empty string leaves the current text unchanged, so this method cannot clear
        // the title.
        if (!TextUtils.isEmpty(s)){
            title.setText(s);
        }
    }

    public void setRightVisible(int visible){
        // Only 0 and 1 are handled. Any other value, such as View.GONE (8), leaves the visibility
        // as it was.
        switch (visible){
            case 0:
                btnRight.setVisibility(VISIBLE);
                break;
            case 1:
                btnRight.setVisibility(GONE);
                break;
        }
    }

    public void setLeftVisible(int visible){
        // Uses the same 0/1 codes as setRightVisible, and other values are ignored.
        switch (visible){
            case 0:
                btnLeft.setVisibility(VISIBLE);
                break;
            case 1:
                btnLeft.setVisibility(GONE);
                break;
        }
    }

    /**
     * Each method matches one button, and neither receives the clicked view.
     */
    public interface OnTopBarClickListener {
        void onLeftClick();
        void onRightClick();
    }
}
