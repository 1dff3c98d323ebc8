/*
 * Draws one frame of a sprite at its position, either as a plain image or, when mirrored, as one
 * of four images rotated through the Nokia DirectGraphics extension. Callers set posX/posY,
 * frameIndex and visible, then call paint once per frame. paint skips the draw when the frame box
 * lies wholly outside the clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

	public int           	posX, posY;
	public int           	frameWidth, frameHeight;
	public boolean          visible;
	public Image         	frames[];
	public int 	frameCount;
	public int 	frameIndex;
	public boolean 	mirrored;

	public static DirectGraphics directGraphics;
	public static final int  rotations[]={0, 270, 180, 90};
	
	/**
	 * The frame count is how many frameW by frameH cells fit in the image, e.g. 64x32 with 16x16
	 * frames gives 8. Only slot 0 is filled, with the whole image, and the sprite starts hidden.
	 */
	public AnimatedSprite(Image image, int frameW, int frameH){
		this.visible = false;
		this.frameWidth = frameW;
		this.frameHeight = frameH;

		this.frameCount = (image.getWidth() / frameW)*(image.getHeight() / frameH);
		this.frameIndex = 0;

		this.frames = new Image[this.frameCount];
		this.frames[0]=image;
	}
	
	public AnimatedSprite(Image[] images, int frameW, int frameH, boolean mirror){
		this.visible = true;
		this.frameWidth = frameW;
		this.frameHeight = frameH;
		this.mirrored = mirror;

		this.frames = images;
		this.frameCount = this.frames.length;
		this.frameIndex = 0;
	}

	public void setPosition(int x, int y){
		this.posX = x;
		this.posY = y;
	}
	
	public final void paint(Graphics graphics){
		directGraphics = DirectUtils.getDirectGraphics(graphics);

		if(!this.visible) return;
		
		int clipLeft = graphics.getClipX();
		int clipTop = graphics.getClipY();
		int clipRight = clipLeft+graphics.getClipWidth();
		int clipBottom = clipTop+graphics.getClipHeight();
		if(
				this.posX > clipRight ||
				this.posY > clipBottom ||
				this.posX+this.frameWidth < clipLeft ||
				this.posY+this.frameHeight < clipTop
				) return;
		
		if (this.mirrored) {
			// Mirrored sprites use only the first four images, e.g. frameIndex 6 picks image 6 % 4
			// = 2 with rotations[6 / 4] = 270 as the DirectGraphics manipulation.
			directGraphics.drawImage(this.frames[(this.frameIndex)%4], this.posX, this.posY, Graphics.TOP|Graphics.LEFT, rotations[this.frameIndex/4]);
		} else {
			graphics.drawImage(this.frames[this.frameIndex], this.posX, this.posY, Graphics.TOP|Graphics.LEFT);
		}

	}

}
