/*
 * Hosts the postage screen: onCreate inflates the main layout, opens the database through
 * Postal_SQLAccess, and adds an inflated domestic page to a ViewFlipper, wiring up its checkboxes
 * and service buttons. The chosen service, sub-service, rate type and maximum weight live in
 * static Postal_Constant fields. The click handlers write those fields, and PostalContent reads
 * them to redraw the description text and enable the right buttons. A ReadDataThread is started
 * with a PostalHandle that shares content and sqlhelp. Menu items pass step codes to that handle,
 * and onDestroy clears the thread's flag and closes the database.
 */
package prilatec.postal.germany.Postal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import prilatec.postal.germany.R;

public class PostalActivitys extends Activity implements
		GestureDetector.OnGestureListener {
	/**
	 * Redraws the description and button states from Postal_Constant; it is created in onCreate
	 * before LoadDomestic because DomBtnClick_Event and LoadDefaultServices both use it.
	 */
	PostalContent content;
	LinearLayout lay_d_services, lay_intel_services;
	TableLayout lay_d_sservices;
	Postal_SQLAccess sqlhelp;
	/**
	 * Records whether OpenDB failed in onCreate; setup carries on in both cases.
	 */
	boolean error_db;

	CheckBox d_ch1, d_ch3, intel_ch1,

	intel_ch2;
	Button btn_goto_d,

	btn_intel_s1, btn_intel_s2, btn_intel_s3, btn_intel_s4, btn_intel_s5,
			btn_intel_s6, btn_intel_s7, btn_intel_s8, btn_intel_s9,

			btn_d_s1, btn_d_s2, btn_d_s3, btn_d_s4, btn_d_s5, btn_d_s6,
			btn_d_s7, btn_d_s8, btn_d_s9, btn_d_s10,

			btn_ds_s1, btn_ds_s2, btn_ds_s3, btn_ds_s4, btn_ds_s5,
			btn_ds_s6,

			btn_set_country;

	private FrameLayout lay_frame1;
	private ViewFlipper flipper;
	private AlmannacScrollView scrollview;
	boolean isfirst_screen;

	TextView services_content, txt_price, txt_message, txt_maxweight, txt_pb;
	EditText edt_weight;

	ImageView img_pitneybowes;

	PostalHandle handle;
	ReadDataThread thread;

	/**
	 * Opens a fixed web address through whatever app handles a browsable ACTION_VIEW intent.
	 */
	public View.OnClickListener OpenLink = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse("http://www.scalevendor.example"));
			startActivity(intent);
		}
	};

	/**
	 * Clicking the weight field empties it and hides the message only when it holds the
	 * invalid-input text, so a weight-limit or country message stays visible.
	 */
	public View.OnClickListener ClearText = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.edt_weight:
				edt_weight.setText("");
				if (txt_message.getText().toString()
						.contains("Ung\u00fcltiger Wert Eingang.")) {
					txt_message.setText("");
					txt_message.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	/**
	 * The two domestic checkboxes behave as a pair: whichever is clicked, the other is set to the
	 * opposite state, so exactly one stays checked. rate_type becomes 1 when d_ch1 ends up checked
	 * and 2 when d_ch3 does.
	 */
	private View.OnClickListener CheckBtnClick_Event = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.d_ch1:
				// Both boxes reset to service 1, sub-service 1 before the lookup and text refresh.
				// SetDomContents also clears the special-service flags, so EnableOrDisableSSBtn
				// afterwards sees none set.
				Postal_Constant.allow_maxweight = 20;
				Postal_Constant.service_selected = 1;
				Postal_Constant.service_sub_selected = 1;

				sqlhelp.GetRate_Service("tblStandardBrief",
						"[to],National,International", "from");
				content.SetDomContents(Postal_Constant.service_selected);

				if (d_ch1.isChecked() == true) {
					Postal_Constant.rate_type = 1;
					// The partner box must be synced before EnableOrDisableSSBtn, which reads
					// d_ch1.isChecked() to choose between its two button sets.
					d_ch3.setChecked(false);

					content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				} else {
					Postal_Constant.rate_type = 2;
					d_ch3.setChecked(true);
					content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				}

				break;

			case R.id.d_ch3:
				Postal_Constant.allow_maxweight = 20;
				Postal_Constant.service_selected = 1;
				Postal_Constant.service_sub_selected = 1;

				sqlhelp.GetRate_Service("tblStandardBrief",
						"[to],National,International", "from");
				content.SetDomContents(Postal_Constant.service_selected);

				if (d_ch3.isChecked() == true) {
					Postal_Constant.rate_type = 2;
					// Unchecking d_ch1 first makes EnableOrDisableSSBtn take its other branch,
					// e.g. d_s10 on and d_s6, d_s7 off.
					d_ch1.setChecked(false);
					content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				} else {
					Postal_Constant.rate_type = 1;
					d_ch1.setChecked(true);
					content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				}
				break;

			// intel_ch1 and intel_ch2 only show or hide a section to match their own checked
			// state.
			case R.id.intel_ch1:
				if (intel_ch1.isChecked() == true) {
					lay_intel_services.setVisibility(View.VISIBLE);
				} else {
					lay_intel_services.setVisibility(View.GONE);
				}
				break;

			case R.id.intel_ch2:
				if (intel_ch2.isChecked() == true) {
					lay_d_sservices.setVisibility(View.VISIBLE);
				} else {
					lay_d_sservices.setVisibility(View.GONE);
				}
				break;
			}

		}
	};

	/**
	 * Routes raw touches to detector, which is assigned in onCreate before any view gets this
	 * listener, so it is set by the time events arrive.
	 */
	View.OnTouchListener View_OnTouch = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			return detector.onTouchEvent(event);
		}
	};
	/**
	 * Built with this activity as its listener, whose gesture callbacks all return false or do
	 * nothing, so no gesture is consumed here.
	 */
	private GestureDetector detector;

	/**
	 * Order matters: the weight and price views, sqlhelp, content, flipper and detector must all
	 * exist before LoadDomestic, because the default service writes to them. The thread starts
	 * last, once handle has content and sqlhelp.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lay_postal);

		flipper = (ViewFlipper) findViewById(R.id.viewflipper3);

		detector = new GestureDetector(this);
		lay_frame1 = (FrameLayout) findViewById(R.id.lay_fram1);
		// Being long-clickable makes the frame claim ACTION_DOWN, so later move and up events of
		// the same gesture keep reaching View_OnTouch.
		lay_frame1.setLongClickable(true);
		lay_frame1.setOnTouchListener(View_OnTouch);

		LinearLayout layout = (LinearLayout) findViewById(R.id.in1);
		// The weight and price views sit inside the included layout in1, so they are looked up
		// through it.
		GetControl_WTAndPrice(layout);

		// init database
		sqlhelp = new Postal_SQLAccess(this);
		// A failed open only shows a toast; the default service load below still calls sqlhelp.
		if (sqlhelp.OpenDB() == false) {
			error_db = true;
			Toast.makeText(this,
					"Fehler beim Zugriff auf Daten, \u00fcberpr\u00fcfen Sie bitte Ihre Paket.",
					Toast.LENGTH_LONG).show();
		} else {
			error_db = false;
		}

		content = new PostalContent(this);

		LoadDomestic();
		handle = new PostalHandle(this, content, sqlhelp);
		thread = new ReadDataThread(this, handle);
		thread.start();
	}

	/**
	 * Must run before SetDomContents, which writes services_content and txt_maxweight; the weight
	 * field starts at 0.
	 */
	private void GetControl_WTAndPrice(LinearLayout layout) {
		services_content = (TextView) layout.findViewById(R.id.services_content);

		txt_price = (TextView) layout.findViewById(R.id.txt_price);
		edt_weight = (EditText) layout.findViewById(R.id.edt_weight);
		txt_message = (TextView) layout.findViewById(R.id.txt_message);
		txt_maxweight = (TextView) layout.findViewById(R.id.txt_maxweight);

		edt_weight.setOnClickListener(ClearText);
		edt_weight.setText("0");
		
	}

	/**
	 * Inflates the domestic page without a parent, wires it up, applies the default service, then
	 * adds the page to the flipper. The buttons must be looked up before LoadDefaultServices,
	 * because EnableOrDisableSSBtn sets their enabled state.
	 */
	private void LoadDomestic() {
		LayoutInflater myInflater = getLayoutInflater();
		View domesticView = myInflater.inflate(R.layout.lay_domes, null);

		d_ch1 = (CheckBox) domesticView.findViewById(R.id.d_ch1);
		d_ch3 = (CheckBox) domesticView.findViewById(R.id.d_ch3);

		d_ch1.setOnClickListener(CheckBtnClick_Event);
		d_ch3.setOnClickListener(CheckBtnClick_Event);

		lay_d_services = (LinearLayout) domesticView
				.findViewById(R.id.lay_d_services);
		lay_d_sservices = (TableLayout) domesticView
				.findViewById(R.id.tablay_in_ss);
		
		GetDomBtnControl_Service(domesticView);
		
		// Load default services when they open first
		LoadDefaultServices(1);
		
		
		scrollview = (AlmannacScrollView) domesticView
				.findViewById(R.id.AlmannacScrollView1);

		// The scroll view gets the same touch listener and detector as the frame.
		scrollview.setOnTouchListener(View_OnTouch);
		scrollview.setGestureDetector(detector);
		isfirst_screen = true;
		flipper.addView(domesticView);
		
		
		
	}

	/**
	 * Only typeOfService 1 does anything: it applies the same values a click on d_ch1 sets for
	 * rate type 1 (service 1, sub-service 1, maximum weight 20), then refreshes the text and
	 * buttons.
	 */
	private void LoadDefaultServices(int typeOfService) {
		if (typeOfService == 1) {
			Postal_Constant.service_selected = 1;
			Postal_Constant.service_sub_selected = 1;
			Postal_Constant.rate_type = 1;
			Postal_Constant.allow_maxweight = 20;

			sqlhelp.GetRate_Service("tblStandardBrief",
					"[to],National,International", "from");
			content.SetDomContents(1);
			content.EnableOrDisableSSBtn(1);
		}		
	}

	/**
	 * All sixteen buttons share one DomBtnClick_Event built with sqlhelp and content, so both must
	 * exist before this runs.
	 */
	private void GetDomBtnControl_Service(View layout) {
		btn_d_s1 = (Button) layout.findViewById(R.id.btn_d_s1);
		btn_d_s2 = (Button) layout.findViewById(R.id.btn_d_s2);
		btn_d_s3 = (Button) layout.findViewById(R.id.btn_d_s3);
		btn_d_s4 = (Button) layout.findViewById(R.id.btn_d_s4);
		btn_d_s5 = (Button) layout.findViewById(R.id.btn_d_s5);
		btn_d_s6 = (Button) layout.findViewById(R.id.btn_d_s6);
		btn_d_s7 = (Button) layout.findViewById(R.id.btn_d_s7);
		btn_d_s8 = (Button) layout.findViewById(R.id.btn_d_s8);
		btn_d_s9 = (Button) layout.findViewById(R.id.btn_d_s9);
		btn_d_s10 = (Button) layout.findViewById(R.id.btn_d_s10);

		btn_ds_s1 = (Button) layout.findViewById(R.id.btn_ds_s1);
		btn_ds_s2 = (Button) layout.findViewById(R.id.btn_ds_s2);
		btn_ds_s3 = (Button) layout.findViewById(R.id.btn_ds_s3);
		btn_ds_s4 = (Button) layout.findViewById(R.id.btn_ds_s4);
		btn_ds_s5 = (Button) layout.findViewById(R.id.btn_ds_s5);
		btn_ds_s6 = (Button) layout.findViewById(R.id.btn_ds_s6);

		View.OnClickListener DomBtn_Event = new DomBtnClick_Event(this, sqlhelp,
				content);

		btn_d_s1.setOnClickListener(DomBtn_Event);
		btn_d_s2.setOnClickListener(DomBtn_Event);
		btn_d_s3.setOnClickListener(DomBtn_Event);
		btn_d_s4.setOnClickListener(DomBtn_Event);
		btn_d_s5.setOnClickListener(DomBtn_Event);
		btn_d_s6.setOnClickListener(DomBtn_Event);
		btn_d_s7.setOnClickListener(DomBtn_Event);
		btn_d_s8.setOnClickListener(DomBtn_Event);
		btn_d_s9.setOnClickListener(DomBtn_Event);
		btn_d_s10.setOnClickListener(DomBtn_Event);

		btn_ds_s1.setOnClickListener(DomBtn_Event);
		btn_ds_s2.setOnClickListener(DomBtn_Event);
		btn_ds_s3.setOnClickListener(DomBtn_Event);
		btn_ds_s4.setOnClickListener(DomBtn_Event);
		btn_ds_s5.setOnClickListener(DomBtn_Event);
		btn_ds_s6.setOnClickListener(DomBtn_Event);
	}

	public final boolean onDown(MotionEvent e) {

		return false;
	}

	public final boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {

		return false;
	}

	public final void onLongPress(MotionEvent e) {

	}

	public final boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {

		return false;
	}

	public final void onShowPress(MotionEvent e) {

	}

	public final boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	/**
	 * String resources for nine titles, read by getServiceTitle_intel with a 0-based index.
	 */
	int[] id_aryIntel = { R.string.str_Intel_rad1, R.string.str_Intel_rad2,
			R.string.str_Intel_rad3, R.string.str_Intel_rad4,
			R.string.str_Intel_rad5, R.string.str_Intel_rad6,
			R.string.str_Intel_rad7, R.string.str_Intel_rad8,
			R.string.str_Intel_rad9 };

	/**
	 * index runs from 0 to 8; e.g. 0 yields str_Intel_rad1, and any value outside that range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getServiceTitle_intel(int index) {
		return getString(id_aryIntel[index]);
	}

	/**
	 * Returning true makes the menu_postal menu appear.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_postal, menu);
		return true;
	}

	/**
	 * Tare, zero and battery set handle.step_thread to 7, 8 and 9, but only when
	 * Postal_Constant.flag_bluetooth is true; otherwise they show the str_mess_noscale toast.
	 * handle is the same object the reading thread was built with. Exit finishes the activity.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_tare:
			if (Postal_Constant.flag_bluetooth == true) {
				handle.step_thread = 7;
			}else{
				Toast.makeText(this, getString(R.string.str_mess_noscale),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_zero:
			if (Postal_Constant.flag_bluetooth == true) {
				handle.step_thread = 8;
			}else{
				Toast.makeText(this, getString(R.string.str_mess_noscale),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_battery:
			if (Postal_Constant.flag_bluetooth == true) {
				handle.step_thread = 9;
			}else{
				Toast.makeText(this, getString(R.string.str_mess_noscale),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_exit:
			finish();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}
	/**
	 * Clears the thread's isRecording flag before closing the database, which the thread's handle
	 * shares.
	 */
	@Override
	public void onDestroy() {
		thread.isRecording = false;
		sqlhelp.CloseDB();
		super.onDestroy();
	}
}
