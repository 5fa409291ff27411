/*
 * Supplies the chat list's rows from MessageItem entries. Message items reuse an inflated
 * message_row whose subviews are cached in a ViewModel tag; date items get a new MessagesDateView
 * each time. Because getItemViewType and getViewTypeCount split rows into two types, the ListView
 * only hands back a convertView of the same type, so a recycled view for a message position is
 * always a message row.
 */
package com.obrotro.ui.message;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.ui.ViewModel;

/**
 * Class implements {@link android.widget.ArrayAdapter}.<br>
 * List adapter for all messages with one user. Different view types of {@link com.obrotro.ui.message.Message}.
 */
public class MessageListAdapter extends ArrayAdapter<MessageItem> {

    /**
     * getView inflates every row itself, so the resource id passed to the base class does not lay
     * out the rows.
     */
    public MessageListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 or 1, which must stay below getViewTypeCount so the ListView keeps separate
        // recycling pools.
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        MessageItem item = getItem(position);

        if (getItemViewType(position) == MessageItem.VIEW_TYPE_MESSAGE) {

            Message m = item.getMessage();
            ViewModel viewModel;

            // The row is inflated against parent without being attached, since the ListView adds
            // rows itself; the ViewModel tag saves repeated findViewById calls on recycled rows.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.message_row, parent, false);

                viewModel = new ViewModel();
                viewModel.setTextView(R.id.message_text, (TextView) row.findViewById(R.id.message_text));
                viewModel.setTextView(R.id.message_date, (TextView) row.findViewById(R.id.message_date));
                viewModel.setRelativeLayout(R.id.message_container, (RelativeLayout) row.findViewById(R.id.message_container));
                row.setTag(viewModel);
            } else {
                row = convertView;
                viewModel = (ViewModel) row.getTag();
            }

            // A recycled row still shows another message's text, date, background and text color,
            // so each of them is set again below.
            viewModel.getTextView(R.id.message_text).setText(m.getMessage());
            viewModel.getTextView(R.id.message_date).setText(m.getTimeString());

            // This cast requires message_container to sit directly inside a LinearLayout in
            // message_row.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewModel.getRelativeLayout(R.id.message_container).getLayoutParams();

            //Status messages are left-aligned without bubble; own messages get a blue bubble on the right, others a gray one on the left
            if (m.isStatusMessage()) {
                viewModel.getRelativeLayout(R.id.message_container).setBackgroundDrawable(null);
                params.gravity = Gravity.LEFT;
                viewModel.getTextView(R.id.message_text).setTextColor(getContext().getResources().getColor(R.color.textFieldColor));
            } else {
                if (m.isMine()) {
                    viewModel.getRelativeLayout(R.id.message_container).setBackgroundResource(R.drawable.bubble_flat_blue_small);
                    params.gravity = Gravity.RIGHT;
                } else {
                    viewModel.getRelativeLayout(R.id.message_container).setBackgroundResource(R.drawable.bubble_flat_gray_small);
                    params.gravity = Gravity.LEFT;
                }
                viewModel.getRelativeLayout(R.id.message_container).setLayoutParams(params);
                viewModel.getTextView(R.id.message_text).setTextColor(getContext().getResources().getColor(R.color.textColor));
            }

        } else {
            // Date rows are built on every call, and convertView is not reused for them.
            MessagesDateView dateView = new MessagesDateView(getContext());
            dateView.setDate(getItem(position).getDateString());
            row = dateView;
        }

        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType can return.
        return 2;
    }
}
