package com.syvolor.odin.ui;

import com.syvolor.odin.math.Vector2i;

/**
 * Places children left to right with fixed spacing between them and sizes itself to fit.
 */
public class HorizontalManager extends Window {

    private int m_HorizontalSpacing;

    public HorizontalManager() {
        super(null, 0);
    }

    public HorizontalManager(String name, int flags) {
        super(name, flags);
    }

    @Override
    protected void onLayout() {

        int childrenHeight = 0;
        int childrenWidth = 0;
        for(int w=0;w < m_Children.length;++w) {

            Vector2i size = m_Children[w].getSize();
            childrenHeight = Math.max(childrenHeight, size.y);
            childrenWidth += size.x;
        }
        // Spacing goes only between children. Three children 40, 60 and 40 wide with spacing 5
        // give 140 + 10 = 150.
        int spacingWidth = Math.max(0, m_Children.length - 1) * m_HorizontalSpacing;

        setSize(childrenWidth + spacingWidth, childrenHeight);

        int startX = 0;
        for(int w=0;w < m_Children.length;++w) {

            Window child = m_Children[w];
            Vector2i size = child.getSize();

            // VCENTER offsets the child by half the height gap, rounded down. BOTTOM offsets it by
            // the whole gap and TOP by zero. The first matching flag wins, and with none the
            // child keeps its own y offset.
            if(child.isFlagEnabled(ALIGN_VCENTER)) {

                int gap = childrenHeight - size.y;

                child.setOffset(startX, gap >> 1);
            }
            else if(child.isFlagEnabled(ALIGN_BOTTOM)) {

                int gap = childrenHeight - size.y;

                child.setOffset(startX, gap);
            }
            else if(child.isFlagEnabled(ALIGN_TOP)) {

                child.setOffset(startX, 0);
            }
            else {

                Vector2i windowOffset = child.getOffset();

                child.setOffset(startX, windowOffset.y);
            }

            startX += size.x + m_HorizontalSpacing;
        }

        super.onLayout();
    }

    /**
     * Lays out again at once, so the new spacing takes effect now.
     */
    public void setHorizontalSpacing(int horizontalSpacing) {

        m_HorizontalSpacing = horizontalSpacing;

        layout();
    }
}
