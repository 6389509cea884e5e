package com.minedor.mobilesales.messages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.TaskStackBuilder;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.logger.Logger;

import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class MessagesService extends Service {
	public static final int MESSAGE_ID = 1213193;
	public static final int HEARD_BEAT_TIMEOUT = 20000;
	public static final String BROADCAST_DATASET_CHANGED = "com.minedor.mobilesales.messenger.DATASET_CHANGED";

	public String openChatFromId = null;
	public static boolean serviceRunning = false;
	public static String currentUserName = "";
	public static String currentUserGroup = "";
	public static String currentServerName = "";
	public static int currentServerPort = 0;

	private Socket socket;
	private DataInputStreamEx input;
	private DataOutputStreamEx output;
	private String serverName;
	private int serverPort;
	private String lastError="";
	private Timer hearBearTimer;
	private Timer sendCoordsTimer;
	private long lastTime=0;
	private long lastClientUpdate=0;

	private final IBinder mBinder = new LocalBinder();

    //отдаем binder как связь с сервисом
	@Override
	public IBinder onBind(Intent arg0) {
        return mBinder;
    }

	//создаем большое уведомление сервиса для android
	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(
					2,
					Global.createForegroundNotification(this, R.string.notification_messages_service, R.drawable.ic_small_notification));
		}
	}

	//обработка команд
	@SuppressLint("StaticFieldLeak")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Global.messageFieldFilled()) {
			//пишем в лог и переводим всех клиентов в оффлайн
			Global.log(R.string.log_start_messages, false);
            Global.executeAsyncTask(new AsyncTask<Void,Void,Void>(){
				@Override
				protected Void doInBackground(Void... voids) {
					DataBaseHelper.getInstance().setAllMessageClientOffline();
					return null;
				}
			},false);

            //запускаем пинатель сервера
			hearBearTimer = new Timer();
			sendCoordsTimer = new Timer();
			hearBearTimer.scheduleAtFixedRate(new HearBearSheduller(), 1000L, HEARD_BEAT_TIMEOUT);
			sendCoordsTimer.scheduleAtFixedRate(new SendCoordsSheduller(), 5000L, 180000L);
			serviceRunning = true;
		} else {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		return Service.START_NOT_STICKY;
	}

	//убираем нотификацию android
	@Override
	public void onDestroy() {
		stopForeground(true);

        //закрываем сокет и все остальное
		if (hearBearTimer != null) hearBearTimer.cancel();
		if (sendCoordsTimer != null) sendCoordsTimer.cancel();
		serviceRunning = false;
		closeConnection();

        //пишем в лог сообщение
		Global.log(R.string.log_stop_messages, false);

		super.onDestroy();
	}

	public class LocalBinder extends Binder {
		public MessagesService getService() {
            return MessagesService.this;
        }
    }

    //шедул который подключает нас к серверу
	private class HearBearSheduller extends TimerTask {
		@Override
		public void run() {
			sendHearBear();
            if (socket == null) {
                try {
                    serverName = Global.getMessageServerName();
                    serverPort = Global.getMessageServerPort();

                    currentUserName = Global.getUserName();
                    currentUserGroup = Global.getUserGroup();

                    currentServerName = serverName;
                    currentServerPort = serverPort;

                    socket = new Socket(serverName, serverPort);
					socket.setSoTimeout(60000);
                    input = new DataInputStreamEx(socket.getInputStream());
					output = new DataOutputStreamEx(socket.getOutputStream());

					// команда подключения клиента
					String data = new Tables.T_MESSAGE_CLIENT().pack();
					Message message = new Message(3, data);
					message.send(output);

                    //запускаем обработчик
					new Thread(new Listener()).start();

					Global.log(R.string.log_server_connected, false);
                } catch (Exception e) {
                    socket = null;
                    if (!lastError.equals(e.getLocalizedMessage())) {
                        lastError = e.getLocalizedMessage();
                        Global.log(e);
						//уведомляем об изменении данных
						sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));
                    }
                }
            }
		}
	}

	//отсылаем на сервер данные каждые 3 минуты
	private class SendCoordsSheduller extends TimerTask {
		@Override
		public void run() {
			sendCoords();
		}
	}

	//прослушивание ответов от сервера
	private class Listener implements Runnable {
		public void run() {
            while (true) {
            	Message message = new Message(input);
				// ошибка от сервера
				if (message.isCommand(255)){
					Global.log(R.string.log_error, message.getData(), false);
					closeConnection();
					break;
				}
				// отключение от сервера
				if (message.isCommand(254)){
					closeConnection();
					Logger.getInstance().log(message.getData());
					break;
				}
				processMessage(message);
            }

		}
	}

    //обработка исходящих на сервер сообщений в отдельном потоке
	private class Sender implements Runnable {
		private final Message message;
		private final int command;
		private Tables.T_MESSAGE chatMessage;

		public Sender(Tables.T_MESSAGE chatMessage) {
			this.command = 4;
			message = new Message(this.command, chatMessage.pack());
			this.chatMessage = chatMessage;
			DataBaseHelper.getInstance().addNewMessage(chatMessage);
			sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));
		}

		public Sender(int messenger_command) {
			this.command = messenger_command;
			message = new Message(this.command, "");
		}

		@Override
		public void run() {
            try {
				message.send(output);
				if (command == 4){
					//убираем статус отправлено у сообщения
					DataBaseHelper.getInstance().setStatusMessage(chatMessage,0);
					//проигрываем звук отправки сообщения
					Global.playSendMessage();
					sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));
				}
            } catch (Exception e) {
            	Global.log(e);
				if (command == 4){
					//устанавливаем статус не отправлено у сообщения
					DataBaseHelper.getInstance().setStatusMessage(chatMessage,1);
					sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));
				}
            }
		}

	}

	//закрываем соединение
	private void closeConnection() {
		Logger.getInstance().log("close connection");
		DataBaseHelper.getInstance().setAllMessageClientOffline();

		try {output.close();
		} catch (Exception e) {e.printStackTrace();}

		try {input.close();
		} catch (Exception e) {e.printStackTrace();}

		try {socket.close();
		} catch (Exception e) {e.printStackTrace();}

		output = null;
		input = null;
		socket = null;

		//уведомляем об изменении данных
		sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));
	}
	
	//отправляем сообщение в чат
	public void sendMessage(Tables.T_MESSAGE message) {
		new Thread(new Sender(message)).start();
	}
	
	//шлем нв сервер команду и пустые данные
	public void sendMessage(int messenger_command) {
		new Thread(new Sender(messenger_command)).start();
	}

	//при входящей с сервера команде и частично данных
	private void processMessage(Message message) {
		switch (message.getCommand()) {
			case 4: // сообщение чата
				try {
					Tables.T_MESSAGE chatMessage = Tables.T_MESSAGE.unpack(message.getData());

					// Подправєм дату
					chatMessage.N_DATE = System.currentTimeMillis();

					//пишем сообщение в базу
					DataBaseHelper.getInstance().updateMessage(chatMessage);

					//пишем в уведомление, что появилось
					sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));

					if ( (openChatFromId == null) || (!openChatFromId.equals(chatMessage.N_FROM_ID)) ) {
						//тут проигрываем звук пришедшего сообщения
						Global.playNewMessage();

						//чат с отправителем не открыт - показываем уведомление
						Tables.T_MESSAGE_CLIENT client = DataBaseHelper.getInstance().getMessageClient(chatMessage.N_FROM_ID);
						if (client != null)
							notification(MESSAGE_ID, client.N_NAME, chatMessage.N_TEXT, Global.getResourceString(R.string.app_name));
					}
				} catch (Exception e) {
					Global.log(e);
				}
				break;
			case 1: // данные клиента
				Tables.T_MESSAGE_CLIENT client = new Tables.T_MESSAGE_CLIENT(message.getData());

				//пишем данные и уведомляем всех
				DataBaseHelper.getInstance().updateMessageClient(client);
				if (lastClientUpdate + 100L < System.currentTimeMillis()) {
					lastClientUpdate = System.currentTimeMillis();
					sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));
				}
				break;
			case 5: // координаты клиента
				Tables.O_MESSAGE_COORDS coords = new Tables.O_MESSAGE_COORDS(message.getData());
				if (coords.N_ID != null) {
					Tables.T_MESSAGE_CLIENT ch = DataBaseHelper.getInstance().getMessageClient(coords.N_ID);
					if (ch != null) {
						ch.setMessageCoords(coords);
						DataBaseHelper.getInstance().updateMessageClient(ch);
						if (lastClientUpdate + 100L < System.currentTimeMillis()) {
							lastClientUpdate = System.currentTimeMillis();
							sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));
						}
					}
				}
				break;

			case 0: // heartbeat
				Message answer = new Message(0, "");
				try {
					answer.send(output);
				} catch (Exception e) {
					closeConnection();
					Logger.getInstance().log("Error send heartbreak "+e.getLocalizedMessage());
				}
				break;
		}

	}
	
	private void sendHearBear() {
		if ((socket!=null) && (output!=null)) {
            Message message = new Message(0, "");
            try {
    	        message.send(output);
			} catch (Exception e) {
				closeConnection();
				Logger.getInstance().log("MessageService error send heartbeat "+e.getLocalizedMessage());
			}
		}
	}
	
	private void sendCoords() {
		if ((socket!=null) && (output!=null) && (TrackService.infoLAT != 0) && Global.isOperationTime()) {
			if (lastTime != TrackService.infoTime) {
				lastTime = TrackService.infoTime;
				Message message = new Message(5, new Tables.O_MESSAGE_COORDS(Global.getUserId(), TrackService.infoLAT, TrackService.infoLNG, TrackService.infoTime).pack());
				try {
					message.send(output);
				} catch (Exception e) {
					closeConnection();
					Logger.getInstance().log("MessageService error send coords "+e.getLocalizedMessage());
				}
			}
		}
	}

	//устанавливаем уведомление при приходе сообщения
	@TargetApi(11)
	private void notification (int id, String name, String title, String text) {
    	Intent intent = new Intent(getApplicationContext(), MessagesView.class);
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	stackBuilder.addNextIntent(intent);
    	PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	
    	Notification.Builder builder = new Notification.Builder(getApplicationContext());
    	builder.setContentIntent(resultPendingIntent)
    		   .setSmallIcon(R.drawable.ic_new_message_small)
    		   .setContentTitle(title)
    		   .setContentText(text);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("mobilesales_notification_default");
		}

    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	mNotificationManager.notify(id, builder.build());
    }
}
