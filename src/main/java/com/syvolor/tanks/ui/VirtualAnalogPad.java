/*
 * An on-screen thumbstick. Pointer events on the pad record the latest touch position and whether
 * it is pressed. onUpdate() turns that state into turn and move commands for the player and places
 * the stick sprite. The pointer is captured on down, so drags that leave the pad keep arriving
 * until release.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.entities.Player;

public final class VirtualAnalogPad extends SpriteWindow
{
	private boolean m_bPressed;
	private Player m_ThePlayer;
	private Vector2i m_vTouch;
	private SpriteWindow m_wStick;

	public VirtualAnalogPad(TankRecon game, Player player, float scale)
	{
		super("GamePad", 0);
		
		initFromSprite(game.getSprite("ui_gamepad"));
		scale(scale);

		m_ThePlayer = player;
		m_vTouch = new Vector2i();

		m_wStick = new SpriteWindow("ThumbStick", 0);

		m_wStick.initFromSprite(game.getSprite("ui_thumbstick"));
		m_wStick.scale(scale);
		addChild(m_wStick);
	}

	@Override
	public boolean onPointerEvent(PointerEvent event)
	{
		// Children such as the stick get the event first; if they handle it, the pad records
		// nothing.
		if (super.onPointerEvent(event))
		{
			return true;
		}

		UI ui = getRoot();
		switch (event.action)
		{
		case PointerEvent.ACTION_DOWN:
			ui.capturePointer(event.id, this);

			m_bPressed = true;
			m_vTouch.x = event.x;
			m_vTouch.y = event.y;
			break;

		case PointerEvent.ACTION_UP:
			ui.capturePointer(event.id, null);
			m_bPressed = false;
			break;

		case PointerEvent.ACTION_DRAG:
			m_vTouch.x = event.x;
			m_vTouch.y = event.y;
			break;
		}
		return true;
	}

	public void onUpdate(int delta)
	{
		Vector2i pos = getPos();
		int x = pos.x + (m_vSize.x >> 1);
		int y = pos.y + (m_vSize.y >> 1);
		Vector2i thumbSize = m_wStick.getSize();
		
		if (!m_bPressed)
		{
			// While released, the stick is recentred and no command is sent to the player.
			m_wStick.setPos(x - (thumbSize.x >> 1), y - (thumbSize.y >> 1));
			return;
		}
		
		// calculate dx and clamp.
		float dx = m_vTouch.x - x;
		// The horizontal offset is clamped to half the pad width, so the turn value is -1 to 1: on
		// a 200-wide pad, a touch 150 px right of centre clamps to 100 and gives 1.
		float maxX = (float) (m_vSize.x >> 1);
		if (dx < -maxX) { dx = -maxX; }
		else if (dx > maxX) { dx = maxX; }
		
		// calculate dy and clamp.
		float dy = m_vTouch.y - y;
		float maxY = (float) (m_vSize.y >> 1);
		
		// update player controller.
		if (maxX != 0f) { m_ThePlayer.doTurn(dx / maxX); }
		if (dy < -maxY) { dy = -maxY; }
		else if (dy > maxY) { dy = maxY; }
		// The sign is flipped, so a touch with a smaller y than the centre gives a positive move
		// value.
		if (maxY != 0f) { m_ThePlayer.doMove(-dy / maxY); }

		// calculate length of the touch offset and keep the stick inside the pad.
		dx = m_vTouch.x - x;
		dy = m_vTouch.y - y;
		float dl = FastMath.sqrtf((dx * dx) + (dy * dy));
		if (dl > 0f)
		{
			maxX = (m_vSize.x >> 1) - (thumbSize.x >> 1);
			if (dl > maxX)
			{
				maxX /= dl;
				dx = dx * maxX;
				dy = dy * maxX;
			}
		}
		// The offset is measured from the pad's centre less half the stick size, so the stick's
		// centre sits at the limited touch offset.
		m_wStick.setOffset(
				(m_vSize.x >> 1) + (int) dx - (thumbSize.x >> 1),
				(m_vSize.y >> 1) + (int) dy - (thumbSize.y >> 1));
	}
}
