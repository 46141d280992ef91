package solrera;

import com.privedor.game.GameCanvas;

import javax.microedition.lcdui.Image;

public final class SpriteImageLoader
{
    // Row 0 holds the "/jd" frames with the player's palette, row 1 the "/ji" frames with the distribution palette.
    public final static Image[][] loadFrames(final int imgCount, byte pCobraId, byte[] disTribution, byte distriIdx)
    {
        Image[][] spiArray = new Image[2][imgCount];
        String indexFileName = null;
        String paletteFileName = null;

        for (int k = 0; k < imgCount; ++k)
        {
            indexFileName = new StringBuffer().append("/jd").append(k).append(".dat").toString();
            paletteFileName = new StringBuffer().append("/ju").append(pCobraId).append(".pco").toString();
            spiArray[0][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);

            indexFileName = new StringBuffer().append("/ji").append(k).append(".dat").toString();
            paletteFileName = new StringBuffer().append("/ju").append(disTribution[distriIdx]).append(".pco").toString();
            spiArray[1][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);
        }
        return spiArray;
    }

    // Reloads the frames; when cambia[0] > 0 the "/ji" and "/jd" sources are exchanged between the two rows.
    public static final void swapFrames(Image[][] spiArray, final int imgCount, byte[] cambia, byte pCobra, byte[] disTribution, byte distriIdx)
    {
    	
    	byte cantImg = (byte) spiArray[0].length;
        String indexFileName = null;
        String paletteFileName = null;

    	
    	if (cambia[0] > 0) 
    	{
	        for (int k = 0; k < cantImg; ++k)
            {
	            indexFileName = new StringBuffer().append("/ji").append(k).append(".dat").toString();
	            paletteFileName = new StringBuffer().append("/ju").append(pCobra).append(".pco").toString();
	            spiArray[0][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);

	            indexFileName = new StringBuffer().append("/jd").append(k).append(".dat").toString();
	            paletteFileName = new StringBuffer().append("/ju").append(disTribution[distriIdx]).append(".pco").toString();
	            spiArray[1][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);
	        }   
        } 
    	else 
    	{        
	        for (int k = 0; k < cantImg; ++k)
	        {
	            indexFileName = new StringBuffer().append("/jd").append(k).append(".dat").toString();
	            paletteFileName = new StringBuffer().append("/ju").append(pCobra).append(".pco").toString();
	            spiArray[0][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);

	            indexFileName = new StringBuffer().append("/ji").append(k).append(".dat").toString();
	            paletteFileName = new StringBuffer().append("/ju").append(disTribution[distriIdx]).append(".pco").toString();
	            spiArray[1][k] = GameCanvas.instance.loadIndexedImage(indexFileName, paletteFileName);
	        }
    	}       
    }

}
