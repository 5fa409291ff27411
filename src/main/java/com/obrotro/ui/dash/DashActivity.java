/*
 * Shows a dashboard with a welcome text built from the stored company and user names and the
 * current tour's label, plus a grid of buttons for the phone book entries. Each entry is a JSON
 * object: its "label" becomes the button text and its "number" is dialed on tap. The adapter
 * recycles row views through a ViewHolder kept in each row's tag. The navigation bar's title and
 * back label come from intent extras, and its back button closes the screen.
 */
package com.obrotro.ui.dash;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.phonebook.Phone;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.utilities.listener.TCButtonOnClickListener;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class DashActivity  extends TCActivity implements NavigationBarButtonHandler {
	NavigationUnit navBar;
	String title;
	GridView gridView;
	static final ArrayList numbers = new ArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dash);
		
		navBar = (NavigationUnit)(findViewById(R.id.dash_nav));
		navBar.setButtonHandler(this);
		
		title = getIntent().getStringExtra("title");
		String backButtonTitle = getIntent().getStringExtra("backButtonTitle");
		
		navBar.setTitle(title);
		navBar.setBackButtonTitle(backButtonTitle);
		
		
		// The tour line is added only when DataManager has a tour; otherwise tour_name stays empty
		// and the welcome text ends after the user's name.
		JSONObject tour = DataManager.getInstance().getTour();
		String tour_name = "";
		if ( tour != null ) {
			tour_name = "\nTour: \t\t\t\t" + tour.get("label");
		}
		
		((TextView)findViewById(R.id.welcomeText)).setText(KeyValueStorage.getInstance().getCompanyName() + "\nBenutzer: \t" + KeyValueStorage.getInstance().getFirstName() + " " + KeyValueStorage.getInstance().getLastName() + " " + tour_name );
		((TextView)findViewById(R.id.footerText)).setText("by " + L.get("tcl_trackcode"));
		
		gridView = (GridView) findViewById(R.id.gridPhoneBook);
		// Phone's values back the grid directly. Each element is cast to JSONObject in getView, so
		// an element of any other type fails there with a ClassCastException.
		GridViewAdapter customGridAdapter = new GridViewAdapter(this, android.R.layout.simple_list_item_1, Phone.getInstance().getValues());
		gridView.setAdapter(customGridAdapter);
	}
	
	@Override
	public void navigationBarBackButtonClicked() {
		finish();
	}

	@Override
	public void navigationBarNextButtonClicked() {}

	@Override
	public void navigationBarExtraButtonClicked() {}
	
	
	/**
	 * Caches the row's button in the row's tag so recycled rows skip the view lookup; the root of
	 * the inflated phone_item layout is itself the Button.
	 */
	public static class ViewHolder {
		Button button;
    }
	
	// Inner class: GridViewAdapter
	private class GridViewAdapter extends ArrayAdapter {
	    private Context context;
	    private int layoutResourceId;
	    private ArrayList data = new ArrayList();
	    private LayoutInflater mInflater;
	    

	    public GridViewAdapter(Context context, int layoutResourceId, ArrayList data) {
	        super(context, layoutResourceId, data);
	        this.layoutResourceId = layoutResourceId;
	        this.context = context;
	        this.data = data;
	        
	        // getSystemService here is the enclosing activity's method, reached because this is an
	        // inner class.
	        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        View row = convertView;
	        ViewHolder holder = null;
	        
	        final JSONObject item = (JSONObject)data.get(position);
	        
	        // A null convertView means there is no row to reuse, so a fresh one is inflated and
	        // tagged; otherwise the holder stored at that earlier inflation is read back.
	        if (convertView == null) {		        
	                holder = new ViewHolder();
	                row = mInflater.inflate(R.layout.phone_item, null);
	                holder.button = (Button) row;
	                row.setTag(holder);
		    }
		    else {
		            holder = (ViewHolder) convertView.getTag();
		            row = convertView;
		    }
	        
	        holder.button.setText(item.get("label").toString());
	        // The listener is replaced on every bind because a recycled button would otherwise
	        // still dial the number of the item it showed before.
	        holder.button.setOnClickListener(new TCButtonOnClickListener() {
	            @Override
	            public void onClick(View view) {
	                super.onClick(view);
	                
	                // A number such as 0301234 becomes tel:0301234. An entry without a "number"
	                // key makes get return null, and toString then throws.
	                String uri = "tel:" + item.get("number").toString();
	                // ACTION_CALL places the call with no confirm step and needs the CALL_PHONE
	                // permission; without it the dialer opens.
	                Intent intent = new Intent(ContextCompat.checkSelfPermission(DashActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse(uri));
	                startActivity(intent);
	            }
	        });
	        
	        return row;
	    }
	}
}
