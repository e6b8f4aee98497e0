/*
 * Runs a polling loop on its own thread that steps a Bluetooth device through a sequence chosen by
 * the shared handle's step_thread field, which both this loop and the handle can change. On each
 * pass the current step may write a three-byte command over FunctionActivity's socket, read
 * whatever bytes are available, copy a matching reply into the handle's real_Buf, or post a
 * numbered message to the handle. It then sleeps for wait milliseconds. The loop ends when
 * isRecording is cleared or any exception escapes.
 */
package prilatec.postal.germany.Postal;

import android.content.Context;
import android.os.Message;

import prilatec.postal.germany.FunctionActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadDataThread extends Thread {
	
	PostalHandle handle;
	public boolean isRecording;
	OutputStream outputstream;
	InputStream btInput;
	byte[] btBuf;
	/**
	 * Sleep between passes in milliseconds: 10 after power-on, 30 in step 6, 100 in step 9.
	 */
	public int wait = 100;
	/**
	 * Pass counter for the current step; steps 2 and 4 reset it when they advance.
	 */
	public int waitnum = 0;
	Context context;
	Message handmsg;
	boolean need_sendcmd;
	/**
	 * Only the third byte changes, so it keeps the last code written until a step overwrites it.
	 */
	byte[] cmd_send = { 0x07, 0x00, 0x00 };
	
	public ReadDataThread(Context _context,PostalHandle _handle) {
		this.context = _context;
		this.handle = _handle;
		isRecording = true;
	}

	public void run() {
		try {
			while (isRecording) {
				switch(handle.step_thread)
				{
				    case 0:
					// ready,Disconnected is too much,switch to the next
					if(waitnum>=1)
					{
						handmsg=handle.obtainMessage();
		             	handmsg.what=1;
		             	handle.sendMessage(handmsg);
					}
					waitnum++;
					break;
				    case 1:
					// advance powering on
					handmsg=handle.obtainMessage();
	             	handmsg.what=2;
	             	handle.sendMessage(handmsg);
					break;
				    case 2:
					// Power on
					waitnum++;
					// Passes 10 through 14 each resend power; on pass 14 the loop switches to step
					// 3 with a 10 ms sleep.
					if(waitnum>=10)
					{
						cmd_send[2]=0x01;//Power
						WriteCommand(cmd_send);
					}	
					if(waitnum>13)
					{
						wait = 10;
			        	handle.step_thread = 3;	  
			        	waitnum=0;
					}
					break;
				   case 3:
					// Check the return of power
				    if (btInput != null) {
					   int len = btInput.available();
					   if (len != 0) {
							btBuf = new byte[len];
							btInput.read(btBuf);
							if(len>=8)
							{
								// A reply frame starts with 0x03 and has 0x52 or 0x5B in its third
								// byte; otherwise the buffer is scanned for one.
								if(btBuf[0]==0x03&&((btBuf[2]&0xFF)==0x52||(btBuf[2]&0xFF)==0x5B))
								{
									// Copies real_Buf.length bytes, so the read must hold at least
									// that many from the frame start.
									System.arraycopy(btBuf, 0, handle.real_Buf, 0, handle.real_Buf.length);
								}
								else 
								{
									for(int i=0;i<len;i++)
									{
										// The scan stops once fewer than seven bytes remain from
										// i.
										if(i+7<=len)
										{
											if(btBuf[i]==0x03&&((btBuf[i+2]&0xFF)==0x52||(btBuf[i+2]&0xFF)==0x5B))
											{
												System.arraycopy(btBuf, i, handle.real_Buf, 0, handle.real_Buf.length);
												break;
											}
										}
										else
											break;
									}
								}
							}
							// Message 4 is posted whenever any bytes arrived, matched or not.
							handmsg=handle.obtainMessage();
			             	handmsg.what=4;
			             	handle.sendMessage(handmsg);
					    }
				    }
				    else { btInput = FunctionActivity.btSocket.getInputStream(); }
					break;
				   case 4:
					// Config
					cmd_send[2]=0x0F;
					WriteCommand(cmd_send);
					waitnum++;
					if(waitnum>=2)
					{
						waitnum=0;
						handle.step_thread = 5;
					}
					break;
				   case 5:
					// Read the configuration
					cmd_send[2]=0x7D;
					WriteCommand(cmd_send);
					// step_thread is not changed here, so 0x7D is resent every pass until another
					// part of the code changes it.
					int len = btInput.available();
					if (len != 0) {
						btBuf = new byte[len];
						btInput.read(btBuf);
						if(len>=8&&btBuf[0]==0x03&&(btBuf[2]&0xFF)==0xFF)
						{
							System.arraycopy(btBuf, 0, handle.real_Buf, 0, handle.real_Buf.length);
							waitnum=0;
							handmsg=handle.obtainMessage();
							handmsg.what=5;
							handle.sendMessage(handmsg);
						}
					}
					break;
				   case 6:
					// power on
					cmd_send[2]=0x01;//Power
					WriteCommand(cmd_send);
					wait = 30;
				    handle.step_thread = 3;	             
					break;
				   case 7:
					// power off 
					cmd_send[2]=0x72;//Power
					WriteCommand(cmd_send);
					// Steps 7 and 8 each send one code, then step 6 powers on and returns to step
					// 3.
					handle.step_thread = 6;	
					break;
				   case 8:
					// power off all run 
					cmd_send[2]=0x71;//Power
					WriteCommand(cmd_send);
					handle.step_thread = 6;	
					break;	
				   case 9:
					// reconnect
					waitnum=0;
				    wait = 100;	             
				    handle.step_thread = 4;			        
					break;
				}	
				Thread.sleep(wait);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
    private void WriteCommand(byte[] buffer) { 
	    try {
		   // The stream is fetched once and reused; a write error is only printed.
		   if(outputstream==null)
			outputstream=FunctionActivity.btSocket.getOutputStream();
           outputstream.write(buffer);   
           outputstream.flush();   
	    } catch (IOException e) {
			e.printStackTrace();
		}
    }   

}
