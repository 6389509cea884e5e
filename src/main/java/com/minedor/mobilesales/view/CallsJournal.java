/*
 * Shows the phone-call journal stored in the local database as a list, with an empty-view message
 * that depends on whether a separate package is installed. updateData refills the in-memory lists
 * from the database and runs on resume, on the refresh broadcast and after a successful client
 * edit. When unviewed calls exist, they are marked viewed one second after display, so missed
 * calls are shown in red only briefly. Tapping a row opens the client editor for the call's
 * client, the row's button opens the dialer, and the clear button empties the table after
 * confirmation.
 */
package com.minedor.mobilesales.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.E_PHONE_CALLS;
import com.minedor.mobilesales.database.Tables.O_ADDRESS;
import com.minedor.mobilesales.database.Tables.O_CLIENT;
import com.minedor.mobilesales.database.Tables.T_CLIENT;
import com.minedor.mobilesales.database.Tables.T_PHONE_CALLS;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.utils.ActivityBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CallsJournal extends ActivityBack
{
	private TextView mEmptyView;
	/**
	 * Every row read from the database; mDisplayArray receives the same object references, so
	 * flags changed through either list show in the adapter.
	 */
	private ArrayList<E_PHONE_CALLS> mMainArray;
	/**
	 * The adapter reads this exact list, so it must only be cleared and refilled in place, never
	 * reassigned.
	 */
	private ArrayList<E_PHONE_CALLS> mDisplayArray;
	private ListView mListView;
	private ListAdapter mListAdapter;
	private final static int REQ_EDIT_CLIENT = 0x1001;

	/**
	 * Registered only between onResume and onPause, so broadcasts arriving while the screen is
	 * hidden are missed and covered by the updateData call in onResume.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.minedor.mobilesales.UPDATE_BALLLON".equals(intent.getAction()))
			{
				updateData();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.calls_journal);

		((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_calls));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mMainArray = new ArrayList<E_PHONE_CALLS>();
		mDisplayArray = new ArrayList<E_PHONE_CALLS>();

		mListView = (ListView) findViewById(R.id.list_view);
		mEmptyView = (TextView) findViewById(R.id.text_view_empty);
		mListView.setEmptyView(findViewById(R.id.text_view_empty));

		mListAdapter = new ListAdapter();
		mListView.setAdapter(mListAdapter);

		findViewById(R.id.button_clear).setOnClickListener(clearView -> {
			QuestionDialog dialog = new QuestionDialog(CallsJournal.this, R.string.delete_all_data_question, (dialogInterface, i) -> {
				if (i == Dialog.BUTTON_POSITIVE)
				{
					// Both lists are then emptied by hand instead of reloading, so the list
					// switches to the empty view at once.
					DataBaseHelper.getInstance().clearTable("T_PHONE_CALLS", false);

					mMainArray.clear();
					mDisplayArray.clear();
					mListAdapter.notifyDataSetChanged();
				}
			});

			dialog.show();
		});

		mListView.setOnItemClickListener((adapterView, view1, i, l) -> {
			// Position i indexes mDisplayArray, which is the adapter's backing list, so row and
			// call always match.
			E_PHONE_CALLS call = mDisplayArray.get(i);

			T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(call.N_CLIENT_ID);
			// The editor opens only when the loaded client's N_ID is not empty; otherwise the tap
			// does nothing.
			if (!Global.isEmpty(client.N_ID))
			{
				Bundle bundle = new Bundle();
				bundle.putBundle("client", DataBaseHelper.getInstance().classToBungle(new O_CLIENT(client)));
				bundle.putBundle("address", DataBaseHelper.getInstance().classToBungle(new O_ADDRESS(client)));

				Intent intent = new Intent(this, EditClientView.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQ_EDIT_CLIENT);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		registerReceiver(mUpdateReceiver, new IntentFilter("com.minedor.mobilesales.UPDATE_BALLLON"));
		updateData();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// unregisterReceiver throws if the receiver is not registered, so the failure is only
		// logged and pausing continues.
		try
		{
			unregisterReceiver(mUpdateReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * When the package check fails, both lists stay empty and the empty view shows a black warning
	 * instead of the grey no-content text.
	 */
	private void updateData()
	{
		mMainArray.clear();
		mDisplayArray.clear();

		if (isPackageInstalled())
		{
			mEmptyView.setTextColor(Color.LTGRAY);
			mEmptyView.setText(R.string.text_no_content);

			DataBaseHelper.getInstance().fillPhoneCallsArray(mMainArray);
			mDisplayArray.addAll(mMainArray);

			mListAdapter.notifyDataSetChanged();

			// The one-second delay lets red missed-call rows appear before they are marked viewed
			// in the database and in memory, after which the adapter redraws them in black.
			if (DataBaseHelper.getInstance().getCallsBallon() > 0)
			{
				mListView.postDelayed(() -> {
					DataBaseHelper.getInstance().setCallsViewed();  //Помечаем абсолютно все пропущенные звонки как прочитанные.

					for (T_PHONE_CALLS call : mMainArray)
					{
						call.N_VIEWED = true;
					}
					mListAdapter.notifyDataSetChanged();
				}, 1000L);
			}
		}
		else
		{
			mEmptyView.setTextColor(Color.BLACK);
			mEmptyView.setText(R.string.attention_companion_need_install);
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
	 * false.
	 */
	private boolean isPackageInstalled()
	{
		PackageManager pm = getPackageManager();
		boolean installed;
		try
		{
			pm.getPackageInfo("com.minedor.mobilesalescompanion", 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A cancelled or failed edit leaves the list as it is, with no reload.
		if (requestCode == REQ_EDIT_CLIENT && resultCode == RESULT_OK)
		{
			updateData();
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private class ListAdapter extends ArrayAdapter<E_PHONE_CALLS>
	{
		public ListAdapter()
		{
			// The resource id is 0 because getView inflates its own row layout and never uses the
			// adapter's default.
			super(CallsJournal.this, 0, mDisplayArray);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final E_PHONE_CALLS call = getItem(position);

			ViewHolder holder;
			// Rows are recycled: a new view is inflated only when none is offered, and its child
			// views are cached in the tag.
			if (convertView == null)
			{
				convertView = View.inflate(getContext(), R.layout.calls_list_item, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				holder.callButton = (ImageButton) convertView.findViewById(R.id.phone_call);
				holder.callTypeView = (ImageView) convertView.findViewById(R.id.call_type);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleView.setText(call.N_TITLE);
			holder.descriptionView.setText(call.N_DESCRIPTION);

			// The row shows a zero-padded day, the full month name, the year, the weekday name and
			// 24-hour time, in the device locale.
			SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMMM yyyy EEEE HH:mm", Locale.getDefault());
			holder.dateView.setText(timeFormat.format(call.N_DATE));

			// The listener is set again on each bind, because a recycled row would otherwise dial
			// the previous call's number.
			holder.callButton.setOnClickListener(view -> {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + call.N_PHONE_NUMBER));
				startActivity(callIntent);
			});

			// rStringId holds a colour value, not a string id; the text is black unless the call
			// is missed and not yet viewed, which makes it red.
			int rStringId = Color.BLACK;
			int rImageId;
			// Missed is checked first, so a missed call that is also incoming gets the missed
			// icon.
			if (call.N_MISSED)
			{
				rImageId = R.drawable.ic_phone_call_missed;
				if (!call.N_VIEWED)
				{
					rStringId = Color.RED;
				}
			}
			else if (call.N_INCOMING)
			{
				rImageId = R.drawable.ic_phone_call_incoming;
			}
			else
			{
				rImageId = R.drawable.ic_phone_call_outgoing;
			}
			holder.callTypeView.setImageResource(rImageId);

			holder.titleView.setTextColor(rStringId);
			holder.descriptionView.setTextColor(rStringId);
			holder.dateView.setTextColor(rStringId);

			return convertView;
		}

		private class ViewHolder
		{
			public TextView titleView;
			public TextView descriptionView;
			public TextView dateView;
			public ImageButton callButton;
			public ImageView callTypeView;
		}
	}
}
