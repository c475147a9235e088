/*
 * Vehicle drawn through a FrameSprite. updateVelocity damps the velocity each step. updatePosition
 * integrates the position, then derives the screen position (y scaled by Constants.yScale) and the
 * tile under the body. paint draws centred and offset by the camera, so it needs updatePosition to
 * have run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Vehicle {

	private int[] tileCoords;
	public int posX = 0;
	public int posY = 0;

	public FrameSprite renderer;
	/**
	 * Passed as mu to applyForce, so the previous velocity is multiplied by this factor on every
	 * step.
	 */
	private int hScale = FixedMath.parse("0.95");
	
	public ImageSprite(Image image, int mass) {
		super(mass);
		renderer = new FrameSprite(image);
	}

	public void updateVelocity(){
		applyForce(Constants.timeStep, hScale);
	}

	public void updatePosition(){
		advancePosition(Constants.timeStep);

		renderer.posX = FixedMath.toInt(position.x);
		renderer.posY = FixedMath.toInt(FixedMath.mul(Constants.yScale, position.y));
		tileCoords = TileMap.getTileCoords(position);
		posX = tileCoords[0];
		posY = tileCoords[1];
	} 
	public void paint(Graphics g){
		renderer.paintCentered(g, 0, renderer.posX - TileMap.cameraX, renderer.posY - TileMap.cameraY);
	}
}
