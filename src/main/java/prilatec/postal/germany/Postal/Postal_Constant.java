/*
 * Static settings and rate data shared by the handler and the database access: the current service
 * choices, the weight cap, special-service rates and the parallel rate arrays loaded from the rate
 * tables.
 */
package prilatec.postal.germany.Postal;

import android.os.Environment;

public class Postal_Constant
{
	public static final String strDBFileName = "postal_ger.db";
	public static final String strServerDBPath = "http://www.vendor.example/android/DBDownload/postal_ger.db";
	public static final String strServerVersions = "http://www.vendor.example/android/Versions/germany.txt";
	public static boolean flag_bluetooth = false;
	static int[] maxValue_Service = new int[12];
	static float[] rate_SServices = new float[6];
	static float ss_rate;
	static int service_selected = -1;
	static int service_sub_selected = -1;
	static int service_special_selected = -1;
	static String str_SService_selected = "";
	static int rate_type = 1;//1 = National, 2 = International
	/**
	 * Weight cap in grams of the current sub-service; getDomesticRate ignores it when 0 or less
	 * and raises it on moving to a larger sub-service.
	 */
	static int allow_maxweight;
	static boolean exist_str_SService;
	static boolean[] state_repeatclick = new boolean[6];
	
	/**
	 * Upper bound of each weight bracket, indexed like the rate arrays and reallocated with the
	 * current service's arrays on each table load.
	 */
	static int[] s_weight;
	static float[] weight_national, weight_europe, weight_international;
	static int destination_type;//1 = National, 2 = Europe, 3 = International
	static float[] weight_priority, weight_economy; 
	static int services_type;//1 = Priority, 2 = Economy
	
	static float[] weight_std, weight_kompakt, weight_grob, weight_maxi;
	
	public static final String strDBFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VendorScale";
	
	public static int intDBFileSize = 0;
	public static String strDBVersion = "Januar 2016";
	public static String strAPKVersion = "V2.0";
}
