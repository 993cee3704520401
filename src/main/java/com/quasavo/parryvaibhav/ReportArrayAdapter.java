/*
 * Backs a list of report rows with its own `messages` list, binding each `ReportElement` into a
 * `report_element` row with bold HTML labels and a button that opens `PDFview` with the bill's
 * path and file extension. The constructor builds a dealer code-to-name map from a JSON array kept
 * in user preferences. Row selection is tracked separately by position in a `SparseBooleanArray`,
 * and each change to it redraws the list.
 */
package com.quasavo.parryvaibhav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quasavo.parryvaibhav.util.Props;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportArrayAdapter extends ArrayAdapter<ReportElement> {

	/**
	 * `getCount` and `getItem` read this list, so the rows shown are exactly its contents, not the
	 * superclass's storage.
	 */
	private List<ReportElement> messages = new ArrayList<ReportElement>();
	byte bytes[] = null;
	Uri uri = null;
	String refrno = "";
	String ftype = "";
	String path = "";
	/**
	 * Only selected positions are stored, since `selectView` deletes on false, so `size()` equals
	 * the number of selected rows.
	 */
	private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
	LayoutInflater inflater;

	private SharedPreferences userPrefer;
	private HashMap<String,String> dealermap;
	public ReportArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userPrefer = context.getSharedPreferences(Props.USERPREFERENCES, Context.MODE_PRIVATE);
		dealermap = new HashMap<String,String>();
		String stored_dealers = userPrefer.getString(Props.DEAL_JARRAY, "");
		
		// If the preference is absent or not a JSON array, parsing throws and the map stays empty.
		// A bad entry partway through stops the loop but keeps the entries read before it.
		try {
			JSONArray deal_array = new JSONArray(stored_dealers);
			for(int i=0;i<deal_array.length();i++)
			{
				JSONObject dealerJson = deal_array.getJSONObject(i);
				// Each entry needs both "Code" and "Name". A repeated code overwrites the earlier
				// name.
				dealermap.put(dealerJson.getString("Code"), dealerJson.getString("Name"));
			}
			
		} catch (Exception e) {
			
		}
	}

	@Override
	public void add(ReportElement object) {
		messages.add(object);
		super.add(object);
	}

	/**
	 * Appends to `messages` only, with no redraw, so the caller must call `notifyDataSetChanged`
	 * afterwards.
	 */
	public void addAll(List<ReportElement> list) {
		messages.addAll(list);

	}

	@Override
	public void clear() {
		// Empties `messages` without notifying the list, so a redraw is up to the caller.
		messages.clear();
	}

	@Override
	public void remove(ReportElement object) {
		messages.remove(object);
		super.remove(object);
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public ReportElement getItem(int index) {
		return this.messages.get(index);
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are looked up once per inflated row and cached in the tag; recycled rows
		// reuse them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.report_element, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.dealer = (TextView) convertView.findViewById(R.id.dealer);
			viewHolder.invoiceNo = (TextView) convertView
					.findViewById(R.id.invoiceNo);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.date);
			viewHolder.amount = (TextView) convertView
					.findViewById(R.id.amount);
			viewHolder.pwAmount = (TextView) convertView
					.findViewById(R.id.pwamount);
			viewHolder.view_invoice = (Button)convertView.findViewById(R.id.view_invoice);
			convertView.setTag(viewHolder);
				
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			
	
		}
		ReportElement report = getItem(position);
		
		// Field values are concatenated into the markup, so only the labels are bold, and a null
		// field shows as the text "null".
		viewHolder.dealer.setText(Html.fromHtml(  "<b>"+ report.dealer+"</b>"));
		viewHolder.invoiceNo.setText(Html.fromHtml("<b>Bill No</b>:"+ report.invoiceNo));
		
		viewHolder.date.setText(Html
				.fromHtml("<b>Date of Entry</b>:" + report.date));
		
		viewHolder.amount.setText(Html.fromHtml("<b>Total</b>:" + report.amount));
		viewHolder.pwAmount.setText(Html
				.fromHtml("<b>Parryware</b>:" + report.pwAmount));
		final String reportPath = report.webPath;
		final String uid = userPrefer.getString(Props.UID, "");
		
		getOutputMediaFile(getContext(),report.dealer,uid, report.invoiceNo, report.date);
		// A new listener replaces the old one on every bind, so a recycled row opens the current
		// item's path.
		viewHolder.view_invoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					// Takes the text after the last dot, so "bills/b12.pdf" gives "pdf". With no
					// dot, `lastIndexOf` returns -1 and the whole path is used.
					String file_ext = reportPath.substring(reportPath.lastIndexOf('.') + 1).trim();

					Intent displayReport = new Intent(getContext(),
							PDFview.class);

					displayReport.putExtra("desc", file_ext);
					displayReport.putExtra("url", reportPath);
					getContext().startActivity(displayReport);
				}
				catch(Exception fe){ fe.printStackTrace();}
			}
		});
		
		return convertView;
	}

	public List<ReportElement> getMessageList() {
		return messages;
	}
	
	/**
	 * An absent position reads as false, so the first toggle selects it.
	 */
	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void setSelection(int position) {
		selectView(position, true);
	}

	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else {
			mSelectedItemsIds.delete(position);
		}
		notifyDataSetChanged();
	}

	public boolean isPositionChecked(int position) {
		return mSelectedItemsIds.get(position);
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}

	/**
	 * Needs at least one selection. Keys are kept in ascending order, so this is the lowest
	 * selected position.
	 */
	public ReportElement getSelectedItem() {
		ReportElement selectedItem = getItem(mSelectedItemsIds.keyAt(0));
		return selectedItem;
	}

	private static class ViewHolder {
		TextView dealer, invoiceNo,date,amount,pwAmount;
		Button view_invoice;
	}

	/**
	 * Uses the shared directory named by `Props.IMAGE_DIRECTORY_NAME` if it exists, else the app's
	 * pictures directory, else internal files. It creates neither directory nor file. For dealer
	 * "A", user "9", bill "12" and date "d" it gives "A_9_12_d.jpg".
	 */
	private static File getOutputMediaFile(final Context mContext,String dealerName,String userId,String invoiceNumber,String entryDate) {
        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory(),
                Props.IMAGE_DIRECTORY_NAME);
 
        // Fall back to app-specific storage if the shared directory does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir=mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if(mediaStorageDir==null)
            	mediaStorageDir=mContext.getFilesDir();
        }
 
        // Create a media file name
       
        File mediaFile;
       
        	String mImageName = dealerName+ "_" +userId+"_"+invoiceNumber+"_"+entryDate + ".jpg";
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + mImageName);

        return mediaFile;
    }
}
