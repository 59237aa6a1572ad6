/* Stand-in for the Baidu navigation SDK's map surface: a plain blank view; nothing is rendered. */
package com.baidu.nplatform.comapi.map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MapGLSurfaceView extends View {
    public MapGLSurfaceView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }
}
