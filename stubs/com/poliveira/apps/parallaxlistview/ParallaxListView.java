// Stand-in for ParallaxListView (not served here): a ListView whose parallax view is its header.
package com.poliveira.apps.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ParallaxListView extends ListView {
    private View parallaxView;

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxView(View view) {
        parallaxView = view;
        addHeaderView(view);
    }

    public View getParallaxView() {
        return parallaxView;
    }
}
