/*
 * Sends an existing file to the Android print framework. print() builds a media size from the page
 * settings and hands the adapter pda to PrintManager. The framework then calls onLayout, which
 * reports one document named after the file, and onWrite, which copies the file's bytes into the
 * destination descriptor unchanged.
 */
package com.minedor.print;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.minedor.mobilesales.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("NewApi")
public class CloudPrinter
{
	private final File    mFile;
	private final Context mContext;

	public CloudPrinter(Context context, String pPath)
	{
		// The path is not checked here; a missing file only shows up later, as onWriteFailed in
		// onWrite.
		mFile = new File(pPath);
		mContext = context;
	}

	private final PrintDocumentAdapter pda = new PrintDocumentAdapter()
	{

		@Override
		public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
		{

			InputStream input = null;
			OutputStream output = null;

			try
			{

				input = new FileInputStream(mFile);
				output = new FileOutputStream(destination.getFileDescriptor());

				byte[] buf = new byte[1024];
				int bytesRead;

				// Copies in 1024-byte chunks until read returns -1 at end of file.
				while ((bytesRead = input.read(buf)) > 0)
				{
					output.write(buf, 0, bytesRead);
				}

				// Reports all pages as written, whatever ranges the framework asked for, since the
				// file is passed through whole.
				callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

			}
			catch (FileNotFoundException ee)
			{
				callback.onWriteFailed(ee.getMessage());
			}
			catch (Exception e)
			{
				callback.onWriteFailed(e.getMessage());
			}
			finally
			{
				try
				{
					if (input != null)
					{
						input.close();
					}
					if (output != null)
					{
						output.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata)
		{

			// Honours cancellation only before layout; onWrite does not check its signal.
			if (cancellationSignal.isCanceled())
			{
				callback.onLayoutCancelled();
				return;
			}

			PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(mFile.getName())//
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)//
					.build();

			// Passing true marks the layout as changed on every call, so the framework asks for
			// the content again.
			callback.onLayoutFinished(pdi, true);
		}
	};

	public void print()
	{
		PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);

		String jobName = mFile.getName();
		int pageHeight = Global.parseInt(Global.preferences.getString("print_page_height", "297"));
		int pageWidth = Global.parseInt(Global.preferences.getString("print_page_width", "210"));

		PrintAttributes.MediaSize mediaSize;
		// Only exactly 297 × 210 mm maps to ISO_A4; any other pair becomes a custom size. For
		// example, height 200 and width 80 give 7874 × 3149 thousandths of an inch.
		if (pageHeight == 297 && pageWidth == 210)
		{
			mediaSize = PrintAttributes.MediaSize.ISO_A4;
		}
		else
		{
			// миллиметры в тысячные доли дюйма
			int v = (int) (pageHeight * 39.3701f);
			int w = (int) (pageWidth * 39.3701f);
			mediaSize = new PrintAttributes.MediaSize("custom", "custom", w, v);
		}

		PrintAttributes.Builder builder = new PrintAttributes.Builder().setMediaSize(mediaSize);

		printManager.print(jobName, pda, builder.build());
	}
}
