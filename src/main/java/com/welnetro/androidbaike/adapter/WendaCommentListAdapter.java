/*
 * Shows comments in a list, one layout per row, with the nickname, source, elapsed time and text
 * of each WendaComment. Row views are recycled, and a holder in each row's tag keeps the looked-up
 * child views.
 */
package com.welnetro.androidbaike.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.model.WendaComment;
import com.welnetro.androidbaike.tool.CommonTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WendaCommentListAdapter extends ArrayAdapter<WendaComment> {

	/**
	 * Parses comment_time; text that does not fit this pattern is shown raw instead.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public WendaCommentListAdapter(Context context, List<WendaComment> commentListData) {
		super(context, 0, commentListData);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public WendaComment getItem(int position) {
		return super.getItem(position);
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewCache viewCache;
		// The context must be an Activity, whose inflater builds new rows.
		Activity activity = (Activity) getContext();
		WendaComment wc = getItem(position);
		View rowView = convertView;
		
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// A row is built only when no recycled view is offered; reused rows take their holder
			// back from the tag.
			rowView = inflater.inflate(R.layout.wenda_comment_list_item, null);
			
			viewCache = new ItemViewCache();
			
			viewCache.mTextViewUserNick = (TextView) rowView.findViewById(R.id.txt_comment_usernick);
			viewCache.mTextViewContent = (TextView) rowView.findViewById(R.id.txt_comment_content);
			viewCache.mTextViewUpdateTime = (TextView) rowView.findViewById(R.id.txt_comment_time);
			viewCache.mTextViewFrom = (TextView) rowView.findViewById(R.id.txt_comment_from);
			
			rowView.setTag(viewCache);
		} else {
			viewCache = (ItemViewCache) rowView.getTag();
		}
		
		TextView txtUserNick = viewCache.mTextViewUserNick;
		txtUserNick.setText(wc.usernick);
		viewCache.mTextViewFrom.setText("来自"+wc.referer);

		TextView txtUpdateTime = viewCache.mTextViewUpdateTime;
		// Elapsed time comes from CommonTool.getTimePassed on the parsed date; on a parse failure
		// the raw comment_time is shown.
		try {
			Date dateQT = sdf.parse(wc.comment_time);
			txtUpdateTime.setText(CommonTool.getTimePassed(dateQT));
		} catch (ParseException e) {
			txtUpdateTime.setText(wc.comment_time);
		}
		
		TextView txtContent = viewCache.mTextViewContent;
		txtContent.setText(wc.comment);
		
		return rowView;
	}

	private static class ItemViewCache {
		private TextView mTextViewUserNick;
		private TextView mTextViewContent;
		private TextView mTextViewUpdateTime;
		private TextView mTextViewFrom;
	}
}
