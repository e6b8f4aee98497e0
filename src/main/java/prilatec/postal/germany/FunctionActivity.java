/*
 * Start screen that manages the connection to a Bluetooth scale, keeps the postal-rate database
 * and its version record in step with the server, and leads on to the rate calculator. onCreate
 * reads the shared "App_config" preferences, opens the database through CheckandStoreVersions and
 * starts a background version check. Worker threads (Bluetooth connect, version fetch, database
 * download) never touch the UI directly. They report through the single handler by message code or
 * posted runnable, so dialogs and button text change only on the UI thread. The back key and the
 * exit menu item go through showTips, which may show a donation or rating prompt before finishing.
 */
package prilatec.postal.germany;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.germany.Postal.PostalActivitys;
import prilatec.postal.germany.Postal.Postal_Constant;
import prilatec.postal.germany.Postal.Postal_SQLAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FunctionActivity extends Activity {

	private static final String TAG = "AutoUpdate";
	LinearLayout layout_note, lay_buyscale;
	ScrollView lay_scroll;
	Button btn_enter, btn_connect;
	RadioButton btnss;
	ProgressDialog pro_dia;
	CheckBox ck_nodisplay;
	MyAutoUpdate autoUpdate;

	/**
	 * Name of the preferences file that every method here reads and writes: address, name, run
	 * counter, version pair, database size and the prompt flags.
	 */
	static final String str_config = "App_config";
	String bt_name, bt_address;
	boolean flag_btconnect, exist_scale;

	ArrayAdapter<CharSequence> adapter;
	List<String> lstDevices = new ArrayList<String>();
	BluetoothAdapter btAdapt;
	/**
	 * Passed to UUID.fromString in ConnectBTThread as the service record the RFCOMM socket
	 * connects to.
	 */
	static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	View view = null;
	/**
	 * type_displayinfo records which prompt showTips inflated (1 donation, 2 rating) so the OK
	 * handler knows which event to fire; run_number is this launch's count.
	 */
	int type_displayinfo, run_number;

	/**
	 * Builds the screen, then runs CheckandStoreVersions(false) before any server check, so the
	 * stored version pair exists when checkDBVersion(1) compares against it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.function);
		layout_note = (LinearLayout) findViewById(R.id.layout_note);
		lay_buyscale = (LinearLayout) findViewById(R.id.lay_buyscale);
		ck_nodisplay = (CheckBox) findViewById(R.id.ck_nodisplay);

		flag_btconnect = false;
		btn_connect = (Button) findViewById(R.id.btn_connect);
		btn_connect.setOnClickListener(ConnectBT);

		btn_enter = (Button) findViewById(R.id.btn_enter);
		btn_enter.setOnClickListener(Enter_CalAPP);

		Animation mAnimation = new AlphaAnimation(1f, 0f);
		mAnimation.setDuration(500);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.REVERSE);
		btn_enter.startAnimation(mAnimation);

		TextView str_notebuy = (TextView) findViewById(R.id.str_notebuy);
		SpannableString sp = new SpannableString(getResources().getString(
				R.string.str_buyscale));
		// Spans are placed by offsets counted back from the end of the text, so the first link
		// covers characters length-68 up to length-53; with a 200-character string that is 132 to
		// 152. Changing the end of the string resource moves both links.
		sp.setSpan(new URLSpan(
				"http://www.postal-rates.example/android/index.php?go=android_order_form"),
				(sp.length() - 68), (sp.length() - 53),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.YELLOW), (sp.length() - 68),
				(sp.length() - 53), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		// Second link, characters length-21 up to length-12, coloured the same way so both links
		// stand out.
		sp.setSpan(
				new URLSpan(
						"http://shop.example/store"),
				(sp.length() - 21), (sp.length() - 12),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.YELLOW),
				(sp.length() - 21), (sp.length() - 12),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		str_notebuy.setText(sp);
		// Without LinkMovementMethod the URLSpans would render but taps would not open them.
		str_notebuy.setMovementMethod(LinkMovementMethod.getInstance());

		SharedPreferences config = getSharedPreferences(str_config,
				Context.MODE_PRIVATE);
		bt_address = config.getString("bt_address", "");
		bt_name = config.getString("bt_name", "");
		// Each launch adds one to the stored counter and commits it at once; showTips compares it
		// with 15, and Event_RateStart(2) puts it back to 0.
		run_number = config.getInt("Run_Number", 0) + 1;
		config.edit().putInt("Run_Number", run_number).commit();

		// With no saved scale the button leads to the device chooser; with one it offers to
		// connect to it by name, and the buy-a-scale panel is hidden.
		if (bt_address == "") {
			btn_connect.setText(getString(R.string.str_btnsearch));
		} else {
			btn_connect.setText(getString(R.string.str_btnconnect) + " "
					+ bt_name);
			lay_buyscale.setVisibility(View.GONE);
		}

		// Set by the Enter button when the "do not show again" box is ticked.
		boolean flag_displaynote = config.getBoolean("flag_note", false);
		if (flag_displaynote) {
			layout_note.setVisibility(View.GONE);
		}
		btAdapt = BluetoothAdapter.getDefaultAdapter();

		// Stored current version info
		CheckandStoreVersions(false);

		if (MyAutoUpdate.isNetworkAvailable(this)) {
			// Get current version of tariff from server
			checkDBVersion(1);
		}
	}

	// ***** copy database from APK, update database, and read version info

	Message handle_msg;
	/**
	 * Handler codes for version and download results, kept apart from 1 and 2, which the Bluetooth
	 * thread posts to the same handler.
	 */
	final int check_version = 12, erro_check_version = 11, down_version = 14,
			erro_down_version = 13;
	String newVersion_rate;

	/**
	 * Opens the database and fixes Postal_Constant.strDBVersion and strAPKVersion, then saves them
	 * as "apk,db" in preferences. With blnDownloaded false, as at start-up, the version read from
	 * the database is checked against the one held before opening. If the database is older, the
	 * database file and its "_" backup are both deleted and the earlier version is kept. After a
	 * download (true) the database's own version is taken as is. If opening fails, the activity
	 * shows a message and finishes.
	 */
	public void CheckandStoreVersions(boolean blnDownloaded) {
		Postal_SQLAccess sqlAccess = new Postal_SQLAccess(this);
		SqlHelp sqlHelp = new SqlHelp(this);
		// ****** Connect The Databases
		Postal_Constant.intDBFileSize = GetDBSizefromConfig();
		boolean resFlag = sqlHelp.OpenDatabase();
		Postal_Constant.intDBFileSize = GetDBSizefromConfig();

		// ****** Get Version Infomation
		String strRes;

		// Captured before GetDBVersion can overwrite the constant, so it can serve as the
		// reference for the age check below.
		String strOrigDBVersion = Postal_Constant.strDBVersion;
		if (resFlag) {
			strRes = sqlAccess.GetDBVersion();
			if (strRes != "") {
				//********* Get DB Version Info
				Postal_Constant.strDBVersion = strRes;
			}
			//********* Downloaded file from 3G/WLAN *********
			if (blnDownloaded) {
			} else {
				if (strRes != "") {
					// ********** Check the APK-DB version
					if (!CheckAPKDBVersions(strRes, strOrigDBVersion)) {
						// ******** Use the version of outside
						Postal_Constant.strDBVersion = strOrigDBVersion;
						Toast.makeText(this, "Kopierte neueren Portokosten!",
								Toast.LENGTH_LONG).show();
						// The backup path is the same folder with "_" before the file name, the
						// name downloadDBFile renames the old database to.
						String DBFilename = Postal_Constant.strDBFolder + "/"
								+ Postal_Constant.strDBFileName;
						String DBFilenameBackup = Postal_Constant.strDBFolder
								+ "/_" + Postal_Constant.strDBFileName;
						File fileDBSD = new File(DBFilename);
						File fileDBBU = new File(DBFilenameBackup);
						fileDBSD.delete();
						fileDBBU.delete();
					} else {
						Postal_Constant.strDBVersion = strRes;
					}
				}
			}
			// Read after the database work so the stored pair always holds the installed APK's
			// version string, prefixed with "V".
			strRes = GetAPKVersion();
			if (strRes != "") {
				Postal_Constant.strAPKVersion = strRes;
			}
			// Store then read: the pair now saved under "dbversion" is what checkDBVersion and
			// OpenDialog compare with the server.
			StoreVersionConfig();
			ReadVersionConfig();
		} else {
			// No usable database: the user is told to reinstall and the activity closes instead of
			// opening the calculator.
			Toast.makeText(
					this,
					"Keine gültige Datenbank gefunden. Bitte installieren der App wiederholen!!",
					Toast.LENGTH_LONG).show();
			finish();
		}

	}

	// *** Check the APK-DB version, true: use current version, false: use new
	// version
	public boolean CheckAPKDBVersions(String strDBVersion, String strAPKVersion) {
		// Both strings are expected as a month name and a year separated by a space. The month is
		// matched case-insensitively against R.array.ary_months to give 1..12, or 0 if nothing
		// matches. The year is compared as text, so equal-length digit years sort numerically.
		// Returns true when the first is the same or newer: equal years with months 5 and 3 give
		// true, with 3 and 5 false. A string without a space makes strDB[1] or strAPK[1] throw
		// ArrayIndexOutOfBoundsException.
		boolean blnResult = false;
		// *** Get the version infomation
		String[] strDB = strDBVersion.split(" ");
		String[] strAPK = strAPKVersion.split(" ");

		int iDB = 0;
		int iAPK = 0;
		// *** Get the month
		for (int i = 0; i < 12; i++) {
			// The string array is fetched from resources on every pass; only its first 12 entries
			// are read.
			String strRes = getResources().getStringArray(R.array.ary_months)[i];
			if (strDB[0].equalsIgnoreCase(strRes)) {
				iDB = i + 1;
				break;
			}
		}
		for (int i = 0; i < 12; i++) {
			String strRes = getResources().getStringArray(R.array.ary_months)[i];
			if (strAPK[0].equalsIgnoreCase(strRes)) {
				iAPK = i + 1;
				break;
			}
		}

		// *** Get the year
		int i = strDB[1].compareToIgnoreCase(strAPK[1]);
		// A later year decides at once; only equal years fall through to the month comparison.
		if (i > 0) {
			blnResult = true;
		} else if (i < 0) {
			blnResult = false;
		} else {
			// Equal months count as current, so a database with the same version is never treated
			// as older.
			if (iDB >= iAPK) {
				blnResult = true;
			} else {
				blnResult = false;
			}
		}
		return blnResult;
	}

	// *** Store Version Info
	public void StoreVersionConfig() {
		// Saves the pair as one comma-joined string; readers split it on "," and take index 0 as
		// APK and index 1 as tariff.
		SharedPreferences.Editor config = getSharedPreferences(str_config,
				Context.MODE_PRIVATE).edit();
		config.putString("dbversion", Postal_Constant.strAPKVersion + ","
				+ Postal_Constant.strDBVersion);
		config.commit();
	}

	// *** Read Version Info
	public String ReadVersionConfig() {
		// Falls back to the current constants when nothing has been stored yet, so a first run
		// compares against the in-memory versions.
		SharedPreferences config = getSharedPreferences(str_config,
				Context.MODE_PRIVATE);
		return config.getString("dbversion",
				Postal_Constant.strAPKVersion + ","
						+ Postal_Constant.strDBVersion);
	}

	// *** Read Database Size
	public int GetDBSizefromConfig() {
		// Returns 0 until doDownloadDBFile has stored the byte count of a downloaded database.
		SharedPreferences config = getSharedPreferences(str_config,
				Context.MODE_PRIVATE);
		return config.getInt("dbsize", 0);
	}

	/**
	 * Gives "V" plus the manifest version name, or an empty string if the package lookup fails.
	 */
	public String GetAPKVersion() {
		String strRes = "";
		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			strRes = "V" + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return strRes;
	}

	// ** 外部网络连接
	private boolean CheckNetWork() {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取网络状态用户
		TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 获取网络连接的信息
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// True only when an active network exists and the background-data setting allows use.
		return info != null && mConnectivity.getBackgroundDataSetting();
	}

	/**
	 * Returns the manifest version name without a prefix; a null or empty name and any lookup
	 * exception both end in an empty string.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	// ************* Menu ***************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_function, menu);
		return true;
	}

	/**
	 * Exit returns straight after showTips, so the super call is skipped for it; every other item,
	 * handled or not, ends in super.onMenuItemSelected.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.Fmenu_exit:
			showTips();
			return retVal;
		case R.id.Fmenu_Update:
			// Update postage rate database from the server
			UpdatePostageDB();
			break;
		case R.id.menu_btconfig:
			// Calibration and scale settings open only while Postal_Constant.flag_bluetooth is
			// set, which the handler sets after a successful connect.
			if (Postal_Constant.flag_bluetooth) {
				Intent intent = new Intent();
				intent.setClass(FunctionActivity.this, Scale_Config.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.str_mess_noscale),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_btcalibrate:
			if (Postal_Constant.flag_bluetooth) {
				Intent intent2 = new Intent();
				intent2.setClass(FunctionActivity.this, Activity_Calbrate.class);
				startActivity(intent2);
			} else {
				Toast.makeText(this, getString(R.string.str_mess_noscale),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_regist:
			Intent intent = new Intent();
			intent.setClass(FunctionActivity.this, RegistActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		retVal = super.onMenuItemSelected(featureId, item);
		return retVal;
	}

	/**
	 * Request 1111 is the device chooser started from ConnectBT or after a failed connect; result
	 * 2222 means a device was picked. The address and name are reread from preferences, and the
	 * button switches to its close state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1111 && resultCode == 2222) {

			SharedPreferences config = getSharedPreferences(str_config,
					Context.MODE_PRIVATE);
			bt_address = config.getString("bt_address", "");
			bt_name = config.getString("bt_name", "");

			btn_connect.setText(getString(R.string.str_btnclose) + " "
					+ bt_name);
			flag_btconnect = true;

		}
	}

	/**
	 * Stops the blinking, saves the "don't show note" choice, and opens the calculator with the
	 * scale address as the "Devices" extra. A stored flag_updatedb of -1 marks a download that did
	 * not finish (HttpDownloader sets it before writing and resets it only on success). In that
	 * case the database file is deleted before the calculator starts.
	 */
	private View.OnClickListener Enter_CalAPP = new View.OnClickListener() {
		public void onClick(View v) {
			v.clearAnimation();
			if (ck_nodisplay.isChecked()) {
				SharedPreferences.Editor config = getSharedPreferences(str_config,
						Context.MODE_PRIVATE).edit();
				config.putBoolean("flag_note", true);
				config.commit();
			}

			// *** Update the tariff database if error occur during update
			// ***** if flag = -1: Remove the app-database and using new database

			int FlagReplace = getSharedPreferences(str_config, Context.MODE_PRIVATE)
					.getInt("flag_updatedb", 0);
			if (FlagReplace == -1) {
				// *** Remove the current database
				String databaseFilename = Postal_Constant.strDBFolder + "/"
						+ Postal_Constant.strDBFileName;
				File dbfile = new File(databaseFilename);
				if (dbfile.exists()) {
					dbfile.delete();
				}
			}
			Toast.makeText(FunctionActivity.this,
					"Postgebühren Stand " + Postal_Constant.strDBVersion,
					Toast.LENGTH_LONG).show();
			Intent intent2 = new Intent();
			intent2.setClass(FunctionActivity.this, PostalActivitys.class);
			intent2.putExtra("Devices", bt_address);
			startActivity(intent2);
		}
	};

	// = *** Button click event
	private View.OnClickListener ConnectBT = new View.OnClickListener() {
		// Toggles the link. When connected it closes the shared socket and clears both connection
		// flags. When not connected it either starts the chooser with request 1111 or connects on
		// a worker thread behind a progress dialog. The blocking connect must stay off the UI
		// thread.
		public void onClick(View v) {
			if (flag_btconnect) {
				try {
					btSocket.close();
					btn_connect.setText(getString(R.string.str_btnconnect)
							+ " " + bt_name);
					flag_btconnect = false;
					Postal_Constant.flag_bluetooth = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (bt_address == "") {
					Intent intent = new Intent();
					intent.setClass(FunctionActivity.this, SecondActivity.class);
					startActivityForResult(intent, 1111);
				} else {
					pro_dia = new ProgressDialog(FunctionActivity.this);
					pro_dia.setTitle(getText(R.string.pro_connect_title));
					pro_dia.setMessage(getText(R.string.pro_connect_content));
					pro_dia.show();
					new ConnectBTThread().start();

				}
			}
		}
	};

	/**
	 * Static, so the open socket outlives this activity instance; ConnectBT and onDestroy close it
	 * through this field.
	 */
	public static BluetoothSocket btSocket;

	// = *** Connect to bluetooth scale
	class ConnectBTThread extends Thread {
		/**
		 * createRfcommSocketToServiceRecord and connect block until the link is made or fails. The
		 * result goes back as message 1 or 2 so the dialog and button change only on the UI
		 * thread. On failure the half-open socket is closed before reporting.
		 */
		public void run() {
			try {
				UUID uuid = UUID.fromString(SPP_UUID);
				BluetoothDevice btDev = btAdapt.getRemoteDevice(bt_address);
				btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
				btSocket.connect();
				handle_msg = handler.obtainMessage();
				handle_msg.what = 1;
				handler.sendMessage(handle_msg);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (btSocket != null)
						btSocket.close();
				} catch (Exception closeFailed) {
					closeFailed.printStackTrace();
				}
				handle_msg = handler.obtainMessage();
				handle_msg.what = 2;
				handler.sendMessage(handle_msg);
			}
		}
	}

	// = *** Bluetooth connect handler
	Handler handler = new Handler() {
		// Runs on the thread that created the handler, the UI thread, and is the single place
		// where worker results reach the screen. Codes 1 and 2 come from ConnectBTThread,
		// check_version from HttpDownloader in text mode, and down_version from either download
		// path. erro_down_version comes from downloadDBFile.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 连接成功
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				Toast.makeText(FunctionActivity.this,
						getString(R.string.success_connectbt), Toast.LENGTH_LONG)
						.show();
				btn_connect.setText(getString(R.string.str_btnclose) + " "
						+ bt_name);
				flag_btconnect = true;
				Postal_Constant.flag_bluetooth = true;
				break;
			case 2:// 连接失败
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				Toast.makeText(FunctionActivity.this,
						getString(R.string.str_connectfailed),
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(FunctionActivity.this, SecondActivity.class);
				// A failed connect goes straight back to the chooser, so the user can pick another
				// scale; the answer arrives in onActivityResult.
				startActivityForResult(intent, 1111);
				break;

			case check_version:// 取在线版本
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				Bundle data = msg.getData();
				String url_data = data.getString("urldata");
				OpenDialog(url_data, 1);
				break;

			case down_version:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				Toast.makeText(FunctionActivity.this,
						getString(R.string.str_updateDB_1), Toast.LENGTH_LONG)
						.show();
				// Reopens the new file with blnDownloaded true, so its own version is taken
				// without the age check and written into the stored pair.
				CheckandStoreVersions(true);
				break;

			case erro_down_version:// download failed: the backup becomes the database again
				pro_dia.dismiss();
				Toast.makeText(FunctionActivity.this,
						"Fehler beim Herunterladen der Tarife. Bitte versuchen Sie es später erneut.",
						Toast.LENGTH_LONG).show();
				// Reopens whatever database file exists after the failed download, so the
				// constants and stored pair match what is on disk.
				CheckandStoreVersions(true);
				break;
			}
		}
	};

	// = *** Display the download info.
	private void OpenDialog(String _content, int type) {
		// Compares only the APK field (index 0) of the server's "apk,db" text with the stored
		// pair. Any difference offers a download of the database through HttpDownloader in file
		// mode and keeps the server text in newVersion_rate. That value is stored as the new pair
		// once the file is written.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		String version = "";
		boolean need_update = false;
		switch (type) {
		case 1:
			// = *** 取本地版本号
			version = ReadVersionConfig();
			if (_content != "") {

				// = *** 取在线版本号
				String[] newversion = _content.split(",");
				String[] old_version = version.split(",");
				if ((!newversion[0].equals(old_version[0]))) {
					need_update = true;
					newVersion_rate = _content;
				}
			}
			if (need_update) {
				alertDialog.setTitle("Postgebühren-Update");
				alertDialog.setMessage("Aktuelle Version: " + _content);
				alertDialog.setPositiveButton("Preise Aktualisieren",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								pro_dia = new ProgressDialog(FunctionActivity.this);
								pro_dia.setMessage("Herunterladen von aktuellen Tarifen, bitte warten ...");
								pro_dia.show();
								new HttpDownloader(
										"https://www.postal-rates.example/android/DBDownload/postal_ger.db",
										2).start();
							}
						});

			} else {
				alertDialog.setMessage("Tarife mit Version " + version
						+ " Änderungen aktualisiert.");
				alertDialog.setPositiveButton("OK", null);
			}
			break;

		}
		alertDialog.show();
	}

	/**
	 * Closes the scale socket if it is open, then kills the process. Static state such as btSocket
	 * and the Postal_Constant values therefore starts fresh on the next launch.
	 */
	@Override
	protected void onDestroy() {
		if (flag_btconnect) {
			try {
				btSocket.close();
				flag_btconnect = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());// 杀进程
	}

	/**
	 * Opens the calculator with the same "Devices" extra as the Enter button, without the note
	 * flag or interrupted-download handling.
	 */
	class ItemClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(FunctionActivity.this, PostalActivitys.class);
			intent.putExtra("Devices", bt_address);
			startActivity(intent);
		}
	}

	/**
	 * One worker for two jobs chosen by loadType. Type 1 reads the URL as text and posts it under
	 * check_version with key "urldata". Any other type replaces the database file with the URL's
	 * content.
	 */
	class HttpDownloader extends Thread {
		String str_url = null;
		Message msg = null;
		int loadType;

		public HttpDownloader(String _url, int _loadType) {
			this.str_url = _url;
			loadType = _loadType;
		}

		/**
		 * In file mode the old database is deleted and flag_updatedb is committed as -1 before any
		 * byte is written. It goes back to 1, together with the new "dbversion", only after the
		 * whole stream is copied. A failure in between leaves -1 behind, and the Enter button then
		 * deletes the partial file.
		 */
		public void run() {
			URL url = null;
			StringBuffer sb = new StringBuffer();
			try {
				// = *** Create URL
				url = new URL(str_url);
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				// = *** Create buffered object, place the stream into url
				if (loadType == 1) {
					BufferedReader br = null;
					try {
						br = new BufferedReader(new InputStreamReader(
								urlConn.getInputStream()));
						String line;
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						msg = handler.obtainMessage();
						msg.what = check_version;
						Bundle _data = new Bundle();
						_data.putString("urldata", sb.toString());
						msg.setData(_data);
						handler.sendMessage(msg);
					} catch (Exception e) {
						msg = handler.obtainMessage();
						msg.what = erro_check_version;
						handler.sendMessage(msg);
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				} else {
					// *** Delete the current database
					String databaseFilename = Postal_Constant.strDBFolder + "/"
							+ Postal_Constant.strDBFileName;
					File dbfile = new File(databaseFilename);
					if (dbfile.exists()) {
						dbfile.delete();
					}

					// *** Set flag FlagReplace = -1 until the download is
					// complete

					SharedPreferences.Editor config = getSharedPreferences(
							str_config, Context.MODE_PRIVATE).edit();
					config.putInt("flag_updatedb", -1);
					config.commit();

					InputStream is = urlConn.getInputStream();
					File dir = new File(Postal_Constant.strDBFolder);
					if (!dir.exists())
						dir.mkdir();
					FileOutputStream fos = new FileOutputStream(databaseFilename);
					byte[] chunk = new byte[8192];
					int count = 0;
					while ((count = is.read(chunk)) > 0) {
						fos.write(chunk, 0, count);
					}
					fos.close();
					is.close();

					// Reset the flag
					config.putInt("flag_updatedb", 1);
					config.putString("dbversion", newVersion_rate);
					config.commit();

					msg = handler.obtainMessage();
					msg.what = down_version;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				msg = handler.obtainMessage();
				if (loadType == 1) {
					msg.what = erro_check_version;
				} else {
					// *** Delete the current database
					String databaseFilename = Postal_Constant.strDBFolder + "/"
							+ Postal_Constant.strDBFileName;
					File dbfile = new File(databaseFilename);
					if (dbfile.exists()) {
						dbfile.delete();
					}
				}
				handler.sendMessage(msg);
			}
		}
	}

	// *** Check the server for new versions, if a network is available
	private void UpdatePostageDB() {
		try {
			if (MyAutoUpdate.isNetworkAvailable(this)) {
				checkDBVersion(2);
			} else {
				Toast.makeText(this,
						"Bitte verbinden Sie Ihr Gerät mit dem Internet um nach Updates zu suchen.",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Fehler beim Überprüfen neuesten Versionen. Bitte versuchen Sie es später erneut.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fetches the server's "apk,db" text off the UI thread, then posts the comparison back through
	 * the handler. The APK fields compare as case-insensitive text and only a greater server value
	 * counts as new. The tariff fields must differ and CheckAPKDBVersions must rank the server's
	 * as the same or newer. Type 2, from the menu, also confirms when nothing is new; type 1, at
	 * start-up, stays silent in that case.
	 */
	public void checkDBVersion(final int type) {
		// Get version info from the server. Network I/O may not run on the UI thread: a worker
		// thread asks, and the check goes on in the UI thread with the answer.
		new Thread() {
			public void run() {
				// Returns an empty string on any network or read error, which the check below
				// turns into the error toast.
				final String newest_dbversion = getLastVersionfromServer("https://www.postal-rates.example/android/Versions/germany.txt");
				handler.post(new Runnable() {
					public void run() {
						try {
							String curr_dbversion = ReadVersionConfig();

							boolean blnDBUpdated = true;
							boolean blnAPKUpdated = true;

							// Text with no comma makes newversion[1] throw, and the catch below
							// shows the same error message.
							if ("".equals(newest_dbversion)) {
								Toast.makeText(FunctionActivity.this,
										"Fehler beim Überprüfen neuesten Versionen. Bitte versuchen Sie es später erneut.",
										Toast.LENGTH_LONG).show();
								return;
							}
							// = *** 取在线版本号
							String[] newversion = newest_dbversion.split(",");
							String[] old_version = curr_dbversion.split(",");

							// *** Get the Newest Version info from the internet
							newest_DBversionName = newversion[1];
							// *** APK Version
							if (newversion[0].compareToIgnoreCase(old_version[0]) > 0) {
								// The flags read as "already current": false means the server has
								// something newer to offer.
								blnAPKUpdated = false;
							} else {
								blnAPKUpdated = true;
							}
							// *** DB Version
							if (!newversion[1].equalsIgnoreCase(old_version[1])) {
								// Example: server "V1.3,<month 7> Y" against stored "V1.3,<month
								// 4> Y". The fields differ, years are equal, and 7 >= 4, so
								// blnDBUpdated becomes false and dialog 1 offers the tariff
								// download.
								if (CheckAPKDBVersions(newversion[1],
										old_version[1])) {
									blnDBUpdated = false;
								} else {
									blnDBUpdated = true;
								}
							} else {
								blnDBUpdated = true;
							}

							// *** Update Scales Database, different info display
							if (type == 2) {
								// Every combination of the two flags picks one dialog type. The
								// version shown for each part is the server's where that part is
								// new and the stored one where it is not.
								if (blnAPKUpdated && !blnDBUpdated) {
									// *** Need Update Database
									OpenDialog2(old_version[0], newversion[1],
											1);
								} else if (blnAPKUpdated && blnDBUpdated) {
									// *** No Update Database
									OpenDialog2(old_version[0], old_version[1],
											2);
								} else if (!blnAPKUpdated && blnDBUpdated) {
									// *** Need Update APK
									OpenDialog2(newversion[0], old_version[1],
											3);
								} else if (!blnAPKUpdated && !blnDBUpdated) {
									// *** Need Update APK And Database
									OpenDialog2(newversion[0], newversion[1],
											4);
								}
							} else {
								// Same choices as the menu path minus the "all current" dialog, so
								// the start-up check shows nothing when nothing is new.
								if (blnAPKUpdated && !blnDBUpdated) {
									// *** Need Update Database
									OpenDialog2(old_version[0], newversion[1],
											1);
								} else if (!blnAPKUpdated && blnDBUpdated) {
									// *** Need Update APK
									OpenDialog2(newversion[0], old_version[1],
											3);
								} else if (!blnAPKUpdated && !blnDBUpdated) {
									// *** Need Update APK And Database
									OpenDialog2(newversion[0], newversion[1],
											4);
								}
							}
						} catch (Exception e) {
							Toast.makeText(FunctionActivity.this,
									"Fehler beim Überprüfen neuesten Versionen. Bitte versuchen Sie es später erneut.",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Type 1 offers the tariffs, 2 reports everything current, 3 offers the APK, and 4 offers
	 * both. Tariff buttons set strDBVersion to newest_DBversionName before downloadDBFile, so the
	 * value is updated before the file arrives. APK buttons open the store page through
	 * Event_RateStart(1) and finish this activity.
	 */
	private void OpenDialog2(String APKVersion, String DBVersion, int type) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		switch (type) {
		case 1:
			alertDialog.setTitle("Neue Tarife Verfügbar");
			alertDialog.setMessage("App Tarife: " + Postal_Constant.strDBVersion
					+ "\nNeue Tarife: " + DBVersion);
			alertDialog.setPositiveButton("Preise Aktualisieren",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Postal_Constant.strDBVersion = newest_DBversionName;
							downloadDBFile();
						}
					});
			break;
		case 2:
			alertDialog.setMessage("APK-und Tarife-Versionen werden derzeit aktualisiert.\nAPK: "
					+ APKVersion + "\nTarife: " + DBVersion);
			alertDialog.setPositiveButton("OK", null);
			break;
		case 3:
			alertDialog.setTitle("Neue APK Verfügbar");
			alertDialog.setMessage("Installierte APK: "
					+ Postal_Constant.strAPKVersion + "\nNeue APK: " + APKVersion);
			alertDialog.setPositiveButton("Laden Sie APK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Event_RateStart(1);
							finish();
						}
					});
			break;
		case 4:
			alertDialog.setTitle("Neue APK-und Tarife Verfügbar");
			alertDialog.setMessage("Installierte APK: "
					+ Postal_Constant.strAPKVersion + "\n"
					+ "App Tarife: " + Postal_Constant.strDBVersion
					+ "\nNeue APK: " + APKVersion + "\n" + "Neue Tarife: "
					+ DBVersion);
			alertDialog.setPositiveButton("Laden Sie APK & Neue Tarife",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Event_RateStart(1);
							finish();
						}
					});
			alertDialog.setNegativeButton("Aktualisieren Neue Tarife",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Postal_Constant.strDBVersion = newest_DBversionName;
							downloadDBFile();
						}
					});
			break;
		}

		alertDialog.show();
	}

	// *** get the version info on the server to check
	public String getLastVersionfromServer(String str_url) {
		// Reads the whole body into one string with line breaks dropped. On any exception the
		// result is empty, and the value is also kept in newest_versionName.
		URL url = null;
		HttpURLConnection urlConn = null;
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		String line;

		try {
			// = *** 创建URL
			url = new URL(str_url);
			urlConn = (HttpURLConnection) url.openConnection();
			// = *** 创建缓冲对象，将数内流放入缓冲中，输出使用
			br = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			// = *** 读取数据
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			// Lines are joined with nothing between them, so a version file split over lines
			// arrives as one run of text.
			newest_versionName = sb.toString();
		} catch (Exception e) {
			newest_versionName = "";
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return newest_versionName;
	}

	/**
	 * newest_DBversionName holds the tariff field from the last server check until a dialog button
	 * applies it to Postal_Constant.strDBVersion.
	 */
	public String newest_versionName = "";
	String newest_DBversionName = "";

	/**
	 * Moves the current database to the "_" backup name, deleting an older backup first so the
	 * rename has a free target. It then shows progress and downloads into the original path on a
	 * worker thread. Success posts down_version; failure deletes the partial file and posts
	 * erro_down_version.
	 */
	private void downloadDBFile() {
		try {
			// *** Delete/Rename the current database
			String databaseFilename = Postal_Constant.strDBFolder + "/"
					+ Postal_Constant.strDBFileName;
			File dbfile = new File(databaseFilename);
			if (dbfile.exists()) {
				// *** Set Backup DBFile Name
				String databaseFilename_ren = Postal_Constant.strDBFolder
						+ "/_" + Postal_Constant.strDBFileName;
				File dbfile_rename = new File(databaseFilename_ren);
				if (dbfile_rename.exists()) {
					dbfile_rename.delete();
				}
				// *** Rename database
				dbfile.renameTo(new File(Postal_Constant.strDBFolder + "/_"
						+ Postal_Constant.strDBFileName));
			}
			pro_dia = new ProgressDialog(FunctionActivity.this);
			pro_dia.setMessage("Herunterladen von aktuellen Tarifen, bitte warten ...");
			pro_dia.show();
			// The runnable uses databaseFilename from the enclosing method for the download
			// target; the catch builds the same path again.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						doDownloadDBFile(databaseFilename);
						Message msg = handler.obtainMessage();
						msg.what = down_version;
						handler.sendMessage(msg);
					} catch (Exception e) {
						// *** Delete useless database
						String databaseFilename = Postal_Constant.strDBFolder
								+ "/" + Postal_Constant.strDBFileName;
						File dbfile = new File(databaseFilename);
						if (dbfile.exists()) {
							dbfile.delete();
						}
						Log.e(TAG, e.getMessage(), e);
						handler.sendEmptyMessage(erro_down_version);
					}
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// === Download files, and save to storage
	public int file_size_server = 0;
	public int file_size_read = 0;

	/**
	 * Streams the URL into dbpath 8192 bytes at a time while counting bytes. The total goes into
	 * Postal_Constant.intDBFileSize and the "dbsize" preference, which CheckandStoreVersions reads
	 * next. file_size_server keeps the reported content length, which is -1 when the server sends
	 * none.
	 */
	private void doDownloadDBFile(String dbpath) throws Exception {
		URL myURL = new URL("https://www.postal-rates.example/android/DBDownload/postal_ger.db");
		URLConnection conn = myURL.openConnection();
		conn.connect();
		// *** Get the size of download file, in bytes
		file_size_server = conn.getContentLength();
		file_size_read = 0;
		InputStream is = conn.getInputStream();
		if (is == null) {
			throw new RuntimeException("stream is null");
		}

		File dir = new File(Postal_Constant.strDBFolder);
		if (!dir.exists()) {
			dir.mkdir();
		}
		FileOutputStream fos = new FileOutputStream(dbpath);
		byte[] buf = new byte[8192];
		int numread = 0;
		// Example: reads of 8192, 8192 and 3616 bytes, then -1, leave file_size_read at 20000. The
		// -1 is not added, and it stops the loop before any write.
		while (true) {
			numread = is.read(buf);
			// *** Read the download file size
			if (numread >= 0) {
				file_size_read = file_size_read + numread;
			}
			// A zero-byte read also ends the loop, so the size is stored and the progress dialog
			// closed exactly once, on the last pass.
			if (numread <= 0) {
				// *** Get the Database File Size
				Postal_Constant.intDBFileSize = file_size_read;
				SharedPreferences.Editor config = getSharedPreferences(
						str_config, Context.MODE_PRIVATE).edit();
				config.putInt("dbsize", Postal_Constant.intDBFileSize);
				config.commit();
				pro_dia.cancel();
				pro_dia.dismiss();
				break;
			}
			fos.write(buf, 0, numread);
		}
		try {
			fos.close();
			is.close();
		} catch (Exception ex) {
			Log.e(TAG, "getDataSource() error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * On the 15th counted launch it asks for a rating unless one was already given. On every other
	 * exit it asks for a donation unless flag_paypal is set. When the relevant flag is set it
	 * simply finishes. Cancel closes only the dialog and leaves the activity open.
	 */
	private void showTips() {
		if (exist_scale) {
			finish();

		} else {
			SharedPreferences config = getSharedPreferences(str_config,
					Context.MODE_PRIVATE);
			boolean paypalFlag = config.getBoolean("flag_paypal", false);
			boolean rateStartFlag = config.getBoolean("flag_ratestart", false);

			LayoutInflater factory = LayoutInflater.from(this);

			// Only exactly 15 triggers the rating prompt; Event_RateStart(2) resets the counter,
			// and onCreate brings it back to 15 after another fifteen launches.
			if (run_number == 15) {
				// ask for a rating
				if (rateStartFlag) {
					finish();
					return;
				}
				view = factory.inflate(R.layout.layout_info2, null);
				type_displayinfo = 2;
			} else {
				// ask for a donation
				if (paypalFlag) {
					finish();
					return;
				}
				view = factory.inflate(R.layout.layout_info1, null);
				type_displayinfo = 1;
			}

			// OK reads the checked radio button from the inflated view. No selection just
			// finishes. Otherwise the button's tag, parsed as an integer, becomes the event step,
			// and the step goes to the handler that matches type_displayinfo.
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setView(view)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									RadioGroup rad = (RadioGroup) ((AlertDialog) dialog)
											.findViewById(R.id.rg_radio);
									btnss = (RadioButton) view
											.findViewById(rad
													.getCheckedRadioButtonId());
									// getCheckedRadioButtonId is -1 when nothing is selected.
									if (rad.getCheckedRadioButtonId() < 0) {
										finish();
									} else {
										int event_step = 0;
										if (btnss.getTag() != null) {
											event_step = Integer.parseInt(""
													+ btnss.getTag());
										}
										if (type_displayinfo == 1) {
											Event_PayPal(event_step);
										} else if (type_displayinfo == 2) {
											Event_RateStart(event_step);
										}
										finish();
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			alertDialog.show();
		}
	}

	/**
	 * The back key, on its first press without repeat, goes to showTips; the method returns false
	 * for every key and does not call super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)

		{
			showTips();
		}

		return false;
	}

	// *** direct to the donate page on paypal
	private void Event_PayPal(int event_step) {
		// Step 1 opens the donation page, in the stock browser if it is installed and otherwise in
		// any app that handles the link. The flag is set for every step, so after OK with any
		// selection the donation prompt is not shown again.
		if (event_step == 1) {
			String str_url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donate%40vendor%2eexample&lc=US&item_name=App%20Donation&no_note=0&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHostedGuest";
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(str_url));
			it.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			try {
				startActivity(it);
			} catch (ActivityNotFoundException noStockBrowser) {
				// Without the stock browser, any browser opens the page
				it.setComponent(null);
				startActivity(it);
			}
		}

		// *** set flag
		getSharedPreferences(str_config, Context.MODE_PRIVATE).edit()
				.putBoolean("flag_paypal", true).commit();
	}

	// *** open the store page to rate the application
	public void Event_RateStart(int event_step) {

		// Step 1 opens the store page the same way and marks the rating as done. Step 2 sets the
		// launch counter back to 0, so the rating prompt comes back later. Other steps change
		// nothing.
		SharedPreferences.Editor config = getSharedPreferences(str_config,
				Context.MODE_PRIVATE).edit();

		switch (event_step) {
		case 1:
			String str_url = "https://play.google.com/store/apps/details?id=prilatec.postal.germany";
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(str_url));
			it.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			try {
				startActivity(it);
			} catch (ActivityNotFoundException noStockBrowser) {
				// Without the stock browser, any browser opens the page
				it.setComponent(null);
				startActivity(it);
			}
			config.putBoolean("flag_ratestart", true).commit();
			break;
		case 2:
			// *** reset run number
			config.putInt("Run_Number", 0).commit();
			break;
		}
	}

}
