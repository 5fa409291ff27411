/*
 * Shows a searchable list of tours loaded from "TOUR/CURRENT" and lets the user pick one and
 * confirm it, which sends the tour's id to "TOUR/REL" by PUT. onFirstStart fills tourData, and
 * refreshTourData copies any list into the adapter on the UI thread. Typing in the search field
 * filters tourData into a new list, and tapping a row records the selection and its highlight. The
 * next button leads through commitDialog and updateTourRelation to getCurrentTour, which stores
 * the returned tour array in KeyValueStorage and closes the activity. All three requests write the
 * shared pd field in onStart and dismiss it in onFinish.
 */
package com.obrotro.ui.tour;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.data.model.language.L;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.ViewModel;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.utilities.alert.TCAlertListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TourActivity extends TCActivity implements NavigationBarButtonHandler {
	private TourAdapter adapter;
    private ListView listView;
    private EditText editsearch;
    /**
     * Position within the adapter's currently shown list, not within tourData; -1 means no row is
     * highlighted.
     */
    private int highlightPosition = -1;
    /**
     * Full unfiltered list from the server; filter always reads from here, while the adapter holds
     * only the currently shown subset.
     */
    List<Tour> tourData = new ArrayList<Tour>();
	NavigationUnit navBar;
	String title;
    /**
     * Stays null until a row is tapped; commitDialog checks it before any request that uses its
     * id.
     */
    Tour selectedTourItem = null;
    // Shared by all requests of this activity
    private ProgressDialog pd = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tour);
	    
	    navBar = (NavigationUnit)findViewById(R.id.tour_nav);
	    navBar.setButtonHandler(this);
	    
	    navBar.setTitle("Tour");

        navBar.setBackButtonTitle(L.get("tcl_back"));
	    
	    listView = (ListView)findViewById(R.id.tourListView);
	    adapter = new TourAdapter(this, R.layout.tour_item);
	    listView.setAdapter(adapter);
	    listView.setTextFilterEnabled(true);
	    
	    editsearch = (EditText)findViewById(R.id.tour_search);
	    
	    // Capture Text in EditText
	    editsearch.addTextChangedListener(new TextWatcher()
	    {
	        @Override
	        public void afterTextChanged(Editable arg0)
	        {
	        	// Lowercased with the same default locale as the labels in filter, so matching
	        	// ignores case: typing "Nord" matches a label "nord-west".
	        	String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
	        	// Runs on every edit; clearing the field passes "", which every label contains, so
	        	// the full list comes back.
	        	adapter.filter(text);
	        }
	 
	        @Override
	        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	        {
	        }
	 
	        @Override
	        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	        {
	        }
	    });
	    
	}
	
	/**
	 * Requests the current tours once, appends each element of result.tour to tourData as a Tour,
	 * then shows the whole list.
	 */
	@Override
	protected void onFirstStart() {
		final TourActivity context = this;
		TCJsonAsyncClient client = new TCJsonAsyncClient();
        client.get("TOUR/CURRENT", null, new TCJsonHttpResponseHandler(this) {
            
            @Override
            public void onStart() {
                // Initiated the request
                pd = new ProgressDialog(context);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object)
            {
            	// The result must exist and print as more than three characters, so an empty
            	// object "{}" (two characters) is skipped and the list stays unchanged.
            	if (object.get("result") != null && object.get("result").toString().length() > 3)
            	{
            		JSONObject result = (JSONObject) object.get("result");
            		TourActivity.this.log("result " + result);
            		JSONArray array = (JSONArray) result.get("tour");
            		if (array != null)
            		{
            			for (int i = 0; i < array.size(); i++)
                		{
            				TourActivity.this.tourData.add(new Tour((JSONObject) array.get(i)));
                		}
            		}
            		// Shows the complete list, not a filtered one, even if search text was already
            		// typed.
            		TourActivity.this.refreshTourData(TourActivity.this.tourData);
            	}
            }
            
            @Override
            public void onFinish() {
                // Completed the request (either success or failure)
                pd.dismiss();
                pd.hide();
            }
            
		});
	}

    /**
     * Replaces the adapter contents inside runOnUiThread, so the ArrayAdapter and ListView are
     * touched on the UI thread whichever thread calls this. ArrayAdapter.addAll copies elements
     * into the adapter's own list, so adapter.clear() later does not empty tourData.
     */
    private void refreshTourData(final List<Tour> data) {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			adapter.clear();
                adapter.addAll(data);
                adapter.notifyDataSetChanged();
			}
    	});
    }
	
	/**
	 * Builds list rows and caches their TextViews in a ViewModel stored as the row's tag, so
	 * recycled rows skip findViewById.
	 */
	private class TourAdapter extends ArrayAdapter<Tour> implements ListAdapter {
        private final int resource;

        public TourAdapter(TourActivity context, int resource) {
            super(context, resource);
            this.resource = resource;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final Tour tourItem = getItem(position);
            ViewModel holder;
            View retView = convertView;
            // A null convertView means a fresh row must be inflated and its views cached;
            // otherwise the cached holder from the tag is reused.
            if (convertView == null) {
                holder = new ViewModel();
                retView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
                holder.setTextView(R.id.label_text, (TextView) retView.findViewById(R.id.label_text));
                holder.setTextView(R.id.icon_text, (TextView) retView.findViewById(R.id.icon_text));
                holder.setTextView(R.id.date_text, (TextView) retView.findViewById(R.id.date_text));
                holder.setTextView(R.id.user_text, (TextView) retView.findViewById(R.id.user_text));
                retView.setTag(holder);
            } else {
                holder = (ViewModel) convertView.getTag();
            }
            
            holder.getTextView(R.id.label_text).setText(tourItem.getFullName());
            holder.getTextView(R.id.icon_text).setText(tourItem.getInitials());
            holder.getTextView(R.id.date_text).setText(tourItem.getDateString());
            
            // Recycled rows keep their old background, so every row not at highlightPosition must
            // be set back to white explicitly.
            if (highlightPosition >= 0 && highlightPosition == position)
            {
            	retView.setBackgroundResource(R.color.light_grey);
            } else {
            	retView.setBackgroundResource(R.color.white);
            }
            
            // A new listener is attached on each bind so it captures this row's current position
            // and item. notifyDataSetChanged redraws all rows, turning the previously highlighted
            // row white and this one grey.
            retView.setOnClickListener(new View.OnClickListener() {
        		@Override
						public void onClick(View v) 
        		{
        			highlightPosition = position;
        			selectedTourItem = tourItem;
        			navBar.setNextButtonTitle(L.get("tcl_take"));
        			adapter.notifyDataSetChanged();
        		}
        	});

            return retView;
        }
        
        // Filter tours by label
	    public void filter(String charText) {
	    	List<Tour> tData =  new ArrayList<Tour>();
	    	for (int i = 0; i < tourData.size(); i++)
			{
	    		if (tourData.get(i).getLabel().toLowerCase(Locale.getDefault()).contains(charText))
	    		{
	    			tData.add(tourData.get(i));
	    		}
			}
	    	refreshTourData(tData);
	        log("text filter", charText);
	    	
	    }
	    
	}

	/**
	 * Leaves without sending anything to the server.
	 */
	@Override
	public void navigationBarBackButtonClicked() {
		this.finish();
	}

	@Override
	public void navigationBarNextButtonClicked() {
		// The next button only opens a confirmation; nothing is sent until the user agrees.
		commitDialog();
	}

	/**
	 * No action is bound to the extra button.
	 */
	@Override
    public void navigationBarExtraButtonClicked() {
    	
    }
	
	/**
	 * Sends {"id": selectedTourItem.getId()} as a JSON PUT body to "TOUR/REL". It relies on
	 * commitDialog having checked that a tour is selected.
	 */
	private void updateTourRelation() {
    	TCJsonAsyncClient client = new TCJsonAsyncClient();
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("id", selectedTourItem.getId());
        StringEntity entity = null;
        try {
        	// The body is encoded explicitly as UTF-8 to match the content type set below.
        	entity = new StringEntity(jsonParams.toJSONString(),"UTF-8");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        Context context = this;
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.put("TOUR/REL", entity, new TCJsonHttpResponseHandler(context) {
        
			@Override
            public void onStart() {
                // Initiated the request
                pd = new ProgressDialog(TourActivity.this);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object)
            {
            	// Uses the same more-than-three-characters test as the tour list; only on passing
            	// does it load the newly assigned tour.
            	if (object.get("result") != null && object.get("result").toString().length() > 3) {
            		TourActivity.this.log("get result, start new tour");
                	getCurrentTour();
            	}
            }
            
            @Override
            public void onFinish() {
                // Completed the request (either success or failure)
                pd.dismiss();
                pd.hide();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
            }
        });
    }
	
	/**
	 * Resets the job list in DataManager and reloads it, then fetches the user's assigned tour.
	 * The activity closes only when the response passes the result check; failures leave it open.
	 */
	private void getCurrentTour() {
    	log("getCurrentTour called");
    	DataManager.getInstance().setJobs(null);
		DataManager.getInstance().loadJobs();
    	
    	final TCActivity activity = this;
    	TCJsonAsyncClient client = new TCJsonAsyncClient();
        Context context = this;
        client.get("TOUR/REL", null, new TCJsonHttpResponseHandler(context) {
        
			@Override
            public void onStart() {
                // Initiated the request
                pd = new ProgressDialog(activity);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object)
            {
            	TourActivity.this.log("response " + object);
            	if (object.get("result") != null && object.get("result").toString().length() > 3) {
            		JSONObject result = (JSONObject) object.get("result");
            		JSONArray array = (JSONArray) result.get("tour");
            		// With no "tour" key the stored value becomes null, which KeyValueStorage
            		// receives as is.
            		String tourString = array != null ? array.toString() : null;
            		KeyValueStorage.getInstance().setTour(tourString);
            		activity.finish();
            	}
            }
            
            @Override
            public void onFinish() {
                // Completed the request (either success or failure)
                pd.dismiss();
                pd.hide();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
            }
        });
    }
	
	/**
	 * Asks for confirmation of the selected tour, or shows a toast when none has been tapped yet.
	 */
	private void commitDialog() {
        if (selectedTourItem != null) {
	    	String message = "Möchten Sie die Tour " + selectedTourItem.getLabel() + " übernehmen?";
	    	String[] buttons = new String[] { "Ja", "Nein", L.get("tcl_cancel")};
	    	        
	    	this.showAlert(message, buttons, new TCAlertListener() {
	    	    @Override
	    	    public void onClick(int buttonIndex) {
	    	    	// Only the first button ("Ja") starts the request; "Nein" and cancel just
	    	    	// close the dialog.
	    	    	if (buttonIndex == 0) {
	    	    		updateTourRelation();
	    	    	}
	    	    }
	    	});
        } else {
        	this.toast("Es wurde keine Tour ausgewählt");
        }
    }
	
}
