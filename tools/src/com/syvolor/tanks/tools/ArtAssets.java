/*
 * Builds the game's visual asset files in a directory. For each atlas it finds the smallest page
 * size its sprites fit on, draws every sprite there as a flat shape with an optional centred word,
 * and writes the PNG plus a binary .atlas record. It then writes global.textures, and a
 * global.fonts manifest naming one .font file per FONTS entry, each with its own glyph PNG. pack
 * stores positions in the shared Spr objects, and drawSprite and writeAtlas read them afterwards,
 * so packing must succeed on the chosen page before drawing. Every font face is read from FONT_DIR
 * while generating, and a face that cannot be read stops the run with IllegalStateException.
 */
package com.syvolor.tanks.tools;

import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.MemoryStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The visual data: the ten sprite atlases, global.textures, global.fonts and the ten fonts,
 * each with its PNG. Every sprite is one solid shape (rectangle, rounded box or circle) in a
 * colour that tells it apart; buttons carry their word.
 *
 * Image rows run top-down and row 0 is t = 0, so a sprite's top edge is t1 and its bottom edge t0
 * (SpriteWindow puts t1 at the top of the screen); a glyph's top edge is v1 and its bottom v0.
 */
final class ArtAssets {

	/**
	 * An absolute path read by loadFont on each call, for both sprite words and font files, so
	 * generating needs these TrueType files present on the machine.
	 */
	private static final File FONT_DIR = new File("/usr/share/fonts/truetype/dejavu");

	// Sprite shapes
	private static final int RECT = 0;
	/**
	 * drawSprite switches on these codes. TEXT matches no case there, so nothing is filled and
	 * only the word is drawn, in the fill colour itself rather than a contrasting one.
	 */
	private static final int ROUND = 1;
	private static final int CIRCLE = 2;
	private static final int TEXT = 3;		// word only, on a clear background
	private static final int INNER = 4;		// square inset from the sprite edge
	private static final int BAR = 5;		// thin vertical bar in the middle

	// Colours
	private static final Color MENU = new Color(40, 90, 170);
	private static final Color GO = new Color(40, 140, 60);
	private static final Color STOP = new Color(170, 40, 40);
	private static final Color ARROW = new Color(230, 140, 30);
	private static final Color LABEL = new Color(30, 120, 130);
	private static final Color TAB = new Color(90, 120, 60);
	private static final Color BAR_DARK = new Color(30, 30, 30);
	private static final Color DIALOG = new Color(50, 60, 80);
	private static final Color FOCUS = new Color(255, 220, 0);
	/**
	 * drawSprite compares a fill to this colour with equals, so a sprite filled opaque (80, 80,
	 * 80) gets a mid-grey word instead of the white its low luma would give.
	 */
	private static final Color OFF = new Color(80, 80, 80);

	/**
	 * One sprite. w and h are what the .atlas record gives as its size; tw and th are the texels
	 * it takes on the page; x and y stay unset until pack places it.
	 */
	private static final class Spr {
		final String id;
		final int w, h;			// size in UI reference pixels
		final int tw, th;		// size in the texture
		final int shape;
		final Color fill;
		final String word;
		int x, y;

		Spr(String id, int w, int h, float texScale, int shape, Color fill, String word) {
			this.id = id;
			this.w = w;
			this.h = h;
			// Rounded scaled size, never below 4 texels. For example, 480x360 at 0.125 gives
			// 60x45, and 480x32 at 0.25 gives 120x8.
			this.tw = Math.max(4, Math.round(w * texScale));
			this.th = Math.max(4, Math.round(h * texScale));
			this.shape = shape;
			this.fill = fill;
			this.word = word;
		}
	}

	/**
	 * The name is at once the texture name, the PNG and .atlas file stem, and the texture each
	 * sprite record refers to.
	 */
	private static final class Atlas {
		final String name;
		final List<Spr> sprites = new ArrayList<Spr>();

		Atlas(String name) {
			this.name = name;
		}

		/**
		 * Stores the sprite at its full reference size (scale 1), with an optional word.
		 */
		Atlas add(String id, int w, int h, int shape, Color fill, String word) {
			sprites.add(new Spr(id, w, h, 1.0f, shape, fill, word));
			return this;
		}

		/**
		 * Stores a large plain sprite at a fraction of its size and with no word. Its record still
		 * carries the unscaled w and h, so 480x360 at 0.25 takes only 120x90 texels.
		 */
		Atlas addScaled(String id, int w, int h, float texScale, int shape, Color fill) {
			sprites.add(new Spr(id, w, h, texScale, shape, fill, null));
			return this;
		}
	}

	/**
	 * List order is the order the atlases are written. Each atlas must fit on a single page of at
	 * most 1024x1024, or writeAtlas throws.
	 */
	private static List<Atlas> atlases() {
		List<Atlas> list = new ArrayList<Atlas>();

		list.add(new Atlas("splash")
			.addScaled("splash", 480, 360, 0.25f, RECT, new Color(20, 30, 60)));

		// The texture of this atlas is the one named "loading" that LoadingMode unloads.
		list.add(new Atlas("loading")
			.addScaled("loading_screen", 480, 360, 0.25f, RECT, new Color(30, 45, 30)));

		list.add(new Atlas("ui1")
			.add("main_menu_title", 320, 64, ROUND, new Color(90, 110, 60), "TITLE")
			.add("main_menu_title_lite", 320, 64, ROUND, new Color(110, 90, 60), "TITLE LITE")
			.add("loading_screen_loading_frame", 240, 28, RECT, new Color(15, 15, 15), null)
			.add("loading_screen_loading_bar", 232, 20, RECT, new Color(60, 160, 60), null)
			.add("loading_screen_loading_text", 120, 20, TEXT, Color.WHITE, "LOADING")
			.add("laying_charges", 160, 20, TEXT, Color.WHITE, "LAYING CHARGES")
			.addScaled("screen_background", 480, 360, 0.125f, RECT, new Color(70, 80, 90))
			.add("back_arrow", 64, 40, ROUND, ARROW, "BACK")
			.add("focus_tl", 12, 12, RECT, FOCUS, null)
			.add("focus_tr", 12, 12, RECT, FOCUS, null)
			.add("focus_bl", 12, 12, RECT, FOCUS, null)
			.add("focus_br", 12, 12, RECT, FOCUS, null));

		list.add(new Atlas("ui2")
			.add("main_menu_play", 160, 44, ROUND, MENU, "PLAY")
			.add("main_menu_options", 160, 44, ROUND, MENU, "OPTIONS")
			.add("main_menu_highscore", 160, 44, ROUND, MENU, "HIGH SCORE")
			.add("main_menu_help", 160, 44, ROUND, MENU, "HELP")
			.add("main_menu_about", 160, 44, ROUND, MENU, "ABOUT")
			.add("menu_purchase", 160, 44, ROUND, new Color(200, 160, 40), "PURCHASE")
			.add("main_menu_prev_arrow", 40, 44, ROUND, ARROW, "<")
			.add("main_menu_next_arrow", 40, 44, ROUND, ARROW, ">")
			.add("quit_menu_title", 200, 40, ROUND, new Color(110, 30, 30), "QUIT?")
			.add("quit_menu_yes", 100, 40, ROUND, GO, "YES")
			.add("quit_menu_no", 100, 40, ROUND, STOP, "NO")
			.add("play_menu_new_game", 200, 48, ROUND, MENU, "NEW GAME")
			.add("play_menu_load_game", 200, 48, ROUND, MENU, "LOAD GAME")
			.add("play_menu_difficulty_normal", 200, 48, ROUND, GO, "NORMAL")
			.add("play_menu_difficulty_hard", 200, 48, ROUND, ARROW, "HARD")
			.add("play_menu_difficulty_mental", 200, 48, ROUND, STOP, "MENTAL")
			.add("help_screen_prev_arrow", 40, 40, ROUND, ARROW, "<")
			.add("help_screen_next_arrow", 40, 40, ROUND, ARROW, ">")
			.add("menu_full_version", 200, 48, ROUND, new Color(110, 50, 150), "FULL VERSION"));

		list.add(new Atlas("ui3")
			.addScaled("pause_menu_bg", 480, 360, 0.125f, RECT, new Color(40, 50, 40))
			.addScaled("pause_menu_top_bar", 480, 32, 0.25f, RECT, BAR_DARK)
			.addScaled("pause_menu_bottom_bar", 480, 40, 0.25f, RECT, BAR_DARK)
			.add("pause_menu_top_bar_tab", 120, 32, RECT, TAB, null)
			.add("pause_menu_map", 100, 28, ROUND, LABEL, "MAP")
			.add("pause_menu_objectives", 140, 28, ROUND, LABEL, "OBJECTIVES")
			.add("pause_menu_arrow", 16, 16, CIRCLE, new Color(230, 30, 30), null)
			.add("pause_menu_save", 100, 32, ROUND, GO, "SAVE")
			.add("pause_menu_quit", 100, 32, ROUND, STOP, "QUIT")
			.add("plain_dlg_tl", 16, 16, RECT, DIALOG, null)
			.add("plain_dlg_t", 16, 16, RECT, DIALOG, null)
			.add("plain_dlg_tr", 16, 16, RECT, DIALOG, null)
			.add("plain_dlg_l", 16, 16, RECT, DIALOG, null)
			.add("plain_dlg_c", 16, 16, RECT, DIALOG, null)
			.add("plain_dlg_r", 16, 16, RECT, DIALOG, null)
			.add("plain_dlg_bl", 16, 16, RECT, DIALOG, null)
			.add("plain_dlg_b", 16, 16, RECT, DIALOG, null)
			.add("plain_dlg_br", 16, 16, RECT, DIALOG, null)
			.add("confirm_yes", 70, 36, ROUND, GO, "YES")
			.add("confirm_no", 70, 36, ROUND, STOP, "NO")
			.add("save_screen_delete", 96, 32, ROUND, STOP, "DELETE")
			.add("save_screen_delete_moga", 96, 32, ROUND, STOP, "DELETE (X)")
			.add("loading_level_screen_tab", 160, 32, RECT, TAB, null)
			.add("loading_level_objectives", 140, 28, ROUND, LABEL, "OBJECTIVES")
			.add("loading_level_skip", 80, 32, ROUND, ARROW, "SKIP")
			.add("loading_level_skipx", 96, 32, ROUND, ARROW, "SKIP (X)")
			.add("objective_frame", 64, 64, RECT, new Color(20, 30, 20), null)
			.add("high_score_submitscore", 140, 36, ROUND, GO, "SUBMIT")
			.add("high_score_viewscore", 140, 36, ROUND, MENU, "VIEW SCORES")
			.add("lisbox_button_up", 64, 40, ROUND, ARROW, "UP")
			.add("lisbox_button_down", 64, 40, ROUND, ARROW, "DOWN"));

		list.add(new Atlas("ui4")
			.add("victory", 288, 108, ROUND, new Color(220, 180, 40), "VICTORY")
			.add("moga_controller", 200, 120, ROUND, new Color(100, 100, 110), "GAMEPAD")
			.add("buynow_button", 140, 40, ROUND, GO, "BUY NOW")
			.add("copy_button", 100, 36, ROUND, MENU, "COPY")
			.add("enter_button", 100, 36, ROUND, MENU, "ENTER"));

		list.add(new Atlas("options")
			.add("checkbox_back", 24, 24, RECT, new Color(110, 110, 110), null)
			.add("checkbox_check", 24, 24, INNER, new Color(60, 210, 60), null)
			.add("slider_tab", 16, 32, ROUND, new Color(240, 200, 40), null)
			.add("select_button", 100, 32, ROUND, MENU, "SELECT"));

		list.add(new Atlas("hud")
			.add("ui_life_bar", 128, 12, RECT, new Color(80, 20, 20), null)
			.add("ui_life_bar_ticker_v2", 128, 12, RECT, new Color(230, 40, 40), null)
			.add("ui_shield_bar", 128, 12, RECT, new Color(20, 30, 90), null)
			.add("ui_shield_bar_ticker_v2", 128, 12, RECT, new Color(60, 140, 255), null)
			.add("pause_game", 64, 32, ROUND, new Color(120, 120, 120), "PAUSE")
			.add("ui_firebutton", 72, 72, CIRCLE, new Color(200, 40, 40), "FIRE")
			.add("ui_missle_v1_on_button", 60, 60, CIRCLE, new Color(240, 140, 20), "MISSILE")
			.add("ui_missle_v1_off_button", 60, 60, CIRCLE, OFF, "MISSILE")
			.add("ui_quickshot", 12, 24, RECT, new Color(220, 180, 60), null)
			.add("ui_crosshairs", 48, 48, CIRCLE, new Color(80, 255, 80, 110), null)
			.add("ui_crosshairs_quickshot", 48, 48, CIRCLE, new Color(255, 230, 60, 110), null)
			.add("ui_nav_bar_bg", 192, 20, RECT, new Color(20, 20, 20, 180), null)
			.add("ui_nav_bar_directions", 384, 16, TEXT, Color.WHITE,
				"N             E             S             W")
			.add("ui_nav_bar_frame", 192, 20, BAR, new Color(255, 220, 0), null)
			.add("ui_gamepad", 112, 112, CIRCLE, new Color(128, 128, 128, 120), null)
			.add("ui_thumbstick", 48, 48, CIRCLE, new Color(220, 220, 220, 200), null));

		// MissionManager unloads the texture of the mission previews at every level load, and the
		// buy screen that of the promotion image, so they share a texture of their own.
		list.add(new Atlas("preview")
			.add("survival_preview", 128, 96, ROUND, new Color(60, 120, 60), "SURVIVAL")
			.add("ambush_preview", 128, 96, ROUND, new Color(150, 90, 40), "AMBUSH")
			.add("hold_fort_preview", 128, 96, ROUND, new Color(60, 90, 150), "HOLD FORT")
			.add("operation_beta_preview", 128, 96, ROUND, new Color(130, 60, 130), "BETA")
			.add("resistance_preview", 128, 96, ROUND, new Color(150, 50, 50), "RESISTANCE")
			.add("tankrecon2", 240, 120, ROUND, new Color(40, 70, 110), "PROMO"));

		// The sprites the particle emitters of entities.def name (WorldAssets).
		list.add(new Atlas("particles")
			.add("particle_smoke", 32, 32, CIRCLE, new Color(120, 120, 120, 160), null)
			.add("particle_fire", 32, 32, CIRCLE, new Color(255, 140, 30, 220), null)
			.add("particle_flash", 32, 32, CIRCLE, new Color(255, 240, 180, 230), null));

		return list;
	}

	// name, DejaVu face, pixel size
	private static final String[][] FONTS = {
		{ "ethnocentric48", "DejaVuSans-Bold.ttf", "48" },
		{ "ethnocentric24", "DejaVuSans-Bold.ttf", "24" },
		{ "ethnocentric20", "DejaVuSans-Bold.ttf", "20" },
		{ "ethnocentric18", "DejaVuSans-Bold.ttf", "18" },
		{ "ethnocentric14", "DejaVuSans-Bold.ttf", "14" },
		{ "arialbd20", "DejaVuSans-Bold.ttf", "20" },
		{ "arialbd18", "DejaVuSans-Bold.ttf", "18" },
		{ "arialbd16", "DejaVuSans-Bold.ttf", "16" },
		{ "ariali14", "DejaVuSans-Oblique.ttf", "14" },
		{ "q005000m24", "DejaVuSansMono-Bold.ttf", "24" },
	};

	/**
	 * Writes all atlases first, then global.textures, then the fonts. Files already written stay
	 * on disk if a later step throws.
	 */
	static void write(File dir) throws IOException {
		for (Atlas atlas : atlases()) {
			writeAtlas(dir, atlas);
		}

		writeGlobalTextures(dir);

		// The manifest is an S32 count followed by each .font file name in FONTS order. It is
		// saved only after every font file has been written.
		MemoryStream manifest = new MemoryStream(256);
		BinaryWriter writer = new BinaryWriter(manifest);
		writer.writeS32(FONTS.length);
		for (String[] font : FONTS) {
			String fileName = font[0] + ".font";
			writeFont(dir, fileName, font[0], font[1], Integer.parseInt(font[2]));
			writer.writeString(fileName);
		}
		save(new File(dir, "global.fonts"), manifest);
	}

	/**
	 * Texture2D record (Texture2D.load): name, file name, flags, format, min and mag filter,
	 * wrap S and T.
	 */
	static void writeTexture(BinaryWriter writer, String name, String fileName, String wrap) throws IOException {
		// Strings in a fixed order: flags NONE, RGBA format, LINEAR for both filters, and the one
		// wrap mode for both S and T. Atlases and fonts pass CLAMP_TO_EDGE, global textures
		// REPEAT.
		writer.writeString(name);
		writer.writeString(fileName);
		writer.writeString("NONE");
		writer.writeString("RGBA");
		writer.writeString("LINEAR");
		writer.writeString("LINEAR");
		writer.writeString(wrap);
		writer.writeString(wrap);
	}

	/**
	 * Writes only the first getLength() bytes of the stream's backing buffer; the finally closes
	 * the file even when the write throws.
	 */
	static void save(File file, MemoryStream stream) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(stream.getBuffer(), 0, stream.getLength());
		} finally {
			out.close();
		}
	}

	/**
	 * The texture the code looks up by name (ForceField asks for "force_field"), and those the
	 * models use (WorldAssets writes their PNGs).
	 */
	private static void writeGlobalTextures(File dir) throws IOException {
		// A 32x32 solid fill of translucent blue (alpha 110). Its record uses REPEAT, so the
		// texture can tile.
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(80, 160, 255, 110));
		g.fillRect(0, 0, 32, 32);
		g.dispose();
		ImageIO.write(image, "png", new File(dir, "force_field.png"));

		MemoryStream stream = new MemoryStream(256);
		BinaryWriter writer = new BinaryWriter(stream);
		// One record for force_field plus one per WorldAssets.GLOBAL_TEXTURES name. Only the
		// records are written here; this method draws no PNG for those names.
		writer.writeS32(1 + WorldAssets.GLOBAL_TEXTURES.length);
		writeTexture(writer, "force_field", "force_field.png", "REPEAT");
		for (String name : WorldAssets.GLOBAL_TEXTURES) {
			writeTexture(writer, name, name + ".png", "REPEAT");
		}
		save(new File(dir, "global.textures"), stream);
	}

	//---------------------------------------------------------------------------------------------
	// Atlases
	//---------------------------------------------------------------------------------------------

	private static final int[][] PAGE_SIZES = {
		{ 64, 64 }, { 128, 64 }, { 128, 128 }, { 256, 128 }, { 256, 256 },
		{ 512, 256 }, { 512, 512 }, { 1024, 512 }, { 1024, 1024 },
	};

	/**
	 * Tries PAGE_SIZES from smallest to largest and keeps the first page on which pack succeeds. A
	 * failed attempt leaves stale positions, but the successful run overwrites every sprite's x
	 * and y.
	 */
	private static void writeAtlas(File dir, Atlas atlas) throws IOException {
		int[] page = null;
		for (int[] size : PAGE_SIZES) {
			if (pack(atlas.sprites, size[0], size[1])) {
				page = size;
				break;
			}
		}
		if (page == null) {
			throw new IllegalStateException("atlas too big: " + atlas.name);
		}
		int pw = page[0];
		int ph = page[1];

		// ARGB, so space between sprites, rounded corners and TEXT backgrounds stay transparent.
		BufferedImage image = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (Spr s : atlas.sprites) {
			drawSprite(g, s);
		}
		g.dispose();

		String fileName = atlas.name + ".png";
		ImageIO.write(image, "png", new File(dir, fileName));

		MemoryStream stream = new MemoryStream(4096);
		BinaryWriter writer = new BinaryWriter(stream);
		// Record layout: texture record, sprite count, then per sprite its id, an S32 0, the atlas
		// name, four texture coordinates, and six S32 values w, h, 0, 0, w, h.
		writeTexture(writer, atlas.name, fileName, "CLAMP_TO_EDGE");
		writer.writeS32(atlas.sprites.size());
		for (Spr s : atlas.sprites) {
			writer.writeString(s.id);
			writer.writeS32(0);
			writer.writeString(atlas.name);
			// Half a texel inside the region, so linear filtering stays inside it.
			writer.writeFloat((s.x + 0.5f) / pw);			// s0
			// t0 is the larger t value because image rows run top-down, so the bottom edge is y +
			// th.
			writer.writeFloat((s.y + s.th - 0.5f) / ph);	// t0 (bottom)
			writer.writeFloat((s.x + s.tw - 0.5f) / pw);	// s1
			writer.writeFloat((s.y + 0.5f) / ph);			// t1 (top)
			// Reference size, not texel size, so a scaled sprite keeps its full on-screen size
			// while its texture stays small.
			writer.writeS32(s.w);
			writer.writeS32(s.h);
			writer.writeS32(0);
			writer.writeS32(0);
			writer.writeS32(s.w);
			writer.writeS32(s.h);
		}
		save(new File(dir, atlas.name + ".atlas"), stream);
	}

	/**
	 * Shelf packing, tallest first, with 2 texels between regions.
	 */
	private static boolean pack(List<Spr> sprites, int pw, int ph) {
		// Sorts a copy, so atlas.sprites keeps its declared order for drawing and for the record;
		// only x and y of the shared objects change. Collections.sort is stable, so sprites of
		// equal height keep their declared order.
		List<Spr> order = new ArrayList<Spr>(sprites);
		Collections.sort(order, new Comparator<Spr>() {
			public int compare(Spr a, Spr b) {
				return b.th - a.th;
			}
		});
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (Spr s : order) {
			// A sprite wider than the page fits on no shelf, so the page is rejected at once.
			if (s.tw > pw) {
				return false;
			}
			// The next shelf starts 2 texels below the tallest sprite of the current one. On a
			// 128-wide page, 60-wide sprites go at x = 0 and 62; a third would end at 184, so it
			// wraps.
			if (x + s.tw > pw) {
				x = 0;
				y += rowHeight + 2;
				rowHeight = 0;
			}
			// Checked after any wrap. One sprite that overflows the bottom rejects the whole page,
			// and the caller tries the next size.
			if (y + s.th > ph) {
				return false;
			}
			s.x = x;
			s.y = y;
			// The 2-texel gap is added after every sprite, but only the sprite's own width is
			// tested against the edge, so the last one on a shelf may touch it.
			x += s.tw + 2;
			rowHeight = Math.max(rowHeight, s.th);
		}
		return true;
	}

	/**
	 * Fills the shape at the packed position, then draws the word over it if there is one.
	 */
	private static void drawSprite(Graphics2D g, Spr s) {
		g.setColor(s.fill);
		switch (s.shape) {
		case RECT:
			g.fillRect(s.x, s.y, s.tw, s.th);
			break;
		case ROUND:
			// Corner arc is half the shorter side: a 160x44 button gets a 22-texel arc.
			int arc = Math.min(s.tw, s.th) / 2;
			g.fillRoundRect(s.x, s.y, s.tw, s.th, arc, arc);
			break;
		case CIRCLE:
			g.fillOval(s.x, s.y, s.tw, s.th);
			break;
		case INNER:
			// Inset is a fifth of the shorter side, at least 1: a 24x24 checkbox fill is a 16x16
			// square starting 4 texels in.
			int inset = Math.max(1, Math.min(s.tw, s.th) / 5);
			g.fillRect(s.x + inset, s.y + inset, s.tw - 2 * inset, s.th - 2 * inset);
			break;
		case BAR:
			// A 2-texel-wide bar at the horizontal middle: with tw = 192 it covers columns x + 95
			// and x + 96.
			g.fillRect(s.x + s.tw / 2 - 1, s.y, 2, s.th);
			break;
		default:
			break;
		}

		if (s.word != null) {
			Color text;
			if (s.shape == TEXT) {
				text = s.fill;
			} else {
				// Weighted brightness of the fill. MENU (40, 90, 170) gives about 84, so its words
				// are white; (220, 180, 40) gives about 176, so VICTORY is black.
				float luma = 0.299f * s.fill.getRed() + 0.587f * s.fill.getGreen() + 0.114f * s.fill.getBlue();
				text = luma > 150 ? Color.BLACK : Color.WHITE;
				if (s.fill.equals(OFF)) {
					text = new Color(160, 160, 160);
				}
			}
			// The font is loaded from file again for each worded sprite. Its size is half the
			// texture height, capped at 22, so a 44-high button uses 22 and a 28-high one uses 14.
			Font font = loadFont("DejaVuSans-Bold.ttf").deriveFont(Font.PLAIN, Math.min(s.th * 0.5f, 22.0f));
			float width = (float)font.getStringBounds(s.word, g.getFontRenderContext()).getWidth();
			// Words wider than 80% of the width (circles) or 88% (other shapes) are scaled down in
			// proportion, then measured again so centring uses the new width. For a 160-wide
			// button the limit is 140.8.
			float maxWidth = s.tw * (s.shape == CIRCLE ? 0.8f : 0.88f);
			if (width > maxWidth) {
				font = font.deriveFont(font.getSize2D() * maxWidth / width);
				width = (float)font.getStringBounds(s.word, g.getFontRenderContext()).getWidth();
			}
			g.setFont(font);
			LineMetrics lm = font.getLineMetrics(s.word, g.getFontRenderContext());
			// Centres the ascent-to-descent box vertically: baseline = y + (th + ascent − descent)
			// / 2.
			float baseline = s.y + (s.th + lm.getAscent() - lm.getDescent()) / 2.0f;
			g.setColor(text);
			g.drawString(s.word, s.x + (s.tw - width) / 2.0f, baseline);
		}
	}

	//---------------------------------------------------------------------------------------------
	// Fonts
	//---------------------------------------------------------------------------------------------

	private static Font loadFont(String face) {
		// Both checked failures become IllegalStateException carrying the face name, so write
		// stops without a partly drawn page.
		try {
			return Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR, face));
		} catch (FontFormatException e) {
			throw new IllegalStateException(face, e);
		} catch (IOException e) {
			throw new IllegalStateException(face, e);
		}
	}

	/**
	 * Font file (Font.load): name, ascender, descender, 256 glyphs (left, top, advance, width,
	 * height as S16, then u0 v0 u1 v1), then the Texture2D record of the glyph texture.
	 */
	private static void writeFont(File dir, String fileName, String name, String face, int size) throws IOException {
		// The .font file gives ascender and descender first, then 256 glyph entries indexed by
		// character code, then the texture record.
		Font font = loadFont(face).deriveFont(Font.PLAIN, (float)size);
		// No transform, antialiased, integer metrics. The same context feeds the line metrics,
		// advances and pixel bounds, so all agree with the drawing hints set later.
		FontRenderContext frc = new FontRenderContext(null, true, false);
		LineMetrics lm = font.getLineMetrics("Ag", frc);
		// Rounded up, so both are whole pixels no smaller than the font's own metrics.
		int ascender = (int)Math.ceil(lm.getAscent());
		int descender = (int)Math.ceil(lm.getDescent());

		GlyphVector[] vectors = new GlyphVector[256];
		Rectangle[] bounds = new Rectangle[256];
		int[] advances = new int[256];
		// Codes 0–31 and 127–159 are skipped, as is any code the font cannot display. Their
		// vectors and bounds stay null and their advance stays 0.
		for (int c = 32; c < 256; ++c) {
			if (c >= 127 && c < 160) {
				continue;
			}
			if (!font.canDisplay((char)c)) {
				continue;
			}
			GlyphVector gv = font.createGlyphVector(frc, String.valueOf((char)c));
			vectors[c] = gv;
			// Advance rounded to whole pixels, kept even for glyphs with empty bounds, so a space
			// still moves the pen.
			advances[c] = Math.round(gv.getGlyphMetrics(0).getAdvanceX());
			Rectangle r = gv.getGlyphPixelBounds(0, frc, 0, 0);
			// Empty pixel bounds, as for a space, become null: such glyphs are neither packed nor
			// drawn, and only their advance is written.
			bounds[c] = r.isEmpty() ? null : r;
		}

		// Shelf packing with one clear texel around each glyph.
		int pw = 0;
		int ph = 0;
		int[] gx = new int[256];
		int[] gy = new int[256];
		// Glyphs are packed in code order, not by height, starting at (1, 1). The +1 in each test
		// keeps a clear texel at the right and bottom, and the 2-texel step keeps one texel clear
		// on each side of every neighbour. A failed page ends the inner loop, and the next page
		// overwrites gx and gy.
		for (int[] page : PAGE_SIZES) {
			int x = 1;
			int y = 1;
			int rowHeight = 0;
			boolean fits = true;
			for (int c = 0; c < 256 && fits; ++c) {
				Rectangle r = bounds[c];
				if (r == null) {
					continue;
				}
				if (x + r.width + 1 > page[0]) {
					x = 1;
					y += rowHeight + 2;
					rowHeight = 0;
				}
				if (y + r.height + 1 > page[1]) {
					fits = false;
				}
				gx[c] = x;
				gy[c] = y;
				x += r.width + 2;
				rowHeight = Math.max(rowHeight, r.height);
			}
			if (fits) {
				pw = page[0];
				ph = page[1];
				break;
			}
		}
		// pw stays 0 only when the glyphs fit on none of the page sizes.
		if (pw == 0) {
			throw new IllegalStateException("font too big: " + name);
		}

		BufferedImage image = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Integer metrics when drawing, matching the context the glyphs were measured with.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setColor(Color.WHITE);
		for (int c = 0; c < 256; ++c) {
			if (bounds[c] != null) {
				// Pixel bounds are relative to the glyph origin, so subtracting them puts the
				// glyph's top-left at (gx, gy). Bounds x = 1, y = −14 at (10, 1) draw with the
				// origin at (9, 15).
				g.drawGlyphVector(vectors[c], gx[c] - bounds[c].x, gy[c] - bounds[c].y);
			}
		}
		g.dispose();

		// The texture is named font_ plus the font name; the same name goes into the record
		// written at the end.
		String textureName = "font_" + name;
		ImageIO.write(image, "png", new File(dir, textureName + ".png"));

		MemoryStream stream = new MemoryStream(8192);
		BinaryWriter writer = new BinaryWriter(stream);
		writer.writeString(name);
		writer.writeS32(ascender);
		writer.writeS32(descender);
		for (int c = 0; c < 256; ++c) {
			Rectangle r = bounds[c];
			if (r == null) {
				// Glyphs without a box keep their advance, 0 for skipped codes, with a zero box
				// and zero texture coordinates.
				writer.writeS16((short)0);
				writer.writeS16((short)0);
				writer.writeS16((short)advances[c]);
				writer.writeS16((short)0);
				writer.writeS16((short)0);
				writer.writeFloat(0.0f);
				writer.writeFloat(0.0f);
				writer.writeFloat(0.0f);
				writer.writeFloat(0.0f);
			} else {
				writer.writeS16((short)r.x);
				// Pixel bounds y is negative above the baseline, so negating it stores the top as
				// a positive height above the baseline: y = −14 gives 14.
				writer.writeS16((short)-r.y);
				writer.writeS16((short)advances[c]);
				writer.writeS16((short)r.width);
				writer.writeS16((short)r.height);
				// Coordinates span the glyph's full pixel box with no half-texel inset; the clear
				// texels around each glyph are what separate it from its neighbours.
				writer.writeFloat((float)gx[c] / pw);					// u0
				// v0 is the larger value because image rows run top-down, so the glyph's bottom
				// edge is at gy + height.
				writer.writeFloat((float)(gy[c] + r.height) / ph);		// v0 (bottom)
				writer.writeFloat((float)(gx[c] + r.width) / pw);		// u1
				writer.writeFloat((float)gy[c] / ph);					// v1 (top)
			}
		}
		// The glyph texture record comes after the 256 entries and clamps at the edges like the
		// atlases do.
		writeTexture(writer, textureName, textureName + ".png", "CLAMP_TO_EDGE");
		save(new File(dir, fileName), stream);
	}
}
