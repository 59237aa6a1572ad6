/*
 * Builds a dialog with a list of string-array items and a negative button, styled by
 * CustomDialogStyle. The Builder collects the items, the label and the listeners. create inflates
 * the layout, fills the ListView through an ArrayAdapter and wires the button through
 * CustomDialog.bindButton. As a result, a missing negative text hides the button and a missing
 * negative listener only dismisses the dialog.
 */
package com.lanmero.yhzx.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lanmero.yhzx.R;

/**
 * A list of choices above a cancel button; a tapped row reports its index.
 */
public class CancleChoiceDialog extends Dialog {

	public CancleChoiceDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
	}

	public static class Builder {

		private Context mContext;
		private String[] mItems;
		private DialogInterface.OnClickListener mItemsListener;
		private String mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * items is a string-array resource id, and the array is read at once rather than in
		 * create.
		 */
		public Builder setItems(int items, DialogInterface.OnClickListener listener) {
			mItems = mContext.getResources().getStringArray(items);
			mItemsListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getString(text);
			mNegativeListener = listener;
			return this;
		}

		public CancleChoiceDialog create() {
			final CancleChoiceDialog dialog = new CancleChoiceDialog(mContext);
			// Inflated with no parent because the layout becomes the dialog's whole content view.
			View layout = LayoutInflater.from(mContext).inflate(R.layout.cancle_choice_dialog, null);
			ListView list = (ListView) layout.findViewById(R.id.listView_items);
			list.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_dialog_list, mItems));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row position is passed as which. Tapping a row does not dismiss the
					// dialog; the listener has to do that. setItems must have supplied a listener
					// before any row is tapped.
					mItemsListener.onClick(dialog, position);
				}
			});
			CustomDialog.bindButton(dialog, (Button) layout.findViewById(R.id.btn_negative), mNegativeText,
					mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
