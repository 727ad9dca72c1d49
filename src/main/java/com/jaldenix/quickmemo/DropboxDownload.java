package com.jaldenix.quickmemo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the backup zip from Dropbox into Procedure.BACKUP_DIR with a percent dialog, then runs
 * restore on success or toasts mErrorMsg on failure.
 */
public class DropboxDownload extends AsyncTask<Void, Long, Boolean> {

	private static final String FILE_NAME = "quickmemo_dropbox.zip";
	private DropboxAPI<?> mApi;
	private String mPath;
	private String resultMsg;

	private volatile FileOutputStream mFos;
	private volatile boolean mCanceled;
	private Long mFileLen;
	private String mErrorMsg;
	private Callback restore;

	private final ProgressDialog mDialog;
	private Context mContext;

	public DropboxDownload(Context context, DropboxAPI<?> api,
			String dropboxPath, Callback restore) {

		// Strings and the toast use the application context, but the dialog must be built with the
		// context passed in.
		mContext = context.getApplicationContext();
		this.restore = restore;
		mApi = api;
		mPath = dropboxPath;

		mDialog = new ProgressDialog(context);
		mDialog.setMax(100);
		mDialog.setMessage(mContext.getString(R.string.msg_downloading));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				mContext.getString(R.string.title_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCanceled = true;
						mErrorMsg = mContext.getString(R.string.msg_canceled);

						// This will cancel the getFile operation
						if (mFos != null) {
							try {
								mFos.close();
							} catch (IOException e) {
							}
						}
					}
				});

		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Cancel may already have been pressed before the background work starts.
			if (mCanceled) {
				return false;
			}

			// Get the metadata of the backup file
			DropboxAPI.Entry ent = mApi.metadata(mPath + FILE_NAME, 1, null, false, null); // root + quickmemo_dropbox.zip

			// A zero-byte entry counts as no backup, the same as a missing one.
			if (ent.bytes < 1) {
				mErrorMsg = mContext.getString(R.string.msg_not_backup);
				return false;
			}

			String path = ent.path;
			// Set before getFile starts, because onProgressUpdate divides by it.
			mFileLen = ent.bytes;

			String backup_path = Procedure.BACKUP_DIR + "/"+FILE_NAME;

			try {
				// Any earlier local copy with the same name is overwritten.
				mFos = new FileOutputStream(backup_path);
			} catch (FileNotFoundException e) {
				mErrorMsg = "Couldn't create a local file to store";
				return false;
			}

			mApi.getFile(path, null, mFos, new ProgressListener() {
				@Override
				public long progressInterval() {
					// Update the progress bar every half-second or so
					return 500;
				}

				@Override
				public void onProgress(long bytes, long total) {
					publishProgress(bytes);
				}
			});

			// Closing the stream on cancel may not make getFile throw, so the flag is checked
			// again here.
			if (mCanceled) {
				return false;
			}

			return true;

		} catch (DropboxUnlinkedException e) {
			// This session wasn't authenticated properly or user unlinked
			mErrorMsg = mContext.getString(R.string.need_signin);
		} catch (DropboxPartialFileException e) {
			// We canceled the operation
			mErrorMsg = "Download canceled";
		} catch (DropboxServerException e) {
			// Server-side exception. These are examples of what could happen,
			// but we don't do anything special with them here.
			if (e.error == DropboxServerException._304_NOT_MODIFIED) {
				// won't happen since we don't pass in revision with metadata
			} else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
				// Unauthorized, so we should unlink them. You may want to
				// automatically log the user out in this case.
			} else if (e.error == DropboxServerException._403_FORBIDDEN) {
				// Not allowed to access this
			} else if (e.error == DropboxServerException._404_NOT_FOUND) {
				// path not found (or if it was the thumbnail, can't be
				// thumbnailed)
			} else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
				// too many entries to return
			} else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
				// can't be thumbnailed
			} else {
				// Something else
			}
			// Prefers the user-facing error text and falls back to the server's error string,
			// which may also be null.
			mErrorMsg = e.body.userError;
			if (mErrorMsg == null) {
				mErrorMsg = e.body.error;
			}
		} catch (DropboxIOException e) {
			// Happens all the time, probably want to retry automatically.
			mErrorMsg = "Network error.  Try again.";
		} catch (DropboxParseException e) {
			// Probably due to Dropbox server restarting, should retry
			mErrorMsg = "Dropbox error.  Try again.";
		} catch (DropboxException e) {
			// Unknown error
			mErrorMsg = "Unknown error.  Try again.";
		} finally {
			// Closed on every path, so the zip is complete before restore reads it.
			if (mFos != null) {
				try {
					mFos.close();
				} catch (IOException e) {
				}
			}
		}

		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent, e.g. 1,255 of 10,000 bytes gives 12.55 + 0.5, which
		// truncates to 13.
		mDialog.setProgress((int) (100.0 * (double) progress[0] / mFileLen + 0.5));
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The dialog is dismissed on both paths, before restore runs or the toast shows.
		mDialog.dismiss();
		if (result) {
			restore.callback();
		}
		else{
			showToast(mErrorMsg);
		}
		
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}
}
