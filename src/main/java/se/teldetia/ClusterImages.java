/*
 * Draws and caches round cluster icons: a filled circle, a border ring and the count as centred
 * text, all sized by screen density. getIcon draws the icon for a count on its first request and
 * reuses it afterwards. Each colour setter discards the whole cache so that later icons use the
 * new colour.
 */
package se.teldetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ClusterImages {
	
	private static final int WIDTH_HEIGHT = 30;
	private static final int TEXT_SIZE = 10;
	private static final int STROKE_WIDTH = 2;
	private Paint bg, border, text;
	/**
	 * One slot for each count from 0 to 99, where slot 99 serves every count of 99 or more.
	 */
	private Bitmap[] images;
	private float density;

	public ClusterImages(Context context) {
		// Density is read before setupPaint, which scales the stroke width and text size by it.
		invalidateBitmaps();
		this.density = context.getResources().getDisplayMetrics().density;
		setupPaint();
	}
	
	private void setupPaint() {
		this.bg = new Paint();
		this.bg.setColor(Color.argb(255, 50, 50, 75));
		this.bg.setStyle(Paint.Style.FILL);
		this.bg.setFlags(Paint.ANTI_ALIAS_FLAG);

		this.border = new Paint();
		this.border.setColor(Color.argb(255, 100, 100, 150));
		this.border.setStyle(Paint.Style.STROKE);
		this.border.setStrokeWidth(density * STROKE_WIDTH);
		this.border.setFlags(Paint.ANTI_ALIAS_FLAG);

		this.text = new Paint();
		this.text.setColor(Color.argb(255, 250, 250, 255));
		this.text.setTextSize(density * TEXT_SIZE);
		this.text.setFlags(Paint.ANTI_ALIAS_FLAG);
	}
	
	public Bitmap getIcon(int number) {
		// Counts of 99 and above all share slot 99, whose icon is labelled 99+.
		if (number >= images.length - 1) {
			number = images.length - 1;
		}

		if (images[number] == null) {
			generateNewIcon(number);
		}
		return images[number];
	}

	void setBgColor(int red, int green, int blue) {
		invalidateBitmaps();
		this.bg.setColor(Color.argb(255, red, green, blue));
	}

	void setBorderColor(int red, int green, int blue) {
		invalidateBitmaps();
		this.border.setColor(Color.argb(255, red, green, blue));
	}

	void setTextColor(int red, int green, int blue) {
		invalidateBitmaps();
		this.text.setColor(Color.argb(255, red, green, blue));
	}
	
	private void invalidateBitmaps() {
		this.images = new Bitmap[100];
	}
	
	private void generateNewIcon(int number) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		// Example: at density 2 the bitmap is 60 px square and the filled circle 48 px across; the
		// border radius subtracts STROKE_WIDTH unscaled, giving 24 - 2 = 22.
		int widthHeight = (int) (WIDTH_HEIGHT * density);
		float widthHeightDraw = widthHeight * 0.8f;
		Bitmap bmp = Bitmap.createBitmap(widthHeight, widthHeight, conf);
		Canvas canvas = new Canvas(bmp);
		canvas.drawCircle(widthHeight / 2, widthHeight / 2,
				widthHeightDraw / 2, bg);
		canvas.drawCircle(widthHeight / 2, widthHeight / 2,
				widthHeightDraw / 2 - STROKE_WIDTH, border);
		String s = String.valueOf(number);
		if (number >= images.length - 1) {
			s = String.valueOf(images.length - 1) + "+";
		}
		// The text is centred horizontally by measureText, and its baseline sits half the text
		// size below the centre.
		canvas.drawText(s, (widthHeight / 2) - (text.measureText(s) / 2),
				(widthHeight / 2) + (text.getTextSize() / 2), text);
		images[number] = bmp;
	}

}
