// Stand-in for HoloEverywhere's AdapterView and its OnItemSelectedListener. The holo Spinner
// hands its listener a view of this type that answers for the framework Spinner.
package org.holoeverywhere.widget;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {

	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}

	public AdapterView(Context context) {
		super(context);
	}
}
