/*
 * Turns weight readings into a displayed postage price on the activity's views. Messages with what
 * 4 and 5 decode an eight-byte scale frame held in real_Buf, what 2 reads the typed weight, and
 * what 1 only sets step_thread. Both priced paths store grams in weight and call getDomesticRate,
 * which may move the static service selection in Postal_Constant up to a larger sub-service and
 * reload its rate table through Postal_SQLAccess. GetDomecit_Rate then picks the first weight
 * bracket, and the price is shown with a comma decimal separator and a euro sign.
 */
package prilatec.postal.germany.Postal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import prilatec.postal.germany.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class PostalHandle extends Handler
{
	Context context;
	PostalActivitys postal;
	PostalContent content;
	Postal_SQLAccess sqlhelp;
	
	public int step_thread = 0;
	/**
	 * Scale frame; this class only reads bytes 2 to 7 of it, so it has to be filled before a what
	 * 4 or 5 message arrives.
	 */
	byte[] real_Buf = new byte[8];
	/**
	 * last_weight starts empty, so the first scale reading always counts as changed and is written
	 * to the weight field.
	 */
	String last_weight = "", show_weight;
	boolean negative, need_updatecontent;
	float scaleweight_gram;
	Float weight;
	/**
	 * Always two decimals with at least one integer digit, e.g. 1.5 becomes 1.50.
	 */
	DecimalFormat df = new DecimalFormat("#0.00");	

	/**
	 * Kept between calls: if GetDomecit_Rate finds no bracket, the previous rate is shown again.
	 */
	float rate = 0;
	
	public PostalHandle(Context _context, PostalContent _content, Postal_SQLAccess _sqlhelp)
	{
		context = _context;
		// The context must be a PostalActivitys, since the cast fails otherwise and its views are
		// used directly.
		postal = (PostalActivitys)_context;
		content = _content;
		sqlhelp = _sqlhelp;
	}
	
	@Override
    public final void handleMessage(Message msg)
    {	
        super.handleMessage(msg);
        switch (msg.what)
        {
        	// Only records the next reading step, 2 with Bluetooth and 1 otherwise; nothing is
        	// priced here.
        	case 1:
        		if (Postal_Constant.flag_bluetooth)
        		{
        			step_thread = 2;			
        		}
    			else
    			{
    				step_thread = 1;
    			}
        		break;
        		
        	case 2:
        		// Commas become dots so German input such as "1,5" parses as 1.5 grams.
        		String str_wt = postal.edt_weight.getText().toString().trim().replaceAll(",", ".");
    			try
    			{
    				// Empty input counts as zero weight rather than as a parse error.
    				if(!str_wt.equals(""))
    				{
    					if(str_wt.substring(0,1).equals("."))
    		    		{
    						str_wt = "0" + str_wt;
    		    		}
    					weight = Float.parseFloat(str_wt);
    				}
    				else
    				{
    					weight = 0.0f;
    				}
    				
    				// Zero weight shows a zero price and skips the rate lookup; break leaves the
    				// switch from inside the try.
    				if(weight==0)
    				{
    					postal.txt_price.setText("0,00 €");
    					break;
    				}
    			}
    			catch (Exception ex)
    			{
    				// Any parse failure, such as "1.2.3", shows the invalid-input message and a
    				// zero price.
    				weight = 0.0f;
    				postal.txt_message.setText("Ungültiger Wert Eingang.");
    				postal.txt_message.setVisibility(View.VISIBLE);
    				postal.txt_price.setText("0,00 €");
    				break;
    			}
    			
    			if(weight==0)
    			{
    				postal.txt_price.setText("0,00 €");
					break;
    			}
    			
    			getDomesticRate();
        		break;
        		
        	case 4://KERN COM Port
        		float weight_factor;
        		
        		// Byte 3 selects the decimal scaling of the raw count; an unknown code gives
        		// factor 0, so the reading becomes 0.
        		switch(real_Buf[3]&0xFF)
        		{
        			case 255://0.1
        				weight_factor = 0.1f;
        				break;
        				
        			case 254://0.01
        				weight_factor = 0.01f;
                    	break;
                    	
        			case 1://10
        				weight_factor = 10;
                    	break;
                    	
        			case 0://1
        				weight_factor = 1;
                    	break;
                    	
        			default:
        				weight_factor = 0;
                    	break;
        		}
        		
        		// Bytes 4 to 7 form a big-endian count, e.g. 00 00 01 F4 gives 500, which at
        		// factor 0.1 is 50.0 grams.
        		long w = ((real_Buf[4]&0xFF)*256*256*256) + ((real_Buf[5]&0xFF)*256*256) + ((real_Buf[6]&0xFF)*256) + (real_Buf[7]&0xFF);
        		// A leading 0xFF byte marks a negative reading; the low 16 bits are negated in
        		// two's complement to get its size, e.g. bytes FF 00 FF F6 give 0xFFF6, inverted
        		// 9, plus 1 is 10.
        		if((real_Buf[4]&0xFF)==255)
        		{
        			w=((real_Buf[5]&0xFF)*256*256) + ((real_Buf[6]&0xFF)*256) + (real_Buf[7]&0xFF);
        			w=((w^(0xFFFFFFFFFFFFFFFFL)) & 0xFFFF) + 1;
        			negative = true;
        		}
        		else
        		{
        			negative = false;
        		}
        		
                // Byte 2 is the unit code handed to ConvertWeight, which sets scaleweight_gram and
                // show_weight.
                ConvertWeight(w, weight_factor, real_Buf[2]&0xFF);
                
                if (negative)
                	show_weight = "- " + show_weight;
                else
                	show_weight = "" + show_weight;
                
                // w was turned into its magnitude, so scaleweight_gram is positive even for a
                // negative reading and only the negative flag keeps it from being priced.
                weight = scaleweight_gram;
                
                // An unchanged reading leaves the field alone, but a nonzero unchanged reading is
                // still priced again, unless it is negative.
                if (last_weight.equals(show_weight))
				{
                	if (scaleweight_gram == 0 || negative)
                	{
                		postal.txt_price.setText("0,00 €");
                		break;
                	}
				}
                else
                {
					// Stored with its sign prefix, so a change from 10 to -10 counts as a new
					// reading.
					last_weight = show_weight;
					
					postal.edt_weight.setText("" + show_weight);
					
					if (scaleweight_gram == 0)
	   				{
						postal.txt_price.setText("0,00 €");
						break;
	   				}
					if (negative)
					{
						postal.txt_price.setText("0,00 €");
						break;
					}
                }
        		
        		getDomesticRate();
        		break;
        		
        	case 5://BLUE Comm Port
        		// Byte 7 of the frame carries the battery level in percent.
        		int battery =  (real_Buf[7]&0xFF);
				
				Toast.makeText(context, context.getString(R.string.str_battery) + " " + battery + "%", Toast.LENGTH_LONG).show();
				// Step 6 is the step value set once the battery level has been reported.
				step_thread = 6;//read data
				break;
				
        	default:
        		break;
        }
    }
	
	/**
	 * Fills scaleweight_gram and show_weight from the raw count; for a unit code other than 'R' or
	 * '[' both keep their previous values.
	 */
	private void ConvertWeight(long raw_weight, float weight_factor, int unit_value)
    {
    	float weight_gram;
        
        switch (unit_value)//Grams/Ounces
        {
            case 'R':
                // Code 'R' treats count times factor as grams, e.g. 1234 at 0.1 gives 123.4, shown
                // rounded as "123" while scaleweight_gram keeps 123.4.
                weight_gram =  raw_weight * weight_factor;
                scaleweight_gram = weight_gram;

                if (weight_factor >= 0)
                {
                	BigDecimal bg = new BigDecimal(weight_gram);
                	show_weight = bg.setScale(0,BigDecimal.ROUND_HALF_UP).toString();
                }
                else
                {
                    show_weight = "" + raw_weight * weight_factor;
                }
                break;
                
            // Code '[' treats the count as ounces and shows grams; e.g. 100 at 0.1 is 10 oz, about
            // 283.495 g, shown as "283.5".
            case '[':
            	// One pound = 453.592 gram, one ounce = 1/16 pound
            	weight_gram = (float) ((raw_weight * weight_factor * 453.592) / 16);
            	
                // Decimal places follow the scale resolution: two for 0.01, one for 0.1, none for
                // factors 1 and 10.
                int decimals = 0;

                if (weight_factor == 0.01f)
                    decimals = 2;
                else if (weight_factor == 0.1f)
                    decimals = 1;
                
                BigDecimal bg = new BigDecimal(weight_gram);
                show_weight = bg.setScale(decimals,BigDecimal.ROUND_HALF_UP).toString();
                
                // The priced weight is the rounded displayed value, not the unrounded conversion.
                scaleweight_gram = Float.parseFloat(show_weight);
                break;
        }
    }
	
    /**
     * Only a weight above a positive allow_maxweight moves the selection up; the move sets the new
     * cap, reloads that sub-service's table where one is named, and toasts its name from
     * ary_sub_services at index sub-service minus one. Weights beyond the largest sub-service of
     * services 1, 2 and 3, and any over-cap weight in another service or in service 2 already at
     * sub-service 4, get a zero price and return before pricing.
     */
    public void getDomesticRate()
	{    
        if (weight > Postal_Constant.allow_maxweight && Postal_Constant.allow_maxweight > 0)
		{
        	// Example: national, cap 50, weight 120 falls in the 50 to 500 band, so the cap
        	// becomes 500, sub-service 3 is chosen and tblGroBrief is loaded before pricing.
        	if(Postal_Constant.service_selected == 1)//Brief
        	{
        		// Beyond the Maxi limit, 1000 grams national or 2000 international, the Maxi table
        		// is still loaded and contents shown, but the price stays zero.
        		if (((Postal_Constant.rate_type == 1) && (weight > 1000)) || ((Postal_Constant.rate_type == 2) && (weight > 2000)))
    			{
    				Postal_Constant.service_sub_selected = 4;//Only Letter Maxi
    				if (Postal_Constant.rate_type == 1)
    					Postal_Constant.allow_maxweight = 1000;//National
    				else
    					Postal_Constant.allow_maxweight = 2000;//International
    				
    				sqlhelp.GetRate_Service("tblMaxiBrief", "[to],National,International", "from");
    				content.SetDomContents(Postal_Constant.service_selected);
    				content.SetOtherContent(1);
    				postal.txt_price.setText("0,00 €"); 
    				return;
    			}
				else if ((((weight > 500) && (weight <= 1000)) && (Postal_Constant.rate_type == 1)) || (((weight > 500) && (weight <= 2000)) && (Postal_Constant.rate_type == 2)))
				{
					if (Postal_Constant.rate_type == 1)
    					Postal_Constant.allow_maxweight = 1000;//National
    				else
    					Postal_Constant.allow_maxweight = 2000;//International
					Postal_Constant.service_sub_selected = 4;//Maxi Brief
					if (Postal_Constant.service_selected == 1)
						sqlhelp.GetRate_Service("tblMaxiBrief", "[to],National,International", "from");
					Toast.makeText(context, context.getString(R.string.str_service_change) + " " + context.getResources().getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1] , Toast.LENGTH_SHORT).show(); 
				}
				else if (weight > 50 && weight <= 500)//Groß Letter
    			{
    				Postal_Constant.allow_maxweight = 500;
    				Postal_Constant.service_sub_selected = 3;//Groß Brief
    				sqlhelp.GetRate_Service("tblGroBrief", "[to],National,International", "from");
    				Toast.makeText(context, context.getString(R.string.str_service_change) + " " + context.getResources().getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1] , Toast.LENGTH_SHORT).show(); 
    			}
    			else if (weight > 20 && weight <= 50)//Kompakt Letter
    			{
    				Postal_Constant.allow_maxweight = 50;
    				Postal_Constant.service_sub_selected = 2;//Kompakt Brief
    				sqlhelp.GetRate_Service("tblKompaktBrief", "[to],National,International", "from");
    				Toast.makeText(context, context.getString(R.string.str_service_change) + " " + context.getResources().getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1] , Toast.LENGTH_SHORT).show();
    			}
        		
    			content.SetDomContents(Postal_Constant.service_selected);
        		content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
        	}
        	else if ((Postal_Constant.service_selected == 2)&&(Postal_Constant.service_sub_selected!=4))//Buechersendung
        	{
        		if (weight > 1000)
    			{
    				Postal_Constant.service_sub_selected = 4;//Only Maxi
    				Postal_Constant.allow_maxweight = 1000;
    				content.SetDomContents(Postal_Constant.service_selected);
    				content.SetOtherContent(1);
    				postal.txt_price.setText("0,00 €"); 
    				return;
    			}
    			else if (weight > 500 && weight <= 1000)//Maxi
    			{
    				Postal_Constant.allow_maxweight = 1000;
    				Postal_Constant.service_sub_selected = 4;//Maxi
    				Toast.makeText(context, context.getString(R.string.str_service_change) + " " + context.getResources().getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1] , Toast.LENGTH_SHORT).show(); 
    			}
    			else if (weight > 50 && weight <= 500)//Groß
    			{
    				Postal_Constant.allow_maxweight = 500;
    				Postal_Constant.service_sub_selected = 3;//Groß
    				Toast.makeText(context, context.getString(R.string.str_service_change) + " " + context.getResources().getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1] , Toast.LENGTH_SHORT).show(); 
    			}
    			else if (weight > 20 && weight <= 50)//Kompakt
    			{
    				Postal_Constant.allow_maxweight = 50;
    				Postal_Constant.service_sub_selected = 2;//Kompakt
    				Toast.makeText(context, context.getString(R.string.str_service_change) + " " + context.getResources().getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1] , Toast.LENGTH_SHORT).show(); 
    			}
        		
	        	// The book-mail table is reloaded whichever band matched, since its columns hold
	        	// every sub-service.
	        	sqlhelp.GetRate_Service("tblBuchersendung", "[to],Standard,Kompakt,GroB,Maxi", "from");
	    		
	        	content.SetDomContents(Postal_Constant.service_selected);
	        	content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
        	}
        	else if (Postal_Constant.service_selected == 3)//Warensendung
        	{
        		// Maxi caps at 500 grams here, and weights from 50 to 500 go straight to
        		// sub-service 4 with no Groß step.
        		if (weight > 500)
    			{
        			Postal_Constant.service_sub_selected = 4;//Only Maxi
    				Postal_Constant.allow_maxweight = 500;
    				content.SetDomContents(Postal_Constant.service_selected);
    				content.SetOtherContent(1);
    				postal.txt_price.setText("0,00 €"); 
    				return;
    			}
    			else if (weight > 50 && weight <= 500)
    			{
    				Postal_Constant.allow_maxweight = 500;
    				Postal_Constant.service_sub_selected = 4;//Maxi
    				Toast.makeText(context, context.getString(R.string.str_service_change) + " " + context.getResources().getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1] , Toast.LENGTH_SHORT).show(); 
    			}
    			else if (weight > 20 && weight <= 50)//Kompakt
    			{
    				Postal_Constant.allow_maxweight = 50;
    				Postal_Constant.service_sub_selected = 2;//Kompakt
    				Toast.makeText(context, context.getString(R.string.str_service_change) + " " + context.getResources().getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1] , Toast.LENGTH_SHORT).show(); 
    			}
        		
	        	sqlhelp.GetRate_Service("tblWarensendung", "[to],Standard,Kompakt,GroB,Maxi", "from");
        		
	        	content.SetDomContents(Postal_Constant.service_selected);
	        	content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
        	}
        	else
        	{
        		//Weight over the limit of this service
        		content.SetOtherContent(1);
				postal.txt_price.setText("0,00 €"); 
        		return;
        	}
    			
		}
		else //Normal
		{
			// SetOtherContent gets 2 on this path and 1 on every over-limit path.
			content.SetOtherContent(2);
		}
		
		GetDomecit_Rate(); 
		
		// The special-service surcharge ss_rate is added before formatting; e.g. 1.45 plus 0 gives
		// "1.45 €".
		postal.txt_price.setText(df.format(rate + Postal_Constant.ss_rate) + " €");
		String strPrice = postal.txt_price.getText().toString();
		// Any dot from the formatter becomes a comma, so "1.45 €" is shown as "1,45 €".
		strPrice = strPrice.replace(".", ",");
		postal.txt_price.setText(strPrice);
	}
    
    /**
     * Scans s_weight from index 0 and takes the first bracket whose upper bound is at least
     * weight, which relies on GetRate_Service loading rows in ascending order; e.g. bounds 20, 50,
     * 500 and weight 35 pick index 1. A weight above every bound, or a selector matching no
     * column, leaves rate unchanged.
     */
    private void GetDomecit_Rate()
	{
		switch (Postal_Constant.service_selected)
		{
		case 1://Brief
		// Service 4 shares the national and international columns of service 1, chosen by
		// rate_type.
		case 4:
			for(int i=0; i < Postal_Constant.s_weight.length; i++)
			{
				if (weight <= Postal_Constant.s_weight[i])
				{
					if (Postal_Constant.rate_type == 1)//NATIONAL
					{
						rate = Postal_Constant.weight_national[i];
					}
					else//INTERNATIONAL
					{
						rate = Postal_Constant.weight_international[i];
					}
					break;
				}
			}
			break;
		
		case 2://Buechersendung
		case 3://Warensendung
			// Services 2 and 3 choose the column by sub-service, 1 to 4.
			for(int i=0; i < Postal_Constant.s_weight.length; i++)
			{
				if (weight <= Postal_Constant.s_weight[i])
				{
					if (Postal_Constant.service_sub_selected == 1)//STANDARD
					{
						rate = Postal_Constant.weight_std[i];
					}
					else if (Postal_Constant.service_sub_selected == 2)//Kompakt
					{
						rate = Postal_Constant.weight_kompakt[i];
					}
					else if (Postal_Constant.service_sub_selected == 3)//GROß
					{
						rate = Postal_Constant.weight_grob[i];
					}
					else if (Postal_Constant.service_sub_selected == 4)//MAXI
					{
						rate = Postal_Constant.weight_maxi[i];
					}
					break;
				}
			}
			break;
			
		// The column here follows destination_type rather than rate_type.
		case 5://TOEUROPE
			for(int i=0; i < Postal_Constant.s_weight.length; i++)
			{
				if (weight <= Postal_Constant.s_weight[i])
				{
					if (Postal_Constant.destination_type == 1)//NATIONAL
					{
						rate = Postal_Constant.weight_national[i];
					}
					else if (Postal_Constant.destination_type == 2)//EUROPE
					{
						rate = Postal_Constant.weight_europe[i];
					}
					else if (Postal_Constant.destination_type == 3)//International
					{
						rate = Postal_Constant.weight_international[i];
					}
					break;
				}
			}
			break;
			
		// The column here follows services_type, 1 or 2.
		case 6://ECONOMY
			for(int i=0; i < Postal_Constant.s_weight.length; i++)
			{
				if (weight <= Postal_Constant.s_weight[i])
				{
					if (Postal_Constant.services_type == 1)//PRIORITY
					{
						rate = Postal_Constant.weight_priority[i];
					}
					else if (Postal_Constant.services_type == 2)//ECONOMY
					{
						rate = Postal_Constant.weight_economy[i];
					}
					break;
				}
			}
			break;
		}
	}
}
