package com.cf.pos;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.HashMap;

/**
 * Copies the chosen GenericData into the shared map, overwriting "id", "code" and "name" each
 * time.
 */
class Helper$13 implements AdapterView.OnItemSelectedListener
{
	final HashMap val$data;
	final ArrayAdapter val$gAdapter;
	
	Helper$13(final HashMap val$data, final ArrayAdapter val$gAdapter) {
		this.val$data = val$data;
		this.val$gAdapter = val$gAdapter;
	}
	
	@Override
	public void onItemSelected(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
		// Position n indexes the adapter directly, so it must hold GenericData items.
		this.val$data.put("id", ((Helper.GenericData)this.val$gAdapter.getItem(n)).id);
		this.val$data.put("code", ((Helper.GenericData)this.val$gAdapter.getItem(n)).getGenericDataCode());
		this.val$data.put("name", ((Helper.GenericData)this.val$gAdapter.getItem(n)).getGenericDataCode());
	}
	
	@Override
	public void onNothingSelected(final AdapterView<?> adapterView) {
	}
}
