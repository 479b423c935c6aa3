package es.privotix.david.conect4;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One of the two players, shown as the panel that carries the player's name
 */
public class Player extends ControlObject {

	private Dip dip;
	private boolean human;
	private String name;
	private int color;
	private int points;

	// The chips of the player on the board. The refresh thread adds and clears them while the UI
	// thread draws them, so each pass over the list reads a copy of its own.
	private List<Chip> chips;

	private Stack stack;
	private ControlObject symbol;

	public Player(Context context, Dip dip, int imageID, float sizeProportionWidth, int topPos,
			boolean human, int number, int numberOfPlayers, String name, int color) {
		super(context, dip, imageID, sizeProportionWidth);

		this.dip = dip;
		this.human = human;
		this.name = name;
		this.color = color;
		this.points = 0;
		this.chips = new CopyOnWriteArrayList<Chip>();
		// Only the top is placed here. x stays 0 until it is set.
		setY(topPos);
	}

	/**
	 * Draws the name on the top of the panel, above the stack that is drawn over it
	 */
	public void writeName() {
		// All lengths are on the baseline screen. On a 480 high screen the text is 14 px, starting
		// 2 px from the top.
		setText(name, dip.getDipHeight(14), dip.getDipWidth(8), dip.getDipHeight(2), R.color.cblack);
	}

	public boolean isHuman() {
		return human;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public List<Chip> getChips() {
		return chips;
	}

	public Stack getStack() {
		return stack;
	}

	public void setStack(Stack stack) {
		this.stack = stack;
	}

	public ControlObject getSymbol() {
		return symbol;
	}

	public void setSymbol(ControlObject symbol) {
		this.symbol = symbol;
	}

}
