/*
 * Static helpers shared across the app: a connectivity check, cleanup of model-name strings,
 * blocking HTTP fetches of an image, a text body and an APK file, an FCM token lookup backed by
 * the local Fcm table, a file Uri that suits the API level, and builders for an alert and a custom
 * exit dialog. The class keeps no state between calls. Each method opens and releases its own
 * connection, cursor or database handle. Network methods block the calling thread and report
 * failure by logging and returning null or an empty string instead of throwing. The token lookup
 * reads SqlHelper first and asks Firebase only when the table is empty, storing the answer
 * asynchronously.
 */
package com.belsanex.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belsanex.android.R;
import com.belsanex.android.dataBase.SqlHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Utils {
	/**
	 * Method to make sure that Internet connection is available
	 *
	 *
	 * @param context -
	 *            activity context
	 *
	 *
	 *
	 */
	public static boolean isInternetConnected(Context context) {

		// getSystemService can return null for this service, so the manager is checked before use;
		// any null along the way yields false.
		ConnectivityManager conMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null)
		{
			// Only the default active network is consulted; one that is still connecting counts as
			// not connected.
			NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
			if ((networkInfo != null) && (networkInfo.isConnected())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Method to clean model name
	 *
	 *
	 * @param modelNme -
	 *            model name
	 *
	 *
	 *
	 */
	public static String getModelName(String modelNme) {

			// Each replace drops every occurrence of one character, while letters, digits and
			// unlisted characters such as '=' pass through; e.g. "Galaxy S9+ (Pro)" becomes
			// "GalaxyS9PLUSPro". A null argument throws NullPointerException here.
			modelNme =modelNme.replace(" ", "");
			modelNme =modelNme.replace("!", "");
			modelNme =modelNme.replace("@", "");
			modelNme =modelNme.replace("#", "");
			modelNme =modelNme.replace("$", "");
			modelNme =modelNme.replace("%", "");
			modelNme =modelNme.replace("^", "");
			modelNme =modelNme.replace("&", "");
			modelNme =modelNme.replace("*", "");
			modelNme =modelNme.replace("(", "");
			modelNme =modelNme.replace(")", "");
			modelNme =modelNme.replace("-", "");
			modelNme =modelNme.replace("_", "");
			// Plus is spelled out rather than removed, which keeps "X" and "X+" distinct as "X"
			// and "XPLUS".
			modelNme =modelNme.replace("+", "PLUS");
			modelNme =modelNme.replace("{", "");
			modelNme =modelNme.replace("}", "");
			modelNme =modelNme.replace("|", "");
			modelNme =modelNme.replace("\\", "");
			modelNme =modelNme.replace(";", "");
			modelNme =modelNme.replace(":", "");
			modelNme =modelNme.replace(".", "");
			modelNme =modelNme.replace(",", "");
			modelNme =modelNme.replace("'", "");
			modelNme =modelNme.replace("\"", "");
			modelNme =modelNme.replace("<", "");
			modelNme =modelNme.replace(">", "");
			modelNme =modelNme.replace("?", "");
			modelNme =modelNme.replace("/", "");
			modelNme =modelNme.replace("]", "");
			modelNme =modelNme.replace("[", "");

			return modelNme;
	}

	/**
	 * Downloads and decodes an image, opening a fresh connection on each attempt; only a thrown
	 * exception uses up an attempt.
	 */
	public static Bitmap getBitmap(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		int tryCount = 0;

		// up to six attempts; null when all of them fail
		while(tryCount <6){
			// Reset on every pass so an attempt never returns a bitmap left over from an earlier
			// one.
			Bitmap bitmap = null;
			try {
				URL uri = new URL(url);
				connection = (HttpURLConnection) uri.openConnection();

				connection.setDoInput(true);
				connection.connect();

				in = connection.getInputStream();

				// decodeStream returns null for data it cannot decode instead of throwing, so that
				// null is returned at once and not retried.
				bitmap = BitmapFactory.decodeStream(in);

				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				// Six consecutive exceptions end the loop; e.g. a malformed URL fails six times
				// and the method returns null.
				tryCount++;

				if (connection != null) {
					connection.disconnect();
				}

				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
						LogMgr.E("-->getBitmap-->"+e1.getMessage());
					}
				}
				continue;
			}

			// Reached only after a pass without exceptions; the connection is already
			// disconnected, and the stream is closed last.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					LogMgr.E("-->getBitmap-->"+e1.getMessage());
				}
			}
			return bitmap;
		}

		return null;

	}

	/**
	 * Returns the stored token, or "" when the table is empty or the query fails. The Firebase
	 * request started in the empty case completes later and cannot change this call's result, so
	 * the token only shows up on a later call.
	 */
	public static String getFCMTokenFromDB(final Context context){
		Cursor cursor=null;
		String fcmToken = "";
		SqlHelper db=null;

		try{
			db = new SqlHelper(context);
			cursor = db.SqlQueryEx("select * from Fcm");

			// Only the first row is read, even if several tokens have been inserted.
			if(cursor != null && cursor.getCount() > 0 ){
				if(cursor.moveToFirst())
					fcmToken = cursor.getString(cursor.getColumnIndex("FcmToken"));
			}else{
				try{
					LogMgr.i("Utils-->getFCMTokenFromDB-->:FCM token is not available");
					FirebaseInstanceId.getInstance().getInstanceId()
							.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
								@Override
								public void onComplete(Task<InstanceIdResult> task) {
									// A failed task stores nothing, so a later call finds the
									// table still empty and asks again.
									if (!task.isSuccessful()) {
										return;
									}

									LogMgr.i("Utils-->getFCMTokenFromDB-->:FCM token received.");
									// Get new Instance ID token
									String token = task.getResult().getToken();

									// The callback opens its own SqlHelper because the outer one
									// may already be closed by the finally block when the callback
									// runs.
									SqlHelper db = new SqlHelper(context);
									// Each successful callback adds a new row rather than
									// replacing the old one.
									db.insertDataInFCMTable("INSERT INTO Fcm(FcmToken) Values (?)", token);
									db.close();
								}
							});

				}catch (Exception e){
					LogMgr.E("Utils-->getFCMTokenFromDB-->Exception-->: "+e.getMessage());
				}
			}
		}catch (Exception e){
			LogMgr.E("Utils-->getFCMTokenFromDB-->Exception-->: "+e.getMessage());
		}finally{
			if(cursor!=null)
				cursor.close();

			if(db!=null)
				db.close();
		}

		return fcmToken;
	}

	public static Uri getImagePath(final Context context, File file) {
		Uri imageUri;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			imageUri = FileProvider.getUriForFile(context,
					context.getApplicationContext().getPackageName()
							+ context.getString(R.string.provider_name),file);
		} else {
			imageUri = Uri.fromFile(file);
		}

		return imageUri;
	}

	/**
	 * Blocking GET that returns the body as one string, or "" on any failure; errors are logged
	 * and never thrown.
	 */
	public static String httpGet(String uri) {
		LogMgr.i("NetworkConnection-->httpGet-->uri->"+uri);
		String response = "";
		HttpsURLConnection httpsUrlConnection = null;
		InputStream is = null;

		try {
			URL url = new URL(uri);

			// The cast needs an https URL: an http URL yields a plain HttpURLConnection, the cast
			// throws, and the catch leaves response as "".
			httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			// Connect and read timeouts are 120000 ms (two minutes) each; the read timeout applies
			// to each read, not to the whole body.
			httpsUrlConnection.setConnectTimeout(120000);
			httpsUrlConnection.setReadTimeout(120000);

			is = new BufferedInputStream(httpsUrlConnection.getInputStream());
			// readStream joins lines without separators, so a body of "a\nb" comes back as "ab".
			response = readStream(is);

			LogMgr.i("NetworkConnection-->httpGet-->response-->"+response);
			httpsUrlConnection.disconnect();
			try {
				is.close();
			} catch (IOException e1) {
				LogMgr.E("NetworkConnection-->httpGet-->IOException-->"+e1.getMessage());
			}
		} catch (Exception e) {
			LogMgr.E("NetworkConnection-->httpGet: " + e.getMessage());

			if(httpsUrlConnection!=null)
				httpsUrlConnection.disconnect();

			if(is!=null){
				try {
					is.close();
				} catch (IOException e1) {
					LogMgr.E("NetworkConnection-->httpGet-->"+e1.getMessage());
				}
			}
		}

		return response;
	}

	/**
	 * Reads the stream line by line until readLine returns null. On a read error, text gathered so
	 * far is discarded and "" is returned. The reader is not closed here; the caller closes the
	 * underlying stream.
	 */
	private static String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		String line ;

		try {
			br = new BufferedReader(new InputStreamReader(is));
			line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
		} catch (Exception ex) {
			LogMgr.E("UploadDataService-->readStream "+ ex.getMessage());
			sb.setLength(0);
		}

		return sb.toString();
	}

	/**
	 * title, icon and the button labels are resource ids; passing -1 as negativeButtonTitle leaves
	 * out the negative button.
	 */
	public static void showAlert(Context context, int icon, int title, String msg,  boolean cancelble, int psbtn, DialogInterface.OnClickListener psonhdl, int negativeButtonTitle, DialogInterface.OnClickListener negativeButtonEvent) {
		AlertDialog.Builder alrtbld = new AlertDialog.Builder(context);
		alrtbld.setTitle(title);
		alrtbld.setIcon(icon);
		alrtbld.setMessage(msg);
		alrtbld.setCancelable(cancelble);
		alrtbld.setPositiveButton(psbtn, psonhdl);
		if(negativeButtonTitle != -1)
			alrtbld.setNegativeButton(negativeButtonTitle, negativeButtonEvent);
		AlertDialog alertDialog = alrtbld.create();
		// show can throw, for example when the context is an activity that has already finished;
		// the exception is swallowed and the caller carries on without a dialog.
		try {
			alertDialog.show();
		}catch (Exception e){

		}
	}

	/**
	 * Saves the file as latest.apk under gamecentre_app_data on external storage, overwriting any
	 * earlier download, and returns that path, or null if any step throws.
	 */
	public static String downloadApkFromServer(String apkUrl){
		String apkPath = null;

		try
        {
            URL url = new URL(apkUrl);

			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			httpsUrlConnection.connect();
            httpsUrlConnection.getContentLength();

            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            File gameCenterRootFolder = new File(Environment.getExternalStorageDirectory(), "gamecentre_app_data");

			// mkdir creates only the last folder and its result is ignored; if it fails, opening
			// the output throws FileNotFoundException and the method returns null.
			if(!gameCenterRootFolder.exists())
            	gameCenterRootFolder.mkdir();

			String downloadPath = new File(gameCenterRootFolder.getPath(), "latest.apk").getPath();

            OutputStream output = new FileOutputStream(downloadPath);

            // Copies in 1 KB chunks. read returns -1 only at the end of the stream and may fill
            // fewer than 1024 bytes on any pass, so only count bytes are written.
            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // Set only after the copy finishes and both streams close, so an interrupted download
            // returns null even though a partial file may remain on disk.
            apkPath = downloadPath;
        }
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        return apkPath;
	}

	/**
	 * Shows exit_layout filling the screen width. title, psbtn and negtvBtn take -1 to hide that
	 * part, and a null msg hides the message. Both buttons dismiss the dialog before calling their
	 * listener, which may be null.
	 */
	public static void showExitDialog(Context context, boolean isCancelable, final int title, String msg,
									  int psbtn, int negtvBtn, final View.OnClickListener mDialogPositiveClickListener,
									  final View.OnClickListener mDialogNegativeClickListener, AdView adView){
		final Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.exit_layout);

		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		dialog.setCancelable(isCancelable);

		LinearLayout mAdMobLinearLayout = dialog.findViewById(R.id.adViewLayout);
		// A View can have only one parent, so the AdView is detached from wherever it was shown
		// before; without this, addView would throw IllegalStateException.
		mAdMobLinearLayout.removeAllViews();
		if (adView.getParent() != null)
			((ViewGroup) adView.getParent()).removeView(adView);
		mAdMobLinearLayout.addView(adView);

		Button bt_positive = dialog.findViewById(R.id.button_dialog_positive);

		TextView titleTtv = dialog.findViewById(R.id.tv_dialog_title);
		RelativeLayout titleRL = dialog.findViewById(R.id.dialog_title_layout);

		if (title != -1)
		{
			titleTtv.setText(title);
		}
		else
		{
			// Hiding only the text would leave the empty title container in the layout, so both
			// are hidden.
			titleTtv.setVisibility(View.GONE);
			titleRL.setVisibility(View.GONE);
		}

		TextView messageMtv = dialog.findViewById(R.id.tv_dialog_message);
		if (msg != null)
		{
			messageMtv.setText(msg);
		}
		else
		{
			messageMtv.setVisibility(View.GONE);
		}

		// Positive button
		if (psbtn != -1)
		{
			// A button is set visible only here, so a -1 label leaves it in whatever state
			// exit_layout declares.
			bt_positive.setVisibility(View.VISIBLE);
			bt_positive.setText(psbtn);
			bt_positive.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LogMgr.i("Utility-->showDisclaimerDialog-->positivtClick");
					// Dismissing before the callback means a listener that finishes the activity
					// or opens another dialog does not find this one still showing.
					dialog.dismiss();
					if (mDialogPositiveClickListener != null)
					{
						mDialogPositiveClickListener.onClick(v);
					}
				}
			});
		}

		// Negative button
		if (negtvBtn != -1)
		{
			Button bt_Negative = dialog.findViewById(R.id.button_dialog_negative);

			bt_Negative.setVisibility(View.VISIBLE);
			bt_Negative.setText(negtvBtn);
			bt_Negative.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					if (mDialogNegativeClickListener != null)
					{
						mDialogNegativeClickListener.onClick(v);
					}
				}
			});
		}

		dialog.show();

	}

	/**
	 * Same flow as showExitDialog without the ad step; the adViewLayout container in exit_layout
	 * is left as the layout declares it.
	 */
	public static void showExitDialogWithoutAds(Context context, boolean isCancelable, final int title, String msg,
									  int psbtn, int negtvBtn, final View.OnClickListener mDialogPositiveClickListener,
									  final View.OnClickListener mDialogNegativeClickListener){
		final Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.exit_layout);

		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		dialog.setCancelable(isCancelable);

		Button bt_positive = dialog.findViewById(R.id.button_dialog_positive);

		TextView titleTtv = dialog.findViewById(R.id.tv_dialog_title);
		RelativeLayout titleRL = dialog.findViewById(R.id.dialog_title_layout);

		if (title != -1)
		{
			titleTtv.setText(title);
		}
		else
		{
			titleTtv.setVisibility(View.GONE);
			titleRL.setVisibility(View.GONE);
		}

		TextView messageMtv = dialog.findViewById(R.id.tv_dialog_message);
		if (msg != null)
		{
			messageMtv.setText(msg);
		}
		else
		{
			messageMtv.setVisibility(View.GONE);
		}

		// Positive button
		if (psbtn != -1)
		{
			bt_positive.setVisibility(View.VISIBLE);
			bt_positive.setText(psbtn);
			bt_positive.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LogMgr.i("Utility-->showDisclaimerDialog-->positivtClick");
					dialog.dismiss();
					if (mDialogPositiveClickListener != null)
					{
						mDialogPositiveClickListener.onClick(v);
					}
				}
			});
		}

		// Negative button
		if (negtvBtn != -1)
		{
			Button bt_Negative = dialog.findViewById(R.id.button_dialog_negative);

			bt_Negative.setVisibility(View.VISIBLE);
			bt_Negative.setText(negtvBtn);
			bt_Negative.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					if (mDialogNegativeClickListener != null)
					{
						mDialogNegativeClickListener.onClick(v);
					}
				}
			});
		}

		dialog.show();

	}
}
