/*
 * Runs a lifecycle for one game mode. A mode starts STOPPED, and the first call to update or
 * handleUIEvent switches it to RUNNING and calls onStart. looseFocus moves a running mode to
 * LOST_FOCUS, and the next update or event calls onGainFocus. finish returns the mode to STOPPED
 * through onFinish, after which the next update starts it again with onStart. Subclasses override
 * the protected on* hooks, while the final public methods keep every state change in one place.
 */
package com.syvolor.odin.mode;

import com.syvolor.odin.Game;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.ui.KeyEvent;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.UIEvent;

import java.io.FileNotFoundException;

public class Mode {
    public final static int MODESTATE_STOPPED = 0;
    public final static int MODESTATE_RUNNING = 1;
    public final static int MODESTATE_LOST_FOCUS = 2;

    protected Game m_Game;
    protected String m_Name;
    protected int m_Flags;
    /**
     * Holds one of the MODESTATE_ values; only updatePendingState, finish and looseFocus change
     * it.
     */
    protected int m_ModeState;

    public Mode(Game game,String name,int flags) {
        m_Game = game;
        m_Name = name;
        m_Flags = flags;
        m_ModeState = MODESTATE_STOPPED;
    }

    /**
     * Applies any pending transition before the update or event is handled. The state is set
     * before the hook runs, so if onStart or onGainFocus throws, the mode is still left RUNNING
     * and that hook is not run again on the next call.
     */
    private void updatePendingState() throws InterruptedException, FileNotFoundException {
        switch(m_ModeState) {
            case MODESTATE_STOPPED:
                m_ModeState = MODESTATE_RUNNING;
                onStart();
                break;
            case MODESTATE_LOST_FOCUS:
                m_ModeState = MODESTATE_RUNNING;
                onGainFocus();
                break;
            case MODESTATE_RUNNING:

                break;
        }
    }

    protected void onLooseFocus() {
    }

    protected void onGainFocus() throws InterruptedException {
    }

    protected void onStart() throws InterruptedException, FileNotFoundException {
        m_Game.getApp().getLogger().info(this.m_Name + ".onStart:");
    }

    protected void onFinish() {
        m_Game.getApp().getLogger().info(this.m_Name + ".onFinish:");
    }

    /**
     * Guarded so that a second call, or a call on a mode that never ran, does not run onFinish
     * again.
     */
    public final void finish() {
        if (m_ModeState != MODESTATE_STOPPED) {
            m_ModeState = MODESTATE_STOPPED;

            onFinish();
        }
    }

    /**
     * Only a running mode loses focus; a stopped mode stays STOPPED, so its next update still goes
     * through onStart and not onGainFocus.
     */
    public final void looseFocus() {
        if (m_ModeState == MODESTATE_RUNNING) {
            m_ModeState = MODESTATE_LOST_FOCUS;

            onLooseFocus();
        }
    }

    public final boolean update() throws InterruptedException, FileNotFoundException {
        updatePendingState();

        return onUpdate();
    }

    protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
        return false;
    }

    public final boolean handleUIEvent(UIEvent event) throws InterruptedException, FileNotFoundException
    {
        updatePendingState();

        //Give the mode a chance to consume the event first
        if(onUIEvent(event)) {
            return true;
        }

        //Else, handle key events.
        if(event instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent)event;
            //If the user released escape, give the mode a chance to handle it first
            if(keyEvent.type == KeyEvent.KEY_RELEASED && keyEvent.keyCode == KeyEvent.VK_ESCAPE) {
                // Only the release of escape is offered to onEscape; a pressed escape, or a
                // release that onEscape declines, goes on to onKeyEvent.
                if(onEscape()) {
                    return true;
                }
            }
            //Otherwise, pass the key event on
            return onKeyEvent(keyEvent);
        }
        //Else, handle pointer events
        else if(event instanceof PointerEvent) {
            PointerEvent pointerEvent = (PointerEvent)event;
            if (onPointerEvent(pointerEvent)) {
                return true;
            }
        }

        // Any other event type reaches the mode only through onUIEvent.
        return false;
    }

    protected boolean onUIEvent(UIEvent event)
    {
        return false;
    }
    protected boolean onKeyEvent(KeyEvent event)
    {

        return false;
    }
    protected boolean onPointerEvent(PointerEvent event)
    {

        return false;
    }
    protected boolean onEscape()
    {
        return false;
    }

    public String getModeName() {
        return m_Name;
    }

    public int getModeState() {
        return m_ModeState;
    }

    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
    }

    protected void onRestoreState(BinaryReader reader) {
    }

    protected boolean onSaveState(BinaryWriter writer) {
        return false;
    }
}
