package com.minedor.print;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * The Bluetooth link to a receipt printer (serial port profile). Connects in the background and reports
 * to the handler: {@link #MESSAGE_STATE_CHANGE} with the new state in arg1, {@link #MESSAGE_CONNECTION_LOST},
 * {@link #MESSAGE_UNABLE_CONNECT}. What is written goes to the printer as it is.
 */
@SuppressLint("MissingPermission")
public class BluetoothService
{
	private static final String TAG = "BluetoothService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_CONNECTION_LOST = 5;
	public static final int MESSAGE_UNABLE_CONNECT = 6;

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothService(Handler handler)
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	/** The device has Bluetooth. */
	public boolean isAvailable()
	{
		return mAdapter != null;
	}

	/** Bluetooth is on. */
	public boolean isBTopen()
	{
		return mAdapter != null && mAdapter.isEnabled();
	}

	public BluetoothDevice getDevByMac(String mac)
	{
		return mAdapter.getRemoteDevice(mac);
	}

	private synchronized void setState(int state)
	{
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState()
	{
		return mState;
	}

	/** Connects to the device in the background; the handler hears how it went. */
	public synchronized void connect(BluetoothDevice device)
	{
		cancelThreads();

		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket)
	{
		mConnectThread = null;

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop()
	{
		cancelThreads();
		mState = STATE_NONE;
	}

	private void cancelThreads()
	{
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Sends the bytes to the printer, when connected. */
	public void write(byte[] out)
	{
		ConnectedThread thread;
		synchronized (this)
		{
			if (mState != STATE_CONNECTED)
			{
				return;
			}
			thread = mConnectedThread;
		}
		thread.write(out);
	}

	/** Prints a line given in the charset, followed by a line feed. */
	public void sendMessage(String message, String charset)
	{
		if (message.length() > 0)
		{
			byte[] send;
			try
			{
				send = message.getBytes(charset);
			}
			catch (UnsupportedEncodingException e)
			{
				send = message.getBytes();
			}
			sendMessage(send);
		}
	}

	/** Prints a line whose characters are already the printer's bytes (one char a byte, as Global.encodeToCP866 gives). */
	public void sendMessage(String message)
	{
		sendMessage(message, "ISO-8859-1");
	}

	/** Prints a line of ready bytes, followed by a line feed. */
	public void sendMessage(byte[] message)
	{
		if (message.length > 0)
		{
			write(message);
			write(new byte[]{0x0A});
		}
	}

	private void connectionFailed()
	{
		synchronized (this)
		{
			mState = STATE_NONE;
			mConnectThread = null;
		}
		mHandler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
	}

	private void connectionLost(ConnectedThread thread)
	{
		synchronized (this)
		{
			// a link closed by stop() is not lost
			if (mConnectedThread != thread)
			{
				return;
			}
			mState = STATE_NONE;
			mConnectedThread = null;
		}
		mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device)
		{
			super("BluetoothConnect");
			mDevice = device;
		}

		@Override
		public void run()
		{
			BluetoothSocket socket;
			try
			{
				mAdapter.cancelDiscovery();
				socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				synchronized (BluetoothService.this)
				{
					mSocket = socket;
				}
				socket.connect();
			}
			catch (Exception e)
			{
				Log.e(TAG, "unable to connect", e);
				cancel();
				synchronized (BluetoothService.this)
				{
					// an attempt cancelled by connect() or stop() has not failed
					if (mConnectThread != this)
					{
						return;
					}
					connectionFailed();
				}
				return;
			}

			synchronized (BluetoothService.this)
			{
				if (mConnectThread != this)
				{
					closeSocket(socket);
					return;
				}
				connected(socket);
			}
		}

		void cancel()
		{
			synchronized (BluetoothService.this)
			{
				if (mSocket != null)
				{
					closeSocket(mSocket);
				}
			}
		}
	}

	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mSocket;
		private final InputStream mInStream;
		private final OutputStream mOutStream;

		ConnectedThread(BluetoothSocket socket)
		{
			super("BluetoothConnected");
			setDaemon(true);
			mSocket = socket;
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}
			catch (IOException e)
			{
				Log.e(TAG, "no socket streams", e);
			}
			mInStream = in;
			mOutStream = out;
		}

		@Override
		public void run()
		{
			// a printer says little; reading tells when the link is gone
			byte[] buffer = new byte[256];
			while (!isInterrupted())
			{
				try
				{
					if (mInStream == null || mInStream.read(buffer) < 0)
					{
						break;
					}
				}
				catch (IOException e)
				{
					break;
				}
			}
			connectionLost(this);
		}

		void write(byte[] buffer)
		{
			try
			{
				mOutStream.write(buffer);
				mOutStream.flush();
			}
			catch (Exception e)
			{
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel()
		{
			interrupt();
			closeSocket(mSocket);
		}
	}

	private static void closeSocket(BluetoothSocket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "close failed", e);
		}
	}
}
