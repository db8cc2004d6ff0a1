package com.sina.weibo.photoalbum;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.resources.R;
import com.sina.weibo.MobClientActivity;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.view.PullDownView;

/**
 * Base for list screens with a pull-down view; subclasses supply the title and loadData.
 */
public abstract class BaseMarketActivity<T> extends MobClientActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullDownView.UpdateHandle {

    protected PullDownView pullDownView;
    protected ListView listView;
    protected AbstractAlbumAdapter<T> dataLoader;
    protected ThemeManager skinManager;

    private RelativeLayout titleBar;
    private TextView titleMiddle;
    private TextView titleLeft;
    private ImageView titleShadow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the theme manager is needed for the window background, initExtras runs
        // before initViews so getTitleText can use extras, and loadData runs only after the views
        // are found.
        skinManager = ThemeManager.getInstance(this);
        getWindow().setBackgroundDrawable(skinManager.getDrawable(R.Drawable2.compose_photo_background));
        setContentView(R.Layout.filter_market_acitivity);
        initExtras();
        initViews();
        applyTheme();
        loadData();
    }

    protected abstract void loadData();

    protected void initExtras() {

    }

    protected void initViews() {
        pullDownView = (PullDownView) findViewById(R.Id.fitler_market_list);
        listView = (ListView) findViewById(R.Id.tweet_list);
        titleBar = (RelativeLayout) findViewById(R.Id.titleBar);
        titleShadow = (ImageView) findViewById(R.Id.titlebar_shadow);

        titleMiddle = (TextView) findViewById(R.Id.filter_market_title_middle);
        titleLeft = (TextView) findViewById(R.Id.filter_market_title_left);

        titleMiddle.setText(getTitleText());

        pullDownView.setUpdateHandle(this);
        listView.setOnItemClickListener(this);
        titleLeft.setOnClickListener(this);

        // Starts an update as soon as the views are set up.
        pullDownView.update();
    }

    protected void applyTheme() {
        titleBar.setBackgroundDrawable(skinManager.getDrawable(R.Drawable2.navigationbar_background));
        titleShadow.setBackgroundDrawable(skinManager.getDrawable(R.Drawable2.base_layout_shadow_up));
        titleLeft.setBackgroundDrawable(skinManager.getDrawable(R.Drawable2.title_back));
    }

    @Override
    protected void onDestroy() {
        // The adapter is released before super.onDestroy.
        if (dataLoader != null) {
            dataLoader.release();
        }
        super.onDestroy();
    }

    protected abstract String getTitleText();
}
