/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: makes images and
 * DirectGraphics on top of MIDP 2.0. Only what the game calls is here. MIDP 2.0 mutable images
 * are opaque, so createImage fills the image with the colour and drops its alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{
    private DirectUtils()
    {
    }

    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
