/*
 * Shows downloadable resources, each row with a description, an embedded web preview of the remote
 * document and a view button. A tap opens the locally saved copy if it exists. Otherwise
 * `DownloadFileTask` saves the file into `getDataFolder`, opens it and starts `SendDownloadAck` to
 * report the serial number, size and link. The local name comes from the last segment of the URL,
 * derived the same way in `getView` and in the task, so both look for the same file.
 */
package com.quasavo.parryvaibhav;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.util.DeviceID;
import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ResourceArrayAdapter extends ArrayAdapter<ResourceElement> {
	/**
	 * `getCount` and `getItem` read this list, so the rows shown are exactly its contents.
	 */
	private List<ResourceElement> messages = new ArrayList<ResourceElement>();
	Uri uri = null;
	LayoutInflater inflater;
	private SharedPreferences userPrefer;

	public ResourceArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userPrefer = context.getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public void add(ResourceElement object) {
		messages.add(object);
		super.add(object);
	}

	public void addAll(List<ResourceElement> list) {
		messages.addAll(list);

	}

	@Override
	public void clear() {
		messages.clear();
	}

	@Override
	public void remove(ResourceElement object) {
		messages.remove(object);
		super.remove(object);
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public ResourceElement getItem(int index) {
		return this.messages.get(index);
	}

	/**
	 * Enables JavaScript and sets a client whose callbacks only call through, which keeps page
	 * loads inside the `WebView`. The target URL is encoded so its own query characters stay
	 * inside the viewer's `url` parameter.
	 */
	private void startWebView(String url, WebView web) {

		web.getSettings().setJavaScriptEnabled(true);

		web.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			};

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		// Load the document through the embedded Google viewer
		web.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));

	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.resource_element, parent,
					false);
			viewHolder = new ViewHolder();

			viewHolder.sno = (TextView) convertView
					.findViewById(R.id.sno);
			
			viewHolder.description = (TextView) convertView.findViewById(R.id.description);
			
			viewHolder.view_pdf = (Button) convertView
					.findViewById(R.id.view_pdf);
			viewHolder.webView = (WebView) convertView
					.findViewById(R.id.webView);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}

		ResourceElement report = getItem(position);

		viewHolder.description.setText(report.description);
		final String reportPath = report.webPath;
		final String sno = report.sno;
		final String size = report.size;
		
		// Local file name is the last path segment of the URL
		StringBuilder fileb = new StringBuilder(reportPath.replaceFirst(
				".*/([^/?]+).*", "$1"));
		// For "docs/a/manual.pdf?v=2" the pattern keeps "manual.pdf". With no slash the pattern
		// does not match and the whole path is kept.
		final String localFile = fileb.toString();
		final File localFilePath = new File(getDataFolder(getContext()),
				localFile);
		// The preview reloads on every bind, including for recycled rows.
		startWebView(report.webPath, viewHolder.webView);
		viewHolder.view_pdf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (localFilePath.exists()) {
					
					   // Installs a VM policy with no checks, and on Android N and later
					   // reflectively disables the file-URI check, so that passing `Uri.fromFile`
					   // in the intent below does not throw. A reflection failure is only printed.
					   StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); 
					   StrictMode.setVmPolicy(builder.build());
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					      try {
					         Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
					         m.invoke(null);
					      } catch (Exception e) {
					         e.printStackTrace();
					      }
					   }						
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// The type comes from the file extension and is null when the extension is
						// unknown.
						intent.setDataAndType(Uri.fromFile(localFilePath), getMimeType(localFilePath.getName()));
						getContext().startActivity(intent);
					} catch (Exception ex) {
						// When no installed app can handle the intent, the exception message is
						// shown in a toast instead.
						Toast.makeText(getContext(),
								"Could not open file " + ex.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				} else

					new DownloadFileTask(reportPath, sno, size).execute();
			}
		});
		return convertView;
	}

	/**
	 * Returns null when there is no extension or it maps to no known type.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		return type;
	}

	public List<ResourceElement> getMessageList() {
		return messages;
	}

	private static class ViewHolder {
		TextView sno, description;
		Button view_pdf;
		WebView webView;
		ImageView play;
	}

	/**
	 * Uses the shared folder on mounted external storage, creating it if needed, and falls back to
	 * the app's pictures directory if that is still not a directory.
	 */
	public File getDataFolder(Context context) {
		File dataDir = null;
		try {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// We use the external storage directory if available.
				dataDir = new File(Environment
						.getExternalStorageDirectory(),
						Props.IMAGE_DIRECTORY_NAME);
				if (!dataDir.isDirectory())
					dataDir.mkdirs();
			}
			// When storage is not mounted, `dataDir` is still null here, so this check throws and
			// the catch block supplies a subfolder of the app's pictures directory.
			if (!dataDir.isDirectory())
				dataDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		} catch (Exception e) {
			if (dataDir == null) {
				dataDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
						Props.IMAGE_DIRECTORY_NAME);
				if (!dataDir.isDirectory())
					dataDir.mkdirs();
			}
		}

		return dataDir;
	}

	/**
	 * Returns "true" on success. Otherwise it returns a message: the storage shortfall, the
	 * server's reason phrase, the exception message, or the initial "false" for an empty body.
	 */
	private class DownloadFileTask extends AsyncTask<String, String, String> {

		private String sno;
		private String webpath;
		private String size;
		String response = "false";
		String filename;
		private ProgressDialog vDialog;
		String filepath;
		public DownloadFileTask(String wpath, String ser_no, String file_size) {
			sno = ser_no;
			webpath = wpath;
			size = file_size;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			vDialog = new ProgressDialog(getContext());
		}

		@Override
		protected String doInBackground(String... args) {

			// Same pattern as `getView`, so the saved name matches the file that the view button
			// checks for.
			StringBuilder fileb = new StringBuilder(webpath.replaceFirst(
					".*/([^/?]+).*", "$1"));
			filename = fileb.toString();
			// Makes `onProgressUpdate` show the download dialog on the UI thread.
			publishProgress("");
			InputStream inputStream = null;
			FileOutputStream outputStream = null;

			try {
				URL filURL = new URL(webpath);

				byte[] buffer = new byte[1024];
				int dataSize;
				HttpURLConnection connection = (HttpURLConnection) filURL
						.openConnection();
				int resCode = connection.getResponseCode();

				// Only 200 and 202 proceed. Any other status returns the server's reason phrase.
				if (resCode == HttpURLConnection.HTTP_ACCEPTED
						|| resCode == HttpURLConnection.HTTP_OK) {
					// For a 30 MB file with 10 MB free, the message is "Free 20.00 MB space." An
					// unknown length is -1, so the check passes.
					long fileSize = connection.getContentLength();
					File appdataDir = getDataFolder(getContext());
					long freespace = appdataDir.getFreeSpace();

					if (fileSize > freespace) {
						response = "Insufficient Storage."
								+ "Free "
								+ String.format("%.2f",
										((fileSize - freespace) / (1024 * 1024.0)))
								+ " MB space.";
						return response;
					}

					inputStream = new BufferedInputStream(connection.getInputStream(),
							10240);
					File file = new File(appdataDir, filename);
					// Does nothing if the file exists. `FileOutputStream` then truncates it, so an
					// old copy is overwritten.
					file.createNewFile();
					filepath = file.getAbsolutePath();
					outputStream = new FileOutputStream(file);

					while ((dataSize = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, dataSize);
						// Set only after a chunk is written, so an empty body leaves "false" and
						// the finally block deletes the file.
						response = "true";
					}
					outputStream.close();

				} else {
					response = connection.getResponseMessage();
				}
			} catch (Exception ex) {
				response = ex.getMessage();
				ex.printStackTrace();
			} finally {
				try {
					if (outputStream != null)
						outputStream.close();
					if (inputStream != null)
						inputStream.close();
				} catch (Exception inner) {
					// do nothing
				}
				// An empty or broken download is removed, so the next tap downloads it again.
				if (!"true".equals(response) && filepath != null)
					new File(filepath).delete();
			}

			return response;
		}

		@Override
		protected void onProgressUpdate(String... dprogress) {

			super.onProgressUpdate();

			// Non-cancelable, so it stays up until `onPostExecute` dismisses it.
			vDialog = new ProgressDialog(getContext());
			vDialog.setMessage("Downloading " + filename + "..");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();

		}

		@Override
		protected void onPostExecute(String isdownloaded) {
			
			if (vDialog != null && vDialog.isShowing())
				vDialog.dismiss();
			// The acknowledgement is sent after the open attempt whether or not opening threw.
			// From Honeycomb on, it runs on the thread pool so it does not wait behind other
			// tasks.
			if ("true".equals(isdownloaded)) {
				try
				{
					File localpath = new File(getDataFolder(getContext()), filename);
					if(localpath.exists()){
												
						   // Same reflective step as the view button, so that the file URI passed
						   // below does not throw.
						   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						      try {
						         Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
						         m.invoke(null);
						      } catch (Exception e) {
						         e.printStackTrace();
						      }
						   }						
					    
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(localpath), getMimeType(localpath.getName()));
						getContext().startActivity(intent);
					}
				}
				catch(Exception e){
					Toast.makeText(getContext(),
							"Could not open file " + e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
											
				// execute acknowledge
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							new SendDownloadAck(sno,size,webpath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							new SendDownloadAck(sno,size,webpath).execute();
					
					
			} else
				Toast.makeText(getContext(), "Download Failed.",
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the service or the
	 * network list is missing.
	 */
	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}




	/**
	 * Reads the user and device identity on the UI thread, sends the acknowledgement in the
	 * background, and passes the reply to an empty `onPostExecute`.
	 */
	private class SendDownloadAck extends AsyncTask<String, String, String> {

		private String sno;
		private String size;
		private String link;
		private String userId;
		private String deviceId;

		public SendDownloadAck(String sid, String f_size, String f_link) {
			sno = sid;
			size = f_size;
			link = f_link;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// When no mobile number is stored, the ID comes from `DeviceID.getID`; otherwise the
			// stored device ID is used.
			userId = userPrefer.getString(Props.MOBILENO, "");			
			if (userId.equals("")) {
				
				deviceId = DeviceID.getID(getContext());

			} else {
				
				deviceId = userPrefer.getString(Props.DEVICEID, "");

			}
		}

		@Override
		protected String doInBackground(String... args) {

			publishProgress("Please Wait...");
			String resultJson = UserFunctions.ackDownload(sno, size, link, userId, deviceId);
			return resultJson;
		}

		@Override
		protected void onProgressUpdate(String... text) {

			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(String result) {

		}

	}

}
