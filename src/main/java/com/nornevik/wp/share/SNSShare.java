/*
 * Shows a grid of three share-target icons and, when one is tapped, opens a web share page for the
 * short link passed in the intent's "url" extra. onCreate decodes the icon drawables into
 * ShareSNSAdapter. onItemClick builds the page address by placing the link between a pair of fixed
 * strings and opens it through Util.openUrl. Grid position i maps to imagesRes[i] and to webUrls
 * entries 2i and 2i+1.
 */
package com.nornevik.wp.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nornevik.wp.R;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.util.Util;

import java.util.ArrayList;

public class SNSShare extends BaseActivity implements AdapterView.OnItemClickListener {
    private GridView gridView;
    private ShareSNSAdapter adapter;
    private String shortUrl;
    /**
     * The icon order must follow the pair order in webUrls, because one grid position indexes both
     * arrays.
     */
    private int[] imagesRes = {
            R.drawable.icon_ren,
            R.drawable.icon_sina,
            R.drawable.icon_kaixin,
    };

    /**
     * Consecutive pairs: the first string of each pair goes before the link and the second goes
     * after it. Three icons need six strings.
     */
    private String[] webUrls = {
            "http://share.renren.com/share/buttonshare.do?link=",
            "&title=Hi~%EF%BC%8C%E6%88%91%E6%9C%80%E8%BF%91%E4%BD%BF%E7%94%A8%E4%BA%8615G%E8%B6%85%E5%A4%A7%E7%A9%BA%E9%97%B4%E5%85%8D%E8%B4%B9%E7%BD%91%E7%BB%9CU%E7%9B%98%E2%80%94%E9%85%B7%E7%9B%98%EF%BC%8C%E5%8F%AF%E5%9C%A8PC%E5%8F%8A%E6%89%8B%E6%9C%BA%E4%B8%8A%E4%BD%BF%E7%94%A8%EF%BC%8C%E6%97%A0%E6%96%87%E4%BB%B6%E7%B1%BB%E5%9E%8B%E5%8F%8A%E5%A4%A7%E5%B0%8F%E9%99%90%E5%88%B6%EF%BC%8C%E4%BC%A0%E8%BE%93%E9%80%9F%E5%BA%A6%E5%BF%AB%EF%BC%8C%E6%96%87%E4%BB%B6%E6%B0%B8%E4%B8%8D%E4%B8%A2%E5%A4%B1%EF%BC%8C%E4%B8%80%E8%B5%B7%E6%9D%A5%E4%BD%93%E9%AA%8C%E5%90%A7%EF%BC%81%E9%80%9A%E8%BF%87%E4%B8%8B%E9%9D%A2%E7%9A%84%E9%82%80%E8%AF%B7%E9%93%BE%E6%8E%A5%E6%B3%A8%E5%86%8C%EF%BC%8C%E4%BD%A0%E5%92%8C%E6%88%91%E9%83%BD%E5%B0%86%E9%A2%9D%E5%A4%96%E8%8E%B7%E5%BE%971GB%E7%9A%84%E9%85%B7%E7%9B%98%E7%A9%BA%E9%97%B4%EF%BC%81",
            "http://v.t.sina.com.cn/share/share.php?title=Hi~%EF%BC%8C%E6%88%91%E6%9C%80%E8%BF%91%E4%BD%BF%E7%94%A8%E4%BA%8615G%E8%B6%85%E5%A4%A7%E7%A9%BA%E9%97%B4%E5%85%8D%E8%B4%B9%E7%BD%91%E7%BB%9CU%E7%9B%98%E2%80%94%E9%85%B7%E7%9B%98%EF%BC%8C%E5%8F%AF%E5%9C%A8PC%E5%8F%8A%E6%89%8B%E6%9C%BA%E4%B8%8A%E4%BD%BF%E7%94%A8%EF%BC%8C%E6%97%A0%E6%96%87%E4%BB%B6%E7%B1%BB%E5%9E%8B%E5%8F%8A%E5%A4%A7%E5%B0%8F%E9%99%90%E5%88%B6%EF%BC%8C%E4%BC%A0%E8%BE%93%E9%80%9F%E5%BA%A6%E5%BF%AB%EF%BC%8C%E6%96%87%E4%BB%B6%E6%B0%B8%E4%B8%8D%E4%B8%A2%E5%A4%B1%EF%BC%8C%E4%B8%80%E8%B5%B7%E6%9D%A5%E4%BD%93%E9%AA%8C%E5%90%A7%EF%BC%81%E9%80%9A%E8%BF%87%E4%B8%8B%E9%9D%A2%E7%9A%84%E9%82%80%E8%AF%B7%E9%93%BE%E6%8E%A5%E6%B3%A8%E5%86%8C%EF%BC%8C%E4%BD%A0%E5%92%8C%E6%88%91%E9%83%BD%E5%B0%86%E9%A2%9D%E5%A4%96%E8%8E%B7%E5%BE%971GB%E7%9A%84%E9%85%B7%E7%9B%98%E7%A9%BA%E9%97%B4%EF%BC%81&url=",
            "&source=bookmark&appkey=YOUR_APP_KEY",
            "http://www.kaixin001.com/repaste/share.php?rtitle=Hi~%EF%BC%8C%E6%88%91%E6%9C%80%E8%BF%91%E4%BD%BF%E7%94%A8%E4%BA%8615G%E8%B6%85%E5%A4%A7%E7%A9%BA%E9%97%B4%E5%85%8D%E8%B4%B9%E7%BD%91%E7%BB%9CU%E7%9B%98%E2%80%94%E9%85%B7%E7%9B%98%EF%BC%8C%E5%8F%AF%E5%9C%A8PC%E5%8F%8A%E6%89%8B%E6%9C%BA%E4%B8%8A%E4%BD%BF%E7%94%A8%EF%BC%8C%E6%97%A0%E6%96%87%E4%BB%B6%E7%B1%BB%E5%9E%8B%E5%8F%8A%E5%A4%A7%E5%B0%8F%E9%99%90%E5%88%B6%EF%BC%8C%E4%BC%A0%E8%BE%93%E9%80%9F%E5%BA%A6%E5%BF%AB%EF%BC%8C%E6%96%87%E4%BB%B6%E6%B0%B8%E4%B8%8D%E4%B8%A2%E5%A4%B1%EF%BC%8C%E4%B8%80%E8%B5%B7%E6%9D%A5%E4%BD%93%E9%AA%8C%E5%90%A7%EF%BC%81%E9%80%9A%E8%BF%87%E4%B8%8B%E9%9D%A2%E7%9A%84%E9%82%80%E8%AF%B7%E9%93%BE%E6%8E%A5%E6%B3%A8%E5%86%8C%EF%BC%8C%E4%BD%A0%E5%92%8C%E6%88%91%E9%83%BD%E5%B0%86%E9%A2%9D%E5%A4%96%E8%8E%B7%E5%BE%971GB%E7%9A%84%E9%85%B7%E7%9B%98%E7%A9%BA%E9%97%B4%EF%BC%81&rurl=",
            "&rcontent=Hi~%EF%BC%8C%E6%88%91%E6%9C%80%E8%BF%91%E4%BD%BF%E7%94%A8%E4%BA%8615G%E8%B6%85%E5%A4%A7%E7%A9%BA%E9%97%B4%E5%85%8D%E8%B4%B9%E7%BD%91%E7%BB%9CU%E7%9B%98%E2%80%94%E9%85%B7%E7%9B%98%EF%BC%8C%E5%8F%AF%E5%9C%A8PC%E5%8F%8A%E6%89%8B%E6%9C%BA%E4%B8%8A%E4%BD%BF%E7%94%A8%EF%BC%8C%E6%97%A0%E6%96%87%E4%BB%B6%E7%B1%BB%E5%9E%8B%E5%8F%8A%E5%A4%A7%E5%B0%8F%E9%99%90%E5%88%B6%EF%BC%8C%E4%BC%A0%E8%BE%93%E9%80%9F%E5%BA%A6%E5%BF%AB%EF%BC%8C%E6%96%87%E4%BB%B6%E6%B0%B8%E4%B8%8D%E4%B8%A2%E5%A4%B1%EF%BC%8C%E4%B8%80%E8%B5%B7%E6%9D%A5%E4%BD%93%E9%AA%8C%E5%90%A7%EF%BC%81%E9%80%9A%E8%BF%87%E4%B8%8B%E9%9D%A2%E7%9A%84%E9%82%80%E8%AF%B7%E9%93%BE%E6%8E%A5%E6%B3%A8%E5%86%8C%EF%BC%8C%E4%BD%A0%E5%92%8C%E6%88%91%E9%83%BD%E5%B0%86%E9%A2%9D%E5%A4%96%E8%8E%B7%E5%BE%971GB%E7%9A%84%E9%85%B7%E7%9B%98%E7%A9%BA%E9%97%B4%EF%BC%81+"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_register_link);
        Intent intent = getIntent();
        // Without extras the grid is never filled and taps cannot happen.
        if (null != intent && null != intent.getExtras()) {
            shortUrl = intent.getExtras().getString("url");
            gridView = (GridView) findViewById(R.id.share_gridview);
            adapter = new ShareSNSAdapter();
            // Decodes one icon ahead: each pass adds the current bitmap and then decodes the next
            // one. After the loop, bitmap holds the last icon.
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), imagesRes[0]);
            for (int i = 0; i < imagesRes.length; i++) {
                adapter.addItem(bitmap);
                if((i + 1) < imagesRes.length){
                    bitmap = BitmapFactory.decodeResource(this.getResources(), imagesRes[i + 1]);
                }
            }
            // The grid's column width comes from the last decoded icon.
            gridView.setColumnWidth(bitmap.getWidth());
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, position 1 builds webUrls[2] + link + webUrls[3].
        String url = webUrls[position * 2] + shortUrl
                + webUrls[position * 2 + 1];
        // For position 2 the link is appended once more after its suffix.
        if(position == 2) { //kaixin
            url += shortUrl;
        }
        Util.openUrl(this, url);
    }

    /**
     * Holds the decoded bitmaps in the order they were added, so the item position equals the list
     * index and the id.
     */
    class ShareSNSAdapter extends BaseAdapter {
        private ArrayList<Bitmap> images;

        public ShareSNSAdapter() {
            images = new ArrayList<Bitmap>();
        }

        public void addItem(Bitmap b) {
            images.add(b);
        }

        public int getCount() {
            return images.size();
        }

        public Object getItem(int position) {
            // An out-of-range position returns null instead of throwing.
            if (position < 0 || position >= images.size())
                return null;
            return images.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * New views are made square, using the bitmap's width for both sides. Recycled views keep
         * the size they were created with and only get the new bitmap.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView v = null;
            if (convertView == null) {
                v = new ImageView(SNSShare.this);
                v.setLayoutParams(new AbsListView.LayoutParams(images.get(position).getWidth(), images.get(position).getWidth()));
            } else {
                v = (ImageView) convertView;
            }
            v.setImageBitmap(images.get(position));
            return v;
        }
    }
}
