package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen.
 */
public abstract class BaseCanvas extends Canvas {

    public BaseCanvas() {
        setFullScreenMode(true);
    }
}
