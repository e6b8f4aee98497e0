/*
 * Lets the user find, pair and connect a Bluetooth device. It scans, lists only devices whose
 * names match, pairs an unpaired device when tapped, and opens a serial socket to a paired one.
 * Found-device broadcasts fill three parallel structures: display labels, addresses, and a map
 * from name|address to list index. The item click reads all three by list position. The connection
 * is made on a worker thread that reports to a main-thread Handler; on success the socket is left
 * in FunctionActivity.btSocket, the device is saved to preferences and the activity finishes with
 * result 2222. Any pause finishes the screen unless exit_type was first set to 1.
 */
package prilatec.postal.germany;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.germany.Postal.Postal_Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SecondActivity extends Activity{
    /**
     * The standard Bluetooth Serial Port Profile service UUID, which ConnectBTThread uses to open
     * the RFCOMM socket.
     */
    static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * Preferences file that the Handler writes the chosen device's address and name to; SqlHelp
	 * uses the same file name for its "dbsize" entry.
	 */
	final static String str_config = "App_config";
	BluetoothAdapter btAdapt;
	TextView tv;
	Button btn;
	LinearLayout layout_buymess;
	
	final int reques_discover = 2;
	/**
	 * Display labels, one per listed device; a row's position here is the index shared with
	 * ary_address and with the values stored in map_devices.
	 */
	List<String> lstDevices = new ArrayList<String>();
	ArrayAdapter<String> adtDevices;
	/**
	 * Addresses in the same order as lstDevices, so row N of the list view gives the address at
	 * index N.
	 */
	ArrayList ary_address;
	ListView lvBTDevices;
	/**
	 * Keys are name + "|" + address and values are the row index as a decimal string; this stops a
	 * device found twice from being listed twice and lets a bond change find the row to relabel.
	 */
	HashMap<String,String> map_devices = new HashMap<String,String>();
	ProgressDialog pro_dia;
	/**
	 * Address and label prefix of the last tapped device; set on the UI thread in onItemClick and
	 * read later by ConnectBTThread and the Handler.
	 */
	String address;
	String devices_name;
	Message handle_msg;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android throws if a window feature is requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bluetoothlst);
		
		tv = (TextView)findViewById(R.id.txt_devices);
		btn = (Button)findViewById(R.id.btnsearch);
		btn.setOnClickListener(SearchDevices);
		
		ary_address = new ArrayList();
		lvBTDevices = (ListView)findViewById(R.id.lvDevices);
		// The adapter wraps lstDevices itself, so the receivers change that list in place and then
		// call notifyDataSetChanged.
		adtDevices = new ArrayAdapter<String>(this,R.layout.layout_lst,lstDevices); 
		lvBTDevices.setAdapter(adtDevices);
		lvBTDevices.setOnItemClickListener(new ItemClickEvent());
		
		layout_buymess = (LinearLayout)findViewById(R.id.layout_mess);
		TextView txt_buymess = (TextView) findViewById(R.id.txtmess_buy);
		SpannableString sp = new SpannableString(getResources().getString(R.string.mess_buy));
		// The link covers characters 37 to 50 of the mess_buy string (end exclusive). If that
		// string's text changes, these offsets must follow, and setSpan throws if the end passes
		// the string's length.
		sp.setSpan(new URLSpan("http://www.vendor.example/android"), 37, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txt_buymess.setText(sp);
		// Without LinkMovementMethod the URLSpan is drawn, but taps on it are not handled.
		txt_buymess.setMovementMethod(LinkMovementMethod.getInstance());
		
		btAdapt = BluetoothAdapter.getDefaultAdapter();
	    IntentFilter filter = new IntentFilter(); 
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		// Only ACTION_FOUND is registered here; the same receiver gets ACTION_BOND_STATE_CHANGED
		// only after onItemClick registers it again when a bond request starts.
		registerReceiver(searchDevices, filter);
		IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); 
		registerReceiver(searchFinished, filter2);
		
		// The first scan starts at once, so the list fills without the user pressing the search
		// button.
		BeginSearch();
	}
	
	
	private BroadcastReceiver searchDevices = new BroadcastReceiver(){
		public void onReceive(Context context,Intent intent){
        String action = intent.getAction();
        Bundle b = intent.getExtras();
        Object[] lstName = b.keySet().toArray();
        
        // log every extra of the broadcast
        for (int i = 0; i < lstName.length; i++) {
          String keyName = lstName[i].toString();
          Log.e(keyName, String.valueOf(b.get(keyName)));
        }
        
         // Only devices whose name contains "Prilatec BT" are listed. A device still bonding is
         // listed as not paired, and one whose name is not known yet is left out.
         if ( BluetoothDevice.ACTION_FOUND.equals(action)){ 
         	 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
         	 String name = device.getName();
         	 String address = device.getAddress();
         	 String pair = "  | (No Pair)";
         	 if (device.getBondState() == BluetoothDevice.BOND_NONE) 
         	 { 
         	  pair = "  | (No Pair)"; 
             } 
             else if (device.getBondState() == BluetoothDevice.BOND_BONDED) 
             { 
                pair = "   (Paired)"; 
             }
             // Key for map_devices. The name is null-checked on the next line, so a nameless
             // device builds the key "null|address" but is never stored.
             String str = device.getName() + "|" + device.getAddress();
        	 if (name != null && name.contains("Prilatec BT")){ 
        	   if(!map_devices.containsKey(str))
        	   {
        	     lstDevices.add(name + pair);
        	     ary_address.add(address);
        	     // The stored value is the row's index in lstDevices: for the third new device,
        	     // index_devices is 2 when stored and then becomes 3.
        	     map_devices.put(str, "" + index_devices);
        	     index_devices ++;
        	   }
        	     adtDevices.notifyDataSetChanged();
        	 }
        	
           }
           else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) 
        	 {
        		 // Reached only after onItemClick adds this action to the receiver. A device that
        		 // became bonded has its row relabelled in place, using the index stored when it
        		 // was found.
        		 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        		 if (device.getBondState() == BluetoothDevice.BOND_BONDED){
        		   String name = device.getName();
             	   String address = device.getAddress(); 
        		   if(map_devices.containsKey(name + "|" + address))
                   {
        			 int des_index = Integer.parseInt(map_devices.get(name + "|" + address));
                     lstDevices.set(des_index, name + "   (Paired)");
                     adtDevices.notifyDataSetChanged();
                   }
        		}
    }
}};
	
private BroadcastReceiver searchFinished = new BroadcastReceiver() { 
    public void onReceive(Context context, Intent intent) { 
        String action = intent.getAction(); 
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { 
            // Cancels discovery and then closes the progress dialog that BeginSearch stored in
            // pro_dia.
            btAdapt.cancelDiscovery();
            pro_dia.closeOptionsMenu();
            pro_dia.dismiss();
            // An empty list after a full scan swaps the status text for the purchase message panel
            // and shows a toast; the re-search menu item swaps them back.
            if(lstDevices.size() <= 0){
            	layout_buymess.setVisibility(View.VISIBLE);
            	tv.setVisibility(View.GONE);
            	Toast.makeText(SecondActivity.this, getText(R.string.nofinddevices), Toast.LENGTH_LONG).show();
            }
        } 
    } 
}; 
	
public View.OnClickListener SearchDevices = new View.OnClickListener(){
    public void onClick(View v)
    {
    	BeginSearch();
    }
};

/**
 * Resets the found-device bookkeeping, then either asks to turn Bluetooth on or, when it is on,
 * shows a progress dialog and starts discovery. In any other adapter state, such as turning on or
 * off, only the reset happens and no scan starts.
 */
private void BeginSearch()
{
	index_devices = 0;
	ary_address.clear();
    map_devices.clear();
	if(btAdapt.getState() == BluetoothAdapter.STATE_OFF){
		// The enable prompt pauses this screen, which must stay for the search that follows.
		exit_type = 1;
		Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enabler, 1);
		}
		else if(btAdapt.getState() == BluetoothAdapter.STATE_ON){
			btn.setVisibility(View.INVISIBLE);
			tv.setText(getText(R.string.finddevices));
			pro_dia = new ProgressDialog(this);
			pro_dia.setTitle(getText(R.string.title_search));
			pro_dia.setMessage(getText(R.string.content_search));
			pro_dia.show();
			// Clearing the labels here keeps list positions aligned with ary_address and the map
			// indices, which were reset above.
			lstDevices.clear();
			// Discovery runs asynchronously: each result arrives as ACTION_FOUND at searchDevices,
			// and the end arrives as ACTION_DISCOVERY_FINISHED at searchFinished.
			btAdapt.startDiscovery();
		}
}

/**
 * Ids of the two menu items that onMenuItemSelected switches on.
 */
final int anewsearch = Menu.FIRST,exit = Menu.FIRST + 1;
/**
 * A value of 1 keeps the activity alive across pauses caused by system dialogs; nothing in this
 * class sets it back to 0.
 */
int exit_type = 0;
@Override
public void onPause()
{
	super.onPause();
	// Any pause closes this screen unless the enable prompt or a pairing request set exit_type to
	// 1. The enable, discoverable and pairing system dialogs pause the activity.
	if(exit_type == 0){
	  finish();
	}
}
@Override
protected void onDestroy(){ 
    // Unregistering searchDevices also removes the bond-state filter added in onItemClick, because
    // both registrations use this same receiver object.
    unregisterReceiver(searchDevices);
    unregisterReceiver(searchFinished);
    
    super.onDestroy();
}
@Override
public boolean onCreateOptionsMenu(Menu menu){
	super.onCreateOptionsMenu(menu);

	menu.add(0,anewsearch,0,"Re-search device");
	menu.add(0,exit,0,"Exit");

	return true;
}
@Override
public boolean onMenuItemSelected(int featureId,MenuItem item){
	switch(item.getItemId()){
	// Restores the status text that was hidden when a scan found nothing, then scans again.
	case anewsearch: // search devices again
		layout_buymess.setVisibility(View.GONE);
		tv.setVisibility(View.VISIBLE);
		BeginSearch();
		break;
	case exit:
		finish();
		break;
	}

	return super.onMenuItemSelected(featureId,item);
}
@Override
public void onConfigurationChanged(Configuration config) {
	super.onConfigurationChanged(config);
}
/**
 * Next free row index in lstDevices; BeginSearch resets it and searchDevices advances it for each
 * new device.
 */
int index_devices = 0;
/**
 * Splits the tapped label at its first "(" and ")": "X  | (No Pair)" gives the name "X  | " and
 * the state "No Pair", while "X   (Paired)" gives "X   " and "Paired". An unpaired device gets a
 * bond request; a paired one gets a connect confirmation. Labels must therefore keep a
 * parenthesised state suffix.
 */
class ItemClickEvent implements AdapterView.OnItemClickListener
	{
		String str;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			str = lstDevices.get(position);
			int begin_index = str.indexOf("(");
			int end_index = str.indexOf(")");
		    // The name keeps the spaces (and "| ") before the parenthesis; this text is what the
		    // Handler saves as bt_name.
		    devices_name = str.substring(0,begin_index);
			String str_pair = str.substring(begin_index + 1,end_index);
			address = "" +ary_address.get(position);
			if(!str_pair.equals("Paired"))
			{
				  try{ 
					  // Set before the system dialogs below, which pause this activity; otherwise
					  // onPause would finish it.
					  exit_type = 1;
				
					if (btAdapt.getScanMode() !=
					BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					// Asks for 300 seconds of discoverability, but only when the adapter is not
					// already connectable and discoverable.
					discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
					  startActivity(discoverableIntent);
					 }
					
					
					BluetoothDevice btDev = btAdapt.getRemoteDevice(address);
					// Only when ClsUtils.createBond reports true is the bond-state filter added,
					// so that searchDevices can relabel the row once bonding ends in BOND_BONDED.
					if(ClsUtils.createBond(btDev.getClass(), btDev)) {
						IntentFilter filter = new IntentFilter();  
				    	filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				    	SecondActivity.this.registerReceiver(searchDevices, filter);
				    }
					
			      }
			     catch(Exception e1)
			     {
				  e1.printStackTrace();
			      }
		        }
				else
				{
				 AlertDialog.Builder dia = new AlertDialog.Builder(SecondActivity.this);
                 dia.setTitle(SecondActivity.this.getText(R.string.title_connect));
                 dia.setMessage(SecondActivity.this.getText(R.string.content_connect));
                 dia.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                       @Override
                    public void onClick(DialogInterface dialog, int which) {
                           // A new dialog replaces pro_dia; the Handler dismisses this one when
                           // the thread reports back.
                           pro_dia = new ProgressDialog(SecondActivity.this);
                           pro_dia.setTitle(SecondActivity.this.getText(R.string.pro_connect_title));
                           pro_dia.setMessage(SecondActivity.this.getText(R.string.pro_connect_content));
                           pro_dia.show();
                           // The socket connect blocks, so it runs off the UI thread.
                           new ConnectBTThread().start();
                     }
                   });
                dia.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                         @Override
                  public void onClick(DialogInterface dialog, int which) {
             }
           });

                      dia.show();
				}
		  }
		}
	/**
	 * Opens an RFCOMM socket to the tapped address and posts what=1 to handler on success, or
	 * what=2 after any exception, once the socket has been closed.
	 */
	class ConnectBTThread extends Thread
	{
    @Override
    public void run() {
        try { 
            UUID uuid = UUID.fromString(SecondActivity.SPP_UUID); 
    		BluetoothDevice btDev = btAdapt.getRemoteDevice(address);
    		FunctionActivity.btSocket = btDev.createRfcommSocketToServiceRecord(uuid); 
            // connect() blocks until the link is up or throws; a throw jumps to the catch, so
            // what=1 is sent only for a connected socket.
            FunctionActivity.btSocket.connect();
            handle_msg = handler.obtainMessage();
            handle_msg.what = 1;
            handler.sendMessage(handle_msg);
        } catch (Exception e) { 
            e.printStackTrace(); 
            try {
                if (FunctionActivity.btSocket != null)
                    FunctionActivity.btSocket.close();
            } catch (Exception closeFailed) {
                closeFailed.printStackTrace();
            }
            handle_msg = handler.obtainMessage();
            handle_msg.what = 2;
            handler.sendMessage(handle_msg);
        } 
    }
	}

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch dialogs and finish the activity.
	 */
	Handler handler = new Handler(){
        public void handleMessage(Message msg){ 
          switch (msg.what) { 
             case 1: 
				pro_dia.closeOptionsMenu();
			    pro_dia.dismiss();
			    // The saved address and name come from the fields set in onItemClick.
			    SharedPreferences cfg = getSharedPreferences(str_config,
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor configcfg = cfg.edit();
				configcfg.putString("bt_address", address);
				configcfg.putString("bt_name", devices_name);
				configcfg.commit();
            	Postal_Constant.flag_bluetooth = true;
                // The caller receives result code 2222 as this activity finishes; the connected
                // socket is left in FunctionActivity.btSocket.
                setResult(2222);
            	finish();
             break; 
             case 2: 
              pro_dia.closeOptionsMenu();
              pro_dia.dismiss();
              // On failure the activity stays open, so the user can pick another device or try
              // again.
              AlertDialog.Builder dia_error = new AlertDialog.Builder(SecondActivity.this);
		      dia_error.setTitle(SecondActivity.this.getText(R.string.title_failedconnect));
		      dia_error.setMessage(SecondActivity.this.getText(R.string.content_failedconnect));
		      dia_error.setPositiveButton("OK", null);
		      dia_error.show();
            	
                
            break; 
          } 
       } 
      };
}
