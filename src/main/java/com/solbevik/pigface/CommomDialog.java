/*
 * Builds a prompt dialog entirely in code: the setters only store text and colour, and onCreate
 * reads them once to build a rounded white panel with an optional title, the content and a row of
 * two buttons. Because onCreate reads the fields a single time, call the setters before the dialog
 * is first shown; later calls change nothing on screen. A tap on either button goes to onClick,
 * which tells the listener which one it was and then dismisses.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示对话框: a content text, an optional title and up to two buttons. A button without text stays
 * hidden. Either button tells the listener (confirm true for positive) and closes the dialog.
 */
public class CommomDialog extends Dialog implements View.OnClickListener {

    private String content;
    private OnCloseListener listener;
    private String title;
    private String positiveName;
    private String negativeName;
    /**
     * Boxed so null can mean "not set", in which case onCreate falls back to #2E7D32.
     */
    private Integer positiveColor;
    /**
     * Both button views are kept so onClick can tell them apart by reference.
     */
    private TextView positiveButton;
    private TextView negativeButton;

    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    /**
     * Only stored. A null or empty title leaves the title view out of the layout entirely.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null or empty name leaves this button GONE, so it takes no space in the row.
     */
    public void setPositiveButton(String name) {
        this.positiveName = name;
    }

    public void setNegativeButton(String name) {
        this.negativeName = name;
    }

    /**
     * Text colour of the positive button, as a colour int.
     */
    public void setPositiveButtonColor(int color) {
        this.positiveColor = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Shared horizontal padding, also the title's top padding, so title and content line up.
        int padding = dp(16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setMinimumWidth(dp(280));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        root.setBackground(background);

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.parseColor("#222222"));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(padding, padding, padding, 0);
            root.addView(titleView);
        }

        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(Color.parseColor("#333333"));
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(padding, dp(24), padding, dp(24));
        root.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Added first, so the negative button sits at the start of the row and the positive one
        // after it.
        negativeButton = addButton(buttons, negativeName, Color.parseColor("#666666"));
        positiveButton = addButton(buttons, positiveName,
                positiveColor != null ? positiveColor : Color.parseColor("#2E7D32"));
        root.addView(buttons);

        setContentView(root);
    }

    /**
     * Width 0 with weight 1 makes the visible buttons split the row evenly. A GONE button takes no
     * share, so one visible button fills the whole row. Each button routes its click to this
     * dialog's onClick.
     */
    private TextView addButton(LinearLayout parent, String name, int color) {
        TextView button = new TextView(getContext());
        button.setText(name);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dp(12), 0, dp(12));
        button.setOnClickListener(this);
        button.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Converts dp to pixels for this screen, truncating the result. For example, at density 2.0,
     * dp(16) is 32 and dp(280) is 560.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Any view other than positiveButton reports confirm false. The listener runs before dismiss,
     * and with no listener the tap only closes the dialog.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(this, v == positiveButton);
        }
        dismiss();
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
