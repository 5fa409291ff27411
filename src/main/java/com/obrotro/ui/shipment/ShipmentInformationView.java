/*
 * Builds a vertical block for shipment details with a main text line, a smaller special text line
 * and a bottom border. The constructor adds these children in that order and hides all three. Each
 * setter fills one line, shows it only when the text is non-empty, and reveals the border. The
 * overloads then restyle that line.
 */
package com.obrotro.ui.shipment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.ui.utilities.TCSystemServices;

public class ShipmentInformationView extends LinearLayout
{
    /**
     * Default ARGB colours and text sizes. The sizes are passed to TextView.setTextSize(float),
     * which reads them as sp.
     */
    public static final int INFO_TEXT_COLOR = 0xFF555555;
    public static final int SPECIAL_INFO_TEXT_COLOR = 0xFFAAAAAA;
    public static final float INFO_TEXT_SIZE = 14;
    public static final float SPECIAL_INFO_TEXT_SIZE = 12;

    TextView infoView;
    TextView specialInfoView;
    TextView border;

    public TextView getInfoView()
    {
        return infoView;
    }

    public TextView getSpecialInfoView()
    {
        return specialInfoView;
    }

    /**
     * The style is applied after the text. The size and colour given here override the defaults
     * and still apply to later setInfo(String) calls.
     */
    public void setInfo(String info, float textSize, int textColor)
    {
        setInfo(info);
        infoView.setTextSize(textSize);
        infoView.setTextColor(textColor);
    }

    public void setInfo(String info)
    {
        infoView.setText(info);
        // Null and empty text both hide the line. For example, setInfo("") sets it to GONE, so it
        // takes no space.
        infoView.setVisibility(info == null || info.length() <= 0 ? GONE : VISIBLE);
        // The border is shown on every call, even for empty text, and nothing here hides it again.
        border.setVisibility(VISIBLE);
    }

    public void setSpecialInfo(String info, float textSize, int textColor)
    {
        setSpecialInfo(info);
        specialInfoView.setTextSize(textSize);
        specialInfoView.setTextColor(textColor);
    }

    public void setSpecialInfo(String info)
    {
        specialInfoView.setText(info);
        specialInfoView.setVisibility(info == null || info.length() <= 0 ? GONE : VISIBLE);
        border.setVisibility(VISIBLE);
    }

    public ShipmentInformationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        infoView = new TextView(context);
        LayoutParams infoViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        float scale = context.getResources().getDisplayMetrics().density;
        infoView.setLayoutParams(infoViewLayoutParams);
        infoView.setTextColor(INFO_TEXT_COLOR);
        infoView.setTextSize(INFO_TEXT_SIZE);
        infoView.setPadding(TCSystemServices.getInstance().dp(10), TCSystemServices.getInstance().dp(5), TCSystemServices.getInstance().dp(10), TCSystemServices.getInstance().dp(5));

        addView(infoView);
        infoView.setVisibility(GONE);

        LayoutParams specialInfoViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        specialInfoView = new TextView(context);
        specialInfoView.setLayoutParams(specialInfoViewLayoutParams);
        specialInfoView.setTextColor(SPECIAL_INFO_TEXT_COLOR);
        specialInfoView.setTextSize(SPECIAL_INFO_TEXT_SIZE);
        specialInfoView.setPadding(TCSystemServices.getInstance().dp(10), 0, TCSystemServices.getInstance().dp(10), 0);
        specialInfoView.setVisibility(GONE);


        addView(specialInfoView);

        border = new TextView(context);
        // The border is a TextView with no text, so only its background shape is drawn, at a fixed
        // height of dp(5).
        border.setBackgroundResource(R.drawable.border_bottom_shape);
        border.setHeight(TCSystemServices.getInstance().dp(5));
        border.setVisibility(GONE);
        addView(border);
    }
}
