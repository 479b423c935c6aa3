package es.privotix.david.conect4;

import android.content.Context;

public class Boton extends ControlObject {
	private Dip dip;
	private int drawableTouched;
	private String text;
	private int textColor;
	
	/**
	 * Only stored and returned here; meaning depends on callers.
	 */
	private int state = 0;

	public Boton(Context context, Dip dip, int imageID,
			float sizeProportionWidth, String text, int textColor,
			int drawableTouched) {
		super(context, dip, imageID, sizeProportionWidth);
		this.dip = dip;
		this.text = text;
		this.textColor = textColor;
		this.drawableTouched = drawableTouched;
		setButtonText(text, textColor);

		state = 0;
	}

	/**
	 * Sets the text of the button and its color
	 * @param text The text of the button
	 * @param textColor The color of the text of the button
	 */
	public void setButtonText(String text, int textColor){

		// The text is drawn on the image that the button shows now, pressed or not.
		this.setText(text, dip.getDipHeight(28), dip.getDipWidth(15),
				dip.getDipHeight(38), textColor);
	}

	/**
	 * Returns true when the button has been touched
	 */
	@Override
	public boolean isTouched(float x, float y) {
		// Testing a touch also changes the look: a hit shows the pressed drawable, a miss restores
		// the original.
		boolean result = super.isTouched(x, y);
		setTouched(result);
		return result;
	}

	/**
	 * Alters the drawable to similate behaviour of a pushbutton
	 * @param touched True or False - pushed or not
	 */
	public void setTouched(boolean touched) {

		if (touched) {
			setDrawable(drawableTouched);
			setButtonText(text, textColor);
		} else {
			setDrawableToOriginal();
			setButtonText(text, textColor);
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
