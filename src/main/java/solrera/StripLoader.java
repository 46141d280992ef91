/*
 * Builds two rows of strip images from the same indexed data files, each row colored by a
 * different palette file, then mirrors one row horizontally. loadStrips allocates a new array;
 * reloadStrips refills an existing one in place.
 */
package solrera;

import com.privedor.game.GameCanvas;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

public final class StripLoader {


	public static final Image[][] loadStrips(int stripsCount,byte priColor,byte[] ttColorSwap,byte ttColorIndex){
		// Row 0 uses the priColor palette and row 1 the palette picked by
		// ttColorSwap[ttColorIndex]; stripsCount 3 loads jd0 to jd2 into both rows.
		Image[][] strips = new Image[2][stripsCount];
		System.out.println("TIRAS");
		for(int i=0;i<stripsCount;i++){
			strips[0][i] = GameCanvas.instance.loadIndexedImage("/jd"+(i)+".dat",
					"/ju"+(priColor)+".pco");
			strips[1][i] = GameCanvas.instance.loadIndexedImage("/jd"+(i)+".dat",
					"/ju"+(ttColorSwap[ttColorIndex])+".pco");
		}
			
		// Here row 1 is always the mirrored one.
		recreateImages(1, strips);
		return strips;
	}
	
	// Replaces every image in the given row with a horizontally mirrored copy.
	protected static final void recreateImages(int index,Image[][] strips){
		try{
		// 20 is Graphics.TOP plus Graphics.LEFT, anchoring each copy at the top-left corner.
		byte op=20;
		Image img[]=strips[index];
		for(int i=0;i<img.length;i++){
			short w=(short)img[i].getWidth();
			short h=(short)img[i].getHeight();
			Image canvas = DirectUtils.createImage(w, h, 0);
			com.nokia.mid.ui.DirectGraphics dgraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(canvas.getGraphics());
			dgraphics.drawImage(img[i], 0, 0, op, DirectGraphics.FLIP_HORIZONTAL);
			// img aliases strips[index], so this replaces the strip in the caller's array.
			img[i]=canvas;
		}
		}catch(Exception ex){
			
		}
	}
	
	public static final void reloadStrips(Image[][] strips,int selStrip,byte[] tmpBaseColorI,byte priColor,byte[] ttColorSwap,byte ttColorIndex){
		try{
			byte stripsLen=(byte)strips[0].length;
			for(int i=0;i<stripsLen;i++){
				strips[0][i] = GameCanvas.instance.loadIndexedImage("/jd"+(i)+".dat",
						"/ju"+(priColor)+".pco");
				strips[1][i] = GameCanvas.instance.loadIndexedImage("/jd"+(i)+".dat",
						"/ju"+(ttColorSwap[ttColorIndex])+".pco");
			}
				
			// A negative first base color entry mirrors row 1, otherwise row 0; for example, -1
			// selects row 1.
			recreateImages(tmpBaseColorI[0]<0?1:0, strips);
		}catch(Exception ex){
			
		}
	}
	
	
}
