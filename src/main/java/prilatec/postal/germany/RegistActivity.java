/*
 * Collects a first name, last name, email and comment, checks them, and sends them as query
 * parameters of one HTTPS GET request to a registration script. The Submit listener validates the
 * input and the network state, builds address_Url, shows a progress dialog and starts an
 * HttpDownloader thread. That thread reads the whole response into str_Info_return and posts
 * message 1 on success or 2 on any exception. The handler runs on the main thread, dismisses the
 * dialog and shows the outcome in txt_info. address_Url must be set before the thread starts, and
 * str_Info_return is filled before the message is posted.
 */
package prilatec.postal.germany;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.germany.Postal.Postal_Constant;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistActivity extends Activity {
	
	EditText edt_firstname,edt_lastname,email,etcomment;
	Button btnsubmit,btnexit;
	
	ProgressDialog pro_dia;
	String address_Url;
	StringBuilder str_Info_return;
	
	TextView txt_info;
	
	Message msg_handler;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_regist);
	    
	    edt_firstname=(EditText) findViewById(R.id.edt_firstname);
	    edt_lastname=(EditText) findViewById(R.id.edt_lastname);
	    email=(EditText) findViewById(R.id.edt_email);
	    etcomment=(EditText) findViewById(R.id.edt_comment);
	    txt_info=(TextView) findViewById(R.id.txt_info);
	    
	    btnsubmit=(Button) findViewById(R.id.btn_sub);
	    btnexit=(Button) findViewById(R.id.btn_exit);
	    btnsubmit.setOnClickListener(Submit);
	    btnexit.setOnClickListener(Exit);
	    
	    //隐藏键盘 
        InputMethodManager imm =  (InputMethodManager)RegistActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);            
        // Flag 0 asks the input method to close the keyboard for the window that holds the first
        // name field.
        imm.hideSoftInputFromWindow(edt_firstname.getWindowToken(), 0);
	}
	
	private View.OnClickListener Submit=new View.OnClickListener(){

		public void onClick(View v) {
			String firstname=edt_firstname.getText().toString().trim();
			// URLEncoder.encode form-encodes the text, so "Anna Maria" becomes "Anna+Maria" and
			// characters such as & cannot split the query string.
			firstname=URLEncoder.encode(firstname);
			String lastname=edt_lastname.getText().toString().trim();
			lastname=URLEncoder.encode(lastname);
			String user_email=email.getText().toString().trim();
			
			String strComment=etcomment.getText().toString().trim();
			strComment=URLEncoder.encode(strComment);
			String strAppName="Deutschland Porto-"+Postal_Constant.strAPKVersion;
			String strVersionName=Build.VERSION.RELEASE;
			
			String strDeviceName=Build.MODEL;
			strDeviceName=strDeviceName+"-"+Build.MANUFACTURER;
			strDeviceName=strDeviceName+"-"+Build.PRODUCT;

			// App version, Android release and model, manufacturer and product are joined with
			// hyphens and sent together as the single appname parameter.
			strAppName=URLEncoder.encode(strAppName+"-"+strVersionName+"-"+strDeviceName);
			
			// A missing name or email ends the click with no message, while the comment may be
			// empty; encoding an empty string still gives an empty string.
			if(firstname.equals("")||lastname.equals("")||user_email.equals(""))return;
			//判断是否是邮箱
			if(!isEmail(user_email)){
				txt_info.setText(RegistActivity.this.getString(R.string.error_emial));
				txt_info.setTextColor(Color.RED);
				return;
			}
			//判断网络是否可用
			boolean flag=false;		
			ConnectivityManager connectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			//判断网络设备是否打开
			NetworkInfo info=connectivityManager.getActiveNetworkInfo();
			if(info != null)
				flag=info.isAvailable();//判断网络设备是否可用
			// flag stays false when getActiveNetworkInfo returns null, so isConnected below is
			// only reached with a non-null info.
			if(!flag){
				Toast.makeText(RegistActivity.this, RegistActivity.this.getString(R.string.str_no_network), Toast.LENGTH_LONG).show();
				return;
				}
			//判断是否有信号
			if(!info.isConnected()){
				Toast.makeText(RegistActivity.this, RegistActivity.this.getString(R.string.no_connect_network), Toast.LENGTH_LONG).show();
				return;
			}
			// Clears the previous result before the new request starts.
			txt_info.setText("");
			address_Url="https://www.registration.example/Php_Scripts/mailing_list.php?firstname="+firstname+"&lastname="+lastname+"&email="+user_email+"&etcomment="+strComment+"&appname="+strAppName+"&this_is_4_the_handshake=YOUR_HANDSHAKE_TOKEN";
			pro_dia=new ProgressDialog(RegistActivity.this);
			pro_dia.setMessage(getText(R.string.pro_info_reg));
			pro_dia.show();
			// The request runs on a worker thread because network access is not done on the main
			// thread.
			new HttpDownloader().start();			
		}
	};

	// 实现邮件方法

	public static boolean isEmail(String strEmail) {
		String strPattern = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}
	
	/**
	 * Created together with the activity, so handleMessage runs on the main thread, where views
	 * and the dialog may be touched.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String content=str_Info_return.toString();
			switch(msg.what){
			case 1:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				// A response containing "added to" is shown in green; any other response text is
				// shown in red.
				if(content.contains("added to")){
					txt_info.setText(str_Info_return.toString());
					txt_info.setTextColor(Color.GREEN);
				}
				else{
					txt_info.setText(str_Info_return.toString());
					txt_info.setTextColor(Color.RED);
				}
				
				break;
			case 2:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				// Any exception in the download shows a fixed error text instead of the server
				// reply.
				txt_info.setText(getString(R.string.error_registration));
				txt_info.setTextColor(Color.RED);
				break;
			}
		}
	};
	
	class HttpDownloader extends Thread{
		private URL url=null;

		@Override
		public void run() {
			StringBuffer sb=new StringBuffer(); 
			BufferedReader buffer=null;
			try{
				// A new builder on each run keeps text from an earlier submission out of this
				// result.
				str_Info_return=new StringBuilder();
		        //建立一个URL对象  
		        url = new URL(address_Url);  
		        
		        //查找网络的连接
		        HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
		        // getInputStream sends the request; an HTTP error status makes HttpURLConnection
		        // throw, which ends in message 2.
		        buffer=new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		        String line="";
		        // Lines are appended without separators, so a multi-line reply appears as one
		        // string.
		        while((line=buffer.readLine())!=null)
		        	str_Info_return.append(line);
		        
				msg_handler=handler.obtainMessage();
				msg_handler.what=1;
				handler.sendMessage(msg_handler);			
			}catch(Exception e){
				msg_handler=handler.obtainMessage();
				msg_handler.what=2;
				handler.sendMessage(msg_handler);
			}finally{
				// Runs after both the success and failure paths, closing the reader whenever it
				// was opened.
				if(buffer!=null)
					try {
						buffer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
	}
	
	//退出Activity
	private View.OnClickListener Exit=new View.OnClickListener(){

		public void onClick(View v) {
			RegistActivity.this.finish();
		}		
	};


}
