/*
 * Binds menu items to list rows that show a title and, above the first item of each section, a
 * section header. getView reuses recycled rows through a ViewHolder kept in the view's tag. It
 * attaches a click listener that logs the item's title and then runs the item's action. A
 * settings-driven check can refuse the bulk cargo action and play an error sound instead.
 */
package com.obrotro.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.menu.api.IMenuItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.utilities.logging.TCLogger;
import com.obrotro.utilities.settings.TCSettings;

import java.util.List;

public class TCMenuAdapter extends ArrayAdapter<IMenuItem> {

    private Context context;
    /**
     * getView reads rows straight from this list, which is the same one handed to ArrayAdapter.
     */
    private final List<IMenuItem> items;

    public TCMenuAdapter(Context context, int resourceId, List<IMenuItem> items) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Keeps the row's two text views in the row's tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public TextView header;
        public TextView textView;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {
        // 1. Create inflater
        // 2. Get rowView from inflater

        final IMenuItem item = items.get( position );

        ViewHolder holder;
        if ( convertView == null ) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.menu_item, null );

            holder = new ViewHolder();
            holder.header = convertView.findViewById( R.id.header );
            holder.textView = convertView.findViewById( R.id.item_title );
            convertView.setTag( holder );
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText( item.getTitle() );
        // the first item of a section carries the section's title
        String section = item.getSectionString();
        holder.header.setText( section );
        // Example: sections A, A, B give headers at positions 0 and 2, because position 0 never
        // looks up item -1.
        holder.header.setVisibility( position == 0 || !section.equals( items.get( position - 1 ).getSectionString() ) ? View.VISIBLE : View.GONE );
        // A fresh listener on every bind replaces the one left on a recycled row, so a click acts
        // on the item now shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                TCLogger.getInstance(context).localLog(this, null, item.getTitle());

                // bulk cargo is blocked while the current job is inactive (setting 9)
                if (SettingsFromDB.getInstance().get(9).intValue() == 1 && item.getAction().equals("shipment_bulk_cargo") && !TCSettings.getInstance().isAvoidsettingrestrictions()){
                    // The action is refused only when all three conditions above hold and
                    // DataManager reports an inactive job.
                    if (DataManager.getInstance().isInactiveJob()) {
                        DataManager.getInstance().playErrorSound(context);
                        return;
                    }
                }
                item.menuItemClicked();
            }
        });
        return convertView;
    }
}
