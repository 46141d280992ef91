package com.privedor.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas-based engine that switch between <i>scenes</i>.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /** The only instance of this class. */
    public static GameCanvas instance;

    /** The MIDlet instance that creates the GameCanvas. */
    private MIDlet midlet;

    /** If it's true, the canvas will stop. */
    private volatile boolean stopRequested;

    /** Map of the keys. */
    public byte[] keyMap;

    /** Current states of the keys. */
    public short keyState;

    /** Minimum time of a frame, in milliseconds. */
    public long frameDelay;

    /** If it's true, the game is paused. */
    public boolean paused;

    /** Application's visibility. */
    public boolean visible;

    /** Current scene. */
    public Scene currentScene;

    /** Signals if the current scene was already active when it was set. */
    private boolean previousSceneActive;

    /** Private constructor. */
    private GameCanvas(MIDlet parentMIDlet)
    {
        super();
        midlet = parentMIDlet;
        stopRequested = false;
        paused = false;
        visible = true;
        keyState = 0;
        frameDelay = 66L;
        keyMap = readResource("/keymap.bin");
    }

    /**
     * launch.
     *
     * @param midlet The <code>MIDlet</code> that launches this instance.
     *
     * @return A new instance of <code>GameCanvas</code> initialized and running.
     */
    public static final GameCanvas launch(MIDlet midlet)
    {
        instance = new GameCanvas(midlet);
        Display.getDisplay(midlet).setCurrent(instance);
        new Thread(instance).start();
        return instance;
    }

    /**
     * Paints the full screen.
     *
     * @param g <code>Graphics</code> object to paint with.
     */
    protected final void paint(Graphics g)
    {
        if (visible && currentScene != null)
        {
            currentScene.render(g);
        }
    }

    /**
     * Main loop of the background thread (update, render and process user input).
     */
    public final void run()
    {
        long deltaTime;

        while (!stopRequested)
        {
            try
            {
                if (visible)
                {
                    deltaTime = System.currentTimeMillis();

                    if (!paused && currentScene != null)
                    {
                        currentScene.update();
                    }

                    repaint();
                    serviceRepaints();
                    deltaTime = System.currentTimeMillis() - deltaTime;

                    if (deltaTime < frameDelay)
                    {
                        try
                        {
                            Thread.sleep(frameDelay - deltaTime);
                        }
                        catch (InterruptedException interruptedException) 
                        {
                            //ignore
                        }
                    }
                }
                else
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) 
                    {
                        //ignore
                    }
                }
            }
            catch (Exception exception) 
            {
                //ignore
            }
        }

        stopRequested = false;
        paused = false;
        setScene((Scene)null);

        midlet.notifyDestroyed();
    }

    /** Stops the main loop. */
    public final synchronized void stop()
    {
        stopRequested = true;
    }

    
    /**
     * Sets the current <i>scene</i> to render/update when the scene is ready to go.
     * 
     * @param newScene The scene to run.
     */
    public final synchronized void setScene(Scene newScene)
    {
        if (currentScene != null)
        {
            currentScene.onExit();

            if (!previousSceneActive)
            {
                currentScene.deactivate();
            }

            currentScene = null;
        }

        if (newScene != null)
        {
            previousSceneActive = newScene.active;

            if (!previousSceneActive)
            {
                newScene.activate();
            }

            if (newScene.isFinished())
            {
                if (!visible)
                {
                    newScene.onFocusChanged(false);
                }

                currentScene = newScene;
            }
        }
    }

    /**
     * Called when a key is pressed.
     *
     * @param key <code>int</code> device key code.
     */
    protected final void keyPressed(int key)
    {
        key = key < 0? -key: key;

        for (int bit = 14; bit >= 0; bit--)
        {
            if (key == keyMap[bit])
            {
                keyState = (short) (keyState | (1 << bit));
                break;
            }
        }

        // Entries 15 to 18 of the key map set two key bits at once.
        if (key == keyMap[15])
        {
            keyState = (short) (keyState | 5);
        }

        if (key == keyMap[16])
        {
            keyState = (short) (keyState | 9);
        }

        if (key == keyMap[17])
        {
            keyState = (short) (keyState | 6);
        }

        if (key == keyMap[18])
        {
            keyState = (short) (keyState | 0xa);
        }

        if (visible && currentScene != null)
        {
            currentScene.onKeyPressed(key);
        }
    }

    /**
     * Called when the key is released.
     *
     * @param key <code>int</code> device key code.
     */
    protected final void keyReleased(int key)
    {
        key = key < 0? -key: key;

        for (int bit = 14; bit >= 0; bit--)
        {
            if (key == keyMap[bit])
            {
                keyState = (short) (keyState & (~(1 << bit)));
                break;
            }
        }

        if (key == keyMap[15])
        {
            keyState = (short) (keyState & ~5);
        }

        if (key == keyMap[16])
        {
            keyState = (short) (keyState & ~9);
        }

        if (key == keyMap[17])
        {
            keyState = (short) (keyState & ~6);
        }

        if (key == keyMap[18])
        {
            keyState = (short) (keyState & ~0xa);
        }

        if (visible && currentScene != null)
        {
            currentScene.onKeyReleased(key);
        }
    }

    /**
     * Checks if the key is pressed.
     *
     * @param key <code>int</code> bit index of the key in the key state.
     *
     * @return true <code>boolean</code> if the key is being held.
     */
    public final boolean isKeyHeld(int key)
    {
        return((keyState & (1 << key)) != 0);
    }

    /** Called when the device's screen turns off or another midlet takes over. */
    protected final void hideNotify()
    {
        visible = false;
        paused = true;

        if (currentScene != null)
        {
            currentScene.onFocusChanged(false);
        }
    }

    /** Called when the canvas becomes visible again. */
    protected final void showNotify()
    {
        visible = true;

        if (currentScene != null)
        {
            currentScene.onFocusChanged(true);
        }
        else
        {
            paused = false;
        }
    }

    /**
     * Create a sound player.
     *
     * @param resource Sound resource name.
     * @param contentType Its content type.
     * @return The <code>Player</code>, or <code>null</code> if it can't be created.
     */
    public final Object createPlayer(String resource, String contentType)
    {
        try
        {
            return(Manager.createPlayer(getClass().getResourceAsStream(resource), contentType));
        }
        catch (Exception e)
        {
            return(null);
        }
    }

    /**
     * Load a RMS.
     *
     * @param storeName RMS file name.
     * @param maxLength Unused.
     *
     * @return The records of the store, or null on error.
     */
    public static final byte[][] loadRecords(String storeName, int maxLength)
    {
        byte[][] data = null;
        RecordStore store;

        try
        {
            store = RecordStore.openRecordStore(storeName, false);
            data = new byte[store.getNumRecords()][];

            for (int index = 0; index < data.length; index++)
            {
                data[index] = store.getRecord(index+1);
            }

            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println("Error: loadRMS()");
            //ignore
        }

        return(data);
    }

    /**
     * Saves RMS file.
     *
     * @param storeName RMS file name.
     * @param data RMS file content.
     * @param maxLength Unused.
     */
    public static final void saveRecords(String storeName, byte[][] data, int maxLength)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            for (int index = 0; index < data.length; index++)
            {
                if (store.getNumRecords() < index + 1)
                {
                    store.addRecord(data[index], 0, data[index].length);
                }
                else
                {
                    store.setRecord(index+1, data[index], 0, data[index].length);
                }
            }

            store.closeRecordStore();
        }
        catch (Exception ex) 
        {
            System.out.println("Error: saveRMS()");
            //ignore
        }
    }

    /**
     * Read a <i>resource file</i>.
     *
     * @param resource String with the name/path of the resource to load.
     *
     * @return The contents of the resource loaded in a byte array. 
     */
    public final byte[] readResource(String resource)
    {
        int length = 0;
        byte[] data = null;
        byte[] buf = null;
        InputStream is = getClass().getResourceAsStream(resource);

        if (is != null)
        {
            try
            {
                if ((length = is.available()) > 0)
                {
                    data = new byte[length];
                    new DataInputStream(is).readFully(data);
                }
                else
                {
                    buf = new byte[1024];

                    while ((length = is.read(buf)) != -1)
                    {
                        byte[] tmp = new byte[(data != null ? data.length : 0) + length];

                        if (data != null)
                        {
                            System.arraycopy(data, 0, tmp, 0, data.length);
                        }

                        System.arraycopy(buf, 0, tmp, data != null ? data.length : 0,
                                       length);
                        data = tmp;
                    }
                } // end if
            }
            catch (IOException ioe) 
            {
                ioe.printStackTrace();
            }

            try
            {
                is.close();
            }
            catch (IOException e) 
            {
                //ignore
            }
        }

        return(data);
    }

    /**
     * Read a PNG <i>image file</i>.
     * @param resource String with the name/path of the PNG image to load.
     * @return The image loaded in a <code>Image</code> object.
     */
    public final Image loadImage(String resource)
    {
        Image img = null;

        try
        {
            img = Image.createImage(resource);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        return img;
    }

    /**
     * Loads indexed images.
     *
     * @param indexFileName String with the name/path of the image data with the header.
     * @param paletteName String with the name/path of the palette data that fills the gap.
     *
     * @return The image loaded in a <code>Image</code>
     */
    public final Image loadIndexedImage(String indexFileName, String paletteName)
    {
        InputStream is2;
        int imgHeaderSize = 0, iLen = 0, aLen = 0, fLen = 0;
        Image image = null;
        DataInputStream tmpStream;
        InputStream is = getClass().getResourceAsStream(indexFileName);

        if (is != null)
        {
            tmpStream = new DataInputStream(is);

            try
            {
                iLen = tmpStream.readInt();
                aLen = tmpStream.readInt();
                fLen = tmpStream.readShort();
                byte[] data = new byte[iLen];
                imgHeaderSize = fLen + aLen;
                tmpStream.readFully(data, 0, aLen);
                tmpStream.readFully(data, imgHeaderSize, iLen - imgHeaderSize);
                tmpStream.close();
                is2 = getClass().getResourceAsStream(paletteName);

                if (is2 != null)
                {
                    new DataInputStream(is2).readFully(data, aLen, fLen);
                    is2.close();
                    image = Image.createImage(data, 0, data.length);
                }
            }
            catch (IOException ioe)
            {
                System.out.println("loadIndexededImage(String,String) - ERROR:" + ioe.getMessage());
            }
        }

        return image;
    }

    /**
     * Loads a text file.
     *
     * @param name String name/path attached to TXT file to load.
     *
     * @return <code>String</code> with the file content without carriage returns, or null.
     */
    public final String readTextFile(String name)
    {
        DataInputStream dis;
        StringBuffer buffer;
        char c;
        boolean unicode;
        String txt = null;
        InputStream is = getClass().getResourceAsStream(name);

        if (is != null)
        {
            c = ' ';
            unicode = false;
            dis = new DataInputStream(is);
            buffer = new StringBuffer();

            try
            {
                c = (char) (dis.readByte() & 0xff);

                if (c == 0xfe) //Unicode format detectado
                {
                    dis.readByte();
                    unicode = true;
                    c = dis.readChar();
                }
            }
            catch(IOException ioe){}

            try
            {
                while (true)
                {
                    if (c != '\r')
                    {
                        buffer.append(c);
                    } // end if

                    c = unicode? dis.readChar(): (char) (dis.readByte() & 0xff);
                } // end while
            } // end try
            catch (EOFException eof){
                txt = buffer.toString();
            } // end catch
            catch(IOException dummy){}

            try
            {
                dis.close();
            }
            catch (IOException dummy) 
            {
                //ignore
            }
        }
        return(txt);
    }

    /**
     * Reads a text file and separates it into a list of substrings taking as
     * reference the separation <i>(char)</i>.
     *
     * @param name string name/path attached to TXT file to load.
     * @param sep String-separator.
     *
     * @return List of separate substrings <code>String[]</code>.
     */
    public final String[] readTokens(String name, char sep)
    {
        DataInputStream dis;
        StringBuffer buffer = new StringBuffer();
        Vector lines = new Vector();
        char c;
        boolean unicode;
        String[] tokens = null;
        InputStream is = getClass().getResourceAsStream(name);

        if (is != null)
        {
            c = ' ';
            unicode = false;
            dis = new DataInputStream(is);

            try
            {
                c = (char) (dis.readByte() & 0xff);

                if (c == 0xfe) //Unicode format detectado
                {
                    dis.readByte();
                    unicode = true;
                    c = dis.readChar();
                }
            }
            catch(IOException dummy){}

            try
            {
                while (true)
                {
                    if (c == sep)
                    {
                        lines.addElement(buffer.toString());
                        buffer.setLength(0);
                    } // end if
                    else if (c != '\r')
                    {
                        buffer.append(c);
                    } // end if
                    c = unicode? dis.readChar(): (char) (dis.readByte() & 0xff);
                } // end while
            } // end try
            catch (EOFException eof)
            {
                lines.addElement(buffer.toString());
                tokens = new String[lines.size()];
                lines.copyInto(tokens);
            } // end catch
            catch (IOException ioex){}

            try
            {
                dis.close();
            }
            catch (IOException dummy) 
            {
                //ignore
            }
        } // end if

        lines.removeAllElements();

        return tokens;
    }

    /**
     * Returns the text that will be paint on the screen taking as limit the length.
     *
     * @param strObj String original.
     * @param lenPix width <i>(in pixels)</i> of the surface to paint on it.
     * @param fnt The font with which you will paint the text.
     * @param endChar <i>char</i> that forces a line break.
     *
     * @return <code>String[]</code> of <code>String</code> rectify <i>(length limit)</i>.
     */
    public final String[] wrapText(String strObj, int lenPix, Font fnt, char endChar)
    {
        int space0, space1 = 0;
        int counter;
        short endPos = (short)strObj.length();
        short startPos = 0;
        String line = "", item;
        Vector list = new Vector();

        try
        {
            for (short s = 0; s < endPos; s++)
            {
                item = strObj.substring(s, s+1);
                line = line + item;

                if (item.charAt(0) == ' ')
                {
                    space0 = s;

                    if (space0 == startPos)
                    {
                        startPos++;
                        space0++;
                    } // end if

                    space1 = space0;
                } // end if

                if (item.charAt(0) == endChar)
                {
                    list.addElement(strObj.substring(startPos, s));
                    space1 = startPos = (short)(s+1);
                    line = "";
                } // end if
                else
                {
                    counter = 0;

                    if (fnt.stringWidth(line) > lenPix)
                    {
                        if (space1 == startPos)
                        {
                            counter = 1;
                            s -= 2;
                            space1 = s;
                        } // end if

                        list.addElement(strObj.substring(startPos, space1));
                        s = (short) space1;
                        
                        if (counter == 1)
                            space1--;

                        space1++;
                        startPos = (short) space1;
                        line = "";
                    } // end if
                } // end else
            } // end for

            if (startPos < endPos)
                list.addElement(strObj.substring(startPos, strObj.length())); //residue rest
        }
        catch(Exception ex)
        {
            /*Debug*/
            System.out.println("Frag: " + ex.toString());
        }

        String[] strList = new String[list.size()];
        list.copyInto(strList);
        list.removeAllElements();
        return(strList);
    }
}
