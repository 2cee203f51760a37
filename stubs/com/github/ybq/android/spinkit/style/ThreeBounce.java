// Stand-in for SpinKit's ThreeBounce (com.github.ybq.android.spinkit), kept in stubs/ since no
// registry here serves it: three white dots across its bounds.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ThreeBounce extends Sprite {

    public ThreeBounce() {
        paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width() / 6f, bounds.height() / 2f);
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(bounds.left + bounds.width() * (2 * i + 1) / 6f, bounds.exactCenterY(), radius, paint);
        }
    }
}
