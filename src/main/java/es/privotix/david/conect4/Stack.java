/*
 * Piece graphic that picks one of eight drawables by colour number 1 to 8, the same numbering the
 * setup screens produce.
 */
package es.privotix.david.conect4;

import android.content.Context;

public class Stack extends ControlObject {

	public Stack(Context context, Dip dip, int currentImage, float size, int color) {
		super(context, dip, currentImage, size);
		
		// For any other colour no setDrawable call is made, so the drawable stays as the
		// superclass constructor left it.
		switch (color) {
			case 1:
				this.setDrawable(R.drawable.pila1);
				break;
			case 2:
				this.setDrawable(R.drawable.pila2);
				break;
			case 3:
				this.setDrawable(R.drawable.pila3);
				break;
			case 4:
				this.setDrawable(R.drawable.pila4);
				break;
			case 5:
				this.setDrawable(R.drawable.pila5);
				break;
			case 6:
				this.setDrawable(R.drawable.pila6);
				break;
			case 7:
				this.setDrawable(R.drawable.pila7);
				break;
			case 8:
				this.setDrawable(R.drawable.pila8);
				break;
		}
	}
	
}
