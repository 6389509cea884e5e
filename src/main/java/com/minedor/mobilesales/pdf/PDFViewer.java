/*
 * Shows a document's PDF in a PDFView widget and offers mailing, external viewing and printing. A
 * document Bundle in the intent makes PDFCreator build the file, after which done loads it into
 * pdfView and stores its path; otherwise a given filePath is loaded directly. The stored filePath
 * is what mailing, viewing and cloud printing use. Global.copyBuffer is copied when the screen
 * opens and put back before each print, which then goes to CloudPrinter or, with a stored address,
 * to BTPrinter.
 */
package com.minedor.mobilesales.pdf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_DOCUMENT;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.print.BTPrinter;
import com.minedor.print.CloudPrinter;
import com.minedor.print.HtmlPrinter;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PDFViewer extends ActivityBack
{
	private WebView mWebView;
	private TextView mEmptyView;
	private String filePath;
	private PDFView pdfView;
	private ArrayList<O_NOMENCLATURE> copyBuffer;
	private O_DOCUMENT document;
	private HtmlPrinter pdfPrinter;

	@SuppressLint("WrongConstant")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Orientation is requested before super.onCreate, so the activity starts in the configured
		// orientation.
		if(Global.ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
		{
			//noinspection WrongConstant
			setRequestedOrientation(Global.ORIENTATION);
		}

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
		setContentView(R.layout.pdfviewer_view);

		findViewById(R.id.home_button).setVisibility(View.INVISIBLE);

		((TextView)findViewById(R.id.title)).setText(R.string.print);

		mWebView = new WebView(Global.context);
		mEmptyView = (TextView)findViewById(R.id.text_view_empty);

		// Copied into a new list, so onClickPrint can restore the buffer as it was when this
		// screen opened.
		if(Global.copyBuffer != null)
		{
			copyBuffer = new ArrayList<>();
			copyBuffer.addAll(Global.copyBuffer);
		}

		pdfView = (PDFView)findViewById(R.id.pdfview);

		// getExtras is dereferenced directly, so the starting intent must carry extras.
		filePath = getIntent().getExtras().getString("filePath");
		document = (O_DOCUMENT) DataBaseHelper.getInstance().bungleToClass(O_DOCUMENT.class, getIntent().getExtras().getBundle("document"));

		String logoPath = Global.preferences.getString("logo_picture_path", null);

		// A document takes precedence over filePath; its generated file replaces the path in done.
		if(document != null)
		{
			PDFCreator.createPDF(this, document, new PDFCreator.OnPrintDoneListener()
			{
				@Override
				public void done(File file)
				{
					// Storing the path here makes mailing, viewing and cloud printing use the
					// generated file.
					filePath = file.getAbsolutePath();
					pdfView.fromFile(file).load();
					mEmptyView.setVisibility(View.GONE);
				}

				@Override
				public void error(Exception ex)
				{
					Global.log(ex.getLocalizedMessage(), true);
					mEmptyView.setText(R.string.text_empty);
					mEmptyView.setVisibility(View.VISIBLE);
				}

				@Override
				public void html()
				{
					// Called while the document is still being built, so the empty view shows a
					// loading text until done or error.
					mEmptyView.setText(R.string.text_load);
				}
			});
		}
		else if(filePath != null)
		{
			pdfView.fromFile(new File(filePath)).load();
		}

		// A stored printer address switches the print icon to the Bluetooth one, matching the
		// branch onClickPrint takes.
		String printer_address = Global.preferences.getString("printer_address", null);
		if(!Global.isEmpty(printer_address))
		{
			((ImageButton)findViewById(R.id.print_button)).setImageResource(R.drawable.button_print_bt);
		}
	}

	/**
	 * Does nothing without a path or when the file cannot be read.
	 */
	public void onClickSendMail(View view)
	{
		if(filePath != null)
		{
			String user = Global.preferences.getString("user_name", "No user");
			String email = Global.preferences.getString("email_address", "");

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			// The subject is the user name followed by a space and day.month.year hours:minutes in
			// the device locale.
			intent.putExtra(Intent.EXTRA_SUBJECT, "Upload from " + user + new SimpleDateFormat(" dd.MM.yyyy HH:mm", Locale.getDefault()).format(System.currentTimeMillis()));
			intent.putExtra(Intent.EXTRA_TEXT, Global.getResourceString(R.string.menu_order));
			File sendFile = new File(filePath);

			if(sendFile.canRead())
			{
				Uri uri = FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", new File(filePath));
				intent.putExtra(Intent.EXTRA_STREAM, uri);

				// Read and write access to the uri is granted to the package that would handle the
				// intent by default, if there is one.
				ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
				if(info != null)
				{
					grantUriPermission(info.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}

				try
				{
					startActivity(Intent.createChooser(intent, Global.getResourceString(R.string.menu_exchange)));
				}
				catch(Exception e)
				{
					Global.log(e);
				}
			}
		}
	}

	public void onClickView(View view)
	{
		if(filePath != null) Global.viewFile(new File(filePath));
	}

	public void onClickPrint(View view)
	{
		if(copyBuffer != null)
		{
			Global.copyBuffer = new ArrayList<>();
			Global.copyBuffer.addAll(copyBuffer);
		}

		String printer_address = Global.preferences.getString("printer_address", null);
		if(!Global.isEmpty(printer_address))
		{
			printer_address = Global.preferences.getString("printer_address", null);
		}

		// A stored text of "null" counts the same as no address; cloud printing then needs a file
		// path.
		if(printer_address == null || "null".equals(printer_address))
		{
			if(filePath != null)
			{
				new CloudPrinter(this, filePath).print();
			}
		}
		else
		{
			PopupWait wait = new PopupWait(this);
			wait.showFrontOf(getWindow().getDecorView());

			// The callback dismisses the wait popup and prints only when the connection succeeded
			// and a document exists, using its nomenclature rows.
			BTPrinter printer = new BTPrinter(this, (printer1, done) ->
			{
				wait.dismiss();
				if(done && document != null)
				{
					ArrayList<O_NOMENCLATURE> table = new ArrayList<>();
					DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, table, document.N_DOCUMENT_TYPE);
					printer1.printDocument(document, table);
				}
			});

			// When connect returns false the popup is dismissed here rather than in the callback.
			if(!printer.connect())
			{
				wait.dismiss();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the screen with the slide animations reversed from those used on entry.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.finish();
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onHeaderEvent(View v)
	{
		this.finish();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}
}
