/*
 * Base for modes that show one of several pages with previous and next arrow buttons.
 * makePageButtons creates the arrows and zeroes the page count and index; subclasses then register
 * pages by raising m_NumPages and call changePage. changePage clamps the index, shows only the
 * arrows that lead somewhere and reports the switch through onChangePage. Arrow clicks, d-pad left
 * and right, and the B button all route into these same paths.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.TanksUI;

public class PagedMode extends BaseMode {
    private static final float PAGED_BOTTOM_MARGIN = 1.5f;

    protected SpriteButton m_wPrevPageButton;
    protected SpriteButton m_wNextPageButton;

    protected int m_IdxPage;
    protected int m_NumPages;

    /**
     * Hook with an empty default; it receives the old index and the clamped new one.
     */
    protected void onChangePage(int oldPage, int newPage) {}

    /**
     * Does nothing when no pages are registered. Requests out of range are clamped: 5 with 3 pages
     * gives index 2, which shows previous and hides next. With one page, index 0 hides previous
     * and leaves next untouched.
     */
    protected void changePage(int newPage) {
        if (m_NumPages > 0) {
            int oldPage = m_IdxPage;

            m_IdxPage = newPage;

            if (m_IdxPage < 0)
                m_IdxPage = 0;
            else if (m_IdxPage >= m_NumPages)
                m_IdxPage = m_NumPages - 1;

            if (m_IdxPage == 0) {
                m_wPrevPageButton.hide();
                if (m_NumPages > 1)
                    m_wNextPageButton.show();
            } else if (m_IdxPage == m_NumPages-1) {
                m_wPrevPageButton.show();
                m_wNextPageButton.hide();
            } else {
                m_wPrevPageButton.show();
                m_wNextPageButton.show();
            }

            onChangePage(oldPage, m_IdxPage);
        }
    }

    public PagedMode(TankRecon game, String id) {
        super(game, id);
    }

    protected void showPageButtons(boolean visible) {
        m_wNextPageButton.setVisible(visible);
        m_wPrevPageButton.setVisible(visible);
    }

    /**
     * Puts previous at bottom-left and next at bottom-right, each one dip from its side and the
     * bottom margin above the container's bottom, kept on top of page content. Must run before
     * pages are registered because it zeroes m_NumPages and m_IdxPage.
     */
    protected void makePageButtons(Window container) {
        TanksUI ui = (TanksUI)m_Game.getUI();

        int pixelsHorizontal = (int)ui.hDipToPixels(1.0f);
        int pixelsVertical = (int)ui.vDipToPixels(PAGED_BOTTOM_MARGIN);

        m_wPrevPageButton = ui.createSpriteButton("prev", "help_screen_prev_arrow", null, null, Window.ALWAYS_ON_TOP);
        m_wPrevPageButton.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
        m_wPrevPageButton.setOffset(pixelsHorizontal, container.getSize().y - m_wPrevPageButton.getSize().y - pixelsVertical);
        m_wPrevPageButton.setOnClickListener(this);
        container.addChild(m_wPrevPageButton);

        m_wNextPageButton = ui.createSpriteButton("next", "help_screen_next_arrow", null, null, Window.ALWAYS_ON_TOP);
        m_wNextPageButton.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
        m_wNextPageButton.setOffset(container.getSize().x - m_wNextPageButton.getSize().x - pixelsHorizontal, container.getSize().y - m_wNextPageButton.getSize().y - pixelsVertical);
        m_wNextPageButton.setOnClickListener(this);
        container.addChild(m_wNextPageButton);

        m_NumPages = 0;
        m_IdxPage = 0;
    }

    @Override
    public void onClick(Window window, InputEvent ev) {
        if (window == m_wPrevPageButton)
            changePage(m_IdxPage - 1);
        else if (window == m_wNextPageButton)
            changePage(m_IdxPage + 1);
        else
            super.onClick(window, ev);
    }

    /**
     * D-pad left and right act only when the matching arrow is visible, so presses at the first or
     * last page fall through to the superclass; B clicks the escape button only when one exists.
     */
    @Override
    protected boolean onUIEvent(UIEvent ev) {
        if (ev instanceof GamePadEvent) {
            GamePadEvent gpe = (GamePadEvent)ev;
            // Buttons 10/11 page back/forward, 3 triggers the escape button
            if (gpe.action == GamePadEvent.ACTION_PRESSED)
                switch (gpe.button) {
                    case GamePadEvent.BUTTON_DPAD_LEFT:
                        if (m_wPrevPageButton.isVisible()) {
                            m_wPrevPageButton.onClick(gpe);
                            return true;
                        }
                        break;

                    case GamePadEvent.BUTTON_DPAD_RIGHT:
                        if (m_wNextPageButton.isVisible()) {
                            m_wNextPageButton.onClick(gpe);
                            return true;
                        }
                        break;

                    case GamePadEvent.BUTTON_B:
                        if (m_wEscapeButton != null) {
                            m_wEscapeButton.onClick(gpe);
                            return true;
                        }
                        break;
                }
        }

        return super.onUIEvent(ev);
    }
}
