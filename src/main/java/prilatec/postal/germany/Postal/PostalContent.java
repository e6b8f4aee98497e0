/*
 * Formats the domestic service description and decides which service buttons are enabled, reading
 * the current selection from static Postal_Constant fields and writing straight into
 * PostalActivitys fields. The constructor casts its context to PostalActivitys, so any other
 * Context throws ClassCastException, and the activity's views and buttons must already be looked
 * up. SetDomContents rebuilds the description and clears the special-service state, after which
 * the activity's handlers call EnableOrDisableSSBtn. SetSpecialContent appends to the text and
 * SetOtherContent manages the message line.
 */
package prilatec.postal.germany.Postal;

import android.content.Context;
import android.view.View;

import prilatec.postal.germany.R;

public class PostalContent {

	PostalActivitys postal;
	Context context;
	boolean[] state_repeatclick = new boolean[6];
	

	public PostalContent(Context _context) {
		context = _context;
		postal = (PostalActivitys) _context;

	}

	/**
	 * Works in four passes, each later one overriding earlier ones: d_s5 to d_s10 by d_ch1's
	 * state, then d_s1 to d_s4 and every ds_s button off, then the switch on intService, then the
	 * repeat-click flags. E.g. service 1 with d_ch1 checked and no flags enables d_s1 to d_s9 plus
	 * ds_s1, ds_s2 and ds_s5, leaving d_s10, ds_s3, ds_s4 and ds_s6 off.
	 */
	public void EnableOrDisableSSBtn(int intService) {

		boolean blnNational = postal.d_ch1.isChecked();

		// DOMESTIC SPECIAL SERVICES
		if (blnNational == true) {
			postal.btn_d_s5.setEnabled(true);
			postal.btn_d_s6.setEnabled(true);
			postal.btn_d_s7.setEnabled(true);
			postal.btn_d_s8.setEnabled(true);
			postal.btn_d_s9.setEnabled(true);
			postal.btn_d_s10.setEnabled(false);

		} else {
			postal.btn_d_s5.setEnabled(true);
			postal.btn_d_s6.setEnabled(false);
			postal.btn_d_s7.setEnabled(false);
			postal.btn_d_s8.setEnabled(true);
			postal.btn_d_s9.setEnabled(true);
			postal.btn_d_s10.setEnabled(true);
		}

		postal.btn_d_s1.setEnabled(false);
		postal.btn_d_s2.setEnabled(false);
		postal.btn_d_s3.setEnabled(false);
		postal.btn_d_s4.setEnabled(false);

		postal.btn_ds_s1.setEnabled(false);
		postal.btn_ds_s2.setEnabled(false);
		postal.btn_ds_s3.setEnabled(false);
		postal.btn_ds_s4.setEnabled(false);
		postal.btn_ds_s5.setEnabled(false);
		postal.btn_ds_s6.setEnabled(false);

		// Services outside 1 to 6 match no case, leaving d_s1 to d_s4 and every ds_s button
		// disabled.
		switch (intService) {
		case 1:
			postal.btn_d_s1.setEnabled(true);
			postal.btn_d_s2.setEnabled(true);
			postal.btn_d_s3.setEnabled(true);
			postal.btn_d_s4.setEnabled(true);

			postal.btn_ds_s1.setEnabled(true);

			if (blnNational == true) {
				postal.btn_ds_s2.setEnabled(true);
				postal.btn_ds_s5.setEnabled(true);
			} else {
				postal.btn_ds_s6.setEnabled(true);
			}
			break;
		case 2:
			postal.btn_d_s1.setEnabled(true);
			postal.btn_d_s2.setEnabled(true);
			postal.btn_d_s3.setEnabled(true);
			postal.btn_d_s4.setEnabled(true);
			break;
		case 3:
			postal.btn_d_s1.setEnabled(true);
			postal.btn_d_s2.setEnabled(true);
			postal.btn_d_s3.setEnabled(false);
			postal.btn_d_s4.setEnabled(true);
			break;
		case 4:
			postal.btn_d_s1.setEnabled(false);
			postal.btn_d_s2.setEnabled(false);
			postal.btn_d_s3.setEnabled(false);
			postal.btn_d_s4.setEnabled(false);

			postal.btn_ds_s1.setEnabled(true);

			if (blnNational == true) {
				postal.btn_ds_s2.setEnabled(true);
				postal.btn_ds_s5.setEnabled(true);
			} else {
				postal.btn_ds_s6.setEnabled(true);
			}
			break;
		case 5:
			postal.btn_d_s1.setEnabled(false);
			postal.btn_d_s2.setEnabled(false);
			postal.btn_d_s3.setEnabled(false);
			postal.btn_d_s4.setEnabled(false);
			break;
		case 6:
			postal.btn_d_s1.setEnabled(false);
			postal.btn_d_s2.setEnabled(false);
			postal.btn_d_s3.setEnabled(false);
			postal.btn_d_s4.setEnabled(false);
			postal.btn_ds_s1.setEnabled(true);
			break;
		}

		// Flags 0, 1, 4 and 5 are applied in that order, so a later flag can undo an earlier one:
		// flag 0 enables ds_s3 on the national branch, then flag 1 turns it off again. Flags 2 and
		// 3 are not read here.
		if (Postal_Constant.state_repeatclick[0] == true) {
			if (blnNational == true) {
				postal.btn_ds_s2.setEnabled(false);
				postal.btn_ds_s3.setEnabled(true);
				postal.btn_ds_s4.setEnabled(true);
				postal.btn_ds_s5.setEnabled(false);
			} else {
				postal.btn_ds_s4.setEnabled(true);
				postal.btn_ds_s6.setEnabled(false);
			}
		}

		if (Postal_Constant.state_repeatclick[1] == true) {
			postal.btn_ds_s1.setEnabled(false);
			postal.btn_ds_s3.setEnabled(false);
			postal.btn_ds_s4.setEnabled(false);
			postal.btn_ds_s5.setEnabled(false);
		}
		if (Postal_Constant.state_repeatclick[4] == true) {
			postal.btn_ds_s1.setEnabled(false);
			postal.btn_ds_s2.setEnabled(false);
			postal.btn_ds_s3.setEnabled(false);
			postal.btn_ds_s4.setEnabled(false);
		}
		if (Postal_Constant.state_repeatclick[5] == true) {
			postal.btn_ds_s1.setEnabled(false);
			postal.btn_ds_s4.setEnabled(false);
		}
	}

	/**
	 * Clears every repeat-click flag, ss_rate and exist_str_SService, so the next
	 * EnableOrDisableSSBtn sees no special service chosen.
	 */
	public void ResetSServiceStatue() {
		for (int i = 0; i < Postal_Constant.state_repeatclick.length; i++) {
			Postal_Constant.state_repeatclick[i] = false;
		}
		Postal_Constant.ss_rate = 0;
		Postal_Constant.exist_str_SService = false;
	}

	/**
	 * index_service is 1-based, and 0 throws ArrayIndexOutOfBoundsException. The first setText
	 * replaces any lines SetSpecialContent appended. Services 1 to 3 add the sub-service, 5 adds
	 * the parcel option by destination_type and 6 adds the book option by services_type, each also
	 * 1-based. E.g. service 2 with sub-service 1 shows ary_services[1] - ary_sub_services[0].
	 */
	public void SetDomContents(int index_service) {
		
		postal.services_content.setText(context.getResources()
			.getStringArray(R.array.ary_services)[index_service - 1]);
		
		if (index_service >= 1 && index_service <= 3) {


			postal.services_content.setText(postal.services_content.getText()+" - "+context.getResources()
				.getStringArray(R.array.ary_sub_services)[Postal_Constant.service_sub_selected - 1]);

		} else if (index_service == 5) {
			
			postal.services_content.setText(postal.services_content.getText()+" - "+context.getResources()
				.getStringArray(R.array.ary_parcels_option)[Postal_Constant.destination_type -1] );
			
		}else if (index_service == 6) {
			
			postal.services_content.setText(postal.services_content.getText()+" - "+context.getResources()
				.getStringArray(R.array.ary_books_option)[Postal_Constant.services_type -1] );
			
		}

		postal.txt_maxweight.setText(""+Postal_Constant.allow_maxweight);
		// Resetting last means that changing the base service drops any special services chosen
		// before it.
		ResetSServiceStatue();
	}

	/**
	 * Appends one ary_sp_services entry on a new line; index is 1-based, so 1 reads element 0.
	 */
	public void SetSpecialContent(int index) {
		postal.services_content.setText(postal.services_content.getText()+"\n"+context.getResources().
				getStringArray(R.array.ary_sp_services)[index - 1] );
	}

	/**
	 * Cases 1 and 3 only write when the message line is empty, so an earlier message is never
	 * replaced. Case 2 clears and hides it, and other indices do nothing.
	 */
	public void SetOtherContent(int index) {
		
		switch (index) {
		case 1://Weight exception
			
			if(postal.txt_message.getText().toString().equals("")){
				postal.txt_message.setText("Gewicht \u00fcberschreitet das maximale Gewicht f\u00fcr den ausgew\u00e4hlten Dienst.");
				postal.txt_message.setVisibility(View.VISIBLE);
			}
			
			break;

		case 2://Clear the message
			
			if(postal.txt_message.getText().toString().equals("")==false){
				postal.txt_message.setText("");
				postal.txt_message.setVisibility(View.GONE);
			}
			
			break;
		case 3://Choose a country
			
			if(postal.txt_message.getText().toString().equals("")){
				postal.txt_message.setText("Bitte Zielland ausw\u00e4hlen.");
				postal.txt_message.setVisibility(View.VISIBLE);
			}
			
			break;
		}
	}
}
