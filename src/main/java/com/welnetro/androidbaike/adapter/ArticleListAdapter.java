/*
 * Binds Article records to list rows, each with a favourite checkbox, title, summary and image,
 * and starts ArticleShow for a tapped article. newView inflates a row and tags it with a cache of
 * its views. getView binds the text and favourite state, then the image, and sets a click
 * listener. A click builds an article URL from the baike id and article id, runs a cache and
 * network check, and starts ArticleShow for a result. The extras carry the article, the id list
 * mArtIdListData and the row position. mArtIdListData starts empty and is public; this class only
 * passes it on and clears it in destory.
 */
package com.welnetro.androidbaike.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavex.hysc.R;
import com.welnetro.androidbaike.ArticleShow;
import com.welnetro.androidbaike.model.AppParcelable;
import com.welnetro.androidbaike.model.Article;
import com.welnetro.androidbaike.model.ArticleId;
import com.welnetro.androidbaike.tool.CommonTool;
import com.welnetro.androidbaike.tool.ImageLoader;
import com.welnetro.androidbaike.tool.UITool;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章列表ListView适配器
 */
public class ArticleListAdapter extends ArrayAdapter<Article> {

    /**
     * Read once from a string resource in the constructor and placed into every article URL built
     * on click.
     */
    String app_baike_id = null;
    /**
     * Number of hours an article page may come from cache; it stays 1 when the cache_time_art
     * resource is not an integer.
     */
    int cacheArtHours = 1;
    /**
     * 文章id列表
     */
    public List<ArticleId> mArtIdListData = null;

    public ArticleListAdapter(Context context, List<Article> artListData) {

        super(context, 0, artListData);
        app_baike_id = context.getString(R.string.app_baike_id);
        // getInt NumberFormatException防护
        try
        {
            cacheArtHours = Integer.parseInt(context.getString(R.string.cache_time_art));
        }
        catch (NumberFormatException ne)
        {

        }
        mArtIdListData = new ArrayList<ArticleId>();
    }

    /**
     * @see android.widget.ArrayAdapter
     */
    public int getCount()
    {
        return super.getCount();
    }

    /**
     * @see android.widget.ArrayAdapter
     */
    public Article getItem(int position)
    {
        return super.getItem(position);
    }

    /**
     * @see android.widget.ArrayAdapter
     */
    public long getItemId(int position)
    {
        return super.getItemId(position);
    }

    /**
     * 创建子列View并缓存其中的控件
     */
    public View newView(ViewGroup viewGroup, int position)
    {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false applies the parent's layout parameters
        // without adding the view, since the ListView adds the row itself.
        View view = inflater.inflate(R.layout.artlist_item, viewGroup, false);
        ItemViewCache ivc = new ItemViewCache();

        ivc.mCheckBoxFav = (CheckBox) view.findViewById(R.id.art_list_fav_checkbox);
        ivc.mTextViewArtTitle = (TextView) view.findViewById(R.id.art_list_title);
        ivc.mTextViewArtSummary = (TextView) view.findViewById(R.id.art_list_summary);
        ivc.mImageView = (ImageView) view.findViewById(R.id.art_list_img);
        view.setTag(ivc);
        return view;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Activity activity = (Activity) getContext();
        Article art = this.getItem(position);
        View rowView = convertView;

        // Only new rows go through newView; a recycled row already carries its ItemViewCache tag,
        // which both bind methods read.
        if (rowView == null)
        {
            rowView = newView(parent, position);
        }
        dealListItemView(rowView, art); // 把每个子列值放进View,以避免调用findViewById();
        // The image is bound separately, and it is hidden or shown again on each bind, so recycled
        // rows never keep a stale visibility.
        dealListItemViewImage(rowView, art);

        // The listener is replaced on every bind so that it refers to this call's position, not
        // the one the row showed earlier.
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Article art = getItem(position);
                if (art == null)
                {
                    return;
                }
                int artId = getItem(position).getArt_id();
                // An id of -1 marks a row that has no article to open.
                if (artId == -1)
                {
                    return;
                }
                // 查看某article内容
                String artPara = "baike_id=" + app_baike_id + "&article_id=" + artId;
                // For article 57 the parameters become "baike_id=" plus the resource value plus
                // "&article_id=57", passed to interface 3.
                String urlArtShow = CommonTool.getIntefaceURL(3,
                        artPara);// 固定接口标识号3
                // ArticleShow starts only when this check returns true; otherwise the click has no
                // effect here.
                if (CommonTool.checkCacheAndNetWorkWithNetSetting(activity, urlArtShow,
                        cacheArtHours, 1, 0, 1))
                {

                    Intent itent = new Intent();
                    itent.setClass(activity, ArticleShow.class);
                    Bundle bundle = new Bundle();

                    AppParcelable parcelable = new AppParcelable(getItem(position));
                    // The extra key names must stay in step with whatever reads these extras.
                    bundle.putParcelable("ART_PARCELABLE", parcelable);
                    // 传递当前文章id列表及所选文章位置
                    AppParcelable parcelable2 = new AppParcelable(mArtIdListData);
                    
                    bundle.putParcelable("ART_ID_LIST", parcelable2);
                    bundle.putInt("ART_POSITION", position);
                    itent.putExtras(bundle);
                    // Request code 0 routes the result back to this activity's onActivityResult.
                    activity.startActivityForResult(itent, 0);
                }
            }
        });

        return rowView;
    }

    /**
     * 把文章标题、摘要和收藏状态放进子列View
     */
    private void dealListItemView(View convertView, Article art)
    {
        // With a null article the row keeps whatever text it showed for its previous position.
        if (art == null || convertView == null)
        {
            return;
        }
        ItemViewCache cache = (ItemViewCache) convertView.getTag();
        TextView textViewArtTitle = cache.mTextViewArtTitle;
        textViewArtTitle.setText(art.art_title);
        TextView textViewArtSummary = cache.mTextViewArtSummary;
        textViewArtSummary.setText(art.art_summary);

        CheckBox checkBoxFav = cache.mCheckBoxFav;
        // The checkbox appears only when the flag equals exactly 1; any other value hides it.
        if (art.getArt_is_fav_show() == 1)
        {
            checkBoxFav.setVisibility(View.VISIBLE);
            // A final copy lets the anonymous listener below refer to this article.
            final Article art_f = art;
            // 复用的View上仍挂着上一篇文章的监听器，设置选中状态前先移除
            checkBoxFav.setOnCheckedChangeListener(null);
            // The whole favourite id list is fetched on every bind; a null list leaves the box
            // unchecked.
            List<Integer> listArtFavAllId = CommonTool.getFavArtIdAllList(convertView.getContext());
            // 从收藏总列表中取是否有此article
            if (listArtFavAllId != null
                    && listArtFavAllId.contains(new Integer(art.getArt_id())))
            {
                checkBoxFav.setChecked(true);
            }
            else
            {
                checkBoxFav.setChecked(false);
            }

            // The listener is attached only after setChecked, so setting the state from stored
            // favourites never calls setFav.
            checkBoxFav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Only a user toggle reaches here, and it adds the id to favourites or removes
                    // it.
                    if (isChecked)
                    {
                        // 收藏文章id
                        UITool.setFav(art_f.getArt_id(), "ADD", buttonView.getContext());
                    }
                    else
                    {
                        // DEL
                        UITool.setFav(art_f.getArt_id(), "DEL", buttonView.getContext());
                    }
                }

            });
        }
        else
        {
            checkBoxFav.setVisibility(View.GONE);
        }

    }

    private void dealListItemViewImage(View convertView, Article art)
    {
        if (art == null || convertView == null)
        {
            return;
        }
        ItemViewCache cache = (ItemViewCache) convertView.getTag();
        String img_url = art.art_image_url;
        ImageView imageView = cache.mImageView;
        if (TextUtils.isEmpty(img_url))
        { // 若图片url为空，则隐藏图片
            // GONE also removes the image's space, so the text fills the row.
            imageView.setVisibility(View.GONE);
        }
        else
        {
            ImageLoader imageLoader = new ImageLoader();
            Bitmap bitmap = imageLoader.loadImg(img_url, imageView);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else { // 下载完成前显示占位图，复用的行不留上一篇的图
                imageView.setImageResource(R.drawable.no_image);
            }
            // Needed because a recycled row may have been set to GONE for an earlier article
            // without an image.
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 清空
     */
    public void destory()
    {
        // The list is cleared and set to null only when it holds ids; an empty list is left in
        // place.
        if (mArtIdListData != null && !mArtIdListData.isEmpty())
        {
            mArtIdListData.clear();
            mArtIdListData = null;
        }
    }
    /**
     * list子列view缓存
     */
    private static class ItemViewCache
    {
        /**
         * Set once in newView and read through the row's tag on every later bind.
         */
        private CheckBox mCheckBoxFav;
        private TextView mTextViewArtTitle;
        private TextView mTextViewArtSummary;
        private ImageView mImageView;
    }

}
