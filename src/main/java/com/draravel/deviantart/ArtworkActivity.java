/*
 * Drives one form down two server paths: with no picked file and an existing artwork it posts the
 * text fields to the submit endpoint; with a picked file it uploads the file as multipart, then
 * fetches its metadata to build a new Artwork. Each run first refreshes the stored OAuth token if
 * it is near expiry, runs in one AsyncTask kept in mTask, and hands onPostExecute a Pair whose
 * first is the artwork on success or null with any error in second. The shared fields
 * selectedFile, artwork, folderId and dirty decide which path runs and when submit is enabled.
 */
package com.draravel.deviantart;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.dialog.DummyProgressDialog;
import com.draravel.deviantart.dialog.UploadProgressDialog;
import com.draravel.deviantart.model.Artwork;
import com.draravel.deviantart.network.NetworkException;
import com.draravel.deviantart.network.UriConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Edits the metadata of an existing stash artwork, or uploads a picked image file. On success it
 * returns the resulting Artwork under Constants.MEDIA with RESULT_OK and closes.
 */
public class ArtworkActivity extends AdActionBarActivity {

	/**
	 * Request code passed to the gallery picker and matched in onActivityResult.
	 */
	private static final int REQUEST_GALLERY = 1;

	private ImageView imageView;
	private ProgressBar progressView;
	private Button browseBtn;
	private EditText titleText;
	private TextView folderText;
	private EditText commentText;
	private EditText keywordsText;
	private Button submitBtn;

	/**
	 * Local image picked from the gallery; when set, submission uploads it instead of only editing
	 * metadata.
	 */
	private File selectedFile;
	/**
	 * Existing stash item being edited, taken from saved state or the launching intent; null for a
	 * new upload.
	 */
	private Artwork artwork;
	/**
	 * Target folder for a new upload; -1 means none, so no folderid part is sent and nothing is
	 * saved in state.
	 */
	private long folderId = -1;
	private String folderPath;

	private DummyProgressDialog progressDialog;
	private UploadProgressDialog uploadDialog;

	/**
	 * Kept in a field so the upload dialog's dismiss listener can cancel the running submission.
	 */
	private AsyncTask<Void, Integer, Pair<Artwork, Throwable>> mTask;

	private static final String METADATA_URI = "https://www.deviantart.com/api/oauth2/stash/metadata";
	private static final String SUBMIT_URI = "https://www.deviantart.com/api/oauth2/stash/submit";

	private static final String STATE_MEDIA = "state_media";
	private static final String STATE_FOLDER_PATH = "state_folder_path";
	private static final String STATE_FOLDER_ID = "state_folder_id";

	/**
	 * Becomes true once any text field changes or a file is picked; it gates submit when editing.
	 */
	private boolean dirty = false;

	/**
	 * Attached only after the fields are prefilled in onCreate, so the initial text does not count
	 * as an edit.
	 */
	private TextWatcher dirtyListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			dirty = true;
			refreshSubmitStatus();
		}

	};

	/**
	 * A new upload can be sent once a file is picked, and an edit only after something changed:
	 * editing a title enables it, while an untouched form stays disabled.
	 */
	private void refreshSubmitStatus() {
		if (artwork == null) {
			submitBtn.setEnabled(selectedFile != null);
		} else {
			submitBtn.setEnabled(dirty);
		}

	}

	private void submitArtwork() {
		mTask = new AsyncTask<Void, Integer, Pair<Artwork, Throwable>>() {

			// Returns an access token, first trading the stored refresh token for new tokens when
			// the stored expiry is within 60 s; a missing expiry reads as 0, so that case always
			// refreshes. Example: an expiry at now + 30000 ms gives 30000 <= 60000 and refreshes,
			// and a reply with expires_in 3600 stores now + 3,600,000 ms.
			private String checkExpiration() throws Throwable {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ArtworkActivity.this);
				long now = System.currentTimeMillis();

				long expiredTime = sharedPref.getLong(Constants.PREF_EXPIRED_TIME, 0);
				String refresh = sharedPref.getString(Constants.PREF_REFRESH_TOKEN, null);
				String access = sharedPref.getString(Constants.PREF_ACCESS_TOKEN, null);

				// refresh the token when it expires within a minute
				if (expiredTime - now <= 60000L) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("grant_type", "refresh_token"));
					params.add(new BasicNameValuePair("client_id", Constants.CLIENT_ID));
					params.add(new BasicNameValuePair("client_secret", Constants.CLIENT_SECRET));
					params.add(new BasicNameValuePair("refresh_token", refresh));

					HttpPost http = new HttpPost(UriConstants.TOKEN_URI);
					http.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

					String result = EntityUtils.toString(Utils.getHttpClient().execute(http).getEntity(), HTTP.UTF_8);

					// parse the output json string
					JSONObject json = new JSONObject(result);

					// An error reply aborts the task; the catch in doInBackground turns the
					// exception into the failure pair.
					if (json.has("error_description")) {
						throw new NetworkException(json.getString("error_description"));
					} else {
						int expiresIn = json.getInt("expires_in");
						access = json.getString("access_token");
						refresh = json.getString("refresh_token");

						// Both tokens and the new expiry are persisted, so later calls reuse them
						// until they near expiry again.
						sharedPref.edit().putString(Constants.PREF_ACCESS_TOKEN, access).putString(Constants.PREF_REFRESH_TOKEN, refresh)
								.putLong(Constants.PREF_EXPIRED_TIME, now + expiresIn * 1000).commit();
					}
				}

				return access;
			}

			@Override
			protected Pair<Artwork, Throwable> doInBackground(Void... params) {
				Pair<Artwork, Throwable> result = null;
				try {
					// The refresh runs before the branch, so even a run with neither file nor
					// artwork contacts the token endpoint when the token is near expiry.
					String access = checkExpiration();

					// No file: a metadata-only edit of the existing item, sent as a URL-encoded
					// form.
					if (selectedFile == null) {
						if (artwork != null) {
							List<NameValuePair> entity = new ArrayList<NameValuePair>();
							entity.add(new BasicNameValuePair("access_token", access));

							String title = titleText.getText().toString();
							String comment = commentText.getText().toString();
							String keywords = keywordsText.getText().toString();

							// Blank or whitespace-only fields are left out of the request; when
							// present, the untrimmed text is sent.
							if (title.trim().length() > 0) {
								entity.add(new BasicNameValuePair("title", title));
							}
							if (comment.trim().length() > 0) {
								entity.add(new BasicNameValuePair("artist_comments", comment));
							}

							if (keywords.trim().length() > 0) {
								entity.add(new BasicNameValuePair("keywords", keywords));
							}
							// stashid and folderid identify the item being edited; both come from
							// the artwork, not from the folder extras.
							entity.add(new BasicNameValuePair("stashid", Long.toString(artwork.stashid)));
							entity.add(new BasicNameValuePair("folderid", Long.toString(artwork.folderid)));

							HttpPost http = new HttpPost(SUBMIT_URI);
							http.setEntity(new UrlEncodedFormEntity(entity, HTTP.UTF_8));

							// send the post request
							String str = EntityUtils.toString(Utils.getHttpClient().execute(http).getEntity(), HTTP.UTF_8);

							// parse the output json string
							JSONObject json = new JSONObject(str);

							if (json.has("error_description")) {
								throw new NetworkException(json.getString("error_description"));
							}

							// The local copy takes the form values only after the server reported
							// no error, and blank fields are stored as typed.
							artwork.comment = comment;
							artwork.title = title;
							artwork.keywords = keywords;

							result = new Pair<Artwork, Throwable>(artwork, null);
						} else {
							// Neither file nor artwork: a null first with no error sends
							// onPostExecute down its failure branch.
							result = new Pair<Artwork, Throwable>(null, null);
						}
					} else {
						// File picked: a multipart upload whose text parts are encoded as UTF-8.
						Charset utf8 = Charset.forName(HTTP.UTF_8);

						MultipartEntity entity = new MultipartEntity();
						entity.addPart("access_token", new StringBody(access));

						String title = titleText.getText().toString();
						String comment = commentText.getText().toString();
						String keywords = keywordsText.getText().toString();

						if (title.trim().length() > 0) {
							entity.addPart("title", new StringBody(title, utf8));
						}
						if (comment.trim().length() > 0) {
							entity.addPart("artist_comments", new StringBody(comment, utf8));
						}

						if (keywords.trim().length() > 0) {
							entity.addPart("keywords", new StringBody(keywords, utf8));
						}

						// With an existing artwork, its stashid and folderid are sent along with
						// the file; otherwise only the chosen folder is sent, if there is one.
						if (artwork != null) {
							entity.addPart("stashid", new StringBody(Long.toString(artwork.stashid)));
							entity.addPart("folderid", new StringBody(Long.toString(artwork.folderid)));
						} else if (folderId != -1) {
							entity.addPart("folderid", new StringBody(Long.toString(folderId)));
						}

						InputStream in = new FileInputStream(selectedFile);

						HttpPost http = new HttpPost(SUBMIT_URI);

						// streams the file while reporting progress and honouring cancellation
						InputStreamBody body = new InputStreamBody(in, selectedFile.getName()) {
							@Override
							public void writeTo(OutputStream outstream) throws IOException {
								if (outstream == null) {
									throw new IllegalArgumentException("Output stream may not be null");
								}
								try {
									int len;
									// Copies in 4 KB chunks and passes each chunk's byte count,
									// not a running total, to publishProgress; a cancel between
									// chunks aborts with an IOException that the outer catch turns
									// into the failure pair.
									byte[] buffer = new byte[4 * 1024];
									InputStream in = getInputStream();
									while ((len = in.read(buffer)) != -1) {
										if (isCancelled()) {
											throw new IOException("interrupted");
										}
										outstream.write(buffer, 0, len);
										publishProgress(len);
									}
									outstream.flush();
								} finally {
									getInputStream().close();
								}
							}
						};

						entity.addPart("file", body);
						http.setEntity(entity);

						// send the post request; the file stream is closed even when the request
						// fails before the body is written
						String str;
						try {
							str = EntityUtils.toString(Utils.getHttpClient().execute(http).getEntity(), HTTP.UTF_8);
						} finally {
							in.close();
						}

						// parse the output json string
						JSONObject json = new JSONObject(str);

						if (json.has("error_description")) {
							throw new NetworkException(json.getString("error_description"));
						} else {
							// The submit reply supplies only the new stashid, so a second request
							// fetches the metadata that the Artwork needs.
							String stashid = json.getString("stashid");

							// get the metadata of the uploading file
							access = checkExpiration();
							List<NameValuePair> meta = new ArrayList<NameValuePair>();
							meta.add(new BasicNameValuePair("access_token", access));
							meta.add(new BasicNameValuePair("stashid", stashid));

							HttpPost metaHttp = new HttpPost(METADATA_URI);
							metaHttp.setEntity(new UrlEncodedFormEntity(meta, HTTP.UTF_8));

							String metaStr = EntityUtils.toString(Utils.getHttpClient().execute(metaHttp).getEntity(), HTTP.UTF_8);

							// parse the output json string
							JSONObject metaJson = new JSONObject(metaStr);

							if (metaJson.has("error_description")) {
								throw new NetworkException(metaJson.getString("error_description"));
							} else {
								Artwork uploaded = new Artwork();
								uploaded.stashid = metaJson.getLong("stashid");
								uploaded.folderid = metaJson.getLong("folderid");
								uploaded.title = metaJson.getString("title");
								// A JSON null for keywords becomes an empty string rather than the
								// text form of the null value.
								if (metaJson.get("keywords") == JSONObject.NULL) {
									uploaded.keywords = "";
								} else {
									uploaded.keywords = metaJson.getString("keywords");
								}
								// Creation time is stored in whole seconds, so for example
								// 12,345,678 ms becomes "12345".
								uploaded.creationTime = Long.toString(System.currentTimeMillis() / 1000);

								// The comment is taken from the form, not from the metadata reply.
								uploaded.comment = comment;

								// The image link and the thumbnail come from the "original" and
								// "300W" entries of the files object.
								JSONObject files = metaJson.getJSONObject("files");
								uploaded.content = files.getString("original");
								uploaded.thumbnail = files.getString("300W");

								result = new Pair<Artwork, Throwable>(uploaded, null);
							}
						}
					}
				} catch (Throwable t) {
					// Every failure ends here with a null artwork, whether it is I/O, JSON
					// parsing, cancellation or one of the error replies above.
					result = new Pair<Artwork, Throwable>(null, t);
				}

				return result;
			}

			@Override
			protected void onPostExecute(Pair<Artwork, Throwable> result) {

				// The dialogs are cleared first, and any throwable from dismissing them is
				// swallowed so the result is still handled.
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					if (uploadDialog != null) {
						uploadDialog.dismiss();
						uploadDialog = null;
					}
				} catch (Throwable t) {

				}

				if (!isCancelled()) {
					if (result.first == null) {
						// result.second may be null here, in the case with neither file nor
						// artwork.
						Utils.ToastError(ArtworkActivity.this, R.string.operation_failed, result.second);
					} else {
						// On success the artwork goes back to the caller under Constants.MEDIA and
						// the screen closes.
						Intent data = new Intent();
						data.putExtra(Constants.MEDIA, result.first);
						setResult(RESULT_OK, data);
						finish();
					}
				}

			}

			@Override
			protected void onPreExecute() {
				// Edits get a plain progress dialog, while uploads get one built for the chosen
				// file that shows progress.
				if (selectedFile == null) {
					progressDialog = new DummyProgressDialog(ArtworkActivity.this);
					progressDialog.show();
				} else {
					uploadDialog = new UploadProgressDialog(ArtworkActivity.this, selectedFile);
					// Dismissing the upload dialog, whether by the user or in onPostExecute,
					// cancels the task with interrupt; during an upload this stops the write loop
					// at its next chunk.
					uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mTask != null) {
								mTask.cancel(true);
							}
						}
					});
					uploadDialog.show();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// values[0] is the size of the chunk just written, not the total sent so far.
				if (uploadDialog != null) {
					uploadDialog.publishProgress(values[0]);
				}

			}

		};

		mTask.execute();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.submit;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();

			// The picker returns a content URI, but the upload needs a real file, so the path is
			// read from the media DATA column.
			String[] proj = { MediaStore.Images.Media.DATA };
			// No cursor, no row or no such column leaves the path null.
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			String path = null;
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex(proj[0]);
					if (cursor.moveToFirst() && columnIndex != -1) {
						path = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}

			// A missing path and a path to a nonexistent file both end in the same error toast.
			if (path == null) {
				Utils.ToastError(ArtworkActivity.this, R.string.operation_failed, new FileNotFoundException(
						"open failed: No such file or directory"));
			} else {
				selectedFile = new File(path);
				if (progressView != null) {
					progressView.setVisibility(View.GONE);
				}
				if (selectedFile.exists()) {
					// The file URI is decoded before display, so percent-escaped characters in the
					// path reach the image loader as plain text.
					ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(selectedFile).toString()), imageView);
					// Picking a file counts as a change, so submit becomes enabled in both upload
					// and edit modes.
					dirty = true;
					refreshSubmitStatus();
				} else {
					Utils.ToastError(ArtworkActivity.this, R.string.operation_failed, new FileNotFoundException(
							"open failed: No such file or directory"));
				}
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over intent extras, and each value falls back to its extra only while
		// still at its default (null or -1).
		if (savedInstanceState != null) {
			artwork = savedInstanceState.getParcelable(STATE_MEDIA);
			folderPath = savedInstanceState.getString(STATE_FOLDER_PATH);
			folderId = savedInstanceState.getLong(STATE_FOLDER_ID, -1);
		}

		if (artwork == null) {
			artwork = getIntent().getParcelableExtra(Constants.MEDIA);
		}
		if (folderId == -1) {
			folderId = getIntent().getLongExtra(Constants.FOLDER_ID, -1);
		}
		if (folderPath == null) {
			folderPath = getIntent().getStringExtra(Constants.FOLDER_PATH);
		}

		imageView = (ImageView) findViewById(R.id.image);
		progressView = (ProgressBar) findViewById(R.id.progress);
		browseBtn = (Button) findViewById(R.id.browse);
		titleText = (EditText) findViewById(R.id.title);
		folderText = (TextView) findViewById(R.id.folder);
		commentText = (EditText) findViewById(R.id.comment);
		keywordsText = (EditText) findViewById(R.id.keywords);
		submitBtn = (Button) findViewById(R.id.submit);

		// Tapping the image opens a full view of the picked file when there is one, else of the
		// remote artwork; with neither, nothing happens.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String media = null;
				if (selectedFile != null) {
					media = Uri.fromFile(selectedFile).toString();
				} else if (artwork != null) {
					media = artwork.content;
				}

				if (media != null) {
					Intent intent = new Intent();
					intent.setClass(ArtworkActivity.this, ImageActivity.class);
					intent.putExtra(Constants.MEDIA_LINK, media);
					startActivity(intent);
				}
			}
		});

		if (folderPath != null) {
			folderText.setText(folderPath);
		}

		if (artwork != null) {
			titleText.setText(artwork.title);
			commentText.setText(artwork.comment);
			keywordsText.setText(artwork.keywords);

			// Edit mode: the fields are prefilled and the current image is loaded with disc
			// caching.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();

			ImageLoader.getInstance().loadImage(artwork.content, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String loc, View view, Bitmap bitmap) {
					if (progressView != null) {
						progressView.setVisibility(View.GONE);
					}

					try {
						// The bitmap is set only while the view is still empty, so it does not
						// replace an image from a file picked in the meantime.
						if (imageView != null && imageView.getDrawable() == null) {
							imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
						}
					} catch (Throwable t) {
						// On OutOfMemoryError a garbage collection is requested and the image is
						// left unset.
						if (t instanceof OutOfMemoryError) {
							System.gc();
						}
					}
				}

				@Override
				public void onLoadingFailed(String loc, View view, FailReason failReason) {
					try {
						if (progressView != null) {
							progressView.setVisibility(View.GONE);
						}

						// The error toast appears only when the failure carries a cause.
						if (failReason != null && failReason.getCause() != null) {
							Utils.ToastError(ArtworkActivity.this, R.string.mediaError, failReason.getCause());
						}

						if (view instanceof ImageView) {
							((ImageView) view).setImageResource(R.drawable.loaderror);
						}
					} catch (Throwable t) {
						if (t instanceof OutOfMemoryError) {
							System.gc();
						}
					}
				}
			});

		} else {
			// New upload: there is no remote image to wait for, so the spinner is hidden at once.
			progressView.setVisibility(View.GONE);
		}

		titleText.addTextChangedListener(dirtyListener);
		commentText.addTextChangedListener(dirtyListener);
		keywordsText.addTextChangedListener(dirtyListener);

		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitArtwork();
			}
		});

		browseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system image picker; the choice arrives in onActivityResult under
				// REQUEST_GALLERY.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_GALLERY);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The submit state is re-evaluated on every resume, which includes the first start and
		// each return from the picker.
		refreshSubmitStatus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only non-default values are saved, which matches the fallbacks in onCreate.
		if (artwork != null) {
			outState.putParcelable(STATE_MEDIA, artwork);
		}

		if (folderId != -1) {
			outState.putLong(STATE_FOLDER_ID, folderId);
		}

		if (folderPath != null) {
			outState.putString(STATE_FOLDER_PATH, folderPath);
		}
	}

}
