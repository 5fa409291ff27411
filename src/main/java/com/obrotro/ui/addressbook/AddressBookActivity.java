/*
 * Shows a searchable list of addresses from the data manager and returns the tapped one to the
 * activity that started it. The intent's type chooses the sender or recipient section, which sets
 * the default title and goes back with the result. Typing in the search field runs the adapter's
 * filter, which matches company, street or city against the full list and replaces the shown list.
 * Taps read from that shown list, and the chosen fields and position go back as extras on the
 * launching intent with RESULT_OK.
 */
package com.obrotro.ui.addressbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.address.TCAddress;
import com.obrotro.data.model.language.L;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;

import java.util.ArrayList;
import java.util.List;

public class AddressBookActivity extends Activity implements NavigationBarButtonHandler {
	NavigationUnit navBar;
    public final static int ADDRESS_SELECTED = 0;
	AddressAdapter addressAdapter;
    /**
     * allItems keeps the full list as loaded; items is the list currently shown and is pointed at
     * each new filter result, while allItems itself is left unchanged.
     */
    List<TCAddress> allItems;
	List<TCAddress> items;
    int type;
    String section;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook);
        // Moves focus to the layout itself rather than to the search field.
        findViewById(R.id.address_book_layout).requestFocus();
        EditText searchField = (EditText)findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) { }
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

          @Override
          public void afterTextChanged(Editable s) {
            // Each edit filters again from the full list; results arrive in publishResults, which
            // replaces items and refreshes the list.
            addressAdapter.getFilter().filter(s);
          }

        });
        
        navBar = (NavigationUnit)findViewById(R.id.address_book_nav);
        navBar.setButtonHandler(this);
        
        String navTitle = getIntent().getStringExtra("title");
        String navBackButtonTitle = getIntent().getStringExtra("backButtonTitle");
        
        // Type 0, also used when the extra is absent, selects the sender section; any other value
        // selects the recipient section.
        type = getIntent().getIntExtra("type", 0);
        section = type==0 ? "tcl_sender" : "tcl_recipient";
        
        // Titles passed in by the caller take priority; otherwise the back label and the title
        // come from the language table.
        if (navBackButtonTitle!=null) {
        	navBar.setBackButtonTitle(navBackButtonTitle);
		} else {
			navBar.setBackButtonTitle(L.get("tcl_back"));
		}

		if (navTitle!=null) {
			navBar.setTitle(navTitle);
		} else {
			navBar.setTitle(L.get(section));
		}
        
        ListView addressList = (ListView)findViewById(R.id.address_list);
		items = DataManager.getInstance().getAddresses(null);
        // Both fields start as the same list object, and the filter never changes it in place.
        allItems = items;
		addressAdapter = new AddressAdapter(getApplicationContext(), R.layout.address, items);
		addressList.setAdapter(addressAdapter);
    }

    
	@Override
	protected void onResume() {
		super.onResume();
		// Closes this screen on resume whenever the action stack helper reports a return to the
		// main menu.
		if (ActionStackHelper.getInstance().shouldGoBackToMainMenu())finish();
	}
	
	@Override
	public void navigationBarBackButtonClicked() { 
		this.finish(); 
	}

	@Override
	public void navigationBarNextButtonClicked() {}

	@Override
	public void navigationBarExtraButtonClicked() {}

	/**
	 * position indexes the filtered items, so the returned position refers to the filtered list,
	 * not the full one; the company is sent as name.
	 */
	public void addressSelected(int position){
		TCAddress address = items.get(position);
		Intent result = getIntent();
        result.putExtra("position", position);
		result.putExtra("name", address.getCompany());
		result.putExtra("street", address.getStreet());
		result.putExtra("zip", address.getZip());
		result.putExtra("city", address.getCity());
        result.putExtra("section", section);
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	
	private class AddressAdapter extends ArrayAdapter<TCAddress> {
		int resource;

		private AddressAdapter(Context context, int resource, List<TCAddress> objects) {
			super(context, resource, objects);
			this.resource = resource;
		}

		// the rows shown are the filtered items, not the list the adapter was made with
		@Override
		public int getCount() {
			return items.size();
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reads from items rather than the adapter's own list, matching getCount.
			TCAddress address = items.get(position);

			View v = convertView;
			if (v == null) {
				LayoutInflater vi=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resource, null);
			}

			TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(address.getCompany());
			TextView subtitle = (TextView) v.findViewById(R.id.address);
			subtitle.setText(address.getAddress());

			// Rows are reused, so the listener is set again on every bind and a reused row reports
			// its new position.
			v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addressSelected(position);
                }
            });

			return v;
		}

        @Override
        public Filter getFilter() {
            // A new filter object is returned on each call; it reads allItems and writes items.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<TCAddress> tempList = new ArrayList<TCAddress>();

                    // A null or empty query restores the full list.
                    if (constraint == null || constraint.length() == 0) {
                        results.values = allItems;
                        results.count = allItems.size();
                    } else {
                        // Searches the full list, so a shorter query finds again what a longer one
                        // dropped.
                        if (allItems != null && allItems.size() > 0) {
                            for (TCAddress item : allItems) {
                                boolean allowed = false;
                                // Matching is a case-insensitive substring test on company, street
                                // or city, so the query "ber" matches the city "Berlin".
                                allowed |= item.getCompany().toLowerCase().contains(constraint.toString().toLowerCase());
                                allowed |= item.getStreet().toLowerCase().contains(constraint.toString().toLowerCase());
                                allowed |= item.getCity().toLowerCase().contains(constraint.toString().toLowerCase());
                                if (allowed) {
                                    tempList.add(item);
                                }
                            }
                        }
                        results.values = tempList;
                        results.count = tempList.size();
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With no matches, items becomes an empty list and the list is only invalidated.
                    if (results.count == 0){
                        items = new ArrayList<TCAddress>();
                        notifyDataSetInvalidated();
                    } else {
                        // For an empty query results.values is allItems itself, so items points at
                        // the full list again.
                        items = (List<TCAddress>) results.values;
                        notifyDataSetChanged();
                    }
                }
            };
        }
    }
}
