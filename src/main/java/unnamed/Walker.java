/*
 * A Chassis that starts with zero speed and turn, holds four wheel vectors and four normalized
 * diagonal directions, and can place itself at a cell center on a grid whose odd rows are offset.
 */
package unnamed;

final public class Walker extends Chassis {
    public Vector2[] diagonals;

    public Walker() {
        angularVelocity = FixedMath.fromInt(0);
        speed = FixedMath.fromInt(0);
        diagonals = new Vector2[4];
        wheels = new Vector2[4];
        for (int i = 0; i < diagonals.length; i++) {
            diagonals[i] = new Vector2();
            wheels[i] = new Vector2();
        }
        diagonals[0].setXY(1, 1);
        diagonals[1].setXY(1, -1);
        diagonals[2].setXY(-1, 1);
        diagonals[3].setXY(-1, -1);
        for (int i = 0; i < diagonals.length; i++) {
            diagonals[i].normalize();
        }
    }

    public final void setCellCenter(int col, int row, int cellSize) {
        // Odd rows shift half a cell right; with cellSize 32 and col 1, row 2 gives (48, 48) and
        // row 3 gives (64, 64). A negative odd row has remainder -1, so neither branch runs and
        // the position is unchanged.
        if (row % 2 == 0) {
            position.setXY(col * cellSize + cellSize / 2, (row + 1) * cellSize / 2);
        } else if (row % 2 == 1) {
            position.setXY(col * cellSize + cellSize, (row + 1) * cellSize / 2);
        }
    }
}
