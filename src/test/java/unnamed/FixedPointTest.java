/*
 * Checks the fixed-point helpers on values with 16 fraction bits, where ONE is 65536: parsing,
 * rounding, products and quotients, roots and powers, then rotations, moving a body, and mapping
 * points to diamond tiles.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FixedPointTest {
    private static final int ONE = 1 << 16;

    @Test
    void parseMultiplyDivideAndRoots() {
        assertEquals(ONE / 2, FixedMath.parse("0.5"));
        assertEquals(-(5 * ONE / 2), FixedMath.parse("-2.5"));
        // 0.05 * 65536 = 3276.8, cut to 3276.
        assertEquals(3276, FixedMath.fromString("0.05"), "0.05 rounds down to the 16-bit fraction");
        assertEquals(12 * ONE, FixedMath.toFixed(12));
        // -1.5 is -98304 raw; flooring gives -2, not -1.
        assertEquals(-2, FixedMath.toInt(FixedMath.parse("-1.5")), "toInt rounds towards minus infinity");

        assertEquals(FixedMath.parse("-3.75"), FixedMath.mul(FixedMath.parse("2.5"), FixedMath.parse("-1.5")));
        assertEquals(FixedMath.parse("0.8"), FixedMath.div(FixedMath.toFixed(4), FixedMath.toFixed(5)), "1/65536 off at most");
        // products and quotients past 16 bits still come out right
        assertEquals(FixedMath.toFixed(30000), FixedMath.multiply(FixedMath.toFixed(300), FixedMath.toFixed(100)));
        assertEquals(FixedMath.toFixed(1500), FixedMath.divide(FixedMath.toFixed(3000), FixedMath.toFixed(2)));

        assertEquals(FixedMath.toFixed(12), FixedMath.sqrt(FixedMath.toFixed(144)));
        // 1.41421 * 65536 = 92681.9, kept as 92681.
        assertEquals(92681, FixedMath.sqrt(FixedMath.toFixed(2)), "the square root of two, to 16 bits");
        assertEquals(0, FixedMath.sqrt(0));
        assertEquals(FixedMath.toFixed(81), FixedMath.pow(FixedMath.toFixed(9), FixedMath.toFixed(2)));
        // scale must agree with pow for a whole exponent; a raw exponent 0 gives ONE.
        assertEquals(FixedMath.pow(FixedMath.parse("1.5"), FixedMath.toFixed(2)), FixedMath.scale(FixedMath.parse("1.5"), FixedMath.toFixed(2)));
        assertEquals(ONE, FixedMath.pow(FixedMath.toFixed(7), 0));
    }

    @Test
    void aQuarterTurnAndTheHeadings() {
        Transform2D turn = new Transform2D();
        Vector2 out = new Vector2();
        // Turning (0, -ONE) by PI / 2 must give (ONE, 0) within one raw unit of y; the half turn
        // maps (3, 1) to (-3, -1) within two.
        turn.rotateAndTransform(FixedMath.PI / 2, out, new Vector2(0, -ONE));
        assertEquals(ONE, out.x, "up turned a quarter clockwise on the screen is right");
        assertTrue(Math.abs(out.y) <= 1);
        turn.copyFrom(FixedMath.PI);
        turn.transform(new Vector2(3 * ONE, ONE), out);
        assertTrue(Math.abs(out.x + 3 * ONE) <= 2 && Math.abs(out.y + ONE) <= 2, "half a turn");
    }

    @Test
    void aBodyMovedByAnOffsetIsDisplacedByIt() {
        Vehicle body = new Vehicle(ONE);
        body.moveTo(new Vector2(3 * ONE, ONE));
        // (3, 1) moved by (1, -2) ends at (4, -1).
        body.moveBy(ONE, -2 * ONE);
        assertEquals(4 * ONE, body.position.x);
        assertEquals(-ONE, body.position.y);
    }

    @Test
    void aPointFindsTheDiamondItLiesOn() {
        // A TileMap is built with the 176 by 208 screen before the static getTileCoords is called.
        new TileMap(Constants.mapTileWidth, Constants.mapTileHeight, 176, 208);
        for (int row = 0; row < 10; row++) {
            for (int col = 1; col < 6; col++) {
                // odd rows sit half a tile right; physics y is twice the screen y
                int x = col * 32 + 16 + 16 * (row & 1), y = row * 16 + 16;
                // Each centre, and each point 10 units left, right, up or down of it, must map
                // back to {col, row}.
                for (int[] nudge : new int[][] {{0, 0}, {-10, 0}, {10, 0}, {0, -10}, {0, 10}}) {
                    int[] tile = TileMap.getTileCoords(new Vector2(FixedMath.toFixed(x + nudge[0]), FixedMath.toFixed(y + nudge[1])));
                    assertArrayEquals(new int[] {col, row}, tile, "at " + (x + nudge[0]) + "," + (y + nudge[1]));
                }
            }
        }
    }
}
