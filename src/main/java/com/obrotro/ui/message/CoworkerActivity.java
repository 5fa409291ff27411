/*
 * Lists coworkers and opens a MessageActivity for the one tapped. On first start, onFirstStart
 * either requests "COWORKERS" from the server or fills the list directly from DataManager. The
 * request is made when DataManager says a reload is due or holds no coworkers. Server results are
 * parsed and stored on a background thread, then handed to addCoworkers, which always refills the
 * adapter on the UI thread. onResume and incoming socket data only redraw the rows, so unread
 * counts and last messages are refreshed from storage.
 */
package com.obrotro.ui.message;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrotro.R;
import com.obrotro.data.DataManager;
import com.obrotro.data.TCResponse;
import com.obrotro.data.connection.TCJsonAsyncClient;
import com.obrotro.data.connection.TCJsonHttpResponseHandler;
import com.obrotro.ui.ViewModel;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.simple.JSONObject;

public class CoworkerActivity extends TCActivity implements NavigationBarButtonHandler {
	NavigationUnit navBar;
	/**
	 * Shown as this screen's title and passed on as the back button title of MessageActivity.
	 */
	private String title = "";

	private CoworkerAdapter adapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coworker_list);

		// Setup navigation bar
		navBar = (NavigationUnit) findViewById(R.id.coworker_nav);
		navBar.setButtonHandler(this);

		this.title = getIntent().getStringExtra("title");
		navBar.setTitle(title);
		navBar.setBackButtonTitle(getIntent().getStringExtra("backButtonTitle"));

		this.listView = findViewById(R.id.listView);
		this.adapter = new CoworkerAdapter(this, R.layout.coworker_item);
		this.listView.setAdapter(this.adapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Coworker coworker = adapter.getItem(position);
				Intent intent = new Intent(getBaseContext(), MessageActivity.class);
				intent.putExtra("backButtonTitle", title);
				// The member id is sent as a string extra. The title is the full name, which
				// includes the id.
				intent.putExtra("member_id", coworker.getMemberId() + "");
				intent.putExtra("title", coworker.getFullName());
				startActivity(intent);
			}
		});

		startTime = Calendar.getInstance().getTimeInMillis();
	}
	/**
	 * Created in the request's onStart and closed in onFinish.
	 */
	private ProgressDialog pd = null;
	long startTime = 0;

	@Override
	protected void onResume() {
		super.onResume();
		//@todo can explicit call to update be optimized?
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onFirstStart() {
		// Get new coworker data from server
		boolean shouldReloadCoworkers = DataManager.getInstance().shouldReloadCoworkers();
		if (shouldReloadCoworkers || DataManager.getInstance().getSortedCoworkers().size() == 0) {
			final Context context = this;
			TCJsonAsyncClient client = new TCJsonAsyncClient();
			client.get("COWORKERS", null, new TCJsonHttpResponseHandler(this) {
				@Override
				public void onStart() {
					// called before request is started
					pd = new ProgressDialog(context);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.show();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					final TCResponse tcResponse = TCResponse.build(response);

					// An invalid response leaves the list unchanged.
					if (tcResponse.isValid()) {

						// Parsing runs off the UI thread. The raw coworker JSON is stored in
						// DataManager only after parsing succeeds.
						new Thread() {
							public void run() {
								try {
									if (DataManager.getInstance().parseCoworkerJson(tcResponse.getResult())) {
										addCoworkers();
										DataManager.getInstance().setCoworkerJsonObject(tcResponse.getResult());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}

				@Override
				public void onFinish() {
					pd.dismiss();
					pd.hide();
				}
			});

		}else{
			addCoworkers();
		}
	}


	/**
	 * The adapter is cleared before the sorted list is added, so rows are never duplicated.
	 * Posting to the UI thread allows calls from the parsing thread.
	 */
	private void addCoworkers(){
		// update data set
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.clear();
				adapter.addAll(DataManager.getInstance().getSortedCoworkers());
				adapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public void navigationBarBackButtonClicked() {
		finish();
	}

	@Override
	public void navigationBarNextButtonClicked() {

	}

	@Override
	public void navigationBarExtraButtonClicked() {

	}

	private static class CoworkerAdapter extends ArrayAdapter<Coworker> implements ListAdapter {
		private final int resource;

		public CoworkerAdapter(final CoworkerActivity context, final int resource) {
			super(context, resource);
			this.resource = resource;
		}


		public View getView(final int position, View convertView, final ViewGroup parent) {
			final Coworker coworker = getItem(position);

			// New rows store their TextViews in a ViewModel kept as the view's tag. Recycled rows
			// reuse those TextViews instead of calling findViewById again.
			if (convertView == null) {
				ViewModel viewModel = new ViewModel();

				LayoutInflater vi = LayoutInflater.from(getContext());
				convertView = vi.inflate(resource, parent, false);

				viewModel.setTextView(R.id.name_text, (TextView) convertView.findViewById(R.id.name_text));
				viewModel.setTextView(R.id.icon_text, (TextView) convertView.findViewById(R.id.icon_text));
				viewModel.setTextView(R.id.date_text, (TextView) convertView.findViewById(R.id.date_text));
				viewModel.setTextView(R.id.message_text, (TextView) convertView.findViewById(R.id.message_text));
				viewModel.setTextView(R.id.new_message_indicator, (TextView) convertView.findViewById(R.id.new_message_indicator));

				convertView.setTag(viewModel);
			}

			ViewModel viewModel = (ViewModel) convertView.getTag();

			viewModel.getTextView(R.id.name_text).setText(coworker.getFullName());
			viewModel.getTextView(R.id.icon_text).setText(coworker.getInitials());
			viewModel.getTextView(R.id.date_text).setText(coworker.getLastMessageShortDateString());
			viewModel.getTextView(R.id.message_text).setText(coworker.getLastMessage());

			// The unread count comes from DataManager rather than from the coworker's stored
			// message count. The indicator is hidden when the count is 0.
			int unreadMessages = DataManager.getInstance().getMessageCount(coworker.getMemberId());

			viewModel.getTextView(R.id.new_message_indicator).setVisibility((unreadMessages > 0)?TextView.VISIBLE:TextView.GONE);
			viewModel.getTextView(R.id.new_message_indicator).setText("" + unreadMessages);

			return convertView;
		}
	}

	@Override
	public void getSocketData(final JSONObject data) {
		// Socket data is not read here; it only triggers a redraw of the rows.
		adapter.notifyDataSetChanged();
	}
}
