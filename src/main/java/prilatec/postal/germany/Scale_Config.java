/*
 * Edits a scale's capacity, decimal places and division, sends them to the scale over a Bluetooth
 * RFCOMM link, and saves them. On create it loads stored values from the App_config preferences
 * and connects FunctionActivity.btSocket to the stored address on a background thread. Save
 * validates the capacity and builds an "m" command. CalibrateThread then sends that command
 * followed by "w", each held for three ticks of wait_time, with WriteCommand writing to the
 * socket's stream. The thread and the handler share the step field: step 2 makes the handler save
 * the values and show a success dialog, and step 11 reports a failed write.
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
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class Scale_Config extends Activity {

	EditText capacity;
	Spinner spinner_dot,spinner_division;
	Button btnsave,btnexit;
	
	/**
	 * Name of the preferences file read in GetValue and written by the handler after a successful
	 * calibration.
	 */
	static final String str_config="App_config";
	BluetoothAdapter btAdapt;
	String bt_address;
	
	int dot;//小数点位
	int division;//分度值
	int cal_point;//几点校准
	int calweight_eachpoint;//几点校准的重量值
	String max_weight;
	
	byte[] send_command;//发送命令
	OutputStream outputstream;//输出流
	String strcmd_setparameter;//设置校准参数
	String str_command;
	
	//等待显示画面的滚动动画
	ProgressDialog pro_dia;
	//定义子线程的处理步骤
	int step=0;
	//是否运行子线程
	boolean flag_thread=true;
	
	int finish_point=1;
	int cal_division=0;
	
	AlertDialog.Builder dia_info;
	
	int type_diainfo=0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_scaleconfig);

	    //设置二个下来列表及容量数值
	    spinner_dot=(Spinner) findViewById(R.id.spinner_dot);
	    // The decimal-places spinner lists the cal_dot array; its position is what gets stored as
	    // dot.
	    ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this, R.array.cal_dot, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner_dot.setAdapter(adapter);
	    
	    spinner_division=(Spinner) findViewById(R.id.spinner_division);
	    adapter=ArrayAdapter.createFromResource(this, R.array.cal_division, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner_division.setAdapter(adapter);
	    
	    capacity=(EditText) findViewById(R.id.edit_capacity);
	    btnsave=(Button) findViewById(R.id.btn_save);
	    btnexit=(Button) findViewById(R.id.btn_exit);
	    btnsave.setOnClickListener(setCalParameters);
	    btnexit.setOnClickListener(Exit);
	    
	    //获取蓝牙适配器
	    btAdapt = BluetoothAdapter.getDefaultAdapter();
	    // Runs after all views are found, because it writes the saved values into them.
	    GetValue();
	}
	
	/**
	 * Loads the saved values into the form and opens the Bluetooth connection in the background.
	 * Save is disabled when no address is stored or the connect fails.
	 */
	private void GetValue(){
	    SharedPreferences sh=getSharedPreferences(str_config,MODE_PRIVATE);
	    max_weight=sh.getString("capacity", "");
	    dot=sh.getInt("dot", 0);
	    division=sh.getInt("division", 0);
	    bt_address=sh.getString("bt_address", "");
	    //设置显示值
	    capacity.setText(max_weight);
	    // dot is saved as a spinner position, so it can be used directly as the selection index.
	    spinner_dot.setSelection(dot);
	    // Saved divisions 1, 2 and 5 select spinner positions 0, 1 and 2. Any other value,
	    // including the default 0, leaves the spinner as it is.
	    switch(division){
	    case 1:
	    	spinner_division.setSelection(0);
	    	break;
	    case 2:
	    	spinner_division.setSelection(1);
	    	break;
	    case 5:
	    	spinner_division.setSelection(2);
	    	break;
	    }
	    //连接电子秤
	    if(bt_address==""){
	    	Toast.makeText(Scale_Config.this, getString(R.string.nofinddevices), Toast.LENGTH_LONG).show();
	    	btnsave.setEnabled(false);
	    }
	    else {
	    	// connect() blocks until it succeeds or throws, so it runs in a thread of its own.
	    	new Thread() {
	    		public void run() {
	    			try {
	    				// SPP_UUID is the standard Serial Port Profile service UUID, used for
	    				// serial-style RFCOMM links.
	    				UUID uuid = UUID.fromString(SPP_UUID);
	    				BluetoothDevice btDev=btAdapt.getRemoteDevice(bt_address);
	    				// The socket is kept in a static field of FunctionActivity, where
	    				// WriteCommand and onDestroy reach it.
	    				FunctionActivity.btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
	    				FunctionActivity.btSocket.connect();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				// Toasts and view changes must happen on the UI thread, not on this
	    				// connect thread.
	    				runOnUiThread(new Runnable() {
	    					public void run() {
	    						Toast.makeText(Scale_Config.this, Scale_Config.this.getString(R.string.str_connectfailed), Toast.LENGTH_LONG).show();
	    						btnsave.setEnabled(false);
	    					}
	    				});
	    			}
	    		}
	    	}.start();
	    }
	}
	
	//校准参数
	View.OnClickListener setCalParameters=new View.OnClickListener(){
		
		public void onClick(View v) {
			String weight=capacity.getText().toString().trim();
			// An empty capacity ends the click without any message.
			if(weight.equals("")) return;
			if(!weight.matches("^[0-9]*$")){
				AlertDialog.Builder dia_error;
				dia_error=new AlertDialog.Builder(Scale_Config.this);
				dia_error.setTitle("Data Format Error");
				dia_error.setMessage("Die Kapazität muss eine Zahl sein.");
    			dia_error.setPositiveButton("OK", null);
    			dia_error.show();  
    			return;
			}
			//获取小数点、分度值
			dot=(int) spinner_dot.getSelectedItemId();
			// The label of the chosen division entry is parsed as the number itself.
			division=Integer.parseInt(spinner_division.getSelectedItem().toString()); 
			
			//根据小数点移动有效数值来计算要校准的分度值
			switch(dot){
				case 0:
					cal_division=Integer.parseInt(weight)/division;
					break;
				case 1:
					cal_division=Integer.parseInt(weight)*10/division;
					break;
				case 2:
					cal_division=Integer.parseInt(weight)*100/division;
					break;
				case 3:
					cal_division=Integer.parseInt(weight)*1000/division;
					break;
				case 4:
					cal_division=Integer.parseInt(weight)*10000/division;
					break;
			}
			//校准的分度数不能超过6位数
			String str_cal_division=cal_division+"";
			StringBuilder str_addzero=new StringBuilder();
			// More than six digits cannot fit the command, so only an error dialog is shown and
			// nothing is sent.
			if(str_cal_division.length()>6){
				dia_info=new AlertDialog.Builder(Scale_Config.this);
				dia_info.setTitle(Scale_Config.this.getString(R.string.dia_error_title1));
				dia_info.setMessage(Scale_Config.this.getString(R.string.dia_error_content1));
				dia_info.setPositiveButton("OK", null);
				dia_info.show();
			}else{
				//不足6位时前面补零，形成m+分度数+分度值+小数点的命令
				if(str_cal_division.length()<6){
					// The bound is evaluated on each pass, but str_cal_division does not change
					// inside the loop; "600" gets three zeros and becomes "000600".
					for(int i=0;i<6-str_cal_division.length();i++)
						str_addzero.append(0);
					str_cal_division=str_addzero.toString()+str_cal_division;
				}
				// With the example values, the command is "m" + "000600" + "5" + "2" =
				// "m00060052".
				strcmd_setparameter="m"+str_cal_division+division+dot;
				
				//显示正在设置的进度条
				pro_dia=new ProgressDialog(Scale_Config.this);
				pro_dia.setTitle(Scale_Config.this.getString(R.string.prodia_title1));
				pro_dia.setMessage(Scale_Config.this.getString(R.string.prodia_content1));
				pro_dia.show();
				
				// Resets the state shared with the thread, so that a second Save starts again from
				// step 0.
				wait_number=0;
				flag_thread=true;
				step=0;
			    new CalibrateThread().start();
			}
		}
	};
	
	int wait_number;
	
	/**
	 * Each loop pass is one tick followed by a sleep of wait_time. After step 2 no case matches,
	 * so the loop only sleeps until flag_thread is cleared.
	 */
	class CalibrateThread extends Thread{

		@Override
		public void run() {
			while(flag_thread){
				switch(step){
				case 0:
					//发送校准参数，等待3个周期
					if(wait_number==0)
					WriteCommand(strcmd_setparameter);
					// The command goes out only on the first tick of a step; with wait_time 1000,
					// each step lasts about three seconds.
					wait_number++;
					if(wait_number==3){
						step=1;
						wait_number=0;
					}
					break;
				case 1:
					//发送"w"命令，等待3个周期后通知完成
					if(wait_number==0)
					WriteCommand("w");
					wait_number++;
					if(wait_number==3){
						wait_number=0;
						step=2;
						// step is set to 2 before the message is sent, so the handler already sees
						// 2 when it reads the field.
						handler.sendMessage(handler.obtainMessage());
					}
					break;
				}
				try {
					Thread.sleep(wait_time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// The handler branches on the shared step field, not on msg.what.
			switch(step){				
			case 2://设置完成
				//保存设置
				SharedPreferences sh=getSharedPreferences(str_config,MODE_PRIVATE);
				SharedPreferences.Editor config=sh.edit();
				config.putString("capacity",capacity.getText().toString().trim());
				config.putInt("dot", dot);
				config.putInt("division", division);
				config.commit();
				
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				
				//显示成功信息
				type_diainfo=1;
				dia_info=new AlertDialog.Builder(Scale_Config.this);
				dia_info.setTitle(Scale_Config.this.getString(R.string.dia_info_title1));
				dia_info.setMessage(Scale_Config.this.getString(R.string.dia_info_content1));
				dia_info.setPositiveButton("OK", btnSave_ok);
				dia_info.show(); 				
				// Moving past 2 keeps a later message from saving the values or showing the dialog
				// a second time.
				step=10;
				break;
			case 11:// a command did not reach the scale
				pro_dia.dismiss();
				Toast.makeText(Scale_Config.this, getString(R.string.str_connectfailed), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	/**
	 * Tick length in milliseconds for CalibrateThread.
	 */
	int wait_time=1000;
	
	//发送校准命令
	private void WriteCommand(String cmd){
	try {	
		// The stream is fetched from the socket on the first write and then reused for later
		// commands.
		if (outputstream == null)
			outputstream = FunctionActivity.btSocket.getOutputStream();
		send_command = cmd.getBytes();
		outputstream.write(send_command);
		outputstream.flush(); 
	}catch (IOException e) {
		e.printStackTrace();
		// The command did not reach the scale: the thread stops, and step 11 says so.
		flag_thread=false;
		step=11;
		handler.sendMessage(handler.obtainMessage());
	}
	}
	
	DialogInterface.OnClickListener btnSave_ok=new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which) {
			// type_diainfo 1 marks the success dialog; its OK button stops the thread and closes
			// the screen.
			switch(type_diainfo){
			case 1://退出校准界面
				//停止子线程
				flag_thread=false;
				finish();
				break;
			}
		}		
	};
	
	@Override
	public void onDestroy() {
		try {
			// Catching Exception also covers a socket that was never created by the connect
			// thread.
			FunctionActivity.btSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing the flag lets a running CalibrateThread leave its loop after its current sleep.
		flag_thread=false;
		super.onDestroy();
	}
	
	 //退出Activity
	 View.OnClickListener Exit=new View.OnClickListener(){

		public void onClick(View v) {
			Scale_Config.this.finish();
		}		
	};
	
	static final String SPP_UUID="00001101-0000-1000-8000-00805F9B34FB";
}
