/*
 * Builds question, answer and comment list requests for the Q&A API, fetches each as a raw JSON
 * string through CommonTool, and parses such strings into lists of WendaQuestion, WendaAnswer and
 * WendaComment. Fetching and parsing are separate calls, so a caller fetches the string and then
 * passes it to the matching parser. Each parser casts the result of CommonTool.getJsonValue to the
 * shape it expects. Questions expect an object holding total and list, the first answer page
 * expects an object holding answers, and later answer pages and comments expect a bare array. The
 * question parser also stores the total in answer_total, which is static state that each parse
 * overwrites.
 */
package com.welnetro.androidbaike.tool;

import android.content.Context;
import android.util.Log;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.model.WendaAnswer;
import com.welnetro.androidbaike.model.WendaComment;
import com.welnetro.androidbaike.model.WendaQuestion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问答数据的获取和解析；解析出错时返回null，没有数据时返回空列表
 */
public class DealDataTool {
	/** 最近一次问题列表返回的问答总数 */
	public static int answer_total = 0;

	/**
	 * Base of every request: the action name is appended after a=, followed by the id, page and
	 * per-page count parameters.
	 */
	private static final String WENDA_API = "http://wiki-api.example/api.php?m=ask&datatype=json&a=";

	public static String getBaikeWendaQuestionListJsonData(Context context, int page, int baikeId) {
		// The page size comes from a string resource, so page 2 of baike 7 requests
		// question_list&baikeid=7&page=2&count= followed by that resource's text.
		return CommonTool.getDataFromUrl(WENDA_API + "question_list&baikeid=" + baikeId + "&page=" + page + "&count="
				+ context.getString(R.string.wenda_question_list_per_count), context);
	}

	public static String getBaikeWendaAnswerListJsonData(Context context, int page, int questionId) {
		return CommonTool.getDataFromUrl(WENDA_API + "answer_list&questionid=" + questionId + "&page=" + page
				+ "&count=" + context.getString(R.string.wenda_answer_list_per_count), context);
	}

	public static String getBaikeWendaCommentListJsonData(Context context, int page, int answerId) {
		return CommonTool.getDataFromUrl(WENDA_API + "comment_list&answerid=" + answerId + "&page=" + page
				+ "&count=" + context.getString(R.string.wenda_comment_list_per_count), context);
	}

	public static ArrayList<WendaQuestion> getBaikeWendaQuestionListFromJsonData(String json) {
		try {
			JSONObject value = (JSONObject) CommonTool.getJsonValue(json);
			if (value == null) {
				return null;
			}
			// This is set before the entries are parsed, so if a later entry fails, answer_total
			// already holds the new total even though null is returned.
			answer_total = value.getInt("total");
			JSONArray ja = value.getJSONArray("list");
			ArrayList<WendaQuestion> list = new ArrayList<WendaQuestion>();
			// A missing key or wrongly typed value in any entry throws JSONException, which
			// discards the whole page rather than returning a partial list.
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				WendaQuestion wq = new WendaQuestion();
				wq.id = jo.getInt("id");
				wq.question = jo.getString("question");
				wq.usernick = jo.getString("usernick");
				wq.question_time = jo.getString("question_time");
				wq.reply_total = jo.getInt("reply_total");
				wq.referer = jo.getString("referer");
				list.add(wq);
			}
			return list;
		} catch (JSONException e) {
			Log.e(DealDataTool.class.getName(), e.getMessage(), e);
			return null;
		}
	}

	/** qa_info中的第一页回复 */
	public static ArrayList<WendaAnswer> getBaikeWendaAnswerPageOneListFromJsonData(String json) {
		try {
			JSONObject value = (JSONObject) CommonTool.getJsonValue(json);
			// The first answer page sits in an object under answers, while later pages arrive as a
			// bare array; both go through parseAnswers.
			return value == null ? null : parseAnswers(value.getJSONArray("answers"));
		} catch (JSONException e) {
			Log.e(DealDataTool.class.getName(), e.getMessage(), e);
			return null;
		}
	}

	public static ArrayList<WendaAnswer> getBaikeWendaAnswerListFromJsonData(String json) {
		try {
			JSONArray value = (JSONArray) CommonTool.getJsonValue(json);
			return value == null ? null : parseAnswers(value);
		} catch (JSONException e) {
			Log.e(DealDataTool.class.getName(), e.getMessage(), e);
			return null;
		}
	}

	/**
	 * This method throws instead of catching, so one bad entry aborts the caller's parse, and the
	 * caller's catch turns that into null.
	 */
	private static ArrayList<WendaAnswer> parseAnswers(JSONArray ja) throws JSONException {
		ArrayList<WendaAnswer> list = new ArrayList<WendaAnswer>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			WendaAnswer wa = new WendaAnswer();
			wa.answer_id = jo.getInt("answer_id");
			wa.answer = jo.getString("answer");
			wa.answer_nick = jo.getString("answer_nick");
			wa.answer_time = jo.getString("answer_time");
			wa.referer = jo.getString("referer");
			wa.accept_state = jo.getInt("accept_state");
			wa.vote_total = jo.getInt("vote_total");
			wa.comment_total = jo.getInt("comment_total");
			list.add(wa);
		}
		return list;
	}

	public static ArrayList<WendaComment> getBaikeWendaCommentListFromJsonData(String json) {
		try {
			JSONArray ja = (JSONArray) CommonTool.getJsonValue(json);
			if (ja == null) {
				return null;
			}
			ArrayList<WendaComment> list = new ArrayList<WendaComment>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				WendaComment wc = new WendaComment();
				wc.comment = jo.getString("comment");
				wc.usernick = jo.getString("usernick");
				wc.comment_time = jo.getString("comment_time");
				wc.referer = jo.getString("referer");
				list.add(wc);
			}
			return list;
		} catch (JSONException e) {
			Log.e(DealDataTool.class.getName(), e.getMessage(), e);
			return null;
		}
	}
}
