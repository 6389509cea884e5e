/*
 * Prints sales receipts on a Bluetooth printer through BluetoothService. connect() starts a
 * connection to the address stored under "printer_address". The service reports state back through
 * mHandler, which updates mConnected and tells the OnConnectionListener. printDocument calls
 * initialize, then writes the header, the client block, one TableRow per item, the total and the
 * footer, and ends by closing the connection. The static MAX_LINE_WIDTH, set in initialize from
 * m_ENCODING, is state shared by line cutting, separators, the total padding and sleep().
 */
package com.minedor.print;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BTPrinter
{
	private final Context mContext;
	private final BluetoothService mService;
	private final OnConnectionListener mListener;
	/**
	 * Written only by mHandler; it gates setAligment and setBold, while the other write methods
	 * send regardless.
	 */
	private boolean mConnected;

	/**
	 * Static and mutable, so every BTPrinter instance sees the last value set by any call to
	 * initialize: 47 for "Xiamen", 31 otherwise.
	 */
	public static byte MAX_LINE_WIDTH = 31;

	private BluetoothDevice mDevice;

	public BTPrinter(Context context, OnConnectionListener lListener1)
	{
		mContext = context;

		// mHandler is a field initializer, which runs before this constructor body, so it is
		// already built here; it uses the default Handler constructor, so BTPrinter must be
		// created on a thread with a Looper.
		mService = new BluetoothService(mHandler);
		mListener = lListener1;

		// testCodepage changes m_ENCODING for its samples and reloads it from this same key when
		// done.
		m_ENCODING = Global.preferences.getString("printer_encoding", "");
	}

	/**
	 * Returns false when Bluetooth is unavailable, is switched off (after asking the user to turn
	 * it on, so the caller must try again later), or has no stored address. True only means a
	 * connection attempt was started; the outcome arrives through the listener.
	 */
	public boolean connect()
	{
		if (!mService.isAvailable())
		{
			return false;
		}

		if (!mService.isBTopen())
		{
			Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mContext.startActivity(enableAdapter);
			return false;
		}

		String address = Global.preferences.getString("printer_address", null);
		if (Global.isEmpty(address))
		{
			return false;
		}

		mDevice = mService.getDevByMac(address);
		mService.connect(mDevice);

		return true;
	}

	/**
	 * Выравнивание текста.
	 *
	 * @param type 0 – лево, 1 – центр, 2 – право
	 */
	public void setAligment(byte type)
	{
		if (!mConnected)
		{
			return;
		}

		byte[] bytes = {27, 97, 0};
		// The caller's value is placed in the last byte without any range check.
		bytes[2] = type;
		mService.write(bytes);
	}

	/**
	 * Жирный шрифт.
	 */
	public void setBold()
	{
		if (!mConnected)
		{
			return;
		}
		mService.write(new byte[]{});
	}

	/**
	 * Нормальный шрифт.
	 */
	public void setNormal()
	{
		mService.write(new byte[]{});
	}

	/**
	 * Шрифт в два раза шире, чем обычно.
	 */
	public void setDoubleWidth()
	{
		mService.write(new byte[]{});
	}

	/**
	 * Шрифт в два раза больше, чем обычно.
	 */
	public void setDoubleAll()
	{
		mService.write(new byte[]{});
	}

	/**
	 * Установить межстрочный интервал.
	 */
	public void setLineSpacing(byte spacing)
	{
		// The spacing value is sent as the last byte unchanged.
		mService.write(new byte[]{27, 51, spacing});
	}

	/**
	 * Prints a sample line in several encodings, one after another. m_ENCODING is switched before
	 * each printLine so that printLine encodes the text with that charset.
	 */
	public void testCodepage()
	{

		mService.write(new byte[]{});
		mService.write(new byte[]{});
		mService.write(new byte[]{});

		m_ENCODING = "Xiamen";
		printLine("Xiamen: Мобильный Агент ТЕСТ!");
		lf();

		m_ENCODING = "";
		mService.write(new byte[]{});
		printLine("");
		lf();

		m_ENCODING = "";
		mService.write(new byte[]{});
		printLine("");
		lf();

		m_ENCODING = "";
		mService.write(new byte[]{});

		String encodeToCP866 = Global.encodeToCP866("");
		printLine(encodeToCP866);
		lf();

		m_ENCODING = "";
		mService.write(new byte[]{});
		printLine("");
		lf();

		m_ENCODING = "";
		mService.write(new byte[]{});
		printLine("");
		lf();

		m_ENCODING = "";
		mService.write(new byte[]{});
		printLine("");
		lf();


		m_ENCODING = "ISO-8859-5";
		mService.write(new byte[]{});
		printLine("ISO-8859-5: Мобильный Агент ТЕСТ!");
		lf();

		m_ENCODING = "UTF-8";
		mService.write(new byte[]{});
		printLine("UTF-8: Мобильный Агент ТЕСТ!");

		// Restores the configured encoding so later receipts are not printed with the last test
		// charset.
		m_ENCODING = Global.preferences.getString("printer_encoding", "");
	}

	/**
	 * Must run before a receipt is printed, because it sets MAX_LINE_WIDTH. The "Xiamen" layout
	 * gets width 47 and skips the alignment and spacing commands. Every other encoding gets width
	 * 31, left alignment and spacing 20, and then the setup for its own branch.
	 */
	public void initialize()
	{
		mService.write(new byte[]{});
		mService.write(new byte[]{});

		if ("Xiamen".equals(m_ENCODING))
		{
			MAX_LINE_WIDTH = 47;
			mService.write(new byte[]{});
		}
		else
		{
			MAX_LINE_WIDTH = 31;
			setAligment((byte) 0);
			setLineSpacing((byte) 20);

			if ("".equals(m_ENCODING))
			{
				mService.write(new byte[]{});
			}
			else if ("".equals(m_ENCODING))
			{
				mService.write(new byte[]{});
			}
			else if ("".equals(m_ENCODING))
			{
				mService.write(new byte[]{});
			}
			else if ("".equals(m_ENCODING))
			{
				mService.write(new byte[]{});
			}
			else if ("".equals(m_ENCODING))
			{
				m_ENCODING = "";
				mService.write(new byte[]{});
			}
			else if ("ISO-8859-5".equals(m_ENCODING))
			{
				mService.write(new byte[]{});
			}
			else if ("UTF-8".equals(m_ENCODING))
			{
				mService.write(new byte[]{});
			}
			else if ("".equals(m_ENCODING))
			{
				mService.write(new byte[]{});
			}
		}

		lf();
	}

	/**
	 * Перевод строки.
	 */
	public void lf()
	{
		mService.write(new byte[]{});
	}

	private String m_ENCODING;

	/**
	 * Печать строки.
	 *
	 * @param pString строка
	 */
	public void printLine(String pString)
	{
		// For one encoding value the text is converted by Global.encodeToCP866 and sent as bytes;
		// any other value is passed to the service as the charset name.
		if ("".equals(m_ENCODING))
		{
			mService.sendMessage(Global.encodeToCP866(pString));
		}
		else
		{
			mService.sendMessage(pString, m_ENCODING);
		}
	}

	/**
	 * Печать строки.
	 *
	 * @param pString строка
	 */
	public void printLine(byte[] pString)
	{
		// Sends the bytes as given, bypassing m_ENCODING.
		mService.sendMessage(pString);
	}

	/**
	 * Слушатель подключения принтера.
	 */
	public interface OnConnectionListener
	{
		void onConnect(BTPrinter pPrinter, boolean pConnected);
	}

	/**
	 * Получить сообщение из Handler
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// смена состояния соединения
				case 1:
					// The listener is told only about the connected state; the search state just
					// clears mConnected, and any other arg1 is ignored.
					switch (msg.arg1)
					{
						// подключено
						case 3:
							mConnected = true;
							mListener.onConnect(BTPrinter.this, true);
							Global.log(R.string.log_printer_connected, false);
							break;
						// поиск принтера
						case 2:
							mConnected = false;
							Global.log(R.string.log_printer_start_find, false);
							break;
					}
					break;
				// не удалось подключиться
				case 6:
					Global.log(R.string.unable_connect, true);
					mListener.onConnect(BTPrinter.this, false);
					mConnected = false;
					break;
				// соединение потеряно
				case 5:
					mListener.onConnect(BTPrinter.this, false);
					mConnected = false;
					Global.log(R.string.log_printer_lost, false);
					break;
			}
		}
	};

	/**
	 * Строка таблицы принтера
	 */
	public static class TableRow
	{
		public final String title;
		public final float number;
		public final float sum;
		public final float price;

		public TableRow(String pTitle, float pNumber, float pPrice)
		{
			title = pTitle;
			number = pNumber;
			price = pPrice;
			// The sum is fixed at construction; for example, quantity 2.5 at price 40 gives a sum
			// of 100.
			sum = pNumber * pPrice;
		}
	}

	/**
	 * Разорвать соединение.
	 */
	public void closeConnection()
	{
		try
		{
			// Blocks the calling thread for one second before mService.stop() is called.
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		mService.stop();
	}

	@SuppressLint("DefaultLocale")
	public void printTableRow(TableRow pTitle)
	{

		String title = pTitle.title;
		// Only titles 1 to 4 characters over the width are shortened. At width 31, a 33-character
		// title becomes 31 characters plus ".", while a 40-character title is printed whole.
		if (title.length() > MAX_LINE_WIDTH && title.length() < MAX_LINE_WIDTH + 5)
		{
			title = title.substring(0, MAX_LINE_WIDTH) + ".";
		}
		setAligment((byte) 0);
		printLine(title);

		// Whole quantities print without decimals and others with three, in the default locale:
		// 2.0 gives "2" and 2.5 gives "2.500".
		final String f3 = pTitle.number == (int) pTitle.number ? String.format("%d", (int) pTitle.number) : String.format("%.3f", pTitle.number);
		// A positive sum prints right-aligned as "quantity x price = sum", for example "2 x 40.00
		// = 80.00". A zero sum with a positive quantity prints only the quantity at left
		// alignment. Any other row prints just its title.
		if (pTitle.sum > 0)
		{
			String format = String.format("%s x %s = %s", f3, String.format("%.2f", pTitle.price), String.format("%.2f", pTitle.sum));
			setAligment((byte) 2);
			printLine(format);
		}
		else if (pTitle.number > 0)
		{
			//в чеке по нулям не берем
			printLine(String.format("%s", f3));
		}
	}

	private void sleep()
	{
		// The pause applies only to the 47-column layout; at 31 columns sleep() returns at once.
		if (MAX_LINE_WIDTH == 47)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void printDocument(Tables.O_DOCUMENT pDocument, ArrayList<Tables.O_NOMENCLATURE> ptableData)
	{
		initialize();

		Tables.O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(pDocument.N_CLIENTID);
		Tables.O_ADDRESS address = DataBaseHelper.getInstance().get_ADRESSES(pDocument.N_CLIENTID);
		String print_header = Global.preferences.getString("business_name", null);
		// A check number already stored on the document is reused; otherwise one is built from the
		// date and document type, and it is recorded at the end through Global.setCheckNumber.
		String check_number_prefix = (!Global.isEmpty(pDocument.N_CHECK_NUMBER)) ? pDocument.N_CHECK_NUMBER : Global.getCheckNumber(pDocument.N_DATE, pDocument.N_DOCUMENT_TYPE);
		String print_info = Global.preferences.getString("", null);
		String footer = Global.preferences.getString("check_footer", Global.getResourceString(R.string.text_thanks));

		setAligment((byte) 1);

		if (print_header != null)
		{
			printLine(print_header);
		}

		setBold();
		printLine(check_number_prefix);
		setNormal();

		sleep();

		setAligment((byte) 0);

		if (Global.preferences.getBoolean("print_client_name", false))
		{
			if (client != null && !Global.isEmpty(client.N_NAME))
			{
				// With "print_cut_to_page" on (the default), text at or above the width is cut to
				// exactly MAX_LINE_WIDTH characters; a 40-character name at width 31 prints its
				// first 31 characters.
				if (client.N_NAME.length() >= MAX_LINE_WIDTH && Global.preferences.getBoolean("print_cut_to_page", true))
				{
					printLine(client.N_NAME.substring(0, MAX_LINE_WIDTH));
				}
				else
				{
					printLine(client.N_NAME);
				}
				if (!Global.isEmpty(address.N_ADDRESS))
				{
					if (address.N_ADDRESS.length() >= MAX_LINE_WIDTH && Global.preferences.getBoolean("print_cut_to_page", true))
					{
						printLine(address.N_ADDRESS.substring(0, MAX_LINE_WIDTH));
					}
					else
					{
						printLine(address.N_ADDRESS);
					}
				}
				if (!Global.isEmpty(address.N_PHONE))
				{
					if (address.N_PHONE.length() >= MAX_LINE_WIDTH && Global.preferences.getBoolean("print_cut_to_page", true))
					{
						printLine(address.N_PHONE.substring(0, MAX_LINE_WIDTH));
					}
					else
					{
						printLine(address.N_PHONE);
					}
				}
			}
		}

		if (!Global.isEmpty(print_info))
		{
			if (print_info.length() >= MAX_LINE_WIDTH && Global.preferences.getBoolean("print_cut_to_page", true))
			{
				printLine(print_info.substring(0, MAX_LINE_WIDTH));
			}
			else
			{
				printLine(print_info);
			}
		}

		if (MAX_LINE_WIDTH == 47)
		{
			printLine("- - - - - - - - - - - - - - - - - - - - - - - - ");
		}
		else
		{
			printLine("- - - - - - - - - - - - - - - - ");
		}

		sleep();

		if (ptableData != null)
		{
			for (Tables.O_NOMENCLATURE o_nomenclature : ptableData)
			{
				// The quantity falls back to N_STORECHECK when N_NUMBER is 0. The unit price is
				// N_SUM / N_NUMBER when both are positive, otherwise N_PRICE; for example, N_SUM
				// 150 and N_NUMBER 4 give 37.5.
				TableRow row = new TableRow(o_nomenclature.N_NAME//
						, o_nomenclature.N_NUMBER == 0 ? o_nomenclature.N_STORECHECK : o_nomenclature.N_NUMBER//
						, o_nomenclature.N_SUM > 0 && o_nomenclature.N_NUMBER > 0 ? o_nomenclature.N_SUM / o_nomenclature.N_NUMBER : o_nomenclature.N_PRICE);

				printTableRow(row);
			}
		}

		sleep();

		if (MAX_LINE_WIDTH == 47)
		{
			printLine("- - - - - - - - - - - - - - - - - - - - - - - - ");
		}
		else
		{
			printLine("- - - - - - - - - - - - - - - - ");
		}

		if (pDocument.N_SUM > 0)
		{
			String sum = mContext.getString(R.string.text_sum_upperletter);
			// Pads the total to half the line, to match the doubled size set just after. At width
			// 31 with a 5-character label, 31/2 − 4 = 11, so the sum is right-aligned in 11
			// characters after the label.
			String format1 = String.format(sum + "%" + ((MAX_LINE_WIDTH / 2) - (sum.length() - 1)) + "s", Global.sumFormat(pDocument.N_SUM));
			setBold();
			setDoubleAll();
			printLine(format1);
			setNormal();
		}

		if (MAX_LINE_WIDTH == 47)
		{
			printLine("- - - - - - - - - - - - - - - - - - - - - - - - ");
		}
		else
		{
			printLine("- - - - - - - - - - - - - - - - ");
		}

		sleep();

		setAligment((byte) 1);
		// This counts item rows, not the sum of their quantities.
		printLine((ptableData != null ? ptableData.size() : 0) + " " + Global.getResourceString(R.string.text_articles));
		printLine(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()));

		if (!Global.isEmpty(footer))
		{
			if (MAX_LINE_WIDTH == 47)
			{
				printLine("- - - - - - - - - - - - - - - - - - - - - - - - ");
			}
			else
			{
				printLine("- - - - - - - - - - - - - - - - ");
			}
			setDoubleWidth();
			printLine(footer);
			setNormal();
		}

		lf();
		lf();

		// The connection is closed before the check number is stored, so a receipt that fails
		// while printing gets no stored number.
		closeConnection();

		if (Global.isEmpty(pDocument.N_CHECK_NUMBER))
		{
			Global.setCheckNumber(pDocument);
		}
	}
}
