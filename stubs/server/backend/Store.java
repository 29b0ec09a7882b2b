package backend;

import org.json.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;

/** The stand-in's data (rows of data.json plus what was posted) and the replies computed from it. */
final class Store {
	private static final String[] TABLES = {"baikes", "categories", "articles", "apps", "questions", "answers", "comments", "users", "offers"};
	private static final String ANON = "匿名网友", REFERER = "手机客户端";

	private final Map<String, List<JSONObject>> t = new HashMap<>();
	private final Set<String> votes = new HashSet<>();

	void load(Path f) throws IOException {
		t.clear();
		votes.clear();
		try {
			JSONObject d = new JSONObject(Files.readString(f));
			for (String k : TABLES) {
				List<JSONObject> rows = new ArrayList<>();
				JSONArray a = d.optJSONArray(k);
				for (int i = 0; a != null && i < a.length(); i++) rows.add(a.getJSONObject(i));
				t.put(k, rows);
			}
		} catch (JSONException e) {
			throw new IOException(f + ": " + e.getMessage(), e);
		}
	}

	/** The reply for a path, or null for an unknown path. */
	JSONObject route(String path, Map<String, String> p, boolean post) throws Exception {
		switch (path) {
			case "/interface.php": return content(p);
			case "/api.php": return ask(p, post);
			case "/push.php": return ok("ok", list(t.get("offers"), 0, Integer.MAX_VALUE, o -> pick(o, "id", "title", "message", "type", "url")));
			case "/mobile/login.do": return post ? login(p) : fail("请用POST提交");
			case "/mobile/registerAndLogin.do": return post ? register(p) : fail("请用POST提交");
			default: return null;
		}
	}

	// ---- content API: interface.php?id=0..4
	private JSONObject content(Map<String, String> p) throws JSONException {
		String id = s(p, "id"), bid = s(p, "baikeid", "baike_id");
		JSONObject baike = find("baikes", "id", bid);
		if (baike == null && (!bid.isEmpty() || id.matches("[01]"))) return fail("没有这个百科：" + bid);
		switch (id) {
			case "0": {
				JSONObject v = pick(baike, "id", "bk_name", "bk_icon_image", "summary", "cheif_editors", "sub_editors", "experts", "domain");
				v.put("question_total", where("questions", "baikeid", bid).size());
				v.put("article_total", where("articles", "baike_id", bid).size());
				JSONArray experts = baike.optJSONArray("experts");
				v.put("expert_total", experts == null ? 0 : experts.length());
				return ok("ok", v);
			}
			case "1":
				return ok("ok", list(where("categories", "baike_id", bid), 0, Integer.MAX_VALUE,
						c -> pick(c, "id", "parent_id", "category_name", "baike_id", "status")));
			case "2": {
				List<JSONObject> rows = where("articles", "baike_id", bid);
				String cat = s(p, "category_id");
				if (!cat.isEmpty()) rows.removeIf(a -> !a.optString("category_id").equals(cat));
				return ok("ok", list(newest(rows, "create_time", "id"), n(p, "start", 0, 0), n(p, "limit", 5, 1),
						a -> pick(a, "id", "title", "summary", "image_url")));
			}
			case "3": {
				JSONObject a = find("articles", "id", s(p, "article_id"));
				if (a == null || !bid.isEmpty() && !a.optString("baike_id").equals(bid))
					return fail("没有这篇文章：" + s(p, "article_id"));
				return ok("ok", pick(a, "id", "title", "create_user", "summary", "content", "image_url", "creat_user_image", "editors"));
			}
			case "4": {
				int count = n(p, "count", 5, 1);
				return ok("ok", list(where("apps", "baikeid", bid), (n(p, "page", 1, 1) - 1) * count, count,
						a -> pick(a, "id", "title", "summary", "icon", "url")));
			}
			default:
				return fail("没有这个接口：" + id);
		}
	}

	// ---- Q&A API: api.php?m=ask&a=...
	private JSONObject ask(Map<String, String> p, boolean post) throws JSONException {
		String a = s(p, "a");
		if (!post && a.matches("question_add|answering|comment_answer|vote_answer")) return fail("请用POST提交");
		int count = n(p, "count", 5, 1), from = (n(p, "page", 1, 1) - 1) * count;
		switch (a) {
			case "question_list": {
				List<JSONObject> rows = newest(where("questions", "baikeid", s(p, "baikeid", "baike_id")), "question_time", "id");
				return ok("ok", new JSONObject().put("total", rows.size()).put("list", list(rows, from, count, this::questionItem)));
			}
			case "qa_info": {
				JSONObject q = find("questions", "id", s(p, "questionid"));
				if (q == null) return fail("没有这个问题：" + s(p, "questionid"));
				List<JSONObject> answers = answersOf(q);
				JSONObject v = pick(q, "id", "question", "question_time", "referer", "sid", "tags");
				v.put("question_usernick", q.optString("usernick"));
				v.put("accept_total", (int) answers.stream().filter(x -> x.optInt("accept_state") == 1).count());
				v.put("reply_total", answers.size());
				v.put("answers", list(answers, 0, count, this::answerItem));
				return ok("ok", v);
			}
			case "answer_list": {
				JSONObject q = find("questions", "id", s(p, "questionid"));
				if (q == null) return fail("没有这个问题：" + s(p, "questionid"));
				return ok("ok", list(answersOf(q), from, count, this::answerItem));
			}
			case "comment_list": {
				JSONObject an = find("answers", "answer_id", s(p, "answerid"));
				if (an == null) return fail("没有这个回答：" + s(p, "answerid"));
				return ok("ok", list(commentsOf(an), from, count, c -> pick(c, "id", "comment", "usernick", "comment_time", "referer")));
			}
			case "question_add": {
				String text = s(p, "question"), bid = s(p, "baikeid", "baike_id");
				if (text.isEmpty()) return fail("问题不能为空");
				if (find("baikes", "id", bid) == null) return fail("没有这个百科：" + bid);
				JSONObject q = new JSONObject().put("id", nextId("questions", "id")).put("baikeid", bid).put("question", text)
						.put("usernick", nick(p)).put("question_time", StubServer.now()).put("referer", REFERER)
						.put("tags", s(p, "tags")).put("sid", s(p, "sid"));
				t.get("questions").add(q);
				return ok("提问成功", new JSONObject().put("id", q.get("id")));
			}
			case "answering": {
				String text = s(p, "content");
				JSONObject q = find("questions", "id", s(p, "questionid"));
				if (text.isEmpty()) return fail("回答内容不能为空");
				if (q == null) return fail("没有这个问题：" + s(p, "questionid"));
				JSONObject an = new JSONObject().put("answer_id", nextId("answers", "answer_id")).put("questionid", q.get("id"))
						.put("answer", text).put("answer_nick", nick(p)).put("answer_time", StubServer.now())
						.put("referer", REFERER).put("accept_state", 0).put("vote_total", 0);
				t.get("answers").add(an);
				return ok("回答成功", new JSONObject().put("answer_id", an.get("answer_id")).put("reply_total", answersOf(q).size()));
			}
			case "comment_answer": {
				String text = s(p, "content");
				JSONObject an = find("answers", "answer_id", s(p, "answerid"));
				if (text.isEmpty()) return fail("评论内容不能为空");
				if (an == null) return fail("没有这个回答：" + s(p, "answerid"));
				JSONObject c = new JSONObject().put("id", nextId("comments", "id")).put("answerid", an.get("answer_id"))
						.put("comment", text).put("usernick", nick(p)).put("comment_time", StubServer.now()).put("referer", REFERER);
				t.get("comments").add(c);
				return ok("评论成功", new JSONObject().put("id", c.get("id")).put("comment_total", commentsOf(an).size()));
			}
			case "vote_answer": {
				String user = s(p, "userid");
				JSONObject an = find("answers", "answer_id", s(p, "answerid"));
				if (an == null) return fail("没有这个回答：" + s(p, "answerid"));
				if (user.isEmpty()) return fail("请先登录再投票");
				if (!votes.add(an.optString("answer_id") + "/" + user)) return fail("您已经投过票了");
				an.put("vote_total", an.optInt("vote_total") + 1);
				return ok("投票成功", new JSONObject().put("answer_id", an.get("answer_id")).put("vote_total", an.getInt("vote_total")));
			}
			default:
				return fail("没有这个操作：" + a);
		}
	}

	private JSONObject questionItem(JSONObject q) {
		return put(pick(q, "id", "question", "usernick", "question_time", "referer"), "reply_total", answersOf(q).size());
	}

	private JSONObject answerItem(JSONObject a) {
		return put(pick(a, "answer_id", "answer", "answer_nick", "answer_time", "referer", "accept_state", "vote_total"),
				"comment_total", commentsOf(a).size());
	}

	private List<JSONObject> answersOf(JSONObject q) {
		return newest(where("answers", "questionid", q.optString("id")), "answer_time", "answer_id");
	}

	private List<JSONObject> commentsOf(JSONObject a) {
		return newest(where("comments", "answerid", a.optString("answer_id")), "comment_time", "id");
	}

	private String nick(Map<String, String> p) {
		JSONObject u = find("users", "id", s(p, "userid"));
		return u == null ? ANON : u.optString("nick", ANON);
	}

	// ---- passport: login and register
	private JSONObject login(Map<String, String> p) throws JSONException {
		String email = s(p, "email"), md5 = s(p, "password");
		if (email.isEmpty() || md5.isEmpty()) return fail("请输入邮箱和密码");
		JSONObject u = user(email);
		if (u == null || !StubServer.md5(u.optString("password")).equalsIgnoreCase(md5)) return fail("邮箱或密码错误");
		return ok("登录成功", session(u));
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String email = s(p, "email"), pw = s(p, "password"), nick = s(p, "nick");
		if (email.isEmpty() || pw.isEmpty() || nick.isEmpty()) return fail("邮箱、密码和昵称都不能为空");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱格式不正确");
		if (user(email) != null) return fail("该邮箱已被注册");
		JSONObject u = new JSONObject().put("id", nextId("users", "id")).put("email", email).put("password", pw).put("nick", nick);
		t.get("users").add(u);
		return ok("注册成功", session(u));
	}

	private JSONObject user(String email) {
		for (JSONObject u : t.get("users")) if (u.optString("email").equalsIgnoreCase(email)) return u;
		return null;
	}

	private static JSONObject session(JSONObject u) throws JSONException {
		String email = u.optString("email").toLowerCase(Locale.ROOT), id = u.optString("id");
		return new JSONObject().put("hduser", StubServer.md5(email + id)).put("userId", id)
				.put("userIden", StubServer.md5(id + "/" + email).substring(0, 16)).put("userNick", u.optString("nick"));
	}

	// ---- helpers
	static JSONObject ok(String msg, Object value) throws JSONException {
		return new JSONObject().put("status", 1).put("msg", msg).put("value", value == null ? JSONObject.NULL : value);
	}

	static JSONObject fail(String msg) {
		return put(put(new JSONObject(), "status", 0), "msg", msg);
	}

	private static JSONObject put(JSONObject o, String k, Object v) {
		try {
			return o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A copy with the named fields; a missing field becomes null. */
	private static JSONObject pick(JSONObject o, String... names) {
		JSONObject r = new JSONObject();
		for (String k : names) put(r, k, o.opt(k) == null ? JSONObject.NULL : o.opt(k));
		return r;
	}

	/** Rows whose field equals value (compared as text); an empty value matches every row. A fresh list. */
	private List<JSONObject> where(String table, String field, String value) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : t.get(table)) if (value.isEmpty() || o.optString(field).equals(value)) r.add(o);
		return r;
	}

	private JSONObject find(String table, String field, String value) {
		if (value.isEmpty()) return null;
		List<JSONObject> r = where(table, field, value);
		return r.isEmpty() ? null : r.get(0);
	}

	private int nextId(String table, String field) {
		int max = 0;
		for (JSONObject o : t.get(table)) max = Math.max(max, o.optInt(field));
		return max + 1;
	}

	/** Newest first by time ("yyyy-MM-dd HH:mm:ss" sorts as text), then by higher id. */
	private static List<JSONObject> newest(List<JSONObject> rows, String time, String id) {
		rows.sort(Comparator.comparing((JSONObject o) -> o.optString(time)).thenComparingInt(o -> o.optInt(id)).reversed());
		return rows;
	}

	/** rows[from, from+n) as a JSON array; empty past the end. */
	private static JSONArray list(List<JSONObject> rows, int from, int n, Function<JSONObject, JSONObject> view) {
		JSONArray a = new JSONArray();
		for (int i = Math.max(0, from); i < rows.size() && i - from < n; i++) a.put(view.apply(rows.get(i)));
		return a;
	}

	/** The first of the keys present, trimmed; "" when none. */
	private static String s(Map<String, String> p, String... keys) {
		for (String k : keys) if (p.get(k) != null) return p.get(k).trim();
		return "";
	}

	/** An integer parameter; def when missing, not a number or below min. */
	private static int n(Map<String, String> p, String key, int def, int min) {
		try {
			int v = Integer.parseInt(s(p, key));
			return v < min ? def : Math.min(v, 1000);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
