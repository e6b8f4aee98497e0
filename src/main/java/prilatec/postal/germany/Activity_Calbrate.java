/*
 * Runs a step-by-step calibration of a Bluetooth scale. The scale's capacity is split into a
 * chosen number of equal points, and the user loads each weight in turn. A worker thread wakes
 * once a second to connect, send commands and count ticks. It posts empty messages, and the
 * UI-thread handler then updates the screen or opens a dialog. The shared OK listener moves the
 * shared step value on once the user confirms. The scale gets "cn" plus the point count, then "z"
 * for the empty scale, then "c" plus each point index, and finally "w".
 */
package prilatec.postal.germany;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class Activity_Calbrate extends Activity {
	/**
	 * The well-known Serial Port Profile UUID, used to open an RFCOMM socket to the scale.
	 */
	static final String SPP_UUID="00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * Name of the SharedPreferences file from which onCreate reads the scale capacity and the
	 * Bluetooth address.
	 */
	static final String str_config="App_config";
	TableLayout layout_1;
	LinearLayout layout_2;
	TextView txt_calstep,cal_mess;
	EditText capacity;
	Button btnsave;
	Spinner spinner_point;
	BluetoothAdapter btAdapt;
	String scale_weight,bt_address,str_command,strcmd_setparameter;
	int dot,division,cal_point,calweight_eachpoint;
	/**
	 * Both the worker thread and the handler read and write this stage value. The thread acts on
	 * 0, 1, 3, 5 and 6, the handler on 2, 4, 5, 6 and 11, and at 10 both wait until a dialog
	 * button moves it on.
	 */
	int step=0;
	boolean flag_thread=true;
    OutputStream outputstream;
    byte[] send_command;
    ProgressDialog	pro_dia;
    /**
     * 1-based index of the calibration point being loaded; the weight asked for is
     * calweight_eachpoint times this value.
     */
    int finish_point=1;
    /**
     * wait_number counts one-second ticks in the current step and is reset to 0 whenever the step
     * changes, so each command is sent once, on tick 0.
     */
    int cal_division=0,wait_number;
    
    /**
     * Created on the UI thread with the activity, so handleMessage runs there; messages carry no
     * data, and the action is chosen from step alone.
     */
    Handler handler=new Handler(){
			public void handleMessage(Message msg)
			{
				switch(step)
				{
				case 2:
					pro_dia.closeOptionsMenu();
					pro_dia.dismiss();
					layout_1.setVisibility(View.GONE);
					txt_calstep.setText(getString(R.string.cal_step2));
					layout_2.setVisibility(View.VISIBLE);
					
					str_mess.delete(0, str_mess.length());
					str_mess.append(" 1. "+getString(R.string.str_removeweight));
					cal_mess.setText(str_mess.toString());
					step=3;
					break;
					
				case 4:
					type_diainfo=2;
					dia_info = new AlertDialog.Builder(Activity_Calbrate.this);
					dia_info.setTitle(getString(R.string.dia_cal_titile1));
					dia_info.setMessage(getString(R.string.dia_cal_content1));
					dia_info.setPositiveButton("OK", btnSave_ok);
					dia_info.show();
					step=10;
					break;
				case 5:
					// Once wait_number reaches 4 the thread posts on every tick, so resetting it
					// below lets only the first such message open the dialog.
					if(wait_number>=4)
					{
						type_diainfo=3;
						dia_info = new AlertDialog.Builder(Activity_Calbrate.this);
						dia_info.setTitle(getString(R.string.dia_cal_titile1));
						// Example: a capacity of 30000 split into 3 points gives 10000 each, so
						// point 2 asks for 20000.
						dia_info.setMessage(getString(R.string.dia_cal_content2_1)+(calweight_eachpoint*finish_point)+getString(R.string.dia_cal_content2_2));
						dia_info.setPositiveButton("OK", btnSave_ok);
						dia_info.show();
						wait_number=0;
						step=10;
					}
					break;
				case 6:
					if(wait_number>=4)
					{
						finish_point++;
						
						// finish_point has just moved past the last point, so every point has been
						// loaded.
						if(finish_point>cal_point)
						{
							str_mess.delete(0, str_mess.length());
							str_mess.append(getString(R.string.str_cal_finish));
							cal_mess.setText(str_mess.toString());
							flag_thread=false;
							type_diainfo=4;
							WriteCommand("w");
							// If sending "w" failed, WriteCommand has set step to 11 and queued
							// the failure message, so the finish dialog is skipped.
							if(step==11)
								break;
							dia_info = new AlertDialog.Builder(Activity_Calbrate.this);
							dia_info.setTitle(getString(R.string.dia_cal_titile2));
							dia_info.setMessage(getString(R.string.dia_cal_content3));
							dia_info.setPositiveButton("OK", btnSave_ok);
							dia_info.show();
						}
						else
						{
							str_mess.delete(0, str_mess.length());
							str_mess.append(" "+(finish_point+2-1)+". "+getString(R.string.dia_cal_content4_1)+(calweight_eachpoint*finish_point)+" "+getString(R.string.dia_cal_content4_2));
							cal_mess.setText(str_mess.toString());
							wait_number=0;
							step=5;
						}
						
					}
					break;
				case 11:
					// The scale could not be reached, or a command did not get through: the
					// calibration ends here.
					pro_dia.dismiss();
					Toast.makeText(Activity_Calbrate.this, getString(R.string.str_connectfailed), Toast.LENGTH_LONG).show();
					layout_1.setVisibility(View.GONE);
					layout_2.setVisibility(View.GONE);
					txt_calstep.setText(getString(R.string.str_connectfailed));
					break;
				default:
					break;
				}
			}	
	};
	/**
	 * Length of one worker-thread tick, in milliseconds.
	 */
	int wait_time=1000;
	StringBuilder str_mess=new StringBuilder();
	View.OnClickListener setCalParameters=new View.OnClickListener()
	{
		public void onClick(View v){
			// Spinner entries are parsed as integers; the chosen value is how many points the
			// capacity is split into.
			cal_point=Integer.parseInt(spinner_point.getSelectedItem().toString());
            
            // Integer division drops the remainder: a capacity of 10000 over 3 points gives 3333
            // per point.
            calweight_eachpoint=(Integer.parseInt(scale_weight)/cal_point);
        	pro_dia=new ProgressDialog(Activity_Calbrate.this);
			pro_dia.setTitle(getString(R.string.prodia_title2));
			pro_dia.setMessage(getString(R.string.prodia_content2));
			pro_dia.show();
			flag_thread=true;
			wait_number=0;
			// Restarting at 0 lets the thread connect, then send "cn"+cal_point first.
			step=0;
            new CalibrateThread().start();
         }
	};
	int type_diainfo=0;
	AlertDialog.Builder dia_info;
	/**
	 * type_diainfo is set just before each dialog is shown, and tells this shared OK listener
	 * which dialog was confirmed.
	 */
	DialogInterface.OnClickListener btnSave_ok=new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog,int which){
			switch(type_diainfo)
			{
			case 2:
				// Confirms the empty scale with "z", then asks for the first point's weight.
				WriteCommand("z");
				if(step==11)
					break;
				str_mess.delete(0, str_mess.length());
				str_mess.append(" 2. "+getString(R.string.dia_cal_content4_1)+(calweight_eachpoint)+" "+getString(R.string.dia_cal_content4_2));
				cal_mess.setText(str_mess.toString());
				step=5;
				break;
			case 3:
				// Step 6 makes the thread send "c" plus the point index on its next tick.
				step=6;
				wait_number=0;
				break;
			case 4:
				finish();
				break;
			}
		}
	};
	class CalibrateThread extends Thread
	{
		public void run()
		{
			String str="";
			
			// Loops until flag_thread is cleared by a failure, by the final point or by onDestroy;
			// steps not listed below only sleep.
			while(flag_thread)
			{
				switch(step)
				{
				case 0:
					// connect() blocks, so it runs here and not on the UI thread. The socket is
					// kept in a static field of FunctionActivity; WriteCommand and onDestroy use it.
					try
					{
						UUID uuid=UUID.fromString(SPP_UUID);
						BluetoothDevice btDev=btAdapt.getRemoteDevice(bt_address);
						FunctionActivity.btSocket=btDev.createRfcommSocketToServiceRecord(uuid);
						FunctionActivity.btSocket.connect();
						step=1;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						StopOnFailure();
					}
					break;
				case 1:
					if(wait_number==0)
					{
						str="cn"+cal_point;
						WriteCommand(str);
					}
					
					wait_number++;
					// Three ticks give the scale time after "cn" before the handler shows the next
					// screen.
					if(wait_number==3)
					{
						wait_number=0;
						step=2;
						handler.sendMessage(handler.obtainMessage());
					}
					break;
				case 3:
					wait_number++;
					if(wait_number==3)
					{
						wait_number=0;
						step=4;
						handler.sendMessage(handler.obtainMessage());
					}
					break;
				case 5:
					wait_number++;
					// At least four ticks pass after a weight prompt before the handler may ask
					// for confirmation.
					if(wait_number>=4)
						handler.sendMessage(handler.obtainMessage());
					break;
				case 6:
					if(wait_number==0)
					{
						str="c"+finish_point;
						WriteCommand(str);
					}
					wait_number++;
					if(wait_number>=4)
					{
						handler.sendMessage(handler.obtainMessage());
					}
					
					break;
				}
				
				try
				{
					Thread.sleep(wait_time);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
		}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_calibrate);

        layout_1=(TableLayout) findViewById(R.id.calstep_1);
        layout_2=(LinearLayout) findViewById(R.id.layout2);
        txt_calstep=(TextView)findViewById(R.id.cal_lab3);
        cal_mess=(TextView) findViewById(R.id.cal_mess);
        spinner_point=(Spinner) findViewById(R.id.spinner_point);
        ArrayAdapter<CharSequence> adapter= ArrayAdapter.createFromResource(this, R.array.cal_point, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_point.setAdapter(adapter);
                
    	btnsave=(Button)findViewById(R.id.btn_save);
    	btnsave.setOnClickListener(setCalParameters);
    	SharedPreferences config=getSharedPreferences(str_config,MODE_PRIVATE);
    	scale_weight=config.getString("capacity", "");
    	// With no saved capacity, the parameter screen is hidden and a hint is shown instead.
    	if("".equals(scale_weight)){
    		layout_1.setVisibility(View.GONE);
           	txt_calstep.setText(getString(R.string.cal_step));
    	}else{
        	bt_address=config.getString("bt_address","");
        	// A missing address only shows a warning; btAdapt is still fetched below.
        	if("".equals(bt_address)){
        		Toast.makeText(this, getString(R.string.nofinddevices), Toast.LENGTH_LONG).show();
           		layout_1.setVisibility(View.GONE);
           		txt_calstep.setText(getString(R.string.nofinddevices));
        	}
    		btAdapt = BluetoothAdapter.getDefaultAdapter();
    	}

    	
	}
	public void onDestroy()
	{
		try{
			// The static socket is null if no connection was ever made; any exception here is only
			// logged.
			FunctionActivity.btSocket.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Clearing the flag ends the worker loop after its current sleep.
		flag_thread=false;
		super.onDestroy();
	}
	/**
	 * A command did not reach the scale, or the scale could not be reached: the thread stops,
	 * and step 11 of the handler says so.
	 */
	private void StopOnFailure() {
		flag_thread=false;
		step=11;
		handler.sendMessage(handler.obtainMessage());
	}
	private void WriteCommand(String cmd) {
		try {
			// The stream is taken once from the shared socket and reused for every later command.
			if(outputstream==null)
	    	   outputstream = FunctionActivity.btSocket.getOutputStream();
			// getBytes uses the platform default charset; the commands sent here are ASCII letters
			// and digits.
			send_command = cmd.getBytes();
			outputstream.write(send_command);
			outputstream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			StopOnFailure();
		}		
	}
	/**
	 * Does the same as the String overload but writes the given bytes unchanged.
	 */
	private void WriteCommand(byte[] cmd) {
		try {
			if(outputstream==null)
	    	   outputstream = FunctionActivity.btSocket.getOutputStream();
			outputstream.write(cmd);
			outputstream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			StopOnFailure();
		}		
	}
	

}
