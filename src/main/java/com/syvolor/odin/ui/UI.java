/*
 * Acts as the root window: it routes key, pointer and game pad events through the window tree and
 * builds fonts, sprite buttons and sprite windows scaled to a reference size. onUIEvent picks a
 * first target with getEventTarget and offers the event to it. It then offers the event to each
 * parent through getNextEventTarget until one window consumes it. A modal window, when set,
 * confines both the first target and the bubbling path to its subtree. Pointer capture and click
 * tracking arrays are indexed by pointer id, and onChildDetatched drops captures held by windows
 * removed from the tree.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.App;
import com.syvolor.odin.Game;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;

import java.util.Hashtable;

public class UI extends Window implements UIEventListener
{
    /**
     * Tracks one pointer id. A click fires only when the same window consumed both the ACTION_DOWN
     * event and the following ACTION_UP event. It only sees events some window consumed.
     */
    private static class ClickTracker
    {
        /**
         * Window that consumed the last ACTION_DOWN for this pointer; cleared when a different
         * window consumes the ACTION_UP.
         */
        Window wTarget; 
        
        void onPointerEvent(Window wTarget, PointerEvent event)
        {
            if(event.action == PointerEvent.ACTION_DOWN)
            {
                if(wTarget != this.wTarget)
                    this.wTarget = wTarget;
            }
            else if(event.action == PointerEvent.ACTION_UP)
            {
                if(wTarget == this.wTarget)
                    wTarget.onClick(event);
                else
                    this.wTarget = null;
            }
                
        }
    };
    
    private App                                             m_App;
	private Vector2i	                                    m_vReferenceSize;
	private Window									        m_wModal;
	private Hashtable<String, Font>							m_Fonts;
	private Window[]                                        m_wPointerCaptures;
	private ClickTracker[]                                  m_ClickTrackers;
    
    public UI(App app)
    {
        super("UI", 0);
        m_App = app;
        m_vReferenceSize    = new Vector2i();
        m_wPointerCaptures  = new Window[PointerEvent.POINTER_ID_TOTAL];
        m_ClickTrackers     = new ClickTracker[PointerEvent.POINTER_ID_TOTAL];
        for(int i=0; i<m_ClickTrackers.length; i++)
            m_ClickTrackers[i] = new ClickTracker();
        // The root has no parent, so isActive for the whole tree bottoms out at this flag and the
        // root's visibility.
        m_bActive = true;
        m_Fonts             = new Hashtable<String, Font>();
    }
    
    private Window getEventTarget(UIEvent event)
    {  
    	Window wTarget = null;
    	
        if (event instanceof KeyEvent)
        {
            wTarget = getActive();
        }
        else if (event instanceof PointerEvent)
        {
            PointerEvent pointerEvent = (PointerEvent)event;
            // A captured pointer goes to its capturing window even when outside it; hit testing is
            // used only when there is no capture.
            wTarget = m_wPointerCaptures[pointerEvent.id];
            if(wTarget == null)
                wTarget = onHitTest(pointerEvent.x, pointerEvent.y);
        }
        else if (event instanceof GamePadEvent)
        {
            wTarget = getActive();
        }
        
        //Check if target is inside modal dialog, if not return modal window
        if(m_wModal != null && !m_wModal.isDecendant(wTarget))
            return m_wModal;
        
    	// With a modal set, a null target never gets here: isDecendant(null) is false, so the
    	// modal is returned instead.
    	return wTarget;
    }
    
	private Window getNextEventTarget(Window wTarget)
	{
		Window wParent = null;
		// Bubbling goes one level up per call, and stops once the parent lies outside the modal
		// subtree, e.g. at the UI root itself.
		if(wTarget != null) wParent = wTarget.getParent();
        
		//Return null if modal window exists and parent is not a decendant of it
		if(wParent != null && m_wModal != null && !m_wModal.isDecendant(wParent))
		    return null;
		
		return wParent;
	}
    
    public void capturePointer(int inputID, Window wTarget)
    {
        // Passing null releases the capture; inputID must be below PointerEvent.POINTER_ID_TOTAL.
        m_wPointerCaptures[inputID] = wTarget;
    }
    
	public Font createFont(String fontName)
	{
		// Fonts are cached by name, so each one keeps the reference scale in effect when it was
		// first created.
		Font font = m_Fonts.get(fontName);
		if(font != null) return font;
		
		Font newFont = new Font(m_App.getGame().getFont(fontName), getReferenceScale());
		m_Fonts.put(fontName, newFont);
		return newFont;
	}
	
	public SpriteButton createSpriteButton(String id, String normal, String pushed, String highlighted, int flags)
	{
		Game game = m_App.getGame();
		SpriteButton button = new SpriteButton(id, flags);
		button.initWithSprites(game.getSprite(normal),
		                       pushed != null ? game.getSprite(pushed) : null,
		                       highlighted != null ? game.getSprite(highlighted) : null);
		// Pushed and highlighted sprites are optional; the scale is the smaller of the width and
		// height ratios from getReferenceScale.
		button.scale(getReferenceScale());
		return button;
	}
	
	public SpriteWindow	createSpriteWindow(String id, String sprite, int flags)
	{
		SpriteWindow	window = new SpriteWindow(id, flags);
		window.initFromSprite(m_App.getGame().getSprite(sprite));
		window.scale(getReferenceScale());
		return window;
	}
    
	public App getApp() { return m_App; }
	
    public float getAspect()
    {
        // Width divided by height, e.g. 800x600 gives about 1.333.
        return (float)getSize().x / (float)getSize().y;
    }
    
    public Window getModalWindow()
    {
    	return m_wModal;
    }
    
    public Window getPointerCapture(int inputID)
    {
        return m_wPointerCaptures[inputID];
    }
    
    public Vector2i getReferenceSize()
    {
    	return m_vReferenceSize;
    }
    
    public float getReferenceScale()
    {
        // The smaller ratio is used so content fits both axes: a 1600x900 root with an 800x600
        // reference gives 2.0 and 1.5, so 1.5. setReferenceSize must be called before this is
        // used.
        float fScaleX = (float)getSize().x / (float)m_vReferenceSize.x;
        float fScaleY = (float)getSize().y / (float)m_vReferenceSize.y;
        
        if(fScaleX < fScaleY)
            return fScaleX;
        
        return fScaleY;
    }
    
    public float hDipToPixels(float dip)
    {
        // dip is a percentage of the root width: 10 on an 800 wide root gives 80 pixels.
        return dip * (getSize().x / 100.0f);
    }
    
    public void onChildDetatched(Window wChild)
    {
        //Break reference to child or any of it's decendants
        for(int i=0; i<m_wPointerCaptures.length; i++)
        {
            Window wPointerCapture = m_wPointerCaptures[i];
            // Clears any capture held by the detached window or its descendants, so later pointer
            // events for that id fall back to hit testing.
            if(wPointerCapture != null && wChild.isDecendant(wPointerCapture))
                m_wPointerCaptures[i] = null;
        }
    }
    
    @Override
    public void onRender(SceneJob sceneJob)
    {
        super.onRender(sceneJob);
    }
    
    @Override
    public boolean onUIEvent(UIEvent event)
    {
        Window wTarget = getEventTarget(event);
        if (event instanceof KeyEvent)
        {
        	KeyEvent keyEvent = (KeyEvent)event;
        	while(wTarget != null)
        	{
        		if (wTarget.onKeyEvent(keyEvent))
        		    return true;
        		wTarget = getNextEventTarget(wTarget);
        	}
        }
        else if (event instanceof PointerEvent)
        {
            PointerEvent pointerEvent = (PointerEvent)event;
            ClickTracker tracker = m_ClickTrackers[pointerEvent.id];
            while(wTarget != null)
            {
                if (wTarget.onPointerEvent(pointerEvent))
                {
                    // Only the window that consumed the event is reported, so a click belongs to
                    // whichever ancestor actually handled both the down and the up.
                    tracker.onPointerEvent(wTarget, pointerEvent);
                    return true;
                }
                wTarget = getNextEventTarget(wTarget);
            }
        }
        else if (event instanceof GamePadEvent)
        {
            GamePadEvent gamePadEvent = (GamePadEvent)event;
            while(wTarget != null)
            {
                if (wTarget.onGamePadEvent(gamePadEvent))
                    return true;
                wTarget = getNextEventTarget(wTarget);
            }
        }
        // Reached when no window consumed the event, or when the modal boundary cut the bubbling
        // short.
        return false;
    }

    public void playSoundEffect(int effectId)
    {
        //NOTE: Not functional yet
    }
    
    public void setModalWindow(Window modal)
    {
    	//Close previous modal
    	if(m_wModal != null) m_wModal.detatch();
    	// The previous modal is detached first, which runs removeChild and clears its pointer
    	// captures; passing null just clears the modal, and addChild below also sorts and lays out
    	// the new one.
    	m_wModal = modal;
    	
    	//Insert new modal
    	if(m_wModal != null) { addChild(m_wModal); m_wModal.activate(); }
    }
    
    public void setReferenceSize(int nWidth, int nHeight)
    {
        // Only stores the values; fonts already cached and windows already scaled are not updated.
        m_vReferenceSize.x = nWidth;
        m_vReferenceSize.y = nHeight;
    }

    public float vDipToPixels(float dip)
    {
        // Vertical counterpart of hDipToPixels: 5 on a 600 tall root gives 30 pixels.
        return dip * (getSize().y / 100.0f);
    }
}
