/*
 * Shows question rows and answer rows in one list, choosing the layout from each ListItemModel's
 * item_type (0 for a question, 1 for an answer). The constructor builds a single HDQuickAction
 * popup that every answer row shares. Tapping an answer's tool area stores that answer in
 * mSelectedAnswer, rewrites the popup's vote and comment-count titles, and shows the popup at the
 * row. The popup's listener then acts on mSelectedAnswer: it sends a vote through the activity's
 * dingAction, or it opens WendaCommentListActivity for that answer. Rows are recycled, and each
 * keeps a holder of its child views as its tag.
 */
package com.welnetro.androidbaike.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.WendaAnswerListActivity;
import com.welnetro.androidbaike.WendaCommentListActivity;
import com.welnetro.androidbaike.model.HDQuickActionItem;
import com.welnetro.androidbaike.model.ListItemModel;
import com.welnetro.androidbaike.model.WendaAnswer;
import com.welnetro.androidbaike.model.WendaQuestion;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.view.HDQuickAction;
import com.mobclick.android.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WendaAnswerListAdapter extends ArrayAdapter<ListItemModel> {

	/**
	 * Matches the timestamp text of questions and answers; text that does not parse is shown as it
	 * is instead of as elapsed time.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Action ids handed back to onItemClick; the switch there branches on these, not on the item's
	 * position in the popup.
	 */
	private static final int ID_DING = 1;
	private static final int ID_VIEW_COMMENT = 2;
	private static final int ID_WRITE_COMMENT = 3;

	/**
	 * Answer whose tool area was tapped last, read by the popup's callbacks; it stays null until
	 * the first tap, and the callbacks do nothing while it is null.
	 */
	private WendaAnswer mSelectedAnswer;
	/**
	 * One popup for all answer rows, so its titles are rewritten each time it is shown for an
	 * answer.
	 */
	final HDQuickAction mHDQuickAction;
	
	public WendaAnswerListAdapter(Context context, List<ListItemModel> answerListData) {
		super(context, 0, answerListData);
		// The context must be a WendaAnswerListActivity or this cast throws; the listeners below
		// use it to vote and to start activities.
		final WendaAnswerListActivity waa = (WendaAnswerListActivity) context;

		HDQuickActionItem dingItem = new HDQuickActionItem(ID_DING, "顶", context.getResources().getDrawable(R.drawable.ic_ding));
		dingItem.setSticky(true);
		HDQuickActionItem viewCommentItem = new HDQuickActionItem(ID_VIEW_COMMENT, "看评论", context.getResources().getDrawable(R.drawable.ic_viewcomment));
		HDQuickActionItem writeCommentItem = new HDQuickActionItem(ID_WRITE_COMMENT, "写评论", context.getResources().getDrawable(R.drawable.ic_writecomment));
		
		mHDQuickAction = new HDQuickAction(context);
		// Items are added in this order, so position 0 is the vote item and position 1 the
		// view-comment item; getView and the vote callback rely on these positions.
		mHDQuickAction.addActionItem(dingItem);
		mHDQuickAction.addActionItem(viewCommentItem);
		mHDQuickAction.addActionItem(writeCommentItem);
		
		//setup the action item click listener
		mHDQuickAction.setOnActionItemClickListener(new HDQuickAction.OnActionItemClickListener() {
			public void onItemClick(HDQuickAction source, int pos, int actionId) {
				HDQuickActionItem actionItem = null;
				if (mSelectedAnswer != null) {
					
					actionItem = source.getActionItem(pos);
					
					switch (actionId) {
					case ID_DING:
						Map<String,String> voteMap = new HashMap<String,String>();
						voteMap.put("答案id", String.valueOf(mSelectedAnswer.answer_id));
						// Records an analytics event with the answer id before the vote request is
						// made.
						MobclickAgent.onEvent(waa, "popview_vote", voteMap);
						
						// The local count and title change only when dingAction reports success,
						// once the server has answered. For example, vote_total 4 becomes 5 and
						// the title becomes "顶[5]".
						final WendaAnswer votedAnswer = mSelectedAnswer;
						// Captured as finals so the callback, which may run after another answer
						// has been selected, still counts the vote on the answer that was voted
						// on.
						final HDQuickActionItem dingItem = actionItem;
						waa.dingAction(votedAnswer.answer_id, new Runnable() {
							public void run() {
							votedAnswer.vote_total++;
							// The popup is shared, so it is updated only while it still shows
							// this answer.
							if (mSelectedAnswer == votedAnswer) {
							mHDQuickAction.animDing();
							dingItem.setTitle("顶["+votedAnswer.vote_total+"]");
							mHDQuickAction.setActionItem(dingItem,0);
							}
							}
						});
						break;

					case ID_VIEW_COMMENT:
						
						Map<String,String> commentViewMap = new HashMap<String,String>();
						commentViewMap.put("答案id", String.valueOf(mSelectedAnswer.answer_id));
						MobclickAgent.onEvent(context, "popview_readcomment", commentViewMap);
						
						// Opens the comment list for the selected answer without asking for the
						// keyboard; the write branch below differs only in the isShowSoftkey
						// extra.
						Intent itent = new Intent();
						itent.setClass(waa, WendaCommentListActivity.class);
						itent.putExtra("answer_id", mSelectedAnswer.answer_id);
						waa.startActivity(itent);
						break;

					case ID_WRITE_COMMENT:
						
						Map<String,String> commentWriteMap = new HashMap<String,String>();
						commentWriteMap.put("答案id", String.valueOf(mSelectedAnswer.answer_id));
						MobclickAgent.onEvent(context, "popview_writecomment", commentWriteMap);
						Intent itentwrite = new Intent();
						itentwrite.setClass(waa, WendaCommentListActivity.class);
						itentwrite.putExtra("answer_id", mSelectedAnswer.answer_id);
						itentwrite.putExtra("isShowSoftkey", true);
						waa.startActivity(itentwrite);
						break;
					}
				}
			}
		});
		
		mHDQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
			}
		});
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public ListItemModel getItem(int position) {
		return super.getItem(position);
	}
	
	@Override
	public int getViewTypeCount() {
		// Two layouts, for item_type 0 and 1; every item_type must be one of these, since the list
		// expects view types from 0 to one less than this count.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).item_type;
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	
	/**
	 * Inflates the question or answer layout without attaching it to the parent, then stores the
	 * looked-up child views in a holder set as the tag, so getView can bind them without searching
	 * again.
	 */
	public View newView(ViewGroup viewGroup, int position, int type) {
		final ItemViewCacheQuestion ivcq;
		final ItemViewCacheAnswer ivca;
		View view = null;
		switch (type) {
		case 0:
			view = ((LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.wenda_question_list_item_for_answerlist,
							viewGroup, false);
			ivcq = new ItemViewCacheQuestion();
			
			ivcq.mTextViewUserNick = (TextView) view.findViewById(R.id.txt_question_usernick);
			ivcq.mTextViewContent = (TextView) view.findViewById(R.id.txt_question_content);
			ivcq.mTextViewUpdateTime = (TextView) view.findViewById(R.id.txt_question_time);
			ivcq.mBtnWriteAnswer = (Button) view.findViewById(R.id.btn_write_answer);
			ivcq.mTextViewFrom = (TextView) view.findViewById(R.id.txt_question_from);
			
			view.setTag(ivcq);
			break;
			
		case 1:
			view = ((LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.wenda_answer_list_item,
							viewGroup, false);
			ivca = new ItemViewCacheAnswer();
			
			ivca.mTextViewUserNick = (TextView) view.findViewById(R.id.txt_answer_usernick);
			ivca.mTextViewContent = (TextView) view.findViewById(R.id.txt_answer_content);
			ivca.mTextViewUpdateTime = (TextView) view.findViewById(R.id.txt_answer_time);
			ivca.mImageViewBestAnswer = (ImageView) view.findViewById(R.id.image_best_answer);
			ivca.mLayoutAnswerTool = (LinearLayout) view.findViewById(R.id.layout_answer_tool);
			ivca.mTextViewFrom = (TextView) view.findViewById(R.id.txt_answer_from);
			ivca.mBtnWriteComment = (ImageButton) view.findViewById(R.id.btn_write_comment);
			
			view.setTag(ivca);
			break;
		default:
			break;
			
		}
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemModel lim = getItem(position);
		
		View rowView = convertView;
		if(rowView == null)
		{
			// The list reuses a convertView only for the same view type, so its tag already holds
			// the holder that matches lim.item_type.
			rowView = newView(parent, position, lim.item_type);
		}
		// Drops any row click listener a recycled view may carry; only the controls inside the row
		// respond to taps.
		rowView.setOnClickListener(null);
		
		switch (lim.item_type) {
		case 0:
			final WendaQuestion wq = (WendaQuestion) lim.item_obj;
			ItemViewCacheQuestion ivcq = (ItemViewCacheQuestion) rowView.getTag();
			
			ivcq.mTextViewUserNick.setText(wq.usernick);
			ivcq.mTextViewContent.setText(wq.question);
			ivcq.mTextViewFrom.setText("来自"+wq.referer);
			// Shows the time elapsed since the parsed question time, as computed by
			// CommonTool.getTimePassed; text not in the expected pattern is shown raw.
			try {
				Date dateQT = sdf.parse(wq.question_time);
				ivcq.mTextViewUpdateTime.setText(CommonTool.getTimePassed(dateQT));
			} catch (ParseException e) {
				ivcq.mTextViewUpdateTime.setText(wq.question_time);
			}
			
			ivcq.mBtnWriteAnswer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The edit type and the question id are stored on the activity before
					// gotoEditText is called.
					WendaAnswerListActivity wala = (WendaAnswerListActivity) v.getContext();
					wala.mEditType = 0;
					wala.mItemId = wq.id;
					wala.gotoEditText();
				}
			});
			
			break;
			
		case 1:
			final WendaAnswer wa = (WendaAnswer) lim.item_obj;
			ItemViewCacheAnswer ivca = (ItemViewCacheAnswer) rowView.getTag();

			ivca.mTextViewUserNick.setText(wa.answer_nick);
			ivca.mTextViewContent.setText(wa.answer);
			ivca.mTextViewFrom.setText("来自"+wa.referer);
			try {
				Date dateQT = sdf.parse(wa.answer_time);
				ivca.mTextViewUpdateTime.setText(CommonTool.getTimePassed(dateQT));
			} catch (ParseException e) {
				ivca.mTextViewUpdateTime.setText(wa.answer_time);
			}
			// Only accept_state 1 shows the best-answer badge; INVISIBLE keeps the badge's space,
			// so the row's layout is the same either way.
			if(wa.accept_state == 1){
				ivca.mImageViewBestAnswer.setVisibility(View.VISIBLE);
			}else{
				ivca.mImageViewBestAnswer.setVisibility(View.INVISIBLE);
			}
			// the popup is anchored at the whole row
			final View view = rowView;
			ivca.mLayoutAnswerTool.setOnClickListener(new View.OnClickListener() {  
				@Override
				public void onClick(View v) {
					// Set before the popup shows, so its action callbacks use this row's answer.
					mSelectedAnswer = wa;
					
					Map<String,String> answerMap = new HashMap<String,String>();
					answerMap.put("答案id", String.valueOf(mSelectedAnswer.answer_id));
					MobclickAgent.onEvent(v.getContext(), "answer_item", answerMap);
					
					// Titles are refreshed on every open because the popup is shared; for example,
					// vote_total 3 and comment_total 7 give 顶[3] and 看评论[7].
					mHDQuickAction.getActionItem(0).setTitle("顶["+wa.vote_total+"]");
					mHDQuickAction.setActionItem(mHDQuickAction.getActionItem(0), 0); 
					mHDQuickAction.getActionItem(1).setTitle("看评论["+wa.comment_total+"]");
					mHDQuickAction.setActionItem(mHDQuickAction.getActionItem(1), 1); 
					
					mHDQuickAction.show(view);
				}  
			});  
			
			ivca.mBtnWriteComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Logs an event name that differs from the popup's write-comment item,
					// although both open the same screen with the keyboard requested.
					Map<String,String> commentMap = new HashMap<String,String>();
					commentMap.put("答案id", String.valueOf(wa.answer_id));
					MobclickAgent.onEvent(v.getContext(), "listitem_writecomment", commentMap);
					
					WendaAnswerListActivity wala = (WendaAnswerListActivity) v.getContext();
					// The comment screen is opened directly, with the soft keyboard requested; the
					// reply box here keeps replying to the question.
					Intent itentwrite = new Intent();
					itentwrite.setClass(wala, WendaCommentListActivity.class);
					itentwrite.putExtra("answer_id", wa.answer_id);
					itentwrite.putExtra("isShowSoftkey", true);
					wala.startActivity(itentwrite);
				}
			});
			break;
			default:
				break;
		}
		
		return rowView;
	}
	
	private static class ItemViewCacheQuestion {
		private TextView mTextViewUserNick;
		private TextView mTextViewContent;
		private TextView mTextViewUpdateTime;
		private TextView mTextViewFrom;
		private Button mBtnWriteAnswer;
	}

	private static class ItemViewCacheAnswer {
		private TextView mTextViewUserNick;
		private TextView mTextViewContent;
		private TextView mTextViewUpdateTime;
		private TextView mTextViewFrom;
		private ImageView mImageViewBestAnswer;
		private LinearLayout mLayoutAnswerTool;
		private ImageButton mBtnWriteComment;
	}
}
