/*
 * Exercises the question, answer and comment screens against the server's current data. Each test
 * reads the expected rows with served, which requests the ask API through the app's own
 * CommonTool.getDataFromUrl, and compares them with the row texts that texts collects after
 * forcing a layout. answers and comments start an activity for question 6 or answer 67 and wait
 * until rows appear, and tools opens an answer row's popup. holdTasks and drainTasks queue
 * blocking and marker runnables on AsyncTask's serial executor, so a test can keep loads pending,
 * act in the meantime, then release them and deliver their results.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The questions tab, a question's answers (reply, vote, popup) and an answer's comments. */
public class WendaTest extends AppTestBase {
	/**
	 * Rows are found by exact string equality, so these texts must match the records served for
	 * question 6 and answers 66 and 67.
	 */
	static final String QUESTION_6 = "新手适合养什么花？";
	static final String ANSWER_67 = "先从一盆薄荷开始吧，长得快有成就感。", ANSWER_66 = "发财树也好养，但别浇太多水。";

	@Test
	public void questionsTabShowsTheTotalOpensARowAndPutsAnAskedQuestionFirst() throws Exception {
		TabWidget tabs = start(TabWidget.class);
		WendaQuestionListActivity questions = tab(tabs, R.id.rb_commentlist, WendaQuestionListActivity.class);
		ListView list = questions.getListView();
		await(() -> !texts(list, R.id.txt_question_content).isEmpty());
		// The query asks for the first page of five, and the list's question rows must equal that
		// page's questions in order.
		JSONObject served = served("question_list&baikeid=101&page=1&count=5").getJSONObject("value");
		int total = served.getInt("total");
		// The count text is in the first row that has that view, built from the served total.
		assertEquals("共" + total + "篇问答", texts(list, R.id.txt_question_aqCount).get(0));
		assertEquals(column(served.getJSONArray("list"), "question"), texts(list, R.id.txt_question_content));

		JSONObject first = served.getJSONArray("list").getJSONObject(0);
		rowWith(list, R.id.txt_question_content, first.getString("question")).performClick();
		Intent opened = nextStarted();
		assertEquals(WendaAnswerListActivity.class.getName(), opened.getComponent().getClassName());
		// getIntExtra defaults to 0, so a missing question_id extra fails unless the served id is
		// 0.
		assertEquals(first.getInt("id"), opened.getIntExtra("question_id", 0));

		// Asking with an empty box is refused locally with a toast.
		questions.findViewById(R.id.btn_ask).performClick();
		assertEquals("请输入要提问的问题！", ShadowToast.getTextOfLatestToast());
		// blanks pass the box's check, the server refuses them, and the button asks again
		type(questions, R.id.edit_question_content, "   ");
		assertEquals("问题不能为空", post(questions.findViewById(R.id.btn_ask)));
		// System.nanoTime makes the text unique across runs, so indexOf finds this question and
		// not one posted earlier.
		String asked = "阳台能养兰花吗？" + System.nanoTime();
		type(questions, R.id.edit_question_content, asked);
		assertEquals("发表提问成功", post(questions.findViewById(R.id.btn_ask)));
		// The new question must become the first question row, and the count must rise by exactly
		// one.
		await(() -> texts(list, R.id.txt_question_content).indexOf(asked) == 0);
		assertEquals("共" + (total + 1) + "篇问答", texts(list, R.id.txt_question_aqCount).get(0));
	}

	@Test
	public void answersShowTheQuestionFirstAndAReplyFirstAmongTheAnswers() throws Exception {
		WendaAnswerListActivity answers = answers(6);
		ListView list = answers.findViewById(R.id.listview_answer_list);
		// In the answer list the question occupies row 0, ahead of the answers.
		assertEquals(QUESTION_6, text(list.getChildAt(0), R.id.txt_question_content));
		// qa_info returns the question with its answers, and the answer rows must follow the
		// served order.
		JSONArray served = served("qa_info&questionid=6").getJSONObject("value").getJSONArray("answers");
		assertEquals(column(served, "answer"), texts(list, R.id.txt_answer_content));

		answers.findViewById(R.id.btn_answer).performClick();
		assertEquals("请输入回复内容！", ShadowToast.getTextOfLatestToast());
		String reply = "吊兰也很好养。" + System.nanoTime();
		type(answers, R.id.edit_answer_content, reply);
		assertEquals("发表回复成功", post(answers.findViewById(R.id.btn_answer)));
		// The reply must go to the top of the answers while the question row stays first.
		await(() -> texts(list, R.id.txt_answer_content).indexOf(reply) == 0);
		assertEquals(QUESTION_6, text(list.getChildAt(0), R.id.txt_question_content));
	}

	@Test
	public void votingNeedsLoginThenCountsOnceAndTheServersRefusalShowsAfter() throws Exception {
		ListView list = answers(6).findViewById(R.id.listview_answer_list);
		JSONArray served = served("answer_list&questionid=6&page=1&count=100").getJSONArray("value");
		// getString turns ids into strings, so the index of "66" in the id column picks the row;
		// if 66 is the second entry, indexOf gives 1 and votes is that row's vote_total.
		int votes = served.getJSONObject(column(served, "answer_id").indexOf("66")).getInt("vote_total");
		ViewGroup tools = tools(list, ANSWER_66);
		// The popup's first item is the vote item, with the count in brackets.
		assertEquals("顶[" + votes + "]", text(tools.getChildAt(0), R.id.tv_title));

		// While logged out, voting shows a login tip and starts Login instead of counting.
		tools.getChildAt(0).performClick();
		assertEquals("登录后才能进行顶操作哦，请先登录:)", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());

		logIn();
		assertEquals("顶成功", post(tools.getChildAt(0)));
		assertEquals("顶[" + (votes + 1) + "]", text(tools.getChildAt(0), R.id.tv_title));
		// A second vote is refused with the server's message and must leave the label at votes +
		// 1.
		assertEquals("您已经投过票了", post(tools.getChildAt(0)));
		assertEquals("顶[" + (votes + 1) + "]", text(tools.getChildAt(0), R.id.tv_title));
	}

	@Test
	public void popupAndCommentButtonOpenTheAnswersCommentsAndTheReplyBoxStillReplies() throws Exception {
		WendaAnswerListActivity answers = answers(6);
		ListView list = answers.findViewById(R.id.listview_answer_list);
		// count=100 requests all comments of answer 67 at once, and the popup's second item must
		// show that number.
		int comments = served("comment_list&answerid=67&page=1&count=100").getJSONArray("value").length();
		ViewGroup tools = tools(list, ANSWER_67);
		assertEquals("看评论[" + comments + "]", text(tools.getChildAt(1), R.id.tv_title));
		// The three entry points differ only in the softkey extra: the popup's second item passes
		// false, while its third item and the row's comment button pass true.
		tools.getChildAt(1).performClick();
		assertOpensComments(67, false);
		tools(list, ANSWER_67).getChildAt(2).performClick();
		assertOpensComments(67, true);
		rowWith(list, R.id.txt_answer_content, ANSWER_67).findViewById(R.id.btn_write_comment).performClick();
		assertOpensComments(67, true);

		// the row's comment button must leave the reply box replying to the question
		answers.findViewById(R.id.btn_answer).performClick();
		assertEquals("请输入回复内容！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentsShowAPageThenTheRestOnMore() throws Exception {
		ListView list = comments().getListView();
		List<String> served = column(served("comment_list&answerid=67&page=1&count=100").getJSONArray("value"), "comment");
		// Only the first page of five comments shows before More is clicked.
		assertEquals(served.subList(0, 5), texts(list, R.id.txt_comment_content));

		View more = list.findViewById(R.id.btn_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		// More loads the rest. With, say, 8 served comments, 5 show first, then all 8 show and the
		// button is hidden because nothing is left.
		more.performClick();
		await(() -> texts(list, R.id.txt_comment_content).size() > 5);
		assertEquals(served, texts(list, R.id.txt_comment_content));
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void anEmptyCommentGivesATipAndAPostedOneShowsFirst() {
		WendaCommentListActivity comments = comments();
		// An empty box gives a tip toast.
		comments.findViewById(R.id.btn_comment).performClick();
		assertEquals("请输入评论内容！", ShadowToast.getTextOfLatestToast());

		// blanks pass the box's check, the server refuses them, and the button comments again
		type(comments, R.id.edit_comment_content, "   ");
		assertEquals("评论内容不能为空", post(comments.findViewById(R.id.btn_comment)));
		String comment = "薄荷要多晒太阳。" + System.nanoTime();
		type(comments, R.id.edit_comment_content, comment);
		assertEquals("发表评论成功", post(comments.findViewById(R.id.btn_comment)));
		await(() -> texts(comments.getListView(), R.id.txt_comment_content).indexOf(comment) == 0);
	}

	@Test
	public void aRefreshWhileAnswersLoadShowsThemOnceAndListsLeftWhileLoadingTakeNoLatePage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WendaAnswerListActivity.class);
		// The hold is queued before the activity starts, so its answer load waits behind it on the
		// serial executor, and the refresh click queues a second load before either runs.
		CountDownLatch loading = holdTasks();
		WendaAnswerListActivity answers = start(WendaAnswerListActivity.class, intent.putExtra("question_id", 6));
		answers.findViewById(R.id.button_refresh).performClick();
		// Releasing the latch lets both loads run, and the list must then hold the question once
		// and each served answer once, not twice.
		loading.countDown();
		drainTasks();
		ListView list = answers.findViewById(R.id.listview_answer_list);
		assertEquals(Arrays.asList(QUESTION_6), texts(list, R.id.txt_question_content));
		JSONArray served = served("qa_info&questionid=6").getJSONObject("value").getJSONArray("answers");
		assertEquals(column(served, "answer"), texts(list, R.id.txt_answer_content));

		intent = new Intent(RuntimeEnvironment.getApplication(), WendaCommentListActivity.class).putExtra("answer_id", 67);
		// The comment list first loads normally. Then a held refresh and a fresh question list are
		// left pending while both activities are destroyed.
		ActivityController<WendaCommentListActivity> comments = Robolectric.buildActivity(WendaCommentListActivity.class, intent).setup();
		await(() -> !texts(comments.get().getListView(), R.id.txt_comment_content).isEmpty());
		loading = holdTasks();
		comments.get().findViewById(R.id.button_refresh).performClick();
		comments.pause().stop().destroy();
		Robolectric.buildActivity(WendaQuestionListActivity.class).setup().pause().stop().destroy();
		// The released tasks finish after their activities are gone, and the test passes if
		// delivering their results throws nothing.
		loading.countDown();
		drainTasks();
	}

	/** Holds the AsyncTasks started from now on, as if still loading, until the latch is counted down. */
	private static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so while this runnable blocks on the latch
		// every task queued after it waits too.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				// An interrupt is reported as a test failure.
				throw new AssertionError(e);
			}
		});
		return hold;
	}

	/** Waits until the AsyncTasks started so far have run, then delivers what they post. */
	private static void drainTasks() {
		CountDownLatch ran = new CountDownLatch(1);
		// The marker runs only after all earlier serial tasks, so its countdown means they are
		// done. Idling the main looper then runs the results they posted.
		AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
		await(() -> ran.getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WendaAnswerListActivity answers(int questionId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WendaAnswerListActivity.class);
		WendaAnswerListActivity answers = start(WendaAnswerListActivity.class, intent.putExtra("question_id", questionId));
		// The wait ends when at least one answer row is laid out.
		await(() -> !texts(answers.findViewById(R.id.listview_answer_list), R.id.txt_answer_content).isEmpty());
		return answers;
	}

	private static WendaCommentListActivity comments() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WendaCommentListActivity.class);
		WendaCommentListActivity comments = start(WendaCommentListActivity.class, intent.putExtra("answer_id", 67));
		await(() -> !texts(comments.getListView(), R.id.txt_comment_content).isEmpty());
		return comments;
	}

	/** Opens the answer row's popup; its items are the children of the returned view. */
	private static ViewGroup tools(ListView list, String answer) {
		rowWith(list, R.id.txt_answer_content, answer).findViewById(R.id.layout_answer_tool).performClick();
		// The popup is taken as the application's latest PopupWindow, and its items sit in the
		// view with id tracks.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
	}

	private static void assertOpensComments(int answerId, boolean softkey) {
		Intent opened = nextStarted();
		assertEquals(WendaCommentListActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(answerId, opened.getIntExtra("answer_id", 0));
		// Both extras have defaults when absent, so an expected false also passes when
		// isShowSoftkey is missing.
		assertEquals(softkey, opened.getBooleanExtra("isShowSoftkey", false));
	}

	/** The texts of the views with this id in the list's rows, top to bottom. */
	private static List<String> texts(ListView list, int id) {
		// ListView creates row children only during layout, so measuring and laying it out in a
		// 480x5000 box makes the rows that fit in that height exist before they are read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 5000);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = list.getChildAt(i).findViewById(id);
			// Rows that lack this id are skipped, so each id picks out its own kind of row.
			if (view != null) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	private static View rowWith(ListView list, int id, String text) {
		// Called only for its layout, so the children exist before the search.
		texts(list, id);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = list.getChildAt(i).findViewById(id);
			if (view != null && text.contentEquals(view.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** What the stand-in serves now for api.php?m=ask&a=... */
	private static JSONObject served(String action) throws JSONException {
		String url = "http://wiki-api.example/api.php?m=ask&datatype=json&a=" + action;
		return new JSONObject(CommonTool.getDataFromUrl(url, RuntimeEnvironment.getApplication()));
	}

	private static List<String> column(JSONArray rows, String key) throws JSONException {
		List<String> column = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			// A row without the key throws JSONException, which fails the test.
			column.add(rows.getJSONObject(i).getString(key));
		}
		return column;
	}
}
