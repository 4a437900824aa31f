/*
 * Stand-in for the engine's own loader activity, which is not rebuilt here. It only builds the two
 * views that LLActivity lays out its loading screen in, shows them as its content, and loads the
 * stand-in for the game's native side (stubs/jni/llnative.c).
 */
package com.cytelor.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class LoaderActivity extends Activity {

    static {
        System.loadLibrary("llnative");
    }

    protected FrameLayout m_FrameLayout;
    protected RelativeLayout m_TopLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_FrameLayout = new FrameLayout(this);
        m_TopLevel = new RelativeLayout(this);
        m_FrameLayout.addView(m_TopLevel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(m_FrameLayout);
    }
}
