package es.privotix.david.conect4;

/**
 * Screen scale: lengths are given for a 320 x 480 baseline screen and scaled to the real screen's
 * width or height.
 */
public class Dip {

	// The baseline screen that every length in the game is given for
	private static final float BASELINE_WIDTH = 320F;
	private static final float BASELINE_HEIGHT = 480F;

	private int screenHeight;
	private int screenWidth;

	public Dip(int screenHeight, int screenWidth) {
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Scales a vertical length of the baseline screen to this screen
	 * @param dips A length on the 480 high baseline
	 * @return The length in pixels of this screen
	 */
	public int getDipHeight(int dips) {
		// For example, on an 800 high screen 14 dips give 14 * 800 / 480 = 23.33, truncated to 23.
		return (int) (dips * screenHeight / BASELINE_HEIGHT);
	}

	/**
	 * Scales a horizontal length of the baseline screen to this screen
	 * @param dips A length on the 320 wide baseline
	 * @return The length in pixels of this screen
	 */
	public int getDipWidth(int dips) {
		// On a 320 wide screen every length stays the same. On 720 wide, 8 becomes 18.
		return (int) (dips * screenWidth / BASELINE_WIDTH);
	}

}
