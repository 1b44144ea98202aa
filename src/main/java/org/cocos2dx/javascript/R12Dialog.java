/*
 * Shows the r12_dialog layout with no title bar and dismisses itself when its close view is
 * tapped.
 */
package org.cocos2dx.javascript;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.lyzz.feitianshu.R;

public class R12Dialog extends Dialog {
    public R12Dialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android rejects window features requested after content is set, so this must come before
        // setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.r12_dialog);
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
    }
}
