/*
 * The start command (not part of the test suite): does what the Android host does to start the
 * app, under Robolectric. It starts the backend stand-in, launches LoadImage from the launcher
 * intent, lets its one-second delay pass so that it opens TabWidget, waits for the home tab's
 * data, then chooses each tab in turn, prints the text it shows and saves a screenshot of it as
 * target/tab-<n>.png.  Run: mvn -q test -Dtest=StartApp
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.LoadImage;
import com.welnetro.androidbaike.TabWidget;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final int[] TABS = {R.id.rb_index, R.id.rb_category, R.id.rb_artlist_new, R.id.rb_commentlist,
			R.id.rb_app_recommend};

	@Test
	public void start() throws Exception {
		StubServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(LoadImage.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		TabWidget tabs = Robolectric.buildActivity(TabWidget.class, next).setup().get();
		for (int i = 0; i < TABS.length; i++) {
			tabs.findViewById(TABS[i]).performClick();
			View content = settle(tabs);
			StringBuilder text = new StringBuilder();
			collectText(content, text);
			System.out.println("=== tab " + (i + 1) + ": " + tabs.getCurrentActivity().getClass().getSimpleName());
			System.out.println(text.toString().trim());
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			tabs.getWindow().getDecorView().draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/tab-" + (i + 1) + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** Runs the main looper until the tab's content stops changing (its data has arrived), at most 15 s. */
	private static View settle(TabWidget tabs) throws InterruptedException {
		View decor = tabs.getWindow().getDecorView();
		String last = null;
		int stable = 0;
		for (int i = 0; i < 300 && stable < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			StringBuilder text = new StringBuilder();
			collectText(decor, text);
			stable = text.toString().equals(last) ? stable + 1 : 0;
			last = text.toString();
			Thread.sleep(50);
		}
		return tabs.getCurrentActivity().getWindow().getDecorView();
	}

	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(view instanceof AdapterView ? "" : "\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
