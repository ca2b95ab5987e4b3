// Stand-in for HoloEverywhere's Spinner: the framework's Spinner, taking the holo
// OnItemSelectedListener.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

public class Spinner extends android.widget.Spinner {

	public Spinner(Context context) {
		super(context);
	}

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
		// The listener gets this wrapper, not the spinner: only the adapter, selected view and
		// setSelection reach the spinner, and getSelectedItemPosition on it gives -1.
		final AdapterView<SpinnerAdapter> parent = new AdapterView<SpinnerAdapter>(getContext()) {
			@Override
			public SpinnerAdapter getAdapter() {
				return Spinner.this.getAdapter();
			}

			@Override
			public void setAdapter(SpinnerAdapter adapter) {
				Spinner.this.setAdapter(adapter);
			}

			@Override
			public View getSelectedView() {
				return Spinner.this.getSelectedView();
			}

			@Override
			public void setSelection(int position) {
				Spinner.this.setSelection(position);
			}
		};
		super.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> p, View view, int position, long id) {
				listener.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> p) {
				listener.onNothingSelected(parent);
			}
		});
	}
}
