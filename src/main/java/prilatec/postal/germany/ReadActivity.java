/*
 * Shows live weight readings from a device on a Bluetooth socket held by FunctionActivity and
 * sends it one-letter commands from buttons. A background thread loops every 100 ms on a step
 * value: in step 0 it waits about a second, then in step 1 it reads raw bytes into btBuf. Each
 * pass that needs the UI posts a message to the handler. On the UI thread the handler sends "g"
 * once to leave step 0, and later cuts a 10-byte frame out of btBuf, parses it and updates the
 * weight text. The thread and the handler share step, btBuf and isRecording.
 */
package prilatec.postal.germany;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadActivity extends Activity {
	/**
	 * Keeps the reading loop alive; the exit menu, onDestroy and a read failure clear it.
	 */
	private boolean isRecording = false;//判断线程是否继续
	/**
	 * With this delay, step 0's count of 10 passes comes to roughly one second.
	 */
	private int wait = 100; //读取间隔(毫秒)
	String str_Tare = "t";

	
	
	private View.OnClickListener Tare = new View.OnClickListener(){	//去皮按键
		@Override
		public void onClick(View v) {
			WriteCommand(str_Tare);
		}
	};
	private View.OnClickListener send_Zero = new View.OnClickListener(){ //归零按键
		@Override
		public void onClick(View v) {
			WriteCommand("z");
		}
	};
	private View.OnClickListener Read_Stop = new View.OnClickListener(){ //读取/停止按键
		@Override
		public void onClick(View v) {
			// The button label doubles as state: "Halten" means readings are flowing, so a press
			// sends "p" and relabels to "Lesen"; otherwise it sends "g".
			if((""+btn_read.getText()).equals("Halten")){
				WriteCommand("p");
				btn_read.setText("Lesen");
			}else{
				WriteCommand("g");
				btn_read.setText("Halten");
			}
		}
	};
	
	InputStream btInput;
	String  mydata;
	String show_weight;
	/**
	 * Starting empty makes the first parsed weight differ from it, so that weight is always
	 * displayed.
	 */
	String last_weight = "";
	boolean negative = false;
	boolean need_sendcmd; //用来确认是否需要發送指令
	String str_negative;
	String[] data;
	TextView weight,test_weight;
	Spinner spinner_unit;
	TextView devices_name;
	Button btn_exit,btn_zero,btn_read;
	
	/**
	 * real_Buf is one frame of exactly 10 bytes; btBuf stays null until a read returns data.
	 */
	byte[] btBuf,real_Buf = new byte[10];
	OutputStream outputstream;
	byte[] send_command;
	public static final String US_ASCII = "US-ASCII";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		setContentView(R.layout.readweight);
		TextView companyurl = (TextView) findViewById(R.id.read_lab2);
		companyurl.setMovementMethod(LinkMovementMethod.getInstance());
		weight = (TextView) findViewById(R.id.read_weight);
		spinner_unit = (Spinner) findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.units,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_unit.setAdapter(adapter);
		Button btnTare =(Button)findViewById(R.id.btnTare);
		btnTare.setOnClickListener(Tare);
		btn_zero=(Button)findViewById(R.id.btnZero);
		btn_read=(Button)findViewById(R.id.btnRead);
		
		btn_zero.setOnClickListener(send_Zero);
		btn_read.setOnClickListener(Read_Stop);
		test_weight = (TextView)findViewById(R.id.read_mytest);
		// Step 0 makes the thread wait before the handler sends "g" and moves to step 1.
		step = 0;  //一開始等待後發送 g,開始接收資料
		need_sendcmd = true;
		isRecording = true;//开始新进程时设置标记
		new ReadDataThread().start();//开始新进程
	}
	/**
	 * write  data to bluetooth
	 * 
	 */
	private void WriteCommand(String command) {
		try {
			// The stream is fetched from the shared socket on first use and reused afterwards.
			if(outputstream==null){
				outputstream = FunctionActivity.btSocket.getOutputStream(); // 藍芽輸出流
			}
			send_command = command.getBytes();
			outputstream.write(send_command); // 寫入指令
			outputstream.flush(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * convert weight function
	 * 
	 */
	private void ConvertWeight() {
			
			// Treats the reading as grams: 453.592 g per pound, 16 oz per pound.
			float weight_oz = Float.parseFloat(show_weight) / 453.592f * 16f;
			String str_weightoz = String.valueOf(weight_oz);
			
			// Example: "1000" gives 35.274 oz, so 35/16 = 2 lb, 35%16 = 3, plus ".2" taken after
			// the point, giving "2 lb 3.2 oz".
			show_weight = (int) weight_oz /16
			+ " lb " + (int) weight_oz % 16
			+ str_weightoz.substring(str_weightoz.indexOf("."), str_weightoz.indexOf(".") + 2)+" oz"; 
	}

	/** 销毁当前的窗体自动触发的事件     */
	@Override
	public void onDestroy() {
		// However the screen is left, its reading thread ends.
		isRecording = false;
		super.onDestroy();//退出
	}
	/**
	 * MENU
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_readweight, menu);
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean isexit = false;
		switch (item.getItemId()) {
		case R.id.menu_exit://離開
			isRecording = false;//停止线程
			ReadActivity.this.finish();
			isexit = true;
			break;
		}
		return isexit;
	}
	/**
	 * Counts passes in step 0 and is never reset.
	 */
	int waitnum = 0;
	/**
	 * 执行进程在其中
	 */
	class ReadDataThread extends Thread {// thread type
		public void run() {
			while (isRecording) {//循环开关。停止程序时会跳出循环
				try {
					switch(step){
					case 0:
						waitnum++;//累计等待时间
						
						// Once reached, a message is posted on every further pass until the
						// handler switches step to 1.
						if(waitnum>=10){//等待约1秒后开始读取
							handler.sendMessage(handler.obtainMessage());
						}
						break;
					case 1:
						// read blocks until bytes arrive, so this step paces itself on the device
						// as well as on the sleep.
						btInput = FunctionActivity.btSocket.getInputStream();
						if (btInput != null) {
							byte[] temp = new byte[100];
							int len = btInput.read(temp);

							// 读取缓存里的内容
							if (len > 0) {
								btBuf = new byte[len];
								System.arraycopy(temp, 0, btBuf, 0, len);
	        				}
							// Posted even when nothing was read, so the handler then reparses the
							// previous btBuf.
							handler.sendMessage(handler.obtainMessage());
						}
						break;
					case 2:
						WriteCommand("p");//發送控制 p
						step = 1;//繼續執行
						break;
					case 3:
						WriteCommand("g");
						step = 1;
					case 4:
						WriteCommand("z");
						step = 1;
					}
					
					Thread.sleep(wait);//线程停止时间
				} catch (Exception e) {
					e.printStackTrace();
					// A broken link ends the loop and is shown, instead of the last weight staying.
					isRecording = false;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ReadActivity.this, getString(R.string.str_connectfailed),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	// 處理讀取到的資料,在UI线程更新重量
	Handler handler = new Handler() {
		// The Handler is built during field initialisation on the UI thread, so this runs there
		// and may touch views.
		public void handleMessage(Message msg) {//当前主线程。即UI线程。从自身属性中获取信息  
			if(step==0){
				WriteCommand("g");//發送控制 g,開始接收資料
				step = 1;
			}else{
				try {
				
					// Before any data arrives btBuf is null; the resulting exception is caught and
					// printed below.
					if(btBuf.length >= 10){//大于10才解析，但是資料有粘包現象所以必須從開頭抓出來即10bytes
						for(int i=0;i<btBuf.length;i++){
							if(i+1>=btBuf.length){//防止最後一筆資料出現錯誤
								return;
							}
							// A 0x0A followed by 0x0D marks a frame boundary.
							if(btBuf[i]==10 && btBuf[i+1]==13){//抓取0A,0D的開頭作為抬頭
								// A marker at index 10 means the frame is the first 10 bytes of
								// the buffer.
								if(i==10){//表示從一開始讀取
									System.arraycopy(btBuf, 0, real_Buf, 0, real_Buf.length);//将获取的数据取前10个字
								}else{
									// Returns without parsing unless the marker and 10 bytes
									// remain, so the copy below stays inside btBuf.
									if(i+12>btBuf.length){//防止最後一筆資料出現錯誤
										return;
									}
									// Example: a marker at i=3 in a 20-byte buffer copies bytes 5
									// to 14.
									System.arraycopy(btBuf, i+2, real_Buf, 0, real_Buf.length);//将获取的数据取前10个字（需过滤0A,0D，加上从第三个字符开始）
								}
								
								mydata = new String(real_Buf, US_ASCII
										).trim();
								break;
							}
						}
						
						//analyze the string if exists.
						if (mydata != null
								&& !mydata.equals("") 
								&& mydata.length() >= 3) {
							// Drops the last two characters; for example a trimmed "-12.5ab"
							// becomes "-12.5", then the sign sets negative and leaves "12.5".
							mydata = mydata.substring(0,mydata.length()-2);
							if(mydata.substring(0, 1).equals("-")){
								negative = true;
								show_weight = mydata.substring(1);
							}else{
								negative = false;
								show_weight = mydata;
							}
							// ////顯示重量//////
							if (show_weight != null && !show_weight.equals("")) {
								// The first unit entry shows the raw reading; any other entry
								// converts it to pounds and ounces.
								if(spinner_unit.getSelectedItemId()!=0){//表示需要轉換重量
									ConvertWeight();							
								}
								
								
								
								if(negative){//重量为负
									show_weight = "- "+show_weight;
								}else{
									show_weight =""+show_weight;
								}
								
								// The text is only set when the formatted weight changes.
								if (!last_weight
										.equals(show_weight)) {

									last_weight = show_weight;//重量变化时更新显示
									weight.setText("" + show_weight);
								}
							}
						}
						
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Read by the thread loop and written by both the thread and the handler; 0 waits, 1 reads.
	 */
	int step = 0;//控制步驟
}
