package es.privotix.david.conect4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * An image placed on the game view. The drawable is scaled to a share of the screen width and
 * keeps its aspect ratio.
 */
public class ControlObject {

	private Context context;
	private Dip dip;

	// The image given to the constructor, and its share of the screen width
	private int originalImageID;
	private float sizeProportionWidth;

	private Bitmap bitmap;
	private int controlWidth;
	private int controlHeight;

	// The screen position of the top left corner
	private float x;
	private float y;

	private boolean visible;
	private boolean selected;

	public ControlObject(Context context, Dip dip, int imageID, float sizeProportionWidth) {
		this.context = context;
		this.dip = dip;
		this.originalImageID = imageID;
		this.sizeProportionWidth = sizeProportionWidth;
		this.visible = true;

		// dip and sizeProportionWidth have to be set before this call.
		setDrawable(imageID);
	}

	/**
	 * Shows another image at the same share of the screen width
	 * @param imageID The drawable to show
	 */
	public void setDrawable(int imageID) {
		Bitmap image = BitmapFactory.decodeResource(context.getResources(), imageID);

		controlWidth = (int) (dip.getScreenWidth() * sizeProportionWidth);
		// The height keeps the aspect ratio, in integer arithmetic. For example, a 320 wide screen
		// at 0.97 gives 310, and a 100 x 80 image gives 310 * 80 / 100 = 248.
		controlHeight = controlWidth * image.getHeight() / image.getWidth();

		// Drawn on a new bitmap, so that it can be written on by setText
		bitmap = Bitmap.createBitmap(controlWidth, controlHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(image, null, new Rect(0, 0, controlWidth, controlHeight),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		// Only the scaled copy is kept, so the decoded source is released.
		image.recycle();
	}

	/**
	 * Shows the constructor's image again, which also wipes any text drawn on the control
	 */
	public void setDrawableToOriginal() {
		// A new bitmap is made, so text written by setText is lost.
		setDrawable(originalImageID);
	}

	/**
	 * Draws a text on the image of the control
	 * @param text The text
	 * @param textSize The size of the text in pixels
	 * @param x The left of the text inside the control
	 * @param y The top of the text inside the control
	 * @param colorResId The colour resource of the text
	 */
	public void setText(String text, int textSize, int x, int y, int colorResId) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		// colorResId is a resource id, not a colour value.
		paint.setColor(context.getResources().getColor(colorResId));

		// drawText takes the baseline, which lies the ascent below the top
		new Canvas(bitmap).drawText(text, x, y - paint.ascent(), paint);
	}

	/**
	 * Returns true when the control is visible and the point lies inside it
	 * @param x The X of the point on the screen
	 * @param y The Y of the point on the screen
	 * @return true when the control is visible and the point lies inside it
	 */
	public boolean isTouched(float x, float y) {
		// The edges count as inside. An invisible control is never touched.
		return visible && x >= this.x && x <= this.x + controlWidth
				&& y >= this.y && y <= this.y + controlHeight;
	}

	/**
	 * Centers the control across the screen width, and between top and bottom
	 * @param top The upper limit on the screen
	 * @param bottom The lower limit on the screen
	 */
	public void centerInScreen(int top, int bottom) {
		// For example, a 320 wide screen with a 310 wide control gives x = 5. With top 100, bottom
		// 400 and height 248, y = 100 + 26 = 126.
		setXY((dip.getScreenWidth() - controlWidth) / 2F, top + (bottom - top - controlHeight) / 2F);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * After this, getBitmap returns null until setDrawable makes a new bitmap.
	 */
	public void releaseBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public int getControlWidth() {
		return controlWidth;
	}

	public int getControlHeight() {
		return controlHeight;
	}

	/**
	 * Same value as getControlHeight.
	 */
	public int getHeight() {
		return controlHeight;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setXY(float x, float y) {
		setX(x);
		setY(y);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
