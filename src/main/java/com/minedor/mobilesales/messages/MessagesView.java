/*
 * Shows the list of message clients, each with an online or offline icon, a name, a blinking
 * marker for new messages and the last message text, and opens a chat for the tapped client. The
 * shared list is filled from the database on each resume and again whenever the DATASET_CHANGED
 * broadcast arrives, and the adapter is told to redraw after each fill. The receiver is registered
 * in onResume and unregistered in onPause, so updates reach the list only while the screen is in
 * the foreground. When the disable_messages preference is set, the screen closes at once with a
 * toast.
 */
package com.minedor.mobilesales.messages;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.T_MESSAGE_CLIENT;
import com.minedor.utils.ActivityBack;

import java.util.ArrayList;

public class MessagesView extends ActivityBack
{
	private ArrayList<T_MESSAGE_CLIENT> array;
	private LwAdapter lwAdapter;
	private ListView lw;
	private DataSetChanged dataSetChanged;
	private Animation blinkAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Calling finish inside onCreate makes Android skip onResume and onPause, so the return
		// here leaves the receiver unregistered and the views unset without harm.
		boolean disables = Global.preferences.getBoolean("disable_messages", false);
		if(disables)
		{
			Global.showToast(R.string.toast_messages_disables);
			finish();
			return;
		}

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		setContentView(R.layout.messages_view);

		((TextView)findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_messages));

		dataSetChanged = new DataSetChanged();

		lw = (ListView) findViewById(R.id.list_view);
		// This one instance is handed to the adapter and to getMessageClients, so the field must
		// not be replaced or the adapter would stop seeing reloaded data.
		array = new ArrayList<>();
		// The resource id 0 is never used, because getView inflates messages_list_item itself and
		// does not call super.
		lwAdapter = new LwAdapter(this, 0, array);
		lw.setAdapter(lwAdapter);
		lw.setEmptyView(findViewById(R.id.text_view_empty));
		lw.setOnItemClickListener(new OnItemSelect());

		// Loaded once, so every row that shows a new-message marker starts this same Animation
		// instance.
		blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
	}

	@Override
	protected void onResume()
	{
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1213193);

		IntentFilter intentFilter = new IntentFilter("com.minedor.mobilesales.messenger.DATASET_CHANGED");
		registerReceiver(dataSetChanged, intentFilter);

		// Reloading on every resume makes flags cleared before ChatView was opened show up on
		// return.
		DataBaseHelper.getInstance().getMessageClients(array);

		lwAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Must stay paired with registerReceiver in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(dataSetChanged);
	}

	/**
	 * Bound from the layout; runs only when location control is enabled, and a map id other than 0
	 * or 1 starts nothing.
	 */
	public void onClickMessageMap(View view)
	{
		if(!Global.preferences.getBoolean("control_of_location", false))
		{
			Global.showToast(R.string.toast_no_geo);
			return;
		}

		// 0 - Yandex maps, 1 - Google maps
		int id = Global.getUsesMapId();
		switch(id)
		{
			case 0:
				startActivity(new Intent(this, MessagesMapYandex.class));
				break;

			case 1:
				startActivity(new Intent(this, MessagesMapGoogle.class));
				break;
		}
	}

	/**
	 * Holds a row's subviews and is stored in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder
	{
		ImageView status;
		TextView name;
		ImageView newMessage;
		TextView lastMessage;
	}

	private class LwAdapter extends ArrayAdapter<T_MESSAGE_CLIENT>
	{
		private ViewHolder holder;
		/**
		 * Both icons are decoded once per adapter and reused for every row.
		 */
		private final Bitmap online = BitmapFactory.decodeResource(getResources(), R.drawable.ic_online);
		private final Bitmap offline = BitmapFactory.decodeResource(getResources(), R.drawable.ic_offline);

		public LwAdapter(Context context, int resource, ArrayList<T_MESSAGE_CLIENT> objects)
		{
			super(context, resource, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent)
		{
			T_MESSAGE_CLIENT messageClient = array.get(position);

			if(convertView == null)
			{
				convertView = View.inflate(MessagesView.this, R.layout.messages_list_item, null);
				holder = new ViewHolder();
				holder.status = convertView.findViewById(R.id.status);
				holder.name = convertView.findViewById(R.id.name);
				holder.newMessage = convertView.findViewById(R.id.new_message);
				holder.lastMessage = convertView.findViewById(R.id.last_message);
				convertView.setTag(holder);
			}
			else holder = (ViewHolder) convertView.getTag();

			holder.status.setImageBitmap(messageClient.N_ONLINE ? online : offline);
			holder.name.setText(messageClient.N_NAME);

			// Recycled rows may carry another client's animation and visibility, so both branches
			// set them explicitly.
			if(messageClient.N_NEW_MESSAGE)
			{
				holder.newMessage.setVisibility(View.VISIBLE);
				holder.newMessage.startAnimation(blinkAnimation);
			}
			else
			{
				holder.newMessage.clearAnimation();
				holder.newMessage.setVisibility(View.GONE);
			}

			// Runs a database query for each bound row; a null result hides the text line.
			String lastMessage = DataBaseHelper.getInstance().getLastMessage(messageClient.N_ID);
			if(lastMessage != null)
			{
				holder.lastMessage.setVisibility(View.VISIBLE);
				holder.lastMessage.setText(lastMessage);
			}
			else holder.lastMessage.setVisibility(View.GONE);

			return convertView;
		}
	}

	private class OnItemSelect implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, android.view.View view, int i, long l)
		{
			// The flag is cleared before ChatView starts, so the reload in onResume shows the row
			// without its marker on return.
			T_MESSAGE_CLIENT messageClient = array.get(i);
			DataBaseHelper.getInstance().clearNewMessage(messageClient);

			Intent intent = new Intent(MessagesView.this, ChatView.class);
			// The client travels as a Bundle under the extra key message_client.
			intent.putExtra("message_client", DataBaseHelper.getInstance().classToBungle(messageClient));
			startActivity(intent);
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch the adapter
	 * directly.
	 */
	private class DataSetChanged extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DataBaseHelper.getInstance().getMessageClients(array);
			lwAdapter.notifyDataSetChanged();
		}
	}
}
