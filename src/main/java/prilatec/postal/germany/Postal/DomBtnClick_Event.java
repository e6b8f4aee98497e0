/*
 * Handles taps on the domestic service buttons and the special-service buttons of a postage
 * screen. A service button sets a weight limit and the chosen service and sub-service in static
 * fields of Postal_Constant. It then loads rates through Postal_SQLAccess.GetRate_Service, and
 * asks PostalContent to redraw and to enable or disable the special-service buttons. A
 * special-service button adds its surcharge to the running ss_rate at most once. The parcel and
 * international-book buttons also open a PostalDialog. All state lives in Postal_Constant statics,
 * so each case writes those fields before PostalContent is refreshed.
 */
package prilatec.postal.germany.Postal;

import android.content.Context;
import android.view.View;

import prilatec.postal.germany.R;

final class DomBtnClick_Event implements View.OnClickListener {

	/**
	 * Building a listener resets the static services_type and destination_type to 1. This affects
	 * every other reader of Postal_Constant, not just this instance.
	 */
	public DomBtnClick_Event(Context context,Postal_SQLAccess sqlhelp,PostalContent content) {
		_context = context;
		_dialog=new PostalDialog(context,sqlhelp,content);
		_content=content;
		_sqlhelp=sqlhelp;
		Postal_Constant.services_type=1;
		Postal_Constant.destination_type=1;
	} 
	Context _context;
	PostalContent _content;
	PostalDialog _dialog;
	Postal_SQLAccess _sqlhelp;
	@Override
	public void onClick(View presscontrol) {
		// Ids not listed here reach the default branch and change nothing.
		switch(presscontrol.getId()){
		    case R.id.btn_d_s1:
		    	Postal_Constant.allow_maxweight=20;
		    	Postal_Constant.service_sub_selected = 1;
		    	// The if guards only the rate lookup. For any service other than 1, sub-service
		    	// buttons 1 to 4 change only the weight limit and the sub index, and the content
		    	// refresh below still runs.
		    	if((Postal_Constant.service_selected==1))
		        _sqlhelp.GetRate_Service("tblStandardBrief","[to],National,International","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				return;
		    case R.id.btn_d_s2:
		    	Postal_Constant.allow_maxweight=50;
		    	Postal_Constant.service_sub_selected = 2;
		    	if((Postal_Constant.service_selected==1))
		        _sqlhelp.GetRate_Service("tblKompaktBrief","[to],National,International","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				return;
		    case R.id.btn_d_s3:
		    	Postal_Constant.allow_maxweight=500;
		    	Postal_Constant.service_sub_selected = 3;
		    	if((Postal_Constant.service_selected==1))
		        _sqlhelp.GetRate_Service("tblGroBrief","[to],National,International","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				return;
		    case R.id.btn_d_s4:
		    	// The weight limit depends on rate_type and the current service. With rate_type 1
		    	// and service 3 it is 500, with rate_type 1 and any other service it is 1000, and
		    	// with any other rate_type it is 2000.
		    	if(Postal_Constant.rate_type==1)
		    	  {
		    		 if(Postal_Constant.service_selected==3) Postal_Constant.allow_maxweight=500;
		    		 else Postal_Constant.allow_maxweight=1000; 
		    	   }
		    	else Postal_Constant.allow_maxweight=2000;
		    	Postal_Constant.service_sub_selected = 4;
		    	if((Postal_Constant.service_selected==1))
		        _sqlhelp.GetRate_Service("tblMaxiBrief","[to],National,International","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				return;				
		    case R.id.btn_d_s5:
		    	Postal_Constant.allow_maxweight=20;
		    	// Unlike btn_d_s1, this button forces service 1 with sub-service 1, so it always
		    	// loads the standard letter table.
		    	Postal_Constant.service_selected=1;
		    	Postal_Constant.service_sub_selected=1;
		        _sqlhelp.GetRate_Service("tblStandardBrief","[to],National,International","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				return;				
		    case R.id.btn_d_s6:
		    	Postal_Constant.allow_maxweight=20;
		    	Postal_Constant.service_selected=2;
		    	Postal_Constant.service_sub_selected=1;
				_sqlhelp.GetRate_Service("tblBuchersendung","[to],Standard,Kompakt,GroB,Maxi","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				return;
		    case R.id.btn_d_s7:
		    	Postal_Constant.allow_maxweight=20;
		    	Postal_Constant.service_selected=3;
		    	Postal_Constant.service_sub_selected=1;
				_sqlhelp.GetRate_Service("tblWarensendung","[to],Standard,Kompakt,GroB,Maxi","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
				return;				
	    	case R.id.btn_d_s8:
	    		Postal_Constant.allow_maxweight=20;
		    	Postal_Constant.service_selected=4;
		    	// Postcards, parcels and international books store -1 as the sub-service.
		    	Postal_Constant.service_sub_selected=-1;
				_sqlhelp.GetRate_Service("tblPostcard","[to],National,International","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);				
				return;				
		    case R.id.btn_d_s9:
		    	// service_selected is read here, before it is overwritten with 5 below. As a
		    	// result, destination_type is reset to 1 only when switching to parcels from
		    	// another service. Tapping parcels again keeps the current destination.
		    	if(Postal_Constant.service_selected!=5) 
		    	    Postal_Constant.destination_type=1;
		    	_dialog.ShowDialog(1);
		    	Postal_Constant.allow_maxweight=2000;
		    	Postal_Constant.service_selected=5;
		    	Postal_Constant.service_sub_selected=-1;
			    _sqlhelp.GetRate_Service("tblParcels","[to],National,Europe,International","from");
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
		    	return;				
	    	case R.id.btn_d_s10:
	    		// The same pattern applies as for parcels: services_type is reset only when
	    		// entering service 6 from another service.
	    		if(Postal_Constant.service_selected!=6)
	    			Postal_Constant.services_type=1;
	   		    _dialog.ShowDialog(2);
		    	Postal_Constant.allow_maxweight=2000;
		    	Postal_Constant.service_selected=6;
		    	Postal_Constant.service_sub_selected=-1;
			    _sqlhelp.GetRate_Service("tblBooksIntl","[to],Priority,Economy","from");		    	
				_content.SetDomContents(Postal_Constant.service_selected);
				_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
		    	return;				
	    		
		    // Special services: each is added to the rate only once.
		    case R.id.btn_ds_s1:
		        // The flag for slot 0 keeps a second tap from adding the same surcharge twice. For
		        // example, with ss_rate at 5 and a cached surcharge of 3, the first tap gives 8
		        // and later taps leave it at 8.
		        if(!Postal_Constant.state_repeatclick[0]){
		        	Postal_Constant.state_repeatclick[0]=true;
		        	// The database is queried only while the cached slot still holds 0. After
		        	// that, the cached value is reused.
		        	if(Postal_Constant.rate_SServices[0]==0) _sqlhelp.getRate_SService("Einschreiben", 0);
		        	// The sum reads the slot after the lookup, so it uses whatever value that call
		        	// leaves there.
		        	Postal_Constant.ss_rate=Postal_Constant.ss_rate+Postal_Constant.rate_SServices[0];
		        	// SetSpecialContent takes a one-based number, while the flag and rate arrays
		        	// use zero-based slots. Here 1 pairs with slot 0.
		        	_content.SetSpecialContent(1);
		        	// This marks that at least one special service has been added since the flag
		        	// was last cleared.
		        	Postal_Constant.exist_str_SService=true;
		        	_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
		        }return;
		    case R.id.btn_ds_s2:
		        // Slot 1 follows the same once-only pattern, shown as special content 2.
		        if(!Postal_Constant.state_repeatclick[1]){
		        	Postal_Constant.state_repeatclick[1]=true;
		        	if(Postal_Constant.rate_SServices[1]==0) _sqlhelp.getRate_SService("Einschreiben Einwurf", 1);
		        	Postal_Constant.ss_rate=Postal_Constant.ss_rate+Postal_Constant.rate_SServices[1];
		        	_content.SetSpecialContent(2);
		        	Postal_Constant.exist_str_SService=true;
		        	_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
		        }return;
		    case R.id.btn_ds_s3:
		        // Slot 2 follows the same pattern, shown as special content 3.
		        if(!Postal_Constant.state_repeatclick[2]){
		        	Postal_Constant.state_repeatclick[2]=true;
		        	if(Postal_Constant.rate_SServices[2]==0) _sqlhelp.getRate_SService("Eigenhandig", 2);
		        	Postal_Constant.ss_rate=Postal_Constant.ss_rate+Postal_Constant.rate_SServices[2];
		        	_content.SetSpecialContent(3);
		        	Postal_Constant.exist_str_SService=true;
		        	_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
		        }return;
		    case R.id.btn_ds_s4:
		        // Slot 3 follows the same pattern, shown as special content 4.
		        if(!Postal_Constant.state_repeatclick[3]){
		        	Postal_Constant.state_repeatclick[3]=true;
		        	if(Postal_Constant.rate_SServices[3]==0) _sqlhelp.getRate_SService("Ruckschein", 3);
		        	Postal_Constant.ss_rate=Postal_Constant.ss_rate+Postal_Constant.rate_SServices[3];
		        	_content.SetSpecialContent(4);
		        	Postal_Constant.exist_str_SService=true;
		        	_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
		        }return;
		    case R.id.btn_ds_s5:
		        // Slot 4 follows the same pattern, shown as special content 5.
		        if(!Postal_Constant.state_repeatclick[4]){
		        	Postal_Constant.state_repeatclick[4]=true;
		        	if(Postal_Constant.rate_SServices[4]==0) _sqlhelp.getRate_SService("Nachnahme", 4);
		        	Postal_Constant.ss_rate=Postal_Constant.ss_rate+Postal_Constant.rate_SServices[4];
		        	_content.SetSpecialContent(5);		        
		        	Postal_Constant.exist_str_SService=true;
		        	_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
		        }return;
		    case R.id.btn_ds_s6:
		        // Slot 5 is the last special service and is shown as special content 6. Each array
		        // index used here must exist in state_repeatclick and rate_SServices.
		        if(!Postal_Constant.state_repeatclick[5]){
		        	Postal_Constant.state_repeatclick[5]=true;
		        	if(Postal_Constant.rate_SServices[5]==0) _sqlhelp.getRate_SService("Eil International", 5);
		        	Postal_Constant.ss_rate=Postal_Constant.ss_rate+Postal_Constant.rate_SServices[5];
		        	_content.SetSpecialContent(6);		        	
		        	Postal_Constant.exist_str_SService=true;
		        	_content.EnableOrDisableSSBtn(Postal_Constant.service_selected);
		        }return;
		    default:break;
		 }		
	   } 	
}
