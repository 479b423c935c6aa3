package es.privotix.david.conect4;

import android.content.Context;
import android.graphics.Rect;

public class Board extends ControlObject {

	// number of rows of the board
	private int numberOfRows;

	// number of columns of the board
	private int numberOfColumns;

	// each cell with the value of the occupying player
	private int[][] matrix;

	// lock flag of the board
	private boolean locked;

	// Two constants for special values of cells
	public final static int EMPTY_CELL = 88;
	public final static int ABSENT_CELL = 99;

	// The screen distances of the visible rectangle of the board
	private int topRect;
	private int leftRect;
	private Rect rect;
	
	/**
	 * These run during field initialisation, after the super constructor, so they use the control
	 * size set there: the visible area is 92% of the image width and 62% of its height.
	 */
	private int heightRect = (int) (getControlHeight() * 0.62F);
	private int widthRect = (int) (getControlWidth() * 0.92F);

	public Board(Context context, Dip dip, int imageId,
			float sizeProportionWidth, int aRows, int aColumns) {
		super(context, dip, imageId, sizeProportionWidth);
		
		rect = new Rect();

		this.numberOfRows = aRows;
		this.numberOfColumns = aColumns;
		locked = false;
		// The matrix is indexed [column][row]; row 0 is the top, and the highest row index is the
		// bottom, where chips land first.
		matrix = new int[aColumns][aRows];
		// Every cell starts as EMPTY_CELL; resize through the setters does not reallocate the
		// matrix, so larger values later index out of bounds.
		resetMatrix();

	}

	/**
	 * Returns true when all columns of the lower row are filled
	 * @return true when all columns of the lower row are filled
	 */
	public boolean isAllTheDownRowFilled() {
		boolean allDownRowFilled = true;
		int lastRow = getNumberOfRows() - 1;
		// Corroboramos, una por una, que todas las celdas de la última fila
		// están ocupadas
		for (int i = 0; i < getNumberOfColumns(); i++) {
			if (getCell(i, lastRow) == Board.EMPTY_CELL) {
				allDownRowFilled = false;
				break;
			}
		}
		return allDownRowFilled;
	}

	/**
	 * Returns true when any cell of the board is empty
	 * @return  true when any cell of the board is empty
	 */
	public boolean IsAnyEmptyCell() {
		boolean anyEmptyCell = false;
		for (int c = 0; c < numberOfColumns; c++) {
			for (int f = 0; f < numberOfRows; f++) {
				if (matrix[c][f] == Board.EMPTY_CELL) {
					anyEmptyCell = true;
					break;
				}
			}
			if (anyEmptyCell) {
				break;
			}
		}
		return anyEmptyCell;
	}

	/**
	 * Fills with a constant every cell of the board
	 */
	public void resetMatrix() {
		for (int i = 0; i < numberOfColumns; i++) {
			for (int j = 0; j < numberOfRows; j++) {
				matrix[i][j] = Board.EMPTY_CELL;
			}
		}
	}

	/**
	 * Sets X and Y of de object, also sets X and Y for the Rectangle
	 */
	@Override
	public void setXY(float x, float y) {
		
		this.setX(x);
		// The visible rectangle is offset 4.3% of the width and 10% of the height from the image
		// corner; these offsets must match setX and setY.
		this.leftRect= (int) (x + getControlWidth() * 0.043F);
		
		this.setY(y);
		this.topRect = (int) (y + getControlHeight() * 0.1F);
	}
	
	@Override
	public void setX(float x) {
		
		super.setX(x);
		this.leftRect= (int) (x + getControlWidth() * 0.043F);
	}
	
	@Override
	public void setY(float y) {
		
		super.setY(y);
		this.topRect = (int) (y + getControlHeight() * 0.1F);
	}
	
	public Rect getRectBoard() {
		
		// The rectangle which corresponds to the visible part of the Board
		rect.set(leftRect, topRect , leftRect + widthRect , topRect + heightRect);
		return rect;
	}

	public int getNumberOfRows() {
		return numberOfRows;
	}

	public void setNumberOfRows(int numberOfRows) {
		this.numberOfRows = numberOfRows;
	}

	public int getNumberOfColumns() {
		return numberOfColumns;
	}

	public void setNumberOfColumns(int numberOfColumns) {
		this.numberOfColumns = numberOfColumns;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Computes the first empty cell of a column
	 * @param column The column to compute
	 * @return The first empty cell of a column
	 */
	public int getFirstEmptyCell(int column) {
		// ABSENT_CELL is returned for a column out of range or a full column.
		int res = ABSENT_CELL;
		if (column >= 0 && column < getNumberOfColumns()) {
			// Scanning from the bottom row upward returns the lowest empty cell, where a dropped
			// chip would land.
			for (int i = getNumberOfRows() - 1; i >= 0; i--) {
				if (matrix[column][i] == EMPTY_CELL) {
					res = i;
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Fills a cell with a value
	 * @param column  A column
	 * @param row  A row
	 * @param value The value that fills the cell
	 */
	public void fillCell(int column, int row, int value) {
		// No bounds check here, unlike getCell; invalid indexes throw.
		matrix[column][row] = value;
	}

	/**
	 * Empties a cell so the value of the cell is EMPTY_CELL
	 * @param column A column
	 * @param row A row
	 */
	public void emptyCell(int column, int row) {
		matrix[column][row] = EMPTY_CELL;
	}

	/**
	 * Returns the value of a cell
	 * @param column A column
	 * @param row A row
	 * @return The value of a cell
	 */
	public int getCell(int column, int row) {
		int res = ABSENT_CELL;

		if (column < getNumberOfColumns() && row < getNumberOfRows()
				&& column >= 0 && row >= 0) {
			res = matrix[column][row];
		}

		return res;
	}

	/**
	 * Returns true when a cell is empty and the cell in the next row is not empty
	 * @param column A column
	 * @param row  A row
	 * @return true when a cell is empty and the cell in the next row is not empty
	 */
	public boolean isEmptyAndAccesibleCell(int column, int row) {
		boolean res = false;
		if (column >= 0 && column < getNumberOfColumns() && row >= 0
				&& row < getNumberOfRows() && getCell(column, row) == EMPTY_CELL
				&& getCell(column, row + 1) != EMPTY_CELL) {
			res = true;
		}
		return res;
	}

}
