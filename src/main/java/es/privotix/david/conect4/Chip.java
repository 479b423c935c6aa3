package es.privotix.david.conect4;

import android.content.Context;
import android.graphics.Rect;

public class Chip extends ControlObject implements Cloneable {

	// The number of the chip
	private int number;
	
	// Selection flag of the chip
	private boolean selected;
	private Dip dip;
	private Context context;
	private int drawable;
	private float sizeProportionWidth;
	
	// The Rectangle of the board
	private Rect boardRect;
	
	// The number of rows and columns of the board
	private int boardRows;
	private int boardColumns;
	
	// the row of the chip on the board
	private int row; 
	
	// the column of the chip on the board
	private int column;
	
	// indicates if the chip is in use
	private boolean inUse;

	// Indicates if the chip is on the board
	private boolean inBoard;

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the board Rect, Dip and context with the original.
		return super.clone();
	}
	
	public Chip(Context context, Dip dip, int drawable,
			float sizeProportionWidth, int player, Rect boardRect, int boardColumns, int boardRows) {
		super(context, dip, drawable, sizeProportionWidth);
		
		// Player 1 to 8 picks the chip image; any other value keeps the drawable passed in.
		switch (player) {
			case 1:
				setDrawable(R.drawable.ficha1);
				break;
			case 2:
				setDrawable(R.drawable.ficha2);
				break;
			case 3:
				setDrawable(R.drawable.ficha3);
				break;
			case 4:
				setDrawable(R.drawable.ficha4);
				break;
			case 5:
				setDrawable(R.drawable.ficha5);
				break;
			case 6:
				setDrawable(R.drawable.ficha6);
				break;
			case 7:
				setDrawable(R.drawable.ficha7);
				break;
			case 8:
				setDrawable(R.drawable.ficha8);
				break;
		}
		// -1 marks a chip not yet placed in any row or column.
		this.row = -1;
		this.column = -1;
		this.inUse = true;
		this.inBoard = false;
		this.boardRect = boardRect;
		this.boardColumns = boardColumns;
		this.boardRows = boardRows;
	}

	/**
	 * Computes the Y coordinate on the screen when putting the chip on the board
	 * @return The Y coordinate on the screen when putting the chip on the board
	 */
	public float getYDestinyOnBoard() {
		
		float boardCellHeight = ((float) boardRect.height() / boardRows);
		float topBoardRect = boardRect.top;
		// Example: a board rect 600 high with 6 rows gives cells of 100, so row 2 lands 200 below
		// the top.
		float yDestiny = topBoardRect + getRow() * boardCellHeight;
		return yDestiny;
	}

	/**
	 * Fits X of the chip so it will fill exactly the screen dimensions of a column
	 * @param x The input X
	 */
	public void setXOnBoard(float x) {

		float widthCellBoard = boardRect.width() / (float)boardColumns;
		float leftBoardRect = boardRect.left;
		// Example: width 700 with 7 columns gives cells of 100; x 250 past the left edge maps to
		// column 2.
		int boardColPos = (int) ( (x - leftBoardRect) / widthCellBoard);

		// If the X is before the first column, use the first column
		if (boardColPos < 0) {
			boardColPos = 0;
		}

		// If the X is beyond the last column, use the last column
		if (boardColPos >= boardColumns) {
			boardColPos = boardColumns - 1;
		}
		setColumn(boardColPos);

		float newX = leftBoardRect + boardColPos * widthCellBoard;
		// setColumn already set X, so this repeats the same value.
		setX(newX);
	}

	/**
	 * Fits X of the chip so it will fill exactly the screen dimensions of a column
	 * Use the column of the object
	 */
	private void setXOnBoard(){
		
		float widthCellBoard = boardRect.width() / (float)boardColumns;
		float leftBoardRect = boardRect.left;	
		float newX = leftBoardRect + getColumn() * widthCellBoard;
		setX(newX);
		
	}
	
	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
		// Changing the column moves the chip horizontally to that column's left edge.
		setXOnBoard();
	}
	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public boolean isInBoard() {
		return inBoard;
	}

	public void setInBoard(boolean onBoard) {
		this.inBoard = onBoard;
	}

}
