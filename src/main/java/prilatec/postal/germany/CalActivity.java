package prilatec.postal.germany;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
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

/**
 * Walks the scale through calibration over Bluetooth. A background thread ticks once per wait_time
 * and sends commands. The main-thread handler shows a dialog, and each OK advances step.
 */
public class CalActivity extends Activity {

	//Layout
	TableLayout layout_1;
	LinearLayout layout_2;
	EditText capacity;
	Spinner spinner_dot;
	Spinner spinner_division;
	Spinner spinner_point;
	TextView txt_calstep;
	TextView cal_mess; 
	Button btnsave;
	AlertDialog.Builder dia_info;	
	ProgressDialog pro_dia;	
	
	/**
	 * Standard Bluetooth Serial Port Profile UUID.
	 */
	final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
		
	BluetoothAdapter btAdapt;
	OutputStream outputstream;
	
	String strcmd_setparameter;   //command for set calibration parameter
	/**
	 * Step order is 0, 1, 2, 10, 3, 4, 10, 5, 10, 6, then back to 5 until all points are done.
	 * Step 10 matches no case in the thread or the handler, so everything idles until the user
	 * clicks OK. A failed write sets step 11, which ends the calibration.
	 */
	int step=0;                 //current calibration step, 10 while a dialog waits for the user
	boolean flag_thread=true;
	int wait_number;            //ticks waited in the current step
	int cal_point;              //Calibration point
	int dot;                    //小数点
	int division;               //分度值
	int calweight_eachpoint;    //calibration weight per point
	int finish_point=1;             //index of the calibration point currently being calibrated
	int cal_division=0;         //cal division w/o decimal
	
	byte[] send_command;
	String str_command;
	String bt_address; 
		
	View.OnClickListener setCalParameters = new View.OnClickListener(){
		public void onClick(View v) {			
			String str_capi=capacity.getText().toString().trim();
			// Empty input is ignored. The regex admits digits only, so a sign or decimal point
			// shows the format dialog.
			if(str_capi.equals(""))
			{
				//nothing to do for empty input
				
			}else if(!str_capi.matches("^[0-9]*$")){ //check weight format
				AlertDialog.Builder dia_error = new AlertDialog.Builder(CalActivity.this);
				dia_error.setTitle("Data Format Error");
				dia_error.setMessage("Die Kapazität Wert muss eine Zahl sein.");
				dia_error.setPositiveButton("OK", null);
				dia_error.show();
			}else
			{
				// Spinner index equals the number of decimals. Any other index keeps the previous
				// dot.
				switch((int)spinner_dot.getSelectedItemId())
				{
					case 0:  //无小数点
						dot=0; 
						break;
					case 1:
						dot=1; 
						break;
					case 2:
						dot=2; 
						break;
					case 3:
						dot=3; 
						break;
					case 4:
						dot=4;
						break;
				}
				division=Integer.parseInt(spinner_division.getSelectedItem().toString());
				cal_point=Integer.parseInt(spinner_point.getSelectedItem().toString());
				// Integer division drops the remainder: a capacity of 1000 with 3 points gives 333
				// g per point.
				calweight_eachpoint=Integer.parseInt(str_capi)/cal_point;
				
				//get division w/o decimal
				switch(dot)
				{
				case 0:
					cal_division=Integer.parseInt(str_capi)/division;
					break;
				case 1:
					cal_division=(Integer.parseInt(str_capi)*10)/division;
					break;
				case 2:
					cal_division=(Integer.parseInt(str_capi)*100)/division;
					break;
				case 3:
					cal_division=(Integer.parseInt(str_capi)*1000)/division;
					break;
				case 4:
					cal_division=(Integer.parseInt(str_capi)*10000)/division;
					break;	
				}
			
				String str_cal_division=cal_division+"";
				StringBuilder str_addzero=new StringBuilder();
				// The command has exactly six digits for the count, so a longer count is rejected
				// and no thread starts.
				if(str_cal_division.length()>6)
				{
					dia_info = new AlertDialog.Builder(CalActivity.this);
					dia_info.setTitle("Parameterfehler"); 
					dia_info.setMessage("Es gab einen Fehler bei der Einstellung der Kalibrierungsparameter.");
					dia_info.setPositiveButton("OK", null);
					dia_info.show();
				}
				else 
				{	//  "m" + 6-digit division count + division + dot
					if(str_cal_division.length()<6)
					{
						for(int i=0;i<6-str_cal_division.length();i++)
						{
							str_addzero.append(0);
						}
					
						str_cal_division=str_addzero.toString()+str_cal_division;
					}
				
					// For the example above, "006000" gives "m00600051".
					strcmd_setparameter="m"+str_cal_division+division+""+dot;
									
					pro_dia=new ProgressDialog(CalActivity.this);
					pro_dia.setTitle("Speicherung von Kalibrierdaten");
					pro_dia.setMessage("Jetzt sparen Kalibrierparameter. Bitte warten...");
					pro_dia.show();
		
					// Reset before starting so step 0 sends the parameter command on its first
					// tick.
					wait_number=0;
					step=0;
				new CalibrateThread().start();		
				}
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.layout_cal);
		
		layout_1=(TableLayout)findViewById(R.id.calstep_1);
		layout_2=(LinearLayout)findViewById(R.id.layout2);
		txt_calstep=(TextView)findViewById(R.id.cal_lab3);
		cal_mess=(TextView)findViewById(R.id.cal_mess);
		
		spinner_dot = (Spinner) findViewById(R.id.spinner_dot);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	                this, R.array.cal_dot, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner_dot.setAdapter(adapter);
	       
	    spinner_division = (Spinner) findViewById(R.id.spinner_division);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.cal_division, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_division.setAdapter(adapter);
        
        spinner_point = (Spinner) findViewById(R.id.spinner_point);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.cal_point, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_point.setAdapter(adapter);
        
        capacity=(EditText)findViewById(R.id.edit_capacity);
		btnsave=(Button)findViewById(R.id.btn_save);
		btnsave.setOnClickListener(setCalParameters);    	                
	}	
	public void onDestroy()
	{
		// Ends the thread's loop; it exits after its current sleep.
		flag_thread=false;
		
		super.onDestroy();
	}
    
    /**
     * The stream comes from FunctionActivity.btSocket on first use and is cached. An IOException
     * ends the step sequence with the failure message of step 11.
     */
    /**
     * A command did not reach the scale: the thread stops, and step 11 of the handler says so.
     */
    private void StopOnFailure() {
    	flag_thread=false;
    	step=11;
    	handler.sendMessage(handler.obtainMessage());
    }
    private void WriteCommand(String cmd)
    {
		try {
						
			if(outputstream==null)
			{
				outputstream = FunctionActivity. btSocket.getOutputStream();
			}
		send_command=cmd.getBytes();
		outputstream.write(send_command);
		outputstream.flush();
		
		} catch (IOException e) {
			e.printStackTrace();
			StopOnFailure();
		}   	
    }
    private void WriteCommand(byte[] cmd)
    {
		try {
			if(outputstream==null)
			{
				outputstream = FunctionActivity. btSocket.getOutputStream();
			}
		outputstream.write(cmd);
       	outputstream.flush();
	   
		} catch (IOException e) {
		e.printStackTrace();
		StopOnFailure();
		}    	
    }
    
    class CalibrateThread extends Thread
   {
   	public void run()
  	{
   		 
   		 while(flag_thread==true)	
  		 {
  			 switch(step)
  			 {
  			 case 0: //set parameter
  				 // Send once, then wait three ticks (about 3 s) before the next command.
  				 if(wait_number==0)
  					 {
  					   WriteCommand(strcmd_setparameter);  //for setting calibration parameters, sent without line ending
  					 }
  					wait_number++; 
  					if(wait_number==3)
  					{  					
  						step=1;
  						wait_number=0;
  					}
  				 break;
  			 case 1: //set calibration point
  				 if(wait_number==0)
  					{
  						WriteCommand("cn"+cal_point);
  					}
  					wait_number++;
  					if(wait_number==3)
  					{
  						wait_number=0;
  						step=2;
  						handler.sendMessage(handler.obtainMessage());	 //send message to handler  						
  					}
  				 break;
  			 case 3: //remove all weight on the plafform
  				wait_number++;
  				if(wait_number==3)
  				{
  					wait_number=0;
  					step=4;
  					handler.sendMessage(handler.obtainMessage());   //send message to handler
  				}
  				break;
  			 case 5: //after being calibrated for each point
  				wait_number++;
  				// The thread re-posts a message every tick while wait_number is 4 or more. This
  				// repeats until the handler changes step, which is why the handler checks the same
  				// bound.
  				if(wait_number>=4){			  					
  					handler.sendMessage(handler.obtainMessage()); //send message to handler
  				}
  				 break;
  			 case 6: 	//calibrate each point
  				if(wait_number==0)
  					{
  						WriteCommand("c"+finish_point);
  					}
  					wait_number++;
  					if(wait_number>=4)
  					{
  						handler.sendMessage(handler.obtainMessage()); 
  					}
  				 break;	
  				
  			 default:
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
     
    int type_diainfo=0;
	/**
	 * Milliseconds per thread tick.
	 */
	int wait_time=1000;	
	StringBuilder str_mess=new StringBuilder();
	
    /**
     * Created on the UI thread, so the dialogs and text views are touched only from the main
     * thread. It reads step when the message is handled, not when it was sent.
     */
    Handler handler = new Handler() {    
   	 //处理消息    
   	 public void handleMessage(Message msg) {    
   		 switch(step)
   		 {
   		 case 2: // "cn..." has been sent to scale
   			 pro_dia.closeOptionsMenu();
   			 pro_dia.dismiss();   //stop checking dialog
   			type_diainfo=1; 
   			// alert message	
   	   		dia_info = new AlertDialog.Builder(CalActivity.this);
   			 dia_info.setTitle("Erfolg");
   			 dia_info.setMessage("Calibration Parameter wurden erfolgreich gesetzt.");
   			 dia_info.setPositiveButton("OK", btnSave_ok);
   			 dia_info.show(); 
   			 step=10;                  //10:dialog alert window is showed up, waiting for decision
   			 break;  
   		 case 4:  //ask to clear the platform before zeroing
   			type_diainfo=2; 
      		 // alert message   			 
      		dia_info = new AlertDialog.Builder(CalActivity.this);
   			 dia_info.setTitle("Kalibrierung");
   			 dia_info.setMessage("Entfernen Sie das Gewicht auf der Waage-Plattform, klicken Sie auf OK, um fortzufahren.");
   			 dia_info.setPositiveButton("OK", btnSave_ok);
   			 dia_info.show(); 
   			 step=10;                 
   			 break;    		 
   		 case 5:  // waiting for the next calibration weight to be placed
   			 if(wait_number>=4){    			 
   		     type_diainfo=3; 
   			 // alert message
   			 dia_info = new AlertDialog.Builder(CalActivity.this); 			 
   			 dia_info.setTitle("Kalibrierung");
   			 dia_info.setMessage("Bitte legen Sie "+calweight_eachpoint*finish_point+" (g) auf die Plattform klicken Sie dann auf OK, um fortzufahren.");
   			 dia_info.setPositiveButton("OK", btnSave_ok);
   			 dia_info.show(); 
   			wait_number=0;
   			step=10;
   			 }
   			 break; 
   		 case 6: //"c1", "c2" and so on has been sent to scale, loop for calibrating until finish all points.
   			 if(wait_number>=4){
   				// finish_point counts from 1. The last point is done once it passes cal_point.
   				finish_point++; //wait for next point  
   				if(finish_point>cal_point)
   				{   				
   					str_mess.delete(0, str_mess.length());
   					str_mess.append("Erfolgreiche Kalibrierung!");
   					cal_mess.setText(str_mess.toString());		
   					// Stops the thread before the final dialog, so no more messages are posted.
   					flag_thread=false;
   					
   					type_diainfo=4;   					
   					WriteCommand("w");  //send command "w" to scale to enter weighting mode
   					if(step==11)
   						break;
   					// alert message   					
   			    	dia_info = new AlertDialog.Builder(CalActivity.this);
   					dia_info.setTitle("Informationen");
   					dia_info.setMessage("Sie haben erfolgreich Ihre Prilatec Waage geeicht. Klicken Sie auf OK, um fortzufahren.");
   					dia_info.setPositiveButton("OK", btnSave_ok);
   					dia_info.show();
   				}else{ 
   					str_mess.delete(0, str_mess.length());
   	   				str_mess.append(" "+(finish_point+2-1)+". Bitte legen Sie "+calweight_eachpoint*finish_point+" (g) Gewicht auf die Waage und warten...");
   	   				cal_mess.setText(str_mess.toString());		
   	   				
   					wait_number=0;
   					step=5;                                    //wait for the next weight
   				}
   			 }
   			 break; 
   		 case 11: //a command did not reach the scale: the calibration ends here
   			 pro_dia.dismiss();
   			 Toast.makeText(CalActivity.this, getString(R.string.str_connectfailed), Toast.LENGTH_LONG).show();
   			 layout_1.setVisibility(View.GONE);
   			 layout_2.setVisibility(View.GONE);
   			 txt_calstep.setText(getString(R.string.str_connectfailed));
   			 break;
   		 }  
   	 } 
   	};
   	
	DialogInterface.OnClickListener btnSave_ok=new DialogInterface.OnClickListener() {			
		public void onClick(DialogInterface dialog, int which) {	
			// type_diainfo records which dialog was shown, since all four dialogs share this
			// listener.
			switch(type_diainfo){
			case 1:
				layout_1.setVisibility(View.GONE);
				txt_calstep.setText(getString(R.string.cal_step2));
				layout_2.setVisibility(View.VISIBLE);
				
				str_mess.delete(0, str_mess.length());
				str_mess.append(" 1. Bitte entfernen Sie alle Gegenständea von  der Waagen-Plattform ...");
				cal_mess.setText(str_mess.toString());			
								
				step=3;
				break;
			case 2:
				// Zeroing is sent only after the user confirms the platform is empty.
				WriteCommand("z"); //Selbst-Kalibrierung für das Gewicht Null
				if(step==11)
					break;
				
				str_mess.delete(0, str_mess.length());
	   			str_mess.append(" 2. Bitte legen Sie "+calweight_eachpoint+" (g) Gewicht auf die Waage und warten ...");
	   			cal_mess.setText(str_mess.toString());	
				step=5;
				break;
				
			case 3:
				step=6;	//change step to start calibrating, then hand "c" to sender.
				wait_number=0;
				break;
			case 4:
				// Sent after "w" on the final OK, then the activity closes.
				WriteCommand("g");
				finish();
				break;
			}
		}
	};
}
