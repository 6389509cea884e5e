/*
 * Connects to Google Drive through the Drive v2 API and implements DataTransfer there. connect
 * builds the Drive client from the stored account name and root folder id, and sets the current
 * folder to the root. The other methods use that client and the current folder id. Each lookup
 * lists a folder's children and then fetches each child's metadata, because a child reference
 * holds only an id. Titles are matched without regard to case. Errors go through traceError and
 * come back as an empty list or false.
 */
package com.minedor.mobilesales.datatransfer;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GoogleDriveDataTransfer implements DataTransfer {
	/**
	 * OAuth scope handed to the account credential; it gives full read and write access to Drive.
	 */
	private final static String[] SCOPES = { "https://www.googleapis.com/auth/drive" };
	/**
	 * folder is the name shown to callers and folderId is the Drive id used in queries; connect
	 * and setDirectory("/") reset both to the root.
	 */
	private String folder = "/", rootFolderId, folderId;
	private Drive service;
	private TransferListener listener;
	private GoogleAccountCredential credential;

	public String[] getConnectionProp() {
		// Returns the account name, two fixed labels, and a tag with the default locale appended
		// to it.
		return new String[] { Global.preferences.getString("google_acc_name", ""), "Google drive", "Google drive", "Мобильный агент Google Drive " + Locale.getDefault() };
	}

	private String accountName;

	public boolean connect() {
		if (Global.isNetworkAvailable() == false) {
			Global.log(R.string.log_internet_connection_not_set, true);
			return false;
		}

		// The account must already be stored in preferences; without it nothing is built and
		// connect returns false.
		accountName = Global.preferences.getString("google_acc_name", null);
		if (accountName == null) {
			traceError(new Exception("Connection failed. Account name unknow."));
			return false;
		}

		// Token requests for the chosen account use an exponential back-off policy.
		credential = GoogleAccountCredential.usingOAuth2(Global.context, Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
		credential.setSelectedAccountName(accountName);

		service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("MobileSales").build();

		// The root folder id is read after the client is built, so a missing id fails connect even
		// though service is already set.
		rootFolderId = Global.preferences.getString("google_drive_rootfolder_id", null);
		if (rootFolderId == null) {
			traceError(new Exception("Connection failed. Directory name unknow."));
			return false;
		}
		folderId = rootFolderId;
		folder = "/";
		return true;
	}

	public void disconnect() {
	}

	public List<String> listDirectories() {
		List<String> strList = new ArrayList<String>();
		if (service != null) {
			try {
				// Always lists the root folder, not the current one, so only first-level folders
				// can be returned.
				ChildList folders = service.children().list(rootFolderId).execute();
				for (com.google.api.services.drive.model.ChildReference chl : folders.getItems()) {
					File file = service.files().get(chl.getId()).execute();
					// A child counts as a folder when its MIME type contains "folder".
					if (file.getMimeType() != null && file.getMimeType().contains("folder"))
						strList.add(file.getTitle());
				}
			} catch (Exception e) {
				traceError(e);
			}
		}
		return strList;
	}

	public List<String> list() {
		List<String> strList = new ArrayList<String>();
		if (service != null) {
			try {
				// Costs one list request plus one metadata request per child, so the time grows
				// with the folder size.
				ChildList chls = service.children().list(folderId).execute();
				for (com.google.api.services.drive.model.ChildReference chl : chls.getItems()) {
					File file = service.files().get(chl.getId()).execute();
					strList.add(file.getTitle());
				}
			} catch (UserRecoverableAuthIOException e) {
				e.getIntent();
				traceError(e);
			} catch (Exception e) {
				traceError(e);
			}
		}
		return strList;
	}

	public boolean setDirectory(String pathName) {
		// Trimmed first, so " / " also resets to the root.
		pathName = pathName.trim();
		if (service == null)
			return false;

		if (pathName.equals("/")) {
			folderId = rootFolderId;
			folder = "/";
			return true;
		}
		// If the name equals the current folder, this returns true without a network call.
		if (folder.equalsIgnoreCase(pathName))
			return true;
		try {
			// Searches only the root's direct children, and the first title that matches wins, so
			// a nested path such as "a/b" never matches.
			ChildList folders = service.children().list(rootFolderId).execute();
			for (com.google.api.services.drive.model.ChildReference chl : folders.getItems()) {
				if (service.files().get(chl.getId()).execute().getTitle().equalsIgnoreCase(pathName)) {
					folderId = chl.getId();
					folder = pathName;
					return true;
				}
			}
		} catch (Exception e) {
			traceError(e);
		}
		return false;
	}

	public String getDirectory() {
		if (service == null)
			return null;
		return folder;
	}

	public boolean getFile(String fileName, String localFileName) {
		if (service == null)
			return false;
		try {
			ChildList chls = service.children().list(folderId).execute();
			for (ChildReference chl : chls.getItems()) {
				File file = service.files().get(chl.getId()).execute();
				// Only a child with a matching title and a download URL is a candidate; a
				// zero-size match is skipped and the search goes on.
				if (file.getTitle().equalsIgnoreCase(fileName) && file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
					if (file.getFileSize() > 0) {
						HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
						final FileOutputStream fos = new FileOutputStream(new java.io.File(localFileName));
						final BufferedInputStream bis = new BufferedInputStream(resp.getContent());
						long size = file.getFileSize();
						byte[] octet = new byte[1024];
						int len;
						long totalRead = 0;

						while ((len = bis.read(octet)) > 0) {
							totalRead += len;
							fos.write(octet, 0, len);
							if (listener != null) {
								// Percent of the reported size; for example, 512 bytes read of
								// 2048 gives 25.
								int progress = (int) (((double) totalRead / (double) size) * 100d);
								listener.onProgressUpdate(progress);
							}
						}
						fos.close();
						bis.close();

						return true;
					}
				}
			}
		} catch (Exception e) {
			traceError(e);
		}
		return false;
	}

	public boolean putFile(String localFileName, String fileName) {
		// Removes the first file with the same title in the folder first, so the upload replaces
		// it rather than adding a second file with the same title.
		deleteFile(fileName);
		File body = new File();
		body.setTitle(fileName);
		// Every upload is tagged as a zip archive, whatever the local file holds.
		body.setMimeType("application/zip");
		ParentReference parentRef = new ParentReference();
		parentRef.setId(folderId);
		body.setParents(Arrays.asList(parentRef));
		FileContent mediaContent = new FileContent(body.getMimeType(), new java.io.File(localFileName));
		try {
			AbstractGoogleClientRequest<File> request = service.files().insert(body, mediaContent);
			if (listener != null) {
				// Routes upload progress to the listener's progressChanged(MediaHttpUploader) when
				// the request has a media uploader.
				MediaHttpUploader uploader = request.getMediaHttpUploader();
				if (uploader != null)
					uploader.setProgressListener(listener);
			}
			request.execute();
			return true;
		} catch (Exception e) {
			traceError(e);
		}
		return false;
	}

	public boolean deleteFile(String fileName) {
		try {
			ChildList chls = service.children().list(folderId).execute();
			for (ChildReference chl : chls.getItems()) {
				File file = service.files().get(chl.getId()).execute();
				// Deletes only the first match and returns false if nothing matches or a call
				// fails.
				if (file.getTitle().equalsIgnoreCase(fileName)) {
					service.files().delete(file.getId()).execute();
					return true;
				}
			}
		} catch (Exception e) {
			traceError(e);
		}
		return false;
	}

	public void setTransferListener(TransferListener listener) {
		this.listener = listener;
	}

	private void traceError(Exception ex) {
		// Signals the failure through Global and logs the exception message under the Drive error
		// string.
		Global.playError();
		Global.log(R.string.log_google_drive_exchange_not_possible, ex.getMessage(), true);
	}

}
