/*
 * Checks that a minimal subclass of BaseMarketActivity gets its hooks called in the right order
 * across the Robolectric lifecycle. The nested Market logs every hook into calls. Setup must
 * therefore log onUpdate and then loadData, and destroy must add the release call from the adapter
 * that loadData installed. The title's left view and the list rows must route to the subclass's
 * onClick and onItemClick, which store what they received for the asserts.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sina.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseMarketActivityTest {

    /**
     * Public and static, so Robolectric can create it by reflection without an enclosing test
     * instance.
     */
    public static class Market extends BaseMarketActivity<String> {
        /**
         * The asserts compare this log to exact lists, so any extra or reordered hook call fails
         * the test.
         */
        final List<String> calls = new ArrayList<>();
        View clicked;
        int itemClicked = -1;

        @Override
        protected String getTitleText() {
            return "Filters";
        }

        @Override
        protected void loadData() {
            calls.add("loadData");
            // The adapter goes into the base class's dataLoader field. The final assert expects
            // the base class to call its release during teardown.
            dataLoader = new AbstractAlbumAdapter<String>() {
                // Two fixed rows, which is why listView.getCount() must be 2 after setup.
                public int getCount() { return 2; }
                public Object getItem(int p) { return "item" + p; }
                public long getItemId(int p) { return p; }
                public View getView(int p, View v, ViewGroup parent) {
                    TextView t = new TextView(parent.getContext());
                    t.setText("item" + p);
                    return t;
                }
                public void onDataChanged() { notifyDataSetChanged(); }
                // Release only logs; the third entry in calls is the proof that teardown reached
                // it.
                public void release() { calls.add("release"); }
            };
            listView.setAdapter(dataLoader);
        }

        @Override
        public void onUpdate() {
            calls.add("onUpdate");
        }

        @Override
        public void onClick(View v) {
            clicked = v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            itemClicked = position;
        }
    }

    @Test
    public void titleUpdateClicksAndRelease() {
        ActivityController<Market> controller = Robolectric.buildActivity(Market.class).setup();
        Market market = controller.get();

        assertEquals("Filters",
                ((TextView) market.findViewById(R.id.filter_market_title_middle)).getText().toString());
        // setup() runs create through resume, and onUpdate must come before loadData within it.
        assertEquals(List.of("onUpdate", "loadData"), market.calls);
        assertEquals(2, market.listView.getCount());

        View back = market.findViewById(R.id.filter_market_title_left);
        assertTrue(back.performClick());
        assertSame(back, market.clicked);
        // Even with a null view, the click at position 1 with id 1 must reach onItemClick.
        market.listView.performItemClick(null, 1, 1);
        assertEquals(1, market.itemClicked);

        // The full teardown must add release exactly once, after the two setup hooks.
        controller.pause().stop().destroy();
        assertEquals(List.of("onUpdate", "loadData", "release"), market.calls);
    }
}
