package com.minedor.mobilesales.messages;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.T_MESSAGE;
import com.minedor.mobilesales.database.Tables.T_MESSAGE_CLIENT;
import com.minedor.utils.ActivityBack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

//переписка с одним агентом (или офисом)
public class ChatView extends ActivityBack
{
	private T_MESSAGE_CLIENT messageClient;
	private final ArrayList<T_MESSAGE> array = new ArrayList<>();
	private ChatAdapter chatAdapter;
	private EditText editText;
	private MessagesService mService;
	private boolean mBound = false;
	private final DataSetChanged dataSetChanged = new DataSetChanged();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		messageClient = extras == null ? null : DataBaseHelper.getInstance().bungleToClass(T_MESSAGE_CLIENT.class, extras.getBundle("message_client"));
		if(messageClient == null || messageClient.N_ID == null)
		{
			finish();
			return;
		}

		setContentView(R.layout.chat_view);

		((TextView)findViewById(R.id.title)).setText(messageClient.N_NAME);

		editText = findViewById(R.id.chat_edit_text);

		ListView lw = findViewById(R.id.list_view);
		chatAdapter = new ChatAdapter(this, array);
		lw.setAdapter(chatAdapter);
		lw.setOnItemClickListener(new OnItemSelect());
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(MessagesService.MESSAGE_ID);

		registerReceiver(dataSetChanged, new IntentFilter(MessagesService.BROADCAST_DATASET_CHANGED));

		//привязываем сервис, чтобы отправлять сообщения и не получать уведомлений от этого собеседника
		bindService(new Intent(this, MessagesService.class), mConnection, Context.BIND_AUTO_CREATE);

		updateMessages();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		unregisterReceiver(dataSetChanged);

		if(mBound)
		{
			mService.openChatFromId = null;
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
	}

	public void onClickSend(View view)
	{
		String text = editText.getText().toString().trim();
		if(text.length() == 0) return;

		if(mService == null || !MessagesService.serviceRunning)
		{
			Global.showToast(R.string.not_connection_established);
			return;
		}

		// "|" разделяет поля пакета сообщения
		T_MESSAGE message = new T_MESSAGE(UUID.randomUUID().toString(), Global.getUserId(), messageClient.N_ID, text.replace('|', '/'));
		mService.sendMessage(message);

		editText.setText("");
		updateMessages();
	}

	private void updateMessages()
	{
		DataBaseHelper.getInstance().getChatMessages(Global.getUserId(), messageClient.N_ID, array);
		DataBaseHelper.getInstance().clearNewMessage(messageClient);
		chatAdapter.notifyDataSetChanged();
	}

	private static class ViewHolder
	{
		LinearLayout holder;
		TextView text;
		TextView date;
	}

	private class ChatAdapter extends ArrayAdapter<T_MESSAGE>
	{
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());

		public ChatAdapter(Context context, ArrayList<T_MESSAGE> objects)
		{
			super(context, 0, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent)
		{
			ViewHolder holder;
			if(convertView == null)
			{
				convertView = View.inflate(ChatView.this, R.layout.chat_list_item, null);
				holder = new ViewHolder();
				holder.holder = convertView.findViewById(R.id.chat_item_holder);
				holder.text = convertView.findViewById(R.id.chat_message_text);
				holder.date = convertView.findViewById(R.id.chat_message_date);
				convertView.setTag(holder);
			}
			else holder = (ViewHolder) convertView.getTag();

			T_MESSAGE message = array.get(position);
			boolean outgoing = !messageClient.N_ID.equals(message.N_FROM_ID);

			holder.holder.setGravity(outgoing ? Gravity.END : Gravity.START);
			holder.text.setBackgroundColor(outgoing ? 0xFFDCF8C6 : 0xFFEEEEEE);

			String text = message.N_TEXT == null ? "" : message.N_TEXT;
			if(message.N_ATTACH_NAME != null) text += "\n" + message.N_ATTACH_NAME;
			holder.text.setText(text);

			// 2 - отправляется, 1 - не отправлено, 0 - отправлено
			String date = dateFormat.format(message.N_DATE);
			if(outgoing && message.N_STATUS == 2) date += " ...";
			holder.date.setText(date);
			holder.date.setTextColor(outgoing && message.N_STATUS == 1 ? Color.RED : Color.GRAY);

			return convertView;
		}
	}

	//открываем вложение сообщения
	private class OnItemSelect implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			T_MESSAGE message = array.get(i);
			if(message.N_ATTACH_PATH != null) Global.viewFile(new File(message.N_ATTACH_PATH));
		}
	}

	private class DataSetChanged extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateMessages();
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mService = ((MessagesService.LocalBinder) service).getService();
			mService.openChatFromId = messageClient.N_ID;
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mBound = false;
			mService = null;
		}
	};
}
