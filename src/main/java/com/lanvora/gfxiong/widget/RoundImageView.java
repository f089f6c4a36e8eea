package com.lanvora.gfxiong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvora.gfxiong.R;

/**
 * 圆形头像：the picture is clipped to the largest centred circle. With border_thickness set, an
 * outer ring in border_outside_color and, inside it, a ring in border_inside_color are drawn, each
 * border_thickness wide; a colour left unset draws no ring.
 */
public class RoundImageView extends ImageView {
	private int mBorderThickness;
	private int mBorderInsideColor = Color.TRANSPARENT;
	private int mBorderOutsideColor = Color.TRANSPARENT;
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClip = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		mBorderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		mBorderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, Color.TRANSPARENT);
		mBorderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, Color.TRANSPARENT);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		radius = drawRing(canvas, cx, cy, radius, mBorderOutsideColor);
		radius = drawRing(canvas, cx, cy, radius, mBorderInsideColor);

		mClip.reset();
		mClip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Draws a ring of border_thickness just inside radius and returns the radius left inside it.
	 */
	private float drawRing(Canvas canvas, float cx, float cy, float radius, int color) {
		if (mBorderThickness <= 0 || color == Color.TRANSPARENT) {
			return radius;
		}
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mBorderThickness);
		mRingPaint.setColor(color);
		canvas.drawCircle(cx, cy, radius - mBorderThickness / 2f, mRingPaint);
		return radius - mBorderThickness;
	}
}
