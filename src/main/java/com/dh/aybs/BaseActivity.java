package com.dh.aybs;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens. Each screen draws its own title bar; these methods colour the
 * status bar above it.
 */
public class BaseActivity extends FragmentActivity {

    //状态栏使用应用主题色，白色图标
    public void setAppStatusBar() {
        setStatusBar(ContextCompat.getColor(this, R.color.colorPrimary), false);
    }

    //白色状态栏，深色图标
    public void setAppStatusWhiteBar() {
        setStatusBar(Color.WHITE, true);
    }

    //状态栏使用页面标题栏的颜色，较亮时用深色图标
    public void setAppStatusBarByWeiDianNoTitle(int r, int g, int b) {
        setStatusBar(Color.rgb(r, g, b), r * 0.299 + g * 0.578 + b * 0.114 >= 192);
    }

    private void setStatusBar(int color, boolean darkIcons) {
        Window window = getWindow();
        window.setStatusBarColor(color);
        int flags = window.getDecorView().getSystemUiVisibility();
        if (darkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
