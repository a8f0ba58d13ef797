/*
 * Exercises Utils' static helpers under Robolectric against a simulated app, with a JDK HTTP or
 * HTTPS server on a loopback port standing in for remote hosts. serve starts that server, keeps it
 * in the shared server field and returns its URL; stopServer shuts it down after each test.
 * Because the field holds only the latest server, a test that serves twice must stop the first one
 * itself. Robolectric shadows are used to set connectivity, to fetch the dialogs Utils showed and
 * to run queued main-looper work before results are checked.
 */
package com.belsanex.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsanex.android.R;
import com.belsanex.android.dataBase.SqlHelper;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer() {
		// The null check covers tests that never call serve; stop(0) closes at once without
		// waiting for open exchanges.
		if (server != null)
			server.stop(0);
	}

	/** Serves body with status at /file, over HTTPS with the test's own localhost key when https is set. */
	private String serve(boolean https, int status, byte[] body) throws Exception {
		// Port 0 makes the OS pick a free port, which is read back when the URL is built.
		InetSocketAddress loopback = new InetSocketAddress("localhost", 0);
		if (https) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same store feeds the trust managers, so clients using this context trust exactly
			// the test server's own certificate.
			tmf.init(keys);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// This replaces the JVM-wide default for every HttpsURLConnection, so Utils' HTTPS
			// calls accept the test server without changes, and it stays set after the test.
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			HttpsServer httpsServer = HttpsServer.create(loopback, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = httpsServer;
		} else {
			server = HttpServer.create(loopback, 0);
		}
		server.createContext("/file", exchange -> {
			// With the JDK server a length of 0 means a chunked reply, so the empty 404 body is
			// sent as an empty chunked stream.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return (https ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/file";
	}

	@Test
	public void isInternetConnected_followsActiveNetwork() {
		// Robolectric's default active network counts as connected.
		assertTrue(Utils.isInternetConnected(context));

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network that is present but DISCONNECTED must also read as offline, so presence alone
		// is not enough.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Utils.isInternetConnected(context));

		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Utils.isInternetConnected(context));
	}

	@Test
	public void getModelName_dropsSpacesAndPunctuation() {
		// Spaces, parentheses, dash, underscore and dot are removed and "+" becomes "PLUS", so
		// "Galaxy S10+ (Pro)-X_1.5" gives "GalaxyS10PLUSProX15".
		assertEquals("GalaxyS10PLUSProX15", Utils.getModelName("Galaxy S10+ (Pro)-X_1.5"));
	}

	@Test
	public void getBitmap_decodesServedImage_nullWhenNothingAnswers() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7 by 5 PNG is encoded with desktop ImageIO and served over plain HTTP, so the decoded
		// bitmap's size proves the bytes were read whole.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		Bitmap bitmap = Utils.getBitmap(serve(false, 200, png.toByteArray()));
		assertEquals(7, bitmap.getWidth());
		assertEquals(5, bitmap.getHeight());

		int closedPort;
		// The socket is closed before use, so nothing listens on that port; the refused connection
		// must give null rather than an exception.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertNull(Utils.getBitmap("http://localhost:" + closedPort + "/file"));
	}

	@Test
	public void getFCMTokenFromDB_returnsStoredToken() {
		SqlHelper db = new SqlHelper(context);
		db.insertDataInFCMTable("INSERT INTO Fcm(FcmToken) Values (?)", "stored-token");
		// Closing the helper before Utils opens the database ensures the insert is complete when
		// the token is read.
		db.close();

		assertEquals("stored-token", Utils.getFCMTokenFromDB(context));
	}

	@Test
	public void getFCMTokenFromDB_withNoneStored_asksFirebaseAndStoresItsToken() {
		// With an empty table the first call returns "" at once.
		assertEquals("", Utils.getFCMTokenFromDB(context));

		// The token is expected to be saved by a listener that runs only once queued main-looper
		// work is executed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Utils.getFCMTokenFromDB(context).isEmpty());
	}

	@Test
	public void getImagePath_givesFileProviderUri() {
		// The file lies in the app's files directory, which the content URI is expected to expose.
		Uri uri = Utils.getImagePath(context, new File(context.getFilesDir(), "image.png"));

		assertEquals("content", uri.getScheme());
		assertEquals("com.belsanex.android.provider", uri.getAuthority());
	}

	@Test
	public void httpGet_joinsLines_emptyOnError() throws Exception {
		// Lines are joined with no separator and the final newline is dropped, so "first
		// line\nsecond line\n" becomes "first linesecond line".
		assertEquals("first linesecond line", Utils.httpGet(serve(true, 200, "first line\nsecond line\n".getBytes())));
		// serve overwrites the field, so the first server is stopped here or it would outlive the
		// test.
		server.stop(0);

		// A 404 status must give "" even though the connection succeeded.
		assertEquals("", Utils.httpGet(serve(true, 404, new byte[0])));
	}

	@Test
	public void showAlert_showsMessageAndButtons() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> clicks = new ArrayList<>();
		// The same listener is used for both buttons and records which one fired, so the list
		// shows exactly which buttons were clicked.
		DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);

		Utils.showAlert(activity, 0, android.R.string.dialog_alert_title, "Update?", false,
				android.R.string.ok, listener, android.R.string.cancel, listener);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Update?", shadowOf(alert).getMessage().toString());
		assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click is delivered only after the main looper runs, and only the positive button may
		// be recorded.
		assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);

		Utils.showAlert(activity, 0, android.R.string.dialog_alert_title, "Update?", false,
				android.R.string.ok, listener, -1, listener);
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void downloadApkFromServer_savesServedFile_nullOnMalformedAddressOrCutDownload() throws Exception {
		// The bytes are not a real APK; only an exact copy on disk is checked.
		byte[] apk = "PK apk bytes".getBytes();
		String url = serve(true, 200, apk);
		String path = Utils.downloadApkFromServer(url);
		// The file is expected at gamecentre_app_data/latest.apk under external storage.
		File expected = new File(new File(Environment.getExternalStorageDirectory(), "gamecentre_app_data"), "latest.apk");
		assertEquals(expected.getPath(), path);
		assertArrayEquals(apk, Files.readAllBytes(expected.toPath()));

		assertNull(Utils.downloadApkFromServer("not an address"));

		// /cut is added to the server still running from the first download; it starts a chunked
		// reply of unknown length and then aborts, so the client gets a truncated body and must
		// return null.
		server.createContext("/cut", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(apk);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		assertNull(Utils.downloadApkFromServer(url.replace("/file", "/cut")));
	}

	@Test
	public void showExitDialog_holdsAdViewAgainInNextDialog_buttonsDismissAndCallListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdView adView = new AdView(activity);
		List<View> positive = new ArrayList<>();
		List<View> negative = new ArrayList<>();

		Utils.showExitDialog(activity, true, android.R.string.dialog_alert_title, "Exit?",
				android.R.string.ok, android.R.string.cancel, positive::add, negative::add, adView);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup ads = dialog.findViewById(R.id.adViewLayout);
		assertEquals(adView, ads.getChildAt(0));
		assertEquals("Exit?", ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
		assertEquals(activity.getString(android.R.string.dialog_alert_title),
				((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
		dialog.findViewById(R.id.button_dialog_positive).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, positive.size());

		// Title and positive text ids of -1 and a null message are expected to hide the title bar,
		// the message and the positive button.
		Utils.showExitDialog(activity, true, -1, null, -1, android.R.string.cancel, positive::add, negative::add, adView);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(adView, ((ViewGroup) dialog.findViewById(R.id.adViewLayout)).getChildAt(0));
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_title_layout).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.tv_dialog_message).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.button_dialog_positive).getVisibility());
		dialog.findViewById(R.id.button_dialog_negative).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, negative.size());
	}

	@Test
	public void showExitDialogWithoutAds_leavesAdLayoutEmpty() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<View> positive = new ArrayList<>();

		// A negative text id of -1 with a null listener is expected to hide that button, and no ad
		// is placed in the layout.
		Utils.showExitDialogWithoutAds(activity, true, android.R.string.dialog_alert_title, "Exit?",
				android.R.string.ok, -1, positive::add, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.adViewLayout)).getChildCount());
		assertEquals(View.GONE, dialog.findViewById(R.id.button_dialog_negative).getVisibility());
		dialog.findViewById(R.id.button_dialog_positive).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, positive.size());
	}
}
