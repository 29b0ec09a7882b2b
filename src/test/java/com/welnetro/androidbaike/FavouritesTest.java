/*
 * Checks the favourite-article list that UITool.setFav writes and CommonTool reads, and the
 * favourites screen opened from the index tab's nav bar.
 */
package com.welnetro.androidbaike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.UITool;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends AppTestBase {

	@Test
	public void setFavPutsNewestFirstRefusesDuplicatesAndDropsTheKeyWhenEmpty() {
		Context context = RuntimeEnvironment.getApplication();
		UITool.setFav(3, "ADD", context);
		UITool.setFav(8, "ADD", context);
		// Each add goes to the front, so adding 3 and then 8 reads back as [8, 3].
		assertEquals(Arrays.asList(8, 3), CommonTool.getFavArtIdAllList(context));

		// A repeated id is refused with a toast and leaves the list unchanged.
		UITool.setFav(3, "ADD", context);
		assertEquals("已经收藏过", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(8, 3), CommonTool.getFavArtIdAllList(context));

		UITool.setFav(8, "DEL", context);
		UITool.setFav(3, "DEL", context);
		// Deleting the last id removes the favList key itself, so reading it yields null.
		assertNull(CommonTool.getGlobal("Config", "favList", context));
	}

	@Test
	public void navBarFavouritesOpenTheStoredArticlesAndUntickingRemovesOne() {
		Context context = RuntimeEnvironment.getApplication();
		UITool.setFav(9, "ADD", context);
		UITool.setFav(12, "ADD", context);
		TabWidget tabs = start(TabWidget.class);
		Activity index = tabs.getCurrentActivity();
		index.findViewById(R.id.button_fav_my).performClick();
		ArticleFavList favList = start(ArticleFavList.class, nextStarted());

		ListView list = favList.findViewById(R.id.art_fav_list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Newest first: 12 was added after 9, so its title heads the list.
		assertEquals("向日葵的种植", text(list.getChildAt(0), R.id.art_list_title));
		CheckBox first = list.getChildAt(0).findViewById(R.id.art_list_fav_checkbox);
		// Unticking row 0 removes 12 and leaves only 9.
		first.performClick();
		assertEquals(Arrays.asList(9), CommonTool.getFavArtIdAllList(context));
	}
}
