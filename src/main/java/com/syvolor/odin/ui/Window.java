/*
 * Forms a tree of rectangular windows holding position, size, flags, colour and listeners, and
 * implements activation, layout, hit testing and render traversal. Each window stores an offset
 * from its parent and caches its absolute position; onMoved marks that cache stale for the whole
 * subtree. Child order matters: sortChildren moves ALWAYS_ON_TOP children to the end, and hit
 * testing, active lookup and rendering treat later children as topmost. addChild and removeChild
 * rebuild the child array, re-sort it and re-run layout, which lays out children before their
 * parent.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;

public class Window
{
	public static interface OnClickListener
	{
		public void onClick(Window window, InputEvent event);
	};
	
	public static interface OnKeyEventListener
	{
		public boolean onKeyEvent(Window window, KeyEvent event);
	};
    
	public static interface OnPointerEventListener
    {
        public boolean onPointerEvent(Window window, PointerEvent event);
    };
    
    public static interface OnGamePadEventListener
    {
        public boolean onGamePadEvent(Window window, GamePadEvent event);
    };
    
	/**
	 * Flags are bits and may be combined; ALIGN_CENTER is ALIGN_HCENTER plus ALIGN_VCENTER.
	 */
	public final static int ALIGN_HCENTER = 0x01;	//Centers horizontally within parent
	public final static int ALIGN_VCENTER = 0x02;	//Centers vertically within parent
	public final static int ALIGN_CENTER  = 0x03;	//Centered within parent
	public final static int ALIGN_LEFT    = 0x04;	//Aligned left within parent
	public final static int ALIGN_RIGHT   = 0x08;	//Aligned right within parent
	public final static int ALIGN_BOTTOM  = 0x10;	//Aligned bottom within parent
	public final static int ALIGN_TOP     = 0x20;	//Aligned top within parent
	public final static int	ALWAYS_ON_TOP = 0x40;	//Pushes to top of parent stack
	public final static int CLIP_TO_PARENT= 0x80;   //Clip child rendering to parent's window
	
	protected int							m_Flags;
	/**
	 * Sound id handed to the root on click; -1 by default.
	 */
	protected int							m_ClickEffectID;
	protected boolean 						m_bVisible;
	protected boolean 						m_bActive;
	protected Vector2i						m_vOffset;
	protected Vector2i						m_vSize;
	/**
	 * Absolute position cache built by getPos; valid only while m_bDirtyPos is false.
	 */
	protected Vector2i						m_vPos;
	protected boolean						m_bDirtyPos;
	protected Window 						m_Parent;
	/**
	 * Replaced rather than grown in place by addChild and removeChild; later entries are drawn
	 * last and hit first.
	 */
	protected Window[]						m_Children;
	protected OnClickListener				m_OnClickListener;
	protected OnKeyEventListener	        m_OnKeyListener;
	protected OnPointerEventListener        m_OnPointerListener;
	protected OnGamePadEventListener        m_OnGamePadListener;
	protected String						m_ID;
	protected Color							m_Color;
	
	public Window(String id, int flags)
	{
        m_ID                = id;
        m_Flags             = flags;
		m_bVisible          = true;
		m_bActive           = false;
		m_vOffset           = new Vector2i();
		m_vSize             = new Vector2i();
		m_Parent            = null;
		m_Children          = new Window[0];
		m_bDirtyPos         = true;
		m_vPos              = new Vector2i();
		m_Color             = new Color();
		m_ClickEffectID     = -1;
	}
	
	public void activate()
	{
	    // Activation works from the root down: ancestors are activated first, then this window
	    // takes the place of the sibling that was active.
	    if(m_Parent == null)
	    {
	        //Top of tree so activate immediately
	        if (!isActive())
	            onActivate(null);
	    }
	    else 
	    {
	        //Ensure ancestors are activated
	        m_Parent.activate();
	        Window prevActive = m_Parent.getActiveChild();
	        if(prevActive == this) return;
        
	        //Activate this child window
	        this.onActivate(prevActive);
            if(prevActive != null)
            {
                //Deactivate last active window
                prevActive.onDeactivate(this);
            }
	    }
	}
	
    public void showAndActivate(boolean bShow)
    {
        if(bShow)
        {
            show();
            activate();
        }
        else
            hide();
    }
    
	public void addChild(Window child)
	{
		//Detatch child if its already somewhere in the tree
		Window parent = child.getParent();
		// Moving a child from another parent runs the full removeChild path, including detachment
		// notices and the old parent's relayout.
		if(parent != null)
			parent.removeChild(child);
		
		//Create new child list
		child.setParent(this);
		int numChildren = m_Children.length;
		Window[] children = new Window[numChildren+1];
		System.arraycopy(m_Children, 0, children, 0, numChildren);
		children[numChildren] = child;
		
		//Assign new list
		m_Children = children;
		sortChildren();
		// Lays out this window's subtree only; the parent is not laid out again.
		layout();
	}
	
    public void centerTo(int x, Window wParent)
    {
        // Halving uses an arithmetic shift: a parent height of 600 and a window height of 100 give
        // y 250, and a negative difference rounds down, e.g. -5 gives -3.
        setOffset(x, (wParent.getSize().y - getSize().y) >> 1);
    }
    
    public void centerTo(Window wParent)
    {
        setOffset((wParent.getSize().x - getSize().x) >> 1, (wParent.getSize().y - getSize().y) >> 1);
    }
    
    public void centerTo(Window wParent, int height)
    {
        setOffset((wParent.getSize().x - getSize().x) >> 1, height);
    }
    
	public final void clearFlags(int flags)
	{
		// Clears just the given bits; alignment changes apply on the next layout.
		m_Flags = m_Flags & (~flags);
	}
	
	public void deactivate()
	{
		// onDeactivate also clears the active flag of every descendant.
		if (isActive())
		    onDeactivate(null);
	}
	
	public void detatch()
	{
		if(m_Parent != null)
		    m_Parent.removeChild(this);
	}
	
    public void dispose()
    {
        
    }
    
	public final void enableFlags(int flags)
	{
		m_Flags = m_Flags | flags;
	}
	
	public Window findDecendant(String id)
	{
		// Depth-first search in child order that returns the first match; this window's own id is
		// not checked.
		for(int i=0, numChildren=m_Children.length; i<numChildren; i++)
		{
			Window child = m_Children[i];
			String childID = child.getID();
			if(childID != null && childID.compareTo(id) == 0)
				return child;
			Window found = child.findDecendant(id);
			if(found != null)
				return found;
		}
		return null;
	}
	
	public Window getActive()
	{
	    //Return null if not active
	    if(!isActive())
	        return null;
	    
	    //Find most appropriate active child
	    for(int i=m_Children.length-1; i>=0; i--)
	    {
	        Window active = m_Children[i].getActive();
	        if(active != null)
	            return active;
	    }
	    
	    //None of the children are active, return this window
	    return this;
	}
	
    public Window getActiveChild()
    {
        // Scans from the last child, so when several children are active the topmost one wins.
        for(int i=m_Children.length-1; i>=0; i--)
        {
            Window window = m_Children[i];
            if(window.isActive())
            	return window;
        }
        return null;
    }
	
    public Window getChild(int index)
    {
        return m_Children[index];
    }
    
	public int getClickSound()                  { return m_ClickEffectID; }
	public Color getColor()						{ return m_Color; }
	public String getID()						{ return m_ID; }
	public int getNumChildren()					{ return m_Children.length; }
	public Vector2i getOffset()					{ return m_vOffset; }
	public Window getParent()					{ return m_Parent; }
	
	public Vector2i getPos()
	{
		// Absolute position is the offset plus the parent's absolute position, computed
		// recursively: offset (10,20) under a parent at (100,50) gives (110,70).
		if (m_bDirtyPos)
		{
		    //Build offset position
		    m_vPos.x = m_vOffset.x;
		    m_vPos.y = m_vOffset.y;

		    //Get total offset position
		    if (m_Parent != null)
		    {
    			Vector2i vParentPos = m_Parent.getPos();
    			m_vPos.x += vParentPos.x;
    			m_vPos.y += vParentPos.y;
		    }
		    // Stays cached until onMoved marks it dirty; the returned vector is shared and is
		    // overwritten on the next recompute.
		    m_bDirtyPos = false;
		}
		return m_vPos;
	}
    
    public UI	getRoot()
    {
        // Walks up until a UI instance is found; a tree not attached to a UI gives null.
        if(this instanceof UI)
            return (UI)this;
        
        if(m_Parent != null)
            return m_Parent.getRoot();
        
        return null;
    }
    
	public int getWidth()						{ return m_vSize.x; }
	public int	getHeight()						{ return m_vSize.y; }
	public Vector2i getSize()					{ return m_vSize; }
	
	public void hide()
	{
		setVisible(false);
	}
	
    public boolean isActive()
    {
        // A window is active only when it and every ancestor are both visible and flagged active.
        if (!m_bVisible || !m_bActive)
            return false;
        return m_Parent != null ? m_Parent.isActive() : true;
    }

    public boolean isDecendant(Window wTest)
    {
        // Counts the window itself, so isDecendant(this) is true; the search covers the whole
        // subtree.
        if(this == wTest)
            return true;
        for(int i=0, iend=m_Children.length; i<iend; i++)
        {
            if(m_Children[i].isDecendant(wTest))
                return true;
        }
        return false;
    }
    
	public final boolean isFlagEnabled(int flag)
	{
		return (flag & m_Flags) != 0;
	}
	
	public boolean isInside(int x, int y)
	{
		Vector2i vPos = getPos();
		// Edges are inclusive: a window at x 0 with width 100 accepts x from 0 through 100.
		return (x >= vPos.x &&
				y >= vPos.y &&
				x <= vPos.x+m_vSize.x &&
				y <= vPos.y+m_vSize.y);
	}
	
	public boolean isVisible()					{ return m_bVisible; }
	protected void onLayout()
	{
	    // Flags are applied in this order and later ones win, so ALIGN_LEFT overrides
	    // ALIGN_HCENTER when both are set. For example, a parent width of 800 and a window width
	    // of 200 with ALIGN_HCENTER give x 300. A window without a parent keeps its offset.
	    if(m_Parent != null)
	    {
    		if (isFlagEnabled(ALIGN_HCENTER))
    			setOffset((m_Parent.getSize().x - getSize().x) >> 1, getOffset().y);
    		if (isFlagEnabled(ALIGN_VCENTER))
    			setOffset(getOffset().x, (m_Parent.getSize().y - getSize().y) >> 1);
    		if (isFlagEnabled(ALIGN_LEFT))
    			setOffset(0, getOffset().y);
    		if (isFlagEnabled(ALIGN_RIGHT))
    			setOffset(m_Parent.getSize().x - getSize().x, getOffset().y);
    		if (isFlagEnabled(ALIGN_TOP))
    			setOffset(getOffset().x, 0);
    		if (isFlagEnabled(ALIGN_BOTTOM))
    			setOffset(getOffset().x, m_Parent.getSize().y - getSize().y);
	    }
	}
	
	//Rearranges the window position and sizes within the tree so they fill the root window correctly
    public void layout()
	{
		//Lay out all children before this window
		for(int i=0, end=m_Children.length; i<end; i++)
			m_Children[i].layout();
		
		//Adjust this windows position
		onLayout();
	}
    
	public void onActivate(Window wPrevious)
	{
		// wPrevious is the sibling losing activation, or null at the root.
		m_bActive = true;
	}
    
    public void onClick(InputEvent event)
    {
    	// The click sound is requested through the root even when none was set, and then the click
    	// listener runs.
    	UI root = getRoot();
    	if(root != null)
    		root.playSoundEffect(m_ClickEffectID);
    	if(m_OnClickListener != null)
    		m_OnClickListener.onClick(this, event);
    }
    
	public void onDeactivate(Window wNext)
	{
	    //Propagate down tree
        for(int i=0, iend=m_Children.length; i<iend; i++)
            m_Children[i].onDeactivate(wNext);
        
		// Children are cleared before this window, and each receives the same wNext.
		m_bActive = false;
	}
    
    /**
     * removeChild calls this on the removed subtree before clearing the parent link; the base
     * version only passes the notice down.
     */
    public void onDetatched()
    {
        //Notify children of detatchment
        for(int i=0, iend=m_Children.length; i<iend; i++)
            m_Children[i].onDetatched();
    }
	
	public Window onHitTest(int tx, int ty)
	{
		// A hidden window hides its whole subtree from hit testing, while a visible child lying
		// outside this window's bounds can still be hit.
		if (!m_bVisible) return null;
		
		//Test children from top-most down, then this window
		for (int i=m_Children.length-1; i>=0; i--)
		{
			Window hit = m_Children[i].onHitTest(tx, ty);
			if (hit != null)
				return hit;
		}
	    if (isInside(tx, ty))
	        return this;
	    return null;
	}
	
	public boolean onKeyEvent(KeyEvent event)
	{
		// The key listener's result decides whether the event stops bubbling; without a listener
		// the event goes on to the parent.
		if(m_OnKeyListener != null)
			return m_OnKeyListener.onKeyEvent(this, event);
		return false;
	}
    
    public boolean onGamePadEvent(GamePadEvent event)
    {
        if(m_OnGamePadListener != null)
            return m_OnGamePadListener.onGamePadEvent(this, event);
        return false;
    }
	
    /**
     * With only a click listener, ACTION_DOWN and ACTION_UP are consumed so the UI ClickTracker
     * sees them, while ACTION_DRAG and ACTION_MOVE bubble to the parent.
     */
    public boolean onPointerEvent(PointerEvent event)
    {
        // A pointer listener takes precedence over the click handling below.
        if(m_OnPointerListener != null)
            return m_OnPointerListener.onPointerEvent(this, event);
        if(m_OnClickListener != null)
        {
			switch(event.action)
			{
			case PointerEvent.ACTION_DOWN:
			case PointerEvent.ACTION_UP:
			    return true;
			case PointerEvent.ACTION_DRAG:
			case PointerEvent.ACTION_MOVE:
				return false;
			}
        }
        return false;
    }
	
	public void onMoved()
	{
		// Marks this window and every descendant stale, because all their absolute positions
		// depend on this offset.
		m_bDirtyPos = true;
		for(int i=0, end=m_Children.length; i<end; i++)
		    m_Children[i].onMoved();
	}

	public void onRender(SceneJob sceneJob)
	{
		// The base class draws nothing itself; children are visited in array order, so later ones
		// render over earlier ones.
		if(!m_bVisible) return;
		
		//Pre-order traversal of hierarchy for rendering
		for(int i=0, end=m_Children.length; i<end; i++)
		    m_Children[i].onRender(sceneJob);
	}
	
	public void removeChild(Window child)
	{
		int numChildren = m_Children.length;
		// Assumes child is present, since the new array is one shorter than the old.
		Window[] children = new Window[numChildren-1];
		int index = 0;
		for(int i=0; i<numChildren; i++)
		{
			if(m_Children[i] != child)
				children[index++] = m_Children[i];
		}
		m_Children = children;
		sortChildren();
		
		//Notify child it has been detatched
		child.onDetatched();
		child.setParent(null);
		UI root = getRoot();
		if(root != null)
		    root.onChildDetatched(child);
		
		layout();
	}
	
	public void scale(float scale)
	{
		// Sizes are truncated, so 101 times 0.5 gives 50. Children and offsets are not scaled.
		setSize((int)((float)getSize().x*scale), (int)((float)getSize().y*scale));
	}
	
    public float scaleUniformTo(Window wTarget)
    {
        // The fit scale is the smaller ratio: a 200x100 window and an 800x600 target give 4 and 6,
        // so 4 and a size of 800x400.
        float scaleX = (float)wTarget.getSize().x / (float)getSize().x;
        float scaleY = (float)wTarget.getSize().y / (float)getSize().y;
        
        float scale = scaleY;
        if(scaleX < scaleY) scale = scaleX;
        
        scale(scale);
        return scale;
    }
    
    public float scaleUniformToCover(Window wTarget)
    {
        // The cover scale is the larger ratio: with the same sizes it picks 6, giving 1200x600,
        // wider than the target.
        float scaleX = (float)wTarget.getSize().x / (float)getSize().x;
        float scaleY = (float)wTarget.getSize().y / (float)getSize().y;
        
        float scale = scaleY;
        if(scaleX > scaleY) scale = scaleX;
        
        scale(scale);
        return scale;
    }
	
	public float scaleUniformToHeight(int height)
	{
	    // Width follows the same factor, so the aspect ratio is kept.
	    float fScale = (float)height / (float)getSize().y;
	    scale(fScale);
	    return fScale;
	}
	
	public void setClickSound(int soundID)
	{
		m_ClickEffectID = soundID;
	}
	
	public void setColorAlpha(int a)
	{
		// Keeps r, g and b and replaces only alpha.
		setColor(m_Color.r, m_Color.g, m_Color.b, a);
	}
	
	public void setColor(Color other)
	{
		setColor(other.r, other.g, other.b, other.a);
	}
	
	public void setColor(int r, int g, int b, int a)
	{
		m_Color.r = r;
		m_Color.g = g;
		m_Color.b = b;
		m_Color.a = a;
	}
	
	public void setOffset(int x, int y)
	{
		m_vOffset.x = x;
		m_vOffset.y = y;
		// Every offset change marks the cached positions of the whole subtree stale.
		onMoved();
	}
	
	public void setOnClickListener(OnClickListener listener) { m_OnClickListener = listener; }
	public void setOnKeyListener(OnKeyEventListener listener) { m_OnKeyListener = listener; }
    public void setOnPointerListener(OnPointerEventListener listener) { m_OnPointerListener = listener; }
	public void setOnGamePadListener(OnGamePadEventListener listener) { m_OnGamePadListener = listener; }
	
	public void setParent(Window parent)
	{
		m_Parent = parent;
		// Reparenting changes the absolute position, so the cache is invalidated here too.
		onMoved();
	}
	
    public void setPos(int nX, int nY)
    {
        if(m_Parent != null)
        {
            Vector2i vParentPos = m_Parent.getPos();
            // Converts an absolute position into an offset from the parent's current absolute
            // position.
            setOffset(nX - vParentPos.x, nY - vParentPos.y);
        }
        else
            setOffset(nX, nY);
        m_bDirtyPos = true;
    }
    
	public void setSize(int x, int y)
	{
		m_vSize.x = x;
		// Only stores the size; alignment that depends on it changes on the next layout.
		m_vSize.y = y;
	}
	
	public void setSize(Vector2i size)
	{
		setSize(size.x, size.y);
	}
	
	public void setVisible(boolean visible)
	{
		m_bVisible = visible;
	}
	
	public void show()
	{
		setVisible(true);
	}
	
	public void sizeToChildren()
	{
		int width = 0;
		int height = 0;
		
		int numChildren = m_Children.length;
		if(numChildren > 0)
		{
			// The size is the bounding box of the child rectangles in parent space, not counting
			// the origin: children at (10,0) sized 50x20 and at (0,30) sized 20x10 give 60x40.
			// With no children the size is 0x0.
			int x0=Integer.MAX_VALUE, y0=Integer.MAX_VALUE, x1=-Integer.MAX_VALUE, y1=-Integer.MAX_VALUE;
			for(int i=0; i<numChildren; i++)
			{
				Window child = m_Children[i];
				Vector2i offset = child.getOffset();
				Vector2i size = child.getSize();
				x0 = Math.min(x0, offset.x);
				y0 = Math.min(y0, offset.y);
				x1 = Math.max(x1, offset.x + size.x);
				y1 = Math.max(y1, offset.y + size.y);
			}
			width = x1 - x0; height = y1 - y0;
		}
		setSize(width, height);
	}
	
	private void sortChildren()
	{
		int n = m_Children.length;
		if(n <= 1) return;
        int i, i1;
        boolean sorted;
        Window temp;
        do
        {
            sorted = false;
            // Each bubble pass swaps an ALWAYS_ON_TOP child with a following plain child, so those
            // children end up last while each group keeps its relative order; each pass shrinks n
            // by one.
            for(i=0, i1=1, --n; i<n; ++i, ++i1)
                if(m_Children[i].isFlagEnabled(ALWAYS_ON_TOP) && !m_Children[i1].isFlagEnabled(ALWAYS_ON_TOP))
                {
                    temp=m_Children[i];
                    m_Children[i] = m_Children[i1];
                    m_Children[i1] = temp;
                    sorted = true;
                }
        }
        while(sorted == true);
    }
    
    @Override
    public String toString()
    {
        // Prints the short class name and id, e.g. [Window:class=UI, id=UI] for the root.
        StringBuffer buffer = new StringBuffer("[Window:");
        toString(buffer);
        return buffer.append(']').toString();
    }
    
    protected void toString(StringBuffer buffer)
    {
        String className = getClass().getName();
        buffer.append("class=");
        buffer.append(className.substring(className.lastIndexOf('.') + 1));
        buffer.append(", id=");
        buffer.append(m_ID);
    }
}
