package com.privedor.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base scene class for all the scene-based mechanics.
 */
public abstract class Scene
{
    /** If it's true, the scene is activated. Otherwise, it's false. */
    protected boolean active = false;

    /**
     * Called when the scene is being replaced by another one.
     */
    public void onExit() {};

    /** Called before giving control to the scene. */
    public void activate()
    {
        active = true;
    }

    /** Called before exiting the scene. */
    public void deactivate()
    {
        active = false;
    }

    /**
     * Called when the scene is about to gain or lose focus.
     *
     * @param focused If it's true, the scene gains focus.
     * otherwise, it loses it.
     */
    public void onFocusChanged(boolean focused) {};

    /**
     * Called when a key has just been pressed.
     *
     * @param key The nokia key code of the key that was pressed.
     */
    public void onKeyPressed(int key) {}

    /**
     * Called when a key has just been released.
     *
     * @param key The nokia key code of the key that was released.
     */
    public void onKeyReleased(int key) {}

    /** Updates the scene. */
    public abstract void update();

    /**
     * Paints the scene in full screen.
     *
     * @param g Graphics object to paint with.
     */
    public abstract void render(Graphics g);

    /**
     * Checks if the scene has finished preparing and can be run.
     * 
     * @return true if the scene can be set as the current one.
     */
    public abstract boolean isFinished();
}
