package com.torbera.sp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

/** Uygulama simgesi bir daire içinde; simge yoksa uygulamanın renginde daire ve baş harfleri. */
final class IconView extends View {
    final Bitmap bitmap;
    private final int color;
    private final String initials;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    IconView(Context c, Bitmap bitmap, int color, String initials, float textSize) {
        super(c);
        this.bitmap = bitmap;
        this.color = color;
        this.initials = initials;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (bitmap != null) {
            BitmapShader s = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            m.setScale(2 * r / bitmap.getWidth(), 2 * r / bitmap.getHeight());
            m.postTranslate(cx - r, cy - r);
            s.setLocalMatrix(m);
            paint.setShader(s);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setShader(null);
            return;
        }
        paint.setColor(color);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(initials, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
