/*
 * Shows a list dialog of parcel options (index 1) or book options (index 2), keeping the index in
 * step_dialog so the shared item listener knows which Postal_Constant field to set. The 0-based
 * item position becomes a 1-based value, e.g. the second parcel item sets destination_type to 2.
 * The description is then rebuilt for service_selected through content.
 */
package prilatec.postal.germany.Postal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import prilatec.postal.germany.R;

public class PostalDialog {

	Postal_SQLAccess sqlhelp;
	PostalContent content;
	Context context;
	AlertDialog.Builder dialog;
	TextView tv, tv2;
	int step_dialog;

	public PostalDialog(Context _context, Postal_SQLAccess _sqlhelp,
			PostalContent _content) {
		context = _context;
		content = _content;
		sqlhelp = _sqlhelp;
	}

	public void ShowDialog(int index) {
		dialog = new AlertDialog.Builder(context);
		step_dialog = index;

		// Any other index still shows the builder, with neither a title nor items.
		switch (index) {
		case 1:
			dialog.setTitle(R.string.str_parcels_option);
			dialog.setItems(R.array.ary_parcels_option, Sub_Services_Click);
			break;
		case 2: // Book Post
			dialog.setTitle(R.string.str_books_option);
			dialog.setItems(R.array.ary_books_option, Sub_Services_Click);
			break;

		}
		dialog.show();
	}

	private DialogInterface.OnClickListener Sub_Services_Click = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			switch (step_dialog) {
			case 1: // Dialog of Parcels
				switch (which) {
				case 0:
					Postal_Constant.destination_type = 1;
					break;
				case 1:
					Postal_Constant.destination_type = 2;
					break;
				case 2:
					Postal_Constant.destination_type = 3;
					break;
				}
				break;
			case 2: // Dialog of Books

				switch (which) {
				case 0:
					Postal_Constant.services_type = 1;
					break;
				case 1:
					Postal_Constant.services_type = 2;
					break;
				}
				break;
			}

			// SetDomContents also clears the special-service flags after either dialog.
			content.SetDomContents(Postal_Constant.service_selected);
		}
	};
}
