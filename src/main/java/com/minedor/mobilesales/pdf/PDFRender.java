/*
 * Shows a document's PDF as a vertical list of page bitmaps and lets the user mail it, open it
 * externally or print it. The intent carries either a document Bundle, from which PDFCreator
 * builds the file and reports back through done, error or html, or a ready filePath that is shown
 * directly. showPdf opens the file with PdfRenderer and puts one index per page into mMainArray;
 * RecyclerAdapter renders each page on bind from that shared renderer. Printing goes to
 * CloudPrinter when no Bluetooth printer address is stored and through BTPrinter otherwise, after
 * Global.copyBuffer is restored from the copy taken at creation.
 */
package com.minedor.mobilesales.pdf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_DOCUMENT;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.print.BTPrinter;
import com.minedor.print.CloudPrinter;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFRender extends ActivityBack
{
	private String filePath;
	private PdfRenderer mPdfRenderer;
	private RecyclerAdapter mRecyclerAdapter;
	private List<Integer> mMainArray;
	private TextView mEmptyView;
	private ArrayList<O_NOMENCLATURE> copyBuffer;
	private O_DOCUMENT document;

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

		setContentView(R.layout.pdfrender_view);

		findViewById(R.id.home_button).setVisibility(View.INVISIBLE);

		((TextView)findViewById(R.id.title)).setText(R.string.print);
		mEmptyView = findViewById(R.id.text_view_empty);

		// getExtras is dereferenced directly, so the starting intent must carry extras.
		filePath = getIntent().getExtras().getString("filePath");
		document = (O_DOCUMENT) DataBaseHelper.getInstance().bungleToClass(O_DOCUMENT.class, getIntent().getExtras().getBundle("document"));

		// Copied into a new list, so onClickPrint can put back the buffer as it was when this
		// screen opened even if Global.copyBuffer changes meanwhile.
		if(Global.copyBuffer != null)
		{
			copyBuffer = new ArrayList<>();
			copyBuffer.addAll(Global.copyBuffer);
		}

		mMainArray = new ArrayList<>();
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setHasFixedSize(true);

		mRecyclerAdapter = new RecyclerAdapter();
		recyclerView.setAdapter(mRecyclerAdapter);

		// A document takes precedence over filePath: its generated file's path replaces filePath
		// in done.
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
					mEmptyView.setVisibility(View.GONE);
					showPdf();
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
			showPdf();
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
	 * Appends page indices without clearing mMainArray, so it expects one call per screen; a
	 * 3-page file adds 0, 1 and 2, and getItemCount returns 3.
	 */
	private void showPdf()
	{
		try
		{
			File file = new File(filePath);
			// Any failure, such as a missing file or one that is not a PDF, is caught below and
			// logged, leaving the page list empty.
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			if(fd != null)
			{
				mPdfRenderer = new PdfRenderer(fd);

				for(int i = 0; i < mPdfRenderer.getPageCount(); i++)
				{
					mMainArray.add(i);
				}

				mRecyclerAdapter.notifyDataSetChanged();
			}
		}

		catch(Exception e)
		{
			Global.log(e.getLocalizedMessage(), true);
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Closes the shared renderer; no page may be bound after this.
		if(mPdfRenderer != null) mPdfRenderer.close();
	}

	/**
	 * Does nothing when there is no path or when the file cannot be read.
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
				// FileProvider.getUriForFile throws IllegalArgumentException when no provider with
				// this authority covers the file.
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

	/**
	 * Bound from the layout; restores the copy buffer first and then picks the cloud or Bluetooth
	 * route.
	 */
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

		// A stored text of "null" counts the same as no address and leads to cloud printing, which
		// needs a file path.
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

			// The callback dismisses the wait popup; only a successful connection with a document
			// loads its nomenclature rows and prints them, so a file opened without a document
			// prints nothing over Bluetooth.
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

			// When connect returns false the callback is not relied on, so the popup is dismissed
			// here.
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

	/**
	 * Builds each page item in code: a light-gray holder with a white, aspect-keeping ImageView
	 * inside.
	 */
	private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder>
	{
		private class ViewHolder extends RecyclerView.ViewHolder
		{
			LinearLayout imageHolder;
			ImageView imageView;
			Bitmap bitmap;

			ViewHolder(LinearLayout v)
			{
				super(v);
				imageHolder = v;
				imageView = (ImageView)imageHolder.getChildAt(0);
			}
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			LinearLayout imageHolder = new LinearLayout(PDFRender.this);
			imageHolder.setBackgroundColor(Color.LTGRAY);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// There is 8dp of padding on the top and sides but none at the bottom, so gray gaps
			// separate consecutive pages.
			int paddings = (int)Global.dpToPx(8);
			imageHolder.setPadding(paddings, paddings, paddings, 0);
			imageHolder.setLayoutParams(layoutParams);

			ImageView imageView = new ImageView(PDFRender.this);
			imageView.setBackgroundColor(Color.WHITE);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setAdjustViewBounds(true);

			imageHolder.addView(imageView);

			ViewHolder viewHolder = new ViewHolder(imageHolder);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position)
		{
			// PdfRenderer allows only one open page at a time, so the page must be closed at the
			// end of each bind before the next openPage.
			PdfRenderer.Page rendererPage = mPdfRenderer.openPage(position);
			int rendererPageWidth = rendererPage.getWidth();
			int rendererPageHeight = rendererPage.getHeight();
			// The page size in points is doubled: a 595x842 page gives a 1190x1684 ARGB_8888
			// bitmap of about 8 MB.
			int width = rendererPageWidth * 2;
			int height = rendererPageHeight * 2;

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			rendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			// The holder keeps a reference to the bitmap it shows, replaced on each rebind.
			holder.bitmap = bitmap;
			holder.imageView.setImageBitmap(bitmap);
			rendererPage.close();
		}

		@Override
		public int getItemCount()
		{
			// Stays 0 until showPdf succeeds.
			return mMainArray.size();
		}
	}
}
