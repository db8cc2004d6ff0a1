/*
 * Base for list screens with a themed title bar over a pull-down list. onCreate sets the window
 * background and layout, then runs initExtras, initViews, applyTheme and loadData in that order,
 * so extras are read before views use them and data loads last. The activity registers itself for
 * clicks on the title's left view, list item clicks and pull-down updates; dataLoader, when set,
 * is released on destroy.
 */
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

        skinManager = ThemeManager.getInstance(this);
        getWindow().setBackgroundDrawable(skinManager.getDrawable(R.drawable.compose_photo_background));
        setContentView(R.layout.filter_market_acitivity);
        initExtras();
        initViews();
        applyTheme();
        loadData();
    }

    protected abstract void loadData();

    /**
     * Empty hook; it runs before initViews, so fields set here are ready when views are built.
     */
    protected void initExtras() {

    }

    protected void initViews() {
        pullDownView = (PullDownView) findViewById(R.id.fitler_market_list);
        listView = (ListView) findViewById(R.id.tweet_list);
        titleBar = (RelativeLayout) findViewById(R.id.titleBar);
        titleShadow = (ImageView) findViewById(R.id.titlebar_shadow);

        titleMiddle = (TextView) findViewById(R.id.filter_market_title_middle);
        titleLeft = (TextView) findViewById(R.id.filter_market_title_left);

        // getTitleText is called during initViews, before loadData, so it cannot depend on loaded
        // data.
        titleMiddle.setText(getTitleText());

        pullDownView.setUpdateHandle(this);
        listView.setOnItemClickListener(this);
        titleLeft.setOnClickListener(this);

        pullDownView.update();
    }

    protected void applyTheme() {
        titleBar.setBackgroundDrawable(skinManager.getDrawable(R.drawable.navigationbar_background));
        titleShadow.setBackgroundDrawable(skinManager.getDrawable(R.drawable.base_layout_shadow_up));
        titleLeft.setBackgroundDrawable(skinManager.getDrawable(R.drawable.title_back));
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, and only when a subclass has assigned it.
        if (dataLoader != null) {
            dataLoader.release();
        }
        super.onDestroy();
    }

    protected abstract String getTitleText();
}
