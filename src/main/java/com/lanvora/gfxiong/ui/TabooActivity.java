/*
 * Shows the text from the "forbiddencontent" intent extra in one text view, and the inherited back
 * button closes the screen.
 */
package com.lanvora.gfxiong.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.ui.base.BaseActivity;

public class TabooActivity extends BaseActivity {
    @ViewInject(R.id.tabootext)
    TextView tabootext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taboo);
        // This must run after setContentView so that the @ViewInject field tabootext finds
        // R.id.tabootext in the inflated layout.
        ViewUtils.inject(this);
        String forbiddencontent = this.getIntent().getStringExtra("forbiddencontent");
        // A missing extra gives null, and setText(null) shows empty text.
        tabootext.setText(forbiddencontent);
        // mBack is inherited from BaseActivity.
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
