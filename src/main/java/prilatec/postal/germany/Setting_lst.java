/*
 * Shows the settings entries from the seeting_item array as a list and opens a configuration
 * screen for two of its positions.
 */
package prilatec.postal.germany;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class Setting_lst extends ListActivity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(this,
				R.array.seeting_item,
				R.layout.layout_lst);
		setListAdapter(adapter);

	}
	/**
	 * Position 1 opens Scale_Config and position 2 opens Activity_Calbrate; position 0 and any
	 * later position do nothing.
	 */
	public void onListItemClick(ListView lv,View v,int position,long id){
		switch(position)
		{
		case 1:
		 Intent intent = new Intent();
		 intent.setClass(Setting_lst.this,Scale_Config.class);
		 startActivity(intent);
		 break;
		case 2:
		 Intent intent2 = new Intent();
		 intent2.setClass(Setting_lst.this,Activity_Calbrate.class);
		 startActivity(intent2);
		 break;
		}
	}
}
