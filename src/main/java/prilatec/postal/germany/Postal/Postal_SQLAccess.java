/*
 * Reads rate data from the database through SqlHelp into the static arrays of Postal_Constant.
 * GetRate_Service loads a whole weight-bracket table whose column layout depends on
 * service_selected, getRate_SService stores one special-service price in rate_SServices, and
 * GetDBVersion reads the rate version text. Only GetDBVersion opens and closes the database
 * itself; the other two query it as it stands, so it has to be open already.
 */
package prilatec.postal.germany.Postal;

import android.content.Context;
import android.database.Cursor;

import prilatec.postal.germany.SqlHelp;

public class Postal_SQLAccess
{
	SqlHelp sqlhelp;
	
	public Postal_SQLAccess(Context context)
	{
		sqlhelp = new SqlHelp(context);
	}
	

    public boolean OpenDB()
	{
        return sqlhelp.OpenDatabase();
	}
    
    public void CloseDB()
	{
      sqlhelp.CloseConnect();
	}
    
    //Load the weight/rate table of the selected service
	public void GetRate_Service(String tablename, String condition_field, String order_field)
	{
		// The first listed column must be the weight bound and the rest the rate columns in the
		// order the branches below read them; sorting ascending on order_field gives the order
		// GetDomecit_Rate scans, e.g. "Select [to],National,International From MAIN.[tblGroBrief]
		// order by [from] asc".
		String str = "Select " + condition_field + " From MAIN.[" + tablename + "] order by [" + order_field + "] asc";
        Cursor cursor;
        int data_count;
        int index;
        
        cursor = sqlhelp.RawQuery(str, null);
        
        data_count = cursor.getCount();
        // An empty table leaves every array as it was.
        if (data_count > 0)
        {
        	// service_selected, not the table name, decides which arrays are filled, so it must be
        	// set before the call and match the column count: three columns for 1 and 4, five for
        	// 2 and 3, four for 5, three for 6; any other value reads nothing.
        	if ((Postal_Constant.service_selected==1) || (Postal_Constant.service_selected==4))//National / International
        	{
        		Postal_Constant.s_weight = new int[data_count];
        		Postal_Constant.weight_national = new float[data_count];
        		Postal_Constant.weight_international = new float[data_count];
        		index = 0;
        		
        		for(cursor.moveToFirst(); !cursor.isAfterLast();cursor.moveToNext())
                {
        			Postal_Constant.s_weight[index] = cursor.getInt(0);
                	Postal_Constant.weight_national[index] = cursor.getFloat(1);
                	Postal_Constant.weight_international[index] = cursor.getFloat(2);
                	index++;
                	
                }
        	}
        	else if ((Postal_Constant.service_selected==2) || (Postal_Constant.service_selected==3))//Standard / Kompakt / Groß / Maxi
        	{
        		Postal_Constant.s_weight = new int[data_count];
        		Postal_Constant.weight_std = new float[data_count];
        		Postal_Constant.weight_kompakt = new float[data_count];
        		Postal_Constant.weight_grob = new float[data_count];
        		Postal_Constant.weight_maxi = new float[data_count];
        		index = 0;
        		
        		for(cursor.moveToFirst(); !cursor.isAfterLast();cursor.moveToNext())
                {
        			Postal_Constant.s_weight[index] = cursor.getInt(0);
                	Postal_Constant.weight_std[index] = cursor.getFloat(1);
                	Postal_Constant.weight_kompakt[index] = cursor.getFloat(2);
                	Postal_Constant.weight_grob[index] = cursor.getFloat(3);
                	Postal_Constant.weight_maxi[index] = cursor.getFloat(4);
                	index++;
                }
        		
        	}
        	else if (Postal_Constant.service_selected==5)//National / Europe / International
        	{
        		Postal_Constant.s_weight = new int[data_count];
        		Postal_Constant.weight_national = new float[data_count];
        		Postal_Constant.weight_europe = new float[data_count];
        		Postal_Constant.weight_international = new float[data_count];
        		index = 0;
        		
        		for(cursor.moveToFirst(); !cursor.isAfterLast();cursor.moveToNext())
                {
        			Postal_Constant.s_weight[index] = cursor.getInt(0);
                	Postal_Constant.weight_national[index] = cursor.getFloat(1);
                	Postal_Constant.weight_europe[index] = cursor.getFloat(2);
                	Postal_Constant.weight_international[index] = cursor.getFloat(3);
                	index++;
                	
                }
        	}
        	else if (Postal_Constant.service_selected==6)//Priority / Economy
        	{
        		Postal_Constant.s_weight = new int[data_count];
        		Postal_Constant.weight_priority = new float[data_count];
        		Postal_Constant.weight_economy = new float[data_count];
        		index = 0;
        		
        		for(cursor.moveToFirst(); !cursor.isAfterLast();cursor.moveToNext())
                {
        			Postal_Constant.s_weight[index] = cursor.getInt(0);
                	Postal_Constant.weight_priority[index] = cursor.getFloat(1);
                	Postal_Constant.weight_economy[index] = cursor.getFloat(2);
                	index++;
                	
                }
        	}
        }
        
        if(cursor!=null)
        	cursor.close();
	}
	
    public void getRate_SService(String special_service_name, int index)
    {
        String str;
        Cursor cursor;
        // Single quotes are doubled so a name such as a'b stays inside the SQL literal as 'a''b';
        // a null name is concatenated as the text null.
        String escaped_name = special_service_name == null ? null : special_service_name.replace("'", "''");
        
        if (Postal_Constant.rate_type == 1)//NATIONAL
        {
        	// COLLATE NOCASE makes the name match ignore letter case; rate_type picks the National
        	// or International column.
        	str = "Select National From MAIN.[tblSpecialServices] where service_name='" + escaped_name + "' COLLATE NOCASE";
        }
        else//INTERNATIONAL
        {
        	str = "Select International From MAIN.[tblSpecialServices] where service_name='" + escaped_name + "' COLLATE NOCASE";
        }
        
        cursor = sqlhelp.RawQuery(str, null);
        
        // Only the first matching row is used; no match stores 0 so that service adds nothing.
        // index must be 0 to 5, the length of rate_SServices.
        if(cursor.getCount()>0)
        {
        	cursor.moveToFirst();
        	Postal_Constant.rate_SServices[index] = cursor.getFloat(0);
        }
        else
        {
        	Postal_Constant.rate_SServices[index] = 0f;
        }
        if(cursor!=null)
        	cursor.close();
    }
    
	public String GetDBVersion()
	{
    	String strSQL = "Select Description From MAIN.[RateVersion]";
    	String strRes = "";
        Cursor cursor;
        
        // Returns an empty string when the database cannot be opened or RateVersion has no row.
        if(OpenDB())
  		{
  		    cursor = sqlhelp.RawQuery(strSQL, null);
  		    
  		    if(cursor.getCount()>0)
	          {
  		    	cursor.moveToFirst();
  		    	strRes = cursor.getString(0);
	          }
  		    cursor.close();
        	 
  		    CloseDB();
  		}
  		
      return strRes;
	}
}
