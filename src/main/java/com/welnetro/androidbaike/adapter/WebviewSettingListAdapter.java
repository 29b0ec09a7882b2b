/*
 * Shows font-size choices as checkable rows and checks the row whose position equals the saved
 * ART_FONT_SIZE value. Each row is inflated once, and its CheckedTextView is kept in an
 * ItemViewCache stored as the tag. Both new and recycled rows are bound through dealListItemView,
 * which reads the saved value from global config on every bind.
 */
package com.welnetro.androidbaike.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.tool.CommonTool;

import java.util.List;
import java.util.Map;

/**
 * 文章字号设置ListView适配器
 */
public class WebviewSettingListAdapter extends ArrayAdapter<Map<String,String>> {

	public WebviewSettingListAdapter(Context context, List<Map<String,String>> fontSettings) {		
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, fontSettings);
		
	}

	/**
	 * @see android.widget.ArrayAdapter
	 */
	public int getCount() {
		return super.getCount();
	}

	/**
	 * @see android.widget.ArrayAdapter
	 */
	public Map<String,String> getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * @see android.widget.ArrayAdapter
	 */
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * @see android.widget.ArrayAdapter
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        final Activity activity = (Activity) getContext();
        View rowView = convertView;
        ItemViewCache viewCache;
		if (rowView == null) 
		{
			// With a null parent, the layout's root layout_* attributes are not applied.
			rowView = activity.getLayoutInflater().inflate(R.layout.art_font_size_setting_listview_item, null);
			viewCache = new ItemViewCache();
			viewCache.mCheckTextView = (CheckedTextView) rowView.findViewById(R.id.art_fontsize_setting_item_textview);
			rowView.setTag(viewCache);
			dealListItemView(rowView,viewCache, position);	//把每个子列值放进View,以避免调用findViewById();
		} 
		else
		{
			viewCache = (ItemViewCache) rowView.getTag();
			// A recycled row still shows its earlier position's values, so it is bound again.
			dealListItemView(rowView,viewCache, position);
		}
		
		return rowView;
	}
	
	/**
	 * 设置子列文字，并按已保存的字号设置选中状态
	 */
	private void dealListItemView(View convertView, ItemViewCache cache, int position) {
		// Each setting map supplies its row label under the key "text".
		Map<String,String> fontSetting = this.getItem(position);
		String title = fontSetting.get("text");
		cache.mCheckTextView.setText(title);
		// 设选中ID
		String fontValue = CommonTool.getGlobal("Config","ART_FONT_SIZE",convertView.getContext());
		// When nothing is saved, the checked state is left untouched, so a recycled row keeps
		// whatever state it last had.
		if(fontValue != null)
		{
			// A non-numeric saved value throws NumberFormatException here, and it is not caught.
			int intFontValue = Integer.parseInt(fontValue);
			if(position == intFontValue)
			{
				cache.mCheckTextView.setChecked(true);
			}
			else
			{
				cache.mCheckTextView.setChecked(false);
			}
		}
		
	}

	public static void main(String[] args) {
	
	}	
	
	/**
	 * list子列View cache结构，以免每次需要"findViewById()"
	 */
	private static class ItemViewCache
	{

		public CheckedTextView mCheckTextView;
	}

}
