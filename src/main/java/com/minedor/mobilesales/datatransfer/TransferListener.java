/*
 * Turns progress callbacks from commons-net stream copies and from the Google media uploader and
 * downloader into a single percent callback, onProgressUpdate, which subclasses implement.
 */
package com.minedor.mobilesales.datatransfer;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public abstract class TransferListener implements CopyStreamListener, MediaHttpUploaderProgressListener, MediaHttpDownloaderProgressListener {

	/**
	 * Expected total bytes for the commons-net callback, set through setSize before a copy; 0
	 * means unknown.
	 */
	private long size = 0;

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
		// An unknown size falls back to 100 KB; for example, 51200 bytes gives 50, and the result
		// is capped at 100.
		if (size == 0)
			size = 100*1024;
		int progress = (int) Math.round(((double) totalBytesTransferred / size) * 100.0);
		onProgressUpdate(progress > 100 ? 100 : progress);
	}

	@Override
	public void bytesTransferred(CopyStreamEvent event) {
	}

	@Override
	public void progressChanged(MediaHttpUploader uploader) throws IOException {
		// getProgress is a fraction from 0 to 1, truncated to a whole percent; for example, 0.456
		// gives 45.
		onProgressUpdate((int) (uploader.getProgress() * 100.0));
	}

	@Override
	public void progressChanged(MediaHttpDownloader downloader) throws IOException {
		onProgressUpdate((int) (downloader.getProgress() * 100.0));
	}

	public abstract void onProgressUpdate(int progress);

}
