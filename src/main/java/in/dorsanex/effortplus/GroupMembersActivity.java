/*
 * Shows the employees in one chat group as a vertical list. onCreate reads the group id from the
 * "topic" extra and titles the action bar with the group's name, or "Group members" when that name
 * is empty. It then starts a cursor loader. onCreateLoader turns the group's employee ids into an
 * IN clause over the employees provider, and the cursor it yields goes to MemberAdapter, which
 * renders a name line and an extra-info line per row. On resume the screen reapplies activity,
 * session and location state; on pause it clears itself as the current activity.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CursorRecyclerAdapter;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.ChatGroupEmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class GroupMembersActivity extends BaseActivity implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Group id taken from the "topic" extra, 0 when the extra is absent; onCreateLoader reads it,
	 * so it must be set before the loader starts.
	 */
	Long topicId;
	private RecyclerView membersRecyclerView;
	private ChatGroupEmployeeDao groupMemberStore;
	private ChatGroupDao topicStore;
	private GroupMembersActivity.MemberAdapter adapter;
	private Toolbar toolbar;

	/**
	 * Passing a null cursor makes the adapter drop its reference to the previous one.
	 */
	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Each delivered cursor replaces the adapter's current one.
	 */
	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_members);
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		groupMemberStore = ChatGroupEmployeeDao
				.getInstance(getApplicationContext());
		EmployeeDao.getInstance(getApplicationContext());
		topicStore = ChatGroupDao.getInstance(getApplicationContext());
		topicId = getIntent().getLongExtra("topic", 0);
		String title = topicStore.getChatGroupName(topicId);
		if (TextUtils.isEmpty(title)) {
			title = "Group members";
		}
		actionBar.setTitle(title);
		membersRecyclerView = findViewById(R.id.GroupMembersRecyclerView);
		membersRecyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		membersRecyclerView.setLayoutManager(layoutManager);
		// The adapter starts with no cursor, so rows appear only after the loader delivers one.
		adapter = new MemberAdapter(this, null);
		membersRecyclerView.setAdapter(adapter);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id string is inserted verbatim between the parentheses, so its format decides the
		// query; for example "4,7" yields emp_id IN (4,7).
		String employeeIds = groupMemberStore.getEmployeeIdsByGroup(topicId);
		return new androidx.loader.content.CursorLoader(getApplicationContext(),
				EffortProvider.Employees.CONTENT_URI,
				EffortProvider.Employees.ALL_COLUMNS, "emp_id IN ("
						+ employeeIds + ")", null,
				null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow acts like the back button, and the item is still passed to the superclass
		// afterwards.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.clearCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.applyActivityState(this);
		AppUtils.checkSessionState(getApplicationContext());
		AppUtils.refreshLocationState(getApplicationContext());
		EffortApplication.resumeAppState();
	}

	public class MemberAdapter extends CursorRecyclerAdapter<MemberAdapter.MemberViewHolder> {
		public AdapterView.OnItemClickListener itemClickListener;

		public MemberAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public void bindView(MemberViewHolder viewHolder, Cursor cursor) {
			// Columns are read by position: 2 and 3 are joined with a space to form the name line,
			// and 1 is the extra info. This relies on the column order of Employees.ALL_COLUMNS.
			String text = cursor.getString(2) + " " + cursor.getString(3);
			viewHolder.nameText.setText(text);
			viewHolder.nameText.setTextColor(Color.BLACK);
			String extraInfo = cursor.getString(1);
			viewHolder.extraInfoText.setText(extraInfo);
			viewHolder.extraInfoText.setTextColor(Color.GRAY);
		}

		@Override
		public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.list_item_group_members, viewGroup, false);
			return new MemberAdapter.MemberViewHolder(view);
		}

		/**
		 * Holds one row's text views; clicks are registered on the whole member layout rather than
		 * on the single text views.
		 */
		public class MemberViewHolder extends RecyclerView.ViewHolder implements
				View.OnClickListener {

			private final TextView nameText;
			private final TextView extraInfoText;
			private final LinearLayout memberLayout;

			public MemberViewHolder(View v) {
				super(v);
				ImageView imText = v.findViewById(R.id.typeImageView);
				ImageView nextIntent = v.findViewById(R.id.nextImageView);
				nameText = v.findViewById(R.id.groupMemberTextView);
				extraInfoText = v.findViewById(R.id.extraInfoTextView);
				memberLayout = v.findViewById(R.id.groupMemberLayout);
				memberLayout.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
			}
		}

	}
}
