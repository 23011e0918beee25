/*
 * Shows a list of image paths as swipeable full-screen pages, opening on the page given by
 * "activeIndex" and closing the activity on a tap on any page.
 */
package com.welvorio.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvorio.R;
import com.welvorio.image.ImageModel;
import com.welvorio.utils.GlideLoader;

import java.util.List;

/**
 * Shows the pictures of "data" one at a time, starting at "activeIndex"; a tap closes it.
 */
public class WebGalleryActivity extends AppCompatActivity {

    private List<ImageModel> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_gallery);
        Bundle bundle = getIntent().getExtras();
        // WebPageModule puts the whole list as the first element of "data".
        images = (List<ImageModel>) bundle.getParcelableArrayList("data").get(0);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new GalleryAdapter());
        // getInt returns 0 when "activeIndex" is missing, so the gallery then opens on the first
        // image.
        viewPager.setCurrentItem(bundle.getInt("activeIndex"));
    }

    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so the two compare by
            // identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new ImageView, which destroyItem removes when the pager drops that
            // page.
            ImageView imageView = new ImageView(WebGalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            GlideLoader.LoderLoadImage(WebGalleryActivity.this, images.get(position).getPath(), imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
