package com.zalrebex.wisp.screens.contacts;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.NumbersBottomSheetAdapter;
import com.zalrebex.wisp.listeners.IntValueListener;

/**
 * A sheet from the bottom of the screen that lists a contact's numbers under a title; the index
 * the user taps goes to the value listener and the sheet closes.
 */
public class NumbersBottomSheet extends BottomSheetDialogFragment {

    private IntValueListener valueListener;
    private NumbersBottomSheetAdapter numbersAdapter;
    private String sheetTitle;

    public void setValueListener(IntValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setNumbersAdapter(NumbersBottomSheetAdapter numbersAdapter) {
        this.numbersAdapter = numbersAdapter;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.numbers_bottom_sheet, container, false);
        ((TextView) view.findViewById(R.id.sheet_title)).setText(sheetTitle);
        ListView list = (ListView) view.findViewById(R.id.numbers_list);
        if (numbersAdapter == null) {
            // re-created by the system without its adapter: nothing to pick from
            dismissAllowingStateLoss();
            return view;
        }
        list.setAdapter(numbersAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (valueListener != null) {
                    valueListener.onValueChanged(position);
                }
                dismiss();
            }
        });
        return view;
    }
}
