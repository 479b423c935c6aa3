/*
 * Checks Board's cell matrix on a 7 column by 6 row board that is built fresh before each test.
 * The tests cover which row a chip lands in for a column, which cells can take a chip, and the
 * full-board and bottom-row checks. Robolectric gives the Context that Board needs for its
 * drawable.
 */
package es.privotix.david.conect4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	private Board board;

	@Before
	public void sevenBySix() {
		// The tests use columns 0 to 6 and rows 0 to 5, and row 5 is the bottom.
		board = new Board(RuntimeEnvironment.getApplication(), new Dip(480, 320), R.drawable.tableroazul, 0.97F, 6, 7);
	}

	@Test
	public void theFirstEmptyCellIsTheLowestFreeOneOfItsColumn() {
		assertEquals(5, board.getFirstEmptyCell(0));
		board.fillCell(0, 5, 1);
		assertEquals(4, board.getFirstEmptyCell(0));
		for (int row = 4; row >= 0; row--) {
			board.fillCell(0, row, 0);
		}
		// A full column and columns outside 0 to 6 all give ABSENT_CELL.
		assertEquals(Board.ABSENT_CELL, board.getFirstEmptyCell(0));
		assertEquals(Board.ABSENT_CELL, board.getFirstEmptyCell(-1));
		assertEquals(Board.ABSENT_CELL, board.getFirstEmptyCell(7));
	}

	@Test
	public void aCellIsAccessibleWhenEmptyAndResting() {
		assertTrue(board.isEmptyAndAccesibleCell(3, 5));
		// Row 4 is empty but not accessible while row 5 below it is empty, since a chip could not
		// rest there.
		assertFalse(board.isEmptyAndAccesibleCell(3, 4));
		board.fillCell(3, 5, 0);
		assertFalse(board.isEmptyAndAccesibleCell(3, 5));
		assertTrue(board.isEmptyAndAccesibleCell(3, 4));
		assertFalse(board.isEmptyAndAccesibleCell(7, 5));
		assertFalse(board.isEmptyAndAccesibleCell(3, 6));
	}

	@Test
	public void aFullBoardHasNoEmptyCell() {
		for (int col = 0; col < 7; col++) {
			board.fillCell(col, 5, col % 2);
		}
		assertTrue(board.isAllTheDownRowFilled());
		// A full bottom row still leaves 35 of the 42 cells empty.
		assertTrue(board.IsAnyEmptyCell());
		for (int col = 0; col < 7; col++) {
			for (int row = 0; row < 5; row++) {
				board.fillCell(col, row, 1);
			}
		}
		assertFalse(board.IsAnyEmptyCell());
		// Emptying one bottom cell changes both checks back.
		board.emptyCell(6, 5);
		assertFalse(board.isAllTheDownRowFilled());
		assertTrue(board.IsAnyEmptyCell());
		board.resetMatrix();
		assertEquals(Board.EMPTY_CELL, board.getCell(6, 0));
	}
}
