/*
 * Loads two rows of sprite frames from indexed image files, pairing each frame's index data with a
 * palette resource through GameCanvas.instance.loadIndexedImage. loadFrames allocates a fresh
 * two-row array, and swapFrames later refills an existing array in place. swapFrames sizes its
 * loop from the first row, so it expects an array shaped like the one loadFrames returns.
 */
package solrera;

import com.privedor.game.GameCanvas;

import javax.microedition.lcdui.Image;

public final class SpriteImageLoader
{
    // Row 0 holds the "/jd" frames with the player's palette, row 1 the "/ji" frames with the distribution palette.
    public final static Image[][] loadFrames(final int imgCount, byte teamPalette, byte[] teamOrder, byte roundIndex)
    {
        // Both rows have length imgCount; an imgCount of zero yields two empty rows and loads no
        // files.
        Image[][] frames = new Image[2][imgCount];
        String indexFileName = null;
        String paletteFileName = null;

        for (int k = 0; k < imgCount; ++k)
        {
            // For k = 3 and teamPalette = 2 this builds "/jd3.dat", which the next lines pair with
            // "/ju2.pco".
            indexFileName = new StringBuffer().append("/jd").append(k).append(".dat").toString();
            paletteFileName = new StringBuffer().append("/ju").append(teamPalette).append(".pco").toString();
            frames[0][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);

            indexFileName = new StringBuffer().append("/ji").append(k).append(".dat").toString();
            // roundIndex must be a valid index into teamOrder; the byte stored there picks the
            // second row's palette file.
            paletteFileName = new StringBuffer().append("/ju").append(teamOrder[roundIndex]).append(".pco").toString();
            frames[1][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);
        }
        return frames;
    }

    // Reloads the frames; when side[0] > 0 the "/ji" and "/jd" sources are exchanged between the two rows.
    public static final void swapFrames(Image[][] frames, final int imgCount, byte[] side, byte teamPalette, byte[] teamOrder, byte roundIndex)
    {
    	
    	// The count comes from the existing first row rather than imgCount, so the array is
    	// refilled at its current size.
    	byte frameCount = (byte) frames[0].length;
        String indexFileName = null;
        String paletteFileName = null;

    	
    	// Only side[0] is read; zero or a negative value gives the same layout that loadFrames
    	// produces.
    	if (side[0] > 0) 
    	{
	        for (int k = 0; k < frameCount; ++k)
            {
	            indexFileName = new StringBuffer().append("/ji").append(k).append(".dat").toString();
	            paletteFileName = new StringBuffer().append("/ju").append(teamPalette).append(".pco").toString();
	            // Entries are overwritten in place, so every holder of this frames array sees the
	            // newly loaded images.
	            frames[0][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);

	            indexFileName = new StringBuffer().append("/jd").append(k).append(".dat").toString();
	            paletteFileName = new StringBuffer().append("/ju").append(teamOrder[roundIndex]).append(".pco").toString();
	            frames[1][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);
	        }   
        } 
    	else 
    	{        
	        for (int k = 0; k < frameCount; ++k)
	        {
	            indexFileName = new StringBuffer().append("/jd").append(k).append(".dat").toString();
	            paletteFileName = new StringBuffer().append("/ju").append(teamPalette).append(".pco").toString();
	            frames[0][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);

	            indexFileName = new StringBuffer().append("/ji").append(k).append(".dat").toString();
	            paletteFileName = new StringBuffer().append("/ju").append(teamOrder[roundIndex]).append(".pco").toString();
	            frames[1][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);
	        }
    	}       
    }

}
