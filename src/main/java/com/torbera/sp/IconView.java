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
    private final Matrix fit = new Matrix();
    private final BitmapShader shader;

    IconView(Context c, Bitmap bitmap, int color, String initials, float textSize) {
        super(c);
        this.bitmap = bitmap;
        this.color = color;
        this.initials = initials;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        shader = bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (shader != null) {
            fit.setScale(2 * r / bitmap.getWidth(), 2 * r / bitmap.getHeight());
            fit.postTranslate(cx - r, cy - r);
            shader.setLocalMatrix(fit);
            paint.setShader(shader);
            canvas.drawCircle(cx, cy, r, paint);
            return;
        }
        paint.setColor(color);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(initials, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
