/*
 * Shows a question list whose first row is a header with the total question count, and whose other
 * rows show one question each. Position alone decides the row type, so the item at position 0 is
 * read only for its totalQuestionCount. Tapping a question row opens WendaAnswerListActivity for
 * that question. Rows are recycled per type, and each keeps a holder of its child views in its
 * tag.
 */
package com.welnetro.androidbaike.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.WendaAnswerListActivity;
import com.welnetro.androidbaike.model.WendaQuestion;
import com.welnetro.androidbaike.tool.CommonTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WendaQuestionListAdapter extends ArrayAdapter<WendaQuestion> {

	private static final int TYPE_TOTAL = 0;
	private static final int TYPE_QUESTION = 1;
	/**
	 * Number of row types, one more than the highest type value, as the list requires.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_QUESTION + 1;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public WendaQuestionListAdapter(Context context, List<WendaQuestion> questionListData, String tag) {
		super(context, 0, questionListData);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public WendaQuestion getItem(int position) {
		return super.getItem(position);
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 gives TYPE_TOTAL, and any other position, for example 3, gives TYPE_QUESTION.
		return position == 0 ? TYPE_TOTAL : TYPE_QUESTION;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewCache viewCache;
		final Activity activity = (Activity) getContext();
		int type = getItemViewType(position);
		final WendaQuestion wq = getItem(position);
		View rowView = convertView;
		
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// One holder class serves both types, but only the fields of the inflated layout are
			// filled; because rows are recycled by type, a header's holder never reaches a
			// question row.
			viewCache = new ItemViewCache();
			switch (type) {
			case TYPE_TOTAL:
				rowView = inflater.inflate(R.layout.wenda_question_total_item, null);
				viewCache.mTextTotal = (TextView) rowView.findViewById(R.id.txt_question_aqCount);
				break;

			case TYPE_QUESTION:
				rowView = inflater.inflate(R.layout.wenda_question_list_item, null);
				viewCache.mTextViewUserNick = (TextView) rowView.findViewById(R.id.txt_question_usernick);
				viewCache.mTextViewContent = (TextView) rowView.findViewById(R.id.txt_question_content);
				viewCache.mTextViewUpdateTime = (TextView) rowView.findViewById(R.id.txt_question_time);
				viewCache.mTextViewReplyCount = (TextView) rowView.findViewById(R.id.txt_question_reply_conut);
				viewCache.mTextViewFrom = (TextView) rowView.findViewById(R.id.txt_question_from);
				
				break;
			}
			
			rowView.setTag(viewCache);
		} else {
			viewCache = (ItemViewCache) rowView.getTag();
		}
		
		switch (type) {
		case TYPE_TOTAL:
			// For example, a totalQuestionCount of 12 shows 共12篇问答.
			viewCache.mTextTotal.setText("共"+wq.totalQuestionCount+"篇问答");
			break;
		case TYPE_QUESTION:
			if (wq != null) {
				TextView txtUserNick = viewCache.mTextViewUserNick;
				txtUserNick.setText(wq.usernick);

				TextView txtUpdateTime = viewCache.mTextViewUpdateTime;
				// Elapsed time comes from CommonTool.getTimePassed on the parsed date; if parsing
				// fails, the raw question_time is shown.
				try {
					Date dateQT = sdf.parse(wq.question_time);
					txtUpdateTime.setText(CommonTool.getTimePassed(dateQT));
				} catch (ParseException e) {
					txtUpdateTime.setText(wq.question_time);
				}
				
				TextView txtContent = viewCache.mTextViewContent;
				txtContent.setText(wq.question);

				TextView txtReplyCount = viewCache.mTextViewReplyCount;
				txtReplyCount.setText("回复("+wq.reply_total+")");
				viewCache.mTextViewFrom.setText("来自"+wq.referer);

				// A new listener is set on each bind, so a recycled row opens the question it now
				// shows, passed as question_id.
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(activity, WendaAnswerListActivity.class);
						intent.putExtra("question_id", wq.id);
						activity.startActivity(intent);
					}
				});
				
			}
			break;
		}
		return rowView;
	}

	private static class ItemViewCache {
		private TextView mTextViewUserNick;
		private TextView mTextViewContent;
		private TextView mTextViewUpdateTime;
		private TextView mTextViewReplyCount;
		private TextView mTextTotal;
		private TextView mTextViewFrom;
	}
}
