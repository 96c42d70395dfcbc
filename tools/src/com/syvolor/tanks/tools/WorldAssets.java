package com.syvolor.tanks.tools;

import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.MemoryStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The world data: global.models and the models, entities.def (every entity class, the player,
 * the enemies, pickups, particles and the level defines), menu.lvl, survival.lvl, audio.manifest
 * with its sounds, and the PNGs these name (all prefixed "w_").
 *
 * World axes: x right, y forward, z up; the playable ground is 0..2048 on x and y. A model is
 * built standing on z = 0 and then moved down by half its height, because the game puts an
 * entity's origin at the height of its z extent. Every model colour is a cell of one palette
 * texture; tank tracks use a striped texture that the renderer scrolls.
 */
final class WorldAssets {

	/**
	 * Textures the models use. Models look their textures up while they load, before any level,
	 * so these must be in global.textures: record name = the name here, file = name + ".png"
	 * (written by write()), RGBA, LINEAR, LINEAR, REPEAT, REPEAT. Missing, the models draw white.
	 */
	public static final String[] GLOBAL_TEXTURES = { "w_palette", "w_tracks", "w_shadow" };

	private static final String PALETTE = "w_palette";
	private static final String TRACKS = "w_tracks";
	private static final String SHADOW = "w_shadow";

	// Sprites of particles.atlas (written by ArtAssets)
	private static final String SPR_FLASH = "particle_flash";
	private static final String SPR_FIRE = "particle_fire";
	private static final String SPR_SMOKE = "particle_smoke";

	// Colours (RGB)
	private static final int DARK = 0x2A2A2A;
	private static final int TIRE = 0x1C1C1C;
	private static final int GLASS = 0x3C5A78;

	// Entity flags (Entity.FLAG_*)
	private static final int F_SOUND = 0x4, F_PARTICLES = 0x8, F_PARTS = 0x10, F_HEAVY_TRUCK = 0x20;
	private static final int F_SHADOW = 0x80, F_SHADOW_PLANAR = 0x100, F_ON_GROUND = 0x200;
	private static final int F_PICKUP = 0x800, F_AVOID = 0x1000, F_HOMING = 0x2000;
	private static final int F_MIRROR_GUNS = 0x4000, F_TARGET_LEVEL = 0x8000, F_SPREAD = 0x10000, F_HELP = 0x2000000;
	private static final int F_EXPLODE = F_SOUND | F_PARTICLES | F_PARTS;

	// Model mesh flags (Model.FLAG_*): render, then exploding pieces
	private static final int M_LOCAL = 1, M_TRACKS = 2, M_WHEEL = 4, M_PROP = 0x200;
	private static final int P_FALL = 0x10, P_SINK = 0x20, P_FLY = 0x40, P_SPIN = 0x80, P_BOUNCE = 0x100;

	// Grid cell bits the ground units stay out of: terrain, force field, water
	private static final int GROUND_MASK = 0x1 | 0x2 | 0x8;

	// Type indices, in the order the defines are written below
	private static final int B_PLAYER_SHELL = 0, B_PLAYER_MISSILE = 1, B_PLAYER_QUICKSHOT = 2, B_PLAYER_MINI_GUNNER = 3;
	private static final int B_ENEMY_SHELL = 4, B_ENEMY_HEAVY_SHELL = 5, B_ENEMY_GUN = 6;
	private static final int P_SHIELDS = 0, P_SPEED = 1, P_MINIGUNNER = 2, P_QUICKSHOT = 3, P_MISSILES = 4, P_REPAIR = 5;
	private static final int FX_LARGE = 0, FX_SMALL = 1;
	private static final int T_VIPER = 0, T_THUD = 1, T_TURTLE = 2, T_JEEP = 3, T_BETA = 4;
	private static final int RTTI_TANK = 3, RTTI_PLANE = 4, RTTI_BUILDING = 7, RTTI_PICKUP = 12;

	// Level-of-detail distances: the lod sets all fall back to lod0, so these only decide that
	// shadows are drawn out to 450 units and units fade out past 1200.
	private static final float[] LOD = { 150, 300, 450, 900, 1200 };

	static void write(File dir) throws Exception {
		Palette palette = new Palette();
		List<Mdl> models = models(palette);
		Out out = new Out();
		out.w.writeS32(models.size());
		for (Mdl m : models) {
			out.w.writeString(m.name + ".model");
		}
		out.save(new File(dir, "global.models"));
		for (Mdl m : models) {
			Out o = new Out();
			m.write(o.w);
			o.save(new File(dir, m.name + ".model"));
		}
		palette.save(new File(dir, PALETTE + ".png"));
		writeModelTextures(dir);

		writeSounds(dir);
		writeEntities(dir);
		writeLevelTextures(dir);
		writeMenuLevel(dir);
		writeSurvivalLevel(dir);
	}

	//---------------------------------------------------------------------------------------------
	// Output helpers
	//---------------------------------------------------------------------------------------------

	private static final class Out {
		final MemoryStream stream = new MemoryStream(1 << 16);
		final BinaryWriter w = new BinaryWriter(stream);

		void save(File file) throws IOException {
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(stream.getBuffer(), 0, stream.getLength());
			} finally {
				os.close();
			}
		}
	}

	/** Solid colours in 8 x 8 cells of 8 pixels on a 64 x 64 image; a colour's uv is its cell centre. */
	private static final class Palette {
		final List<Integer> colors = new ArrayList<Integer>();

		int cell(int rgb) {
			int i = colors.indexOf(rgb);
			if (i < 0) {
				if (colors.size() == 64) {
					throw new IllegalStateException("palette full");
				}
				colors.add(rgb);
				i = colors.size() - 1;
			}
			return i;
		}

		float u(int rgb) {
			return ((cell(rgb) & 7) + 0.5f) / 8.0f;
		}

		float v(int rgb) {
			return ((cell(rgb) >> 3) + 0.5f) / 8.0f;
		}

		void save(File file) throws IOException {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < colors.size(); ++i) {
				for (int y = 0; y < 8; ++y) {
					for (int x = 0; x < 8; ++x) {
						image.setRGB((i & 7) * 8 + x, (i >> 3) * 8 + y, 0xFF000000 | colors.get(i));
					}
				}
			}
			ImageIO.write(image, "png", file);
		}
	}

	private static int shade(int rgb, float f) {
		int r = Math.min(255, (int)(((rgb >> 16) & 255) * f));
		int g = Math.min(255, (int)(((rgb >> 8) & 255) * f));
		int b = Math.min(255, (int)((rgb & 255) * f));
		return (r << 16) | (g << 8) | b;
	}

	private static float[] translate(float x, float y, float z) {
		return new float[] { 1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  x, y, z, 1 };
	}

	/** Columns right, forward, up, position: the frame of a mesh turned so its y axis is model axis a (z or x). */
	private static float[] axisFrame(char a, float x, float y, float z) {
		if (a == 'z') {
			return new float[] { 1, 0, 0, 0,  0, 0, 1, 0,  0, -1, 0, 0,  x, y, z, 1 };
		}
		return new float[] { 0, 1, 0, 0,  1, 0, 0, 0,  0, 0, -1, 0,  x, y, z, 1 };
	}

	//---------------------------------------------------------------------------------------------
	// Convex solids
	//---------------------------------------------------------------------------------------------

	/** Receives the polygons of convex solids; each face is wound counter-clockwise seen from outside. */
	private interface Faces {
		void face(float[][] pts, float[] n, int rgb);
	}

	/**
	 * Emits the faces of a convex solid, winding each one so its normal points away from the
	 * solid's centre (towards it when inward, for a sky box seen from inside).
	 */
	private static void solid(Faces out, float[][][] faces, int rgb, boolean inward) {
		float cx = 0, cy = 0, cz = 0;
		int count = 0;
		for (float[][] f : faces) {
			for (float[] p : f) {
				cx += p[0];
				cy += p[1];
				cz += p[2];
				++count;
			}
		}
		cx /= count;
		cy /= count;
		cz /= count;
		for (float[][] f : faces) {
			float nx = 0, ny = 0, nz = 0, fx = 0, fy = 0, fz = 0;
			for (int i = 0; i < f.length; ++i) {
				float[] a = f[i];
				float[] b = f[(i + 1) % f.length];
				nx += (a[1] - b[1]) * (a[2] + b[2]);
				ny += (a[2] - b[2]) * (a[0] + b[0]);
				nz += (a[0] - b[0]) * (a[1] + b[1]);
				fx += a[0];
				fy += a[1];
				fz += a[2];
			}
			float dot = nx * (fx / f.length - cx) + ny * (fy / f.length - cy) + nz * (fz / f.length - cz);
			float[][] pts = f;
			if ((dot < 0) != inward) {
				pts = new float[f.length][];
				for (int i = 0; i < f.length; ++i) {
					pts[i] = f[f.length - 1 - i];
				}
				nx = -nx;
				ny = -ny;
				nz = -nz;
			}
			float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
			out.face(pts, new float[] { nx / len, ny / len, nz / len }, rgb);
		}
	}

	/** Six faces from eight corners: the bottom four, then the top four in the same order. */
	private static float[][][] hexaFaces(float[][] c) {
		return new float[][][] {
			{ c[0], c[1], c[2], c[3] }, { c[4], c[5], c[6], c[7] },
			{ c[0], c[1], c[5], c[4] }, { c[1], c[2], c[6], c[5] },
			{ c[2], c[3], c[7], c[6] }, { c[3], c[0], c[4], c[7] },
		};
	}

	/** A box whose top rectangle may differ from its bottom one. */
	private static float[][][] taper(float x0, float x1, float y0, float y1, float z0,
									 float tx0, float tx1, float ty0, float ty1, float z1) {
		return hexaFaces(new float[][] {
			{ x0, y0, z0 }, { x1, y0, z0 }, { x1, y1, z0 }, { x0, y1, z0 },
			{ tx0, ty0, z1 }, { tx1, ty0, z1 }, { tx1, ty1, z1 }, { tx0, ty1, z1 },
		});
	}

	private static float[][][] box(float x0, float y0, float z0, float x1, float y1, float z1) {
		return taper(x0, x1, y0, y1, z0, x0, x1, y0, y1, z1);
	}

	/** An n-sided prism of radius r along axis x, y or z, centred on (a, b) across that axis. */
	private static float[][][] prism(char axis, float a, float b, float h0, float h1, float r, int n) {
		float[][][] faces = new float[n + 2][][];
		float[][] cap0 = new float[n][];
		float[][] cap1 = new float[n][];
		for (int k = 0; k < n; ++k) {
			double t = Math.PI * (2 * k + 1) / n;
			float p = a + r * (float)Math.cos(t);
			float q = b + r * (float)Math.sin(t);
			cap0[k] = axisPoint(axis, p, q, h0);
			cap1[k] = axisPoint(axis, p, q, h1);
		}
		for (int k = 0; k < n; ++k) {
			int j = (k + 1) % n;
			faces[k] = new float[][] { cap0[k], cap0[j], cap1[j], cap1[k] };
		}
		faces[n] = cap0;
		faces[n + 1] = cap1;
		return faces;
	}

	private static float[] axisPoint(char axis, float p, float q, float h) {
		switch (axis) {
		case 'x': return new float[] { h, p, q };
		case 'y': return new float[] { p, h, q };
		default: return new float[] { p, q, h };
		}
	}

	/** A box on (cx, cy) with its eight corners moved by up to jitter, the same every run (for rocks). */
	private static float[][][] lump(Random rand, float cx, float cy, float sx, float sy, float sz, float jitter) {
		float[][] c = new float[8][];
		for (int i = 0; i < 8; ++i) {
			float x = ((i == 1 || i == 2 || i == 5 || i == 6) ? sx : -sx) * (i >= 4 ? 0.7f : 1.0f);
			float y = ((i == 2 || i == 3 || i == 6 || i == 7) ? sy : -sy) * (i >= 4 ? 0.7f : 1.0f);
			float z = i >= 4 ? 2 * sz : 0;
			c[i] = new float[] {
				cx + x + (rand.nextFloat() - 0.5f) * jitter,
				cy + y + (rand.nextFloat() - 0.5f) * jitter,
				i >= 4 ? z + (rand.nextFloat() - 0.5f) * jitter : z };
		}
		return hexaFaces(c);
	}

	//---------------------------------------------------------------------------------------------
	// Models (tanks/graphics/Model.load)
	//---------------------------------------------------------------------------------------------

	private static final class MeshRec {
		final String set, name, texture;
		final int flags;
		final float[] local;		// null: identity, vertices in model space
		final List<float[]> verts = new ArrayList<float[]>();
		final List<Integer> indices = new ArrayList<Integer>();

		MeshRec(String set, String name, int flags, float[] local, String texture) {
			this.set = set;
			this.name = name;
			this.flags = flags;
			this.local = local;
			this.texture = texture;
		}
	}

	/** A model being built: mesh sets of convex solids over one shared vertex list. */
	private static final class Mdl implements Faces {
		final String name;
		final Palette palette;
		final List<MeshRec> meshes = new ArrayList<MeshRec>();
		MeshRec cur;
		float ox, oy, oz;			// offset added to the points of the following solids
		boolean tracks;				// the following solids use the scrolling track texture
		boolean centre = true;		// moved down by half its height when written

		Mdl(String name, Palette palette) {
			this.name = name;
			this.palette = palette;
		}

		Mdl mesh(String set, String meshName, int flags, float[] local, String texture) {
			cur = new MeshRec(set, meshName, flags, local, texture);
			meshes.add(cur);
			ox = oy = oz = 0;
			tracks = TRACKS.equals(texture);
			return this;
		}

		Mdl at(float x, float y, float z) {
			ox = x;
			oy = y;
			oz = z;
			return this;
		}

		Mdl add(float[][][] faces, int rgb) {
			solid(this, faces, rgb, false);
			return this;
		}

		@Override
		public void face(float[][] pts, float[] n, int rgb) {
			int base = cur.verts.size();
			for (float[] p : pts) {
				float x = p[0] + ox, y = p[1] + oy, z = p[2] + oz;
				float u = tracks ? y : palette.u(rgb);
				float v = tracks ? 0.5f : palette.v(rgb);
				cur.verts.add(new float[] { x, y, z, n[0], n[1], n[2], u, v });
			}
			for (int i = 1; i + 1 < pts.length; ++i) {
				cur.indices.add(base);
				cur.indices.add(base + i);
				cur.indices.add(base + i + 1);
			}
		}

		/** The "shadow" set: one ground quad under the model with the blob texture. */
		void shadow(float hx, float hy) {
			mesh("shadow", "shadow", 0, null, SHADOW);
			float[][] q = { { -hx, -hy, 0.05f, 0, 0 }, { hx, -hy, 0.05f, 1, 0 }, { hx, hy, 0.05f, 1, 1 }, { -hx, hy, 0.05f, 0, 1 } };
			for (float[] p : q) {
				cur.verts.add(new float[] { p[0], p[1], p[2], 0, 0, 1, p[3], p[4] });
			}
			int[] idx = { 0, 1, 2, 0, 2, 3 };
			for (int i : idx) {
				cur.indices.add(i);
			}
		}

		static float[] toModel(float[] local, float[] v) {
			if (local == null) {
				return new float[] { v[0], v[1], v[2] };
			}
			return new float[] {
				local[0] * v[0] + local[4] * v[1] + local[8] * v[2] + local[12],
				local[1] * v[0] + local[5] * v[1] + local[9] * v[2] + local[13],
				local[2] * v[0] + local[6] * v[1] + local[10] * v[2] + local[14] };
		}

		/**
		 * Moves the model down by half its lod0 height (unless it keeps its base at the origin),
		 * then writes it: name, geom, vertices, mesh sets.
		 */
		void write(BinaryWriter w) throws IOException {
			float zMin = Float.MAX_VALUE, zMax = -Float.MAX_VALUE;
			for (MeshRec m : meshes) {
				if (m.set.equals("lod0")) {
					for (float[] v : m.verts) {
						float z = toModel(m.local, v)[2];
						zMin = Math.min(zMin, z);
						zMax = Math.max(zMax, z);
					}
				}
			}
			if (centre) {
				float dz = -(zMin + zMax) / 2;
				for (MeshRec m : meshes) {
					if (m.local == null) {
						for (float[] v : m.verts) {
							v[2] += dz;
						}
					} else {
						m.local[14] += dz;
					}
				}
			}

			float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
			float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			float radius = 0, radius2d = 0;
			for (MeshRec m : meshes) {
				if (m.set.equals("lod0")) {
					for (float[] v : m.verts) {
						float[] p = toModel(m.local, v);
						for (int i = 0; i < 3; ++i) {
							min[i] = Math.min(min[i], p[i]);
							max[i] = Math.max(max[i], p[i]);
						}
						radius = Math.max(radius, (float)Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]));
						radius2d = Math.max(radius2d, (float)Math.sqrt(p[0] * p[0] + p[1] * p[1]));
					}
				}
			}
			float[] extents = new float[3];
			for (int i = 0; i < 3; ++i) {
				extents[i] = Math.max(-min[i], max[i]);
			}

			w.writeString(name);
			w.writeFloat(radius);
			w.writeFloat(radius2d);
			w.write(min);
			w.write(max);
			w.write(extents);

			int numVertices = 0;
			for (MeshRec m : meshes) {
				numVertices += m.verts.size();
			}
			if (numVertices > 65535) {
				throw new IllegalStateException("too many vertices: " + name);
			}
			w.writeS32(numVertices);
			for (MeshRec m : meshes) {
				for (float[] v : m.verts) {
					w.write(v);
				}
			}

			List<String> sets = new ArrayList<String>();
			for (MeshRec m : meshes) {
				if (!sets.contains(m.set)) {
					sets.add(m.set);
				}
			}
			w.writeS32(sets.size());
			for (String set : sets) {
				List<MeshRec> list = new ArrayList<MeshRec>();
				for (MeshRec m : meshes) {
					if (m.set.equals(set)) {
						list.add(m);
					}
				}
				if (set.equals("parts") && list.size() > 20) {
					throw new IllegalStateException("too many parts: " + name);
				}
				w.writeString(set);
				w.writeS32(list.size());
				for (MeshRec m : list) {
					int base = 0;
					for (MeshRec o : meshes) {
						if (o == m) {
							break;
						}
						base += o.verts.size();
					}
					w.writeString(m.name);
					w.writeS32(m.flags);
					w.writeMatrix4x3f(m.local != null ? m.local : translate(0, 0, 0));
					w.writeString(m.texture);
					w.writeS32(m.indices.size());
					for (int i : m.indices) {
						w.writeS16((short)(base + i));
					}
				}
			}
		}
	}

	/** A piece of a model, built around its own centre. */
	private interface Piece {
		void add(Mdl m);
	}

	/**
	 * Adds a piece to lod0 (drawn at its place) and to "parts" (centred, placed by the mesh's
	 * local matrix, so the Exploding entity spins it about its own centre). lodLocal places the
	 * lod0 mesh by its local matrix too (wheels).
	 */
	private static void piece(Mdl m, String name, int lodFlags, String lodTexture, boolean lodLocal,
							  int partFlags, float cx, float cy, float cz, Piece piece) {
		if (lodLocal) {
			m.mesh("lod0", name, lodFlags, translate(cx, cy, cz), lodTexture);
		} else {
			m.mesh("lod0", name, lodFlags, null, lodTexture).at(cx, cy, cz);
		}
		piece.add(m);
		m.mesh("parts", name, partFlags, translate(cx, cy, cz), PALETTE);
		piece.add(m);
	}

	private static List<Mdl> models(Palette pal) {
		List<Mdl> list = new ArrayList<Mdl>();

		// Player: the camera sits 0.5 above the origin, inside the turret (its faces are culled
		// from there), with the barrel just below the line of sight.
		list.add(tank(pal, "tank_player", 4.4f, 3.0f, 0.7f, 0.7f, 1.05f, 2.0f, 1.7f, 0.55f, -0.3f, 2.4f, 0.1f, 1, 0x46648C, 0x5A7DAA));
		list.add(tank(pal, "tank_viper", 3.8f, 2.6f, 0.6f, 0.6f, 0.95f, 1.6f, 1.4f, 0.5f, -0.2f, 1.8f, 0.09f, 1, 0xC8AA5A, 0xAA8C46));
		list.add(tank(pal, "tank_thud", 4.8f, 3.2f, 0.75f, 0.75f, 1.15f, 2.2f, 2.0f, 0.65f, -0.3f, 2.6f, 0.14f, 1, 0x6E783C, 0x5A6432));
		list.add(tank(pal, "tank_turtle", 5.4f, 3.8f, 0.9f, 0.8f, 1.35f, 2.8f, 2.6f, 0.8f, -0.4f, 2.4f, 0.2f, 1, 0x646469, 0x505055));
		list.add(tank(pal, "tank_beta", 5.0f, 3.4f, 0.8f, 0.75f, 1.2f, 2.4f, 2.2f, 0.7f, -0.2f, 2.8f, 0.11f, 2, 0x962828, 0x781E1E));
		list.add(jeep(pal));
		list.add(truck(pal, "truck_supply1", false));
		list.add(truck(pal, "truck_supply2", true));
		list.add(gunship(pal));
		list.add(riddler(pal));
		list.add(fuelTank(pal));

		int[] rockColors = { 0x78736A, 0x645F5A, 0x877864, 0x5A5550 };
		float[][] rockSizes = { { 1.5f, 1.3f, 1.1f }, { 1.1f, 1.0f, 1.6f }, { 2.1f, 1.7f, 0.7f }, { 1.5f, 1.2f, 1.0f } };
		for (int i = 0; i < 4; ++i) {
			Random rand = new Random(17 + i);
			float[] s = rockSizes[i];
			Mdl m = new Mdl("rock" + (i + 1), pal).mesh("lod0", "rock", 0, null, PALETTE);
			m.add(lump(rand, 0, 0, s[0], s[1], s[2], 0.5f), rockColors[i]);
			if (i == 3) {
				m.add(lump(rand, 1.4f, 1.0f, 0.9f, 0.8f, 0.7f, 0.3f), shade(rockColors[i], 1.15f));
			}
			list.add(m);
		}

		Mdl wall = new Mdl("wall", pal).mesh("lod0", "wall", 0, null, PALETTE);
		wall.add(box(-12, -0.6f, 0, 12, 0.6f, 7.6f), 0xAAA596).add(box(-12.2f, -0.8f, 7.6f, 12.2f, 0.8f, 8.2f), 0x8C877D);
		list.add(wall);

		// Tank shield flash: drawn with its origin on the ground, so it keeps its base at z = 0.
		Mdl shield = new Mdl("shield", pal).mesh("lod0", "shield", 0, null, PALETTE);
		shield.add(prism('z', 0, 0, 0, 3.0f, 3.8f, 8), 0x78C8FF).centre = false;
		list.add(shield);

		String[] pickups = { "shields", "speed", "minigunner", "quickshot", "missiles", "repair" };
		int[] pickupColors = { 0x3CC8E6, 0xF0C828, 0xE6781E, 0xC846C8, 0xE6E6E6, 0x3CB446 };
		for (int i = 0; i < pickups.length; ++i) {
			Mdl m = new Mdl("pickup_" + pickups[i], pal).mesh("lod0", "crate", 0, null, PALETTE);
			m.add(box(-0.7f, -0.7f, 0, 0.7f, 0.7f, 1.0f), pickupColors[i]);
			m.add(box(-0.75f, -0.22f, -0.03f, 0.75f, 0.22f, 1.03f), i == 4 ? 0xC83232 : 0xF0F0F0);
			list.add(m);
		}

		Mdl shell = new Mdl("shell", pal).mesh("lod0", "shell", 0, null, PALETTE);
		shell.add(box(-0.12f, -0.45f, -0.12f, 0.12f, 0.45f, 0.12f), 0xFADC50);
		list.add(shell);
		Mdl missile = new Mdl("missile", pal).mesh("lod0", "missile", 0, null, PALETTE);
		missile.add(box(-0.15f, -0.6f, -0.15f, 0.15f, 0.5f, 0.15f), 0xE6E6E6)
			.add(taper(-0.15f, 0.15f, 0.5f, 0.8f, -0.15f, -0.05f, 0.05f, 0.5f, 0.8f, 0.15f), 0xDC2828);
		list.add(missile);
		Mdl enemyShell = new Mdl("shell_enemy", pal).mesh("lod0", "shell", 0, null, PALETTE);
		enemyShell.add(box(-0.12f, -0.45f, -0.12f, 0.12f, 0.45f, 0.12f), 0xFF6E28);
		list.add(enemyShell);
		return list;
	}

	/**
	 * Tracks (scrolling texture), hull, turret and barrel(s). Lengths along y (forward), widths
	 * along x, heights along z from the ground.
	 */
	private static Mdl tank(Palette pal, String name, final float len, final float wid, final float trackW,
							final float trackH, final float hullH, final float turL, final float turW, final float turH,
							final float turY, final float barL, final float barR, final int barrels,
							final int hullRgb, final int turRgb) {
		Mdl m = new Mdl(name, pal);
		final float hw = wid / 2;
		for (int side = -1; side <= 1; side += 2) {
			piece(m, side < 0 ? "track_l" : "track_r", M_TRACKS, TRACKS, false, P_FALL,
				side * (hw - trackW / 2), 0, trackH / 2, p -> p.add(box(-trackW / 2, -len / 2, -trackH / 2, trackW / 2, len / 2, trackH / 2), DARK));
		}
		final float hz = trackH * 0.3f;
		piece(m, "hull", 0, PALETTE, false, P_SPIN | P_BOUNCE, 0, 0, hz, p -> {
			p.add(taper(-hw + trackW, hw - trackW, -len * 0.45f, len * 0.45f, 0,
				-hw * 0.92f, hw * 0.92f, -len * 0.47f, len * 0.36f, hullH - hz), hullRgb);
		});
		piece(m, "turret", 0, PALETTE, false, P_FLY | P_BOUNCE, 0, turY, hullH, p -> {
			p.add(taper(-turW / 2, turW / 2, -turL / 2, turL / 2, 0,
				-turW * 0.4f, turW * 0.4f, -turL * 0.42f, turL * 0.3f, turH), turRgb);
		});
		float barZ = hullH + turH * 0.3f;
		for (int i = 0; i < barrels; ++i) {
			float bx = barrels == 1 ? 0 : (i == 0 ? -turW * 0.25f : turW * 0.25f);
			piece(m, "barrel", 0, PALETTE, false, P_FLY, bx, turY + turL * 0.2f + barL / 2, barZ, p -> p.add(box(-barR, -barL / 2, -barR, barR, barL / 2, barR), DARK));
		}
		m.shadow(hw * 1.1f, len * 0.6f);
		return m;
	}

	/** Muzzle of a tank() barrel relative to the centred model: { y, z }. */
	private static float[] muzzle(float turL, float turY, float barL, float hullH, float turH) {
		float height = hullH + turH;
		return new float[] { turY + turL * 0.2f + barL, hullH + turH * 0.3f - height / 2 };
	}

	private static void wheels(Mdl m, final float r, final float w, float x, float[] ys) {
		for (float y : ys) {
			for (int side = -1; side <= 1; side += 2) {
				piece(m, "wheel", M_WHEEL | M_LOCAL, PALETTE, true, P_FLY | P_BOUNCE, side * x, y, r, p -> p.add(prism('x', 0, 0, -w / 2, w / 2, r, 8), TIRE));
			}
		}
	}

	private static Mdl jeep(Palette pal) {
		Mdl m = new Mdl("jeep_bug", pal);
		piece(m, "body", 0, PALETTE, false, P_SPIN | P_BOUNCE, 0, 0, 0.45f, p -> {
			p.add(taper(-0.85f, 0.85f, -1.7f, 1.7f, 0, -0.85f, 0.85f, -1.7f, 1.2f, 0.6f), 0xDC7828);
			p.add(box(-0.8f, -1.3f, 0.6f, 0.8f, -1.1f, 1.3f), DARK);
			p.add(box(-0.8f, 0.7f, 0.6f, 0.8f, 0.8f, 1.0f), GLASS);
		});
		piece(m, "gun", 0, PALETTE, false, P_FLY, 0, -0.3f, 1.3f, p -> {
			p.add(box(-0.2f, -0.3f, -0.25f, 0.2f, 0.3f, 0.15f), DARK);
			p.add(box(-0.05f, 0.3f, -0.1f, 0.05f, 1.3f, 0f), DARK);
		});
		wheels(m, 0.45f, 0.35f, 1.02f, new float[] { -1.1f, 1.1f });
		m.shadow(1.2f, 2.0f);
		return m;
	}

	private static Mdl truck(Palette pal, String name, final boolean tanker) {
		Mdl m = new Mdl(name, pal);
		piece(m, "cab", 0, PALETTE, false, P_FLY | P_BOUNCE, 0, 1.9f, 1.45f, p -> {
			p.add(taper(-1.1f, 1.1f, -0.7f, 0.7f, -0.9f, -1.05f, 1.05f, -0.7f, 0.3f, 0.9f), 0x8C825A);
			p.add(box(-0.95f, 0.3f, 0.1f, 0.95f, 0.62f, 0.7f), GLASS);
		});
		piece(m, "cargo", 0, PALETTE, false, P_SPIN | P_BOUNCE, 0, -0.9f, 1.6f, p -> {
			p.add(box(-1.2f, -2.0f, -1.05f, 1.2f, 2.0f, -0.85f), DARK);
			if (tanker) {
				p.add(prism('y', 0, 0.1f, -1.9f, 1.9f, 1.05f, 8), 0xA0A0A0);
			} else {
				p.add(box(-1.2f, -2.0f, -0.85f, 1.2f, 2.0f, 1.2f), 0x8C825A);
			}
		});
		wheels(m, 0.55f, 0.4f, 1.0f, new float[] { -2.2f, -1.0f, 1.9f });
		m.shadow(1.4f, 3.2f);
		return m;
	}

	private static Mdl gunship(Palette pal) {
		Mdl m = new Mdl("gunship", pal);
		final int body = 0x969BA5;
		piece(m, "fuselage", 0, PALETTE, false, P_SPIN, 0, 0, 0.8f, p -> {
			p.add(taper(-0.55f, 0.55f, -3.5f, 2.2f, -0.5f, -0.35f, 0.35f, -3.5f, 1.8f, 0.45f), body);
			p.add(taper(-0.55f, 0.55f, 2.2f, 2.3f, -0.5f, -0.1f, 0.1f, 3.6f, 3.7f, -0.1f), body);
			p.add(taper(-0.35f, 0.35f, 0.4f, 1.8f, 0.45f, -0.2f, 0.2f, 0.7f, 1.4f, 0.8f), GLASS);
		});
		for (int side = -1; side <= 1; side += 2) {
			final int s = side;
			piece(m, side < 0 ? "wing_l" : "wing_r", 0, PALETTE, false, P_FLY, side * 2.5f, 0.1f, 0.85f, p -> {
				p.add(taper(-2.0f, 2.0f, -0.8f, 0.8f, -0.08f, -2.0f, 2.0f, -0.6f, 0.6f, 0.08f), body);
				p.add(box(s * 1.6f - 0.4f, -0.8f, -0.1f, s * 1.6f + 0.4f, 0.8f, 0.1f), 0xC83232);
			});
		}
		piece(m, "tail", 0, PALETTE, false, P_FLY, 0, -3.1f, 1.55f, p -> {
			p.add(taper(-0.08f, 0.08f, -0.4f, 0.4f, -0.35f, -0.08f, 0.08f, -0.4f, 0.0f, 0.75f), body);
			p.add(box(-1.6f, -0.4f, -0.35f, 1.6f, 0.2f, -0.2f), body);
		});
		m.shadow(4.5f, 3.7f);
		return m;
	}

	private static Mdl riddler(Palette pal) {
		Mdl m = new Mdl("riddler", pal);
		final int body = 0x3C5A3C;
		piece(m, "body", 0, PALETTE, false, P_SPIN | P_BOUNCE, 0, 0, 1.2f, p -> {
			p.add(taper(-0.9f, 0.9f, -1.3f, 1.4f, -0.7f, -0.8f, 0.8f, -1.3f, 0.9f, 0.8f), body);
			p.add(taper(-0.8f, 0.8f, 1.4f, 1.45f, -0.7f, -0.6f, 0.6f, 1.45f, 2.0f, 0.2f), GLASS);
			p.add(box(-0.25f, -0.3f, 0.8f, 0.25f, 0.3f, 1.15f), DARK);
			for (int side = -1; side <= 1; side += 2) {
				p.add(box(side * 0.85f - 0.06f, -1.2f, -1.2f, side * 0.85f + 0.06f, 1.5f, -1.1f), DARK);
				p.add(box(side * 0.85f - 0.05f, 0.2f, -1.1f, side * 0.85f + 0.05f, 0.3f, -0.7f), DARK);
			}
		});
		piece(m, "boom", 0, PALETTE, false, P_FLY, 0, -3.1f, 1.5f, p -> {
			p.add(box(-0.2f, -1.9f, -0.2f, 0.2f, 1.9f, 0.2f), body);
			p.add(taper(-0.06f, 0.06f, -1.9f, -1.4f, 0.2f, -0.06f, 0.06f, -1.9f, -1.6f, 1.1f), body);
		});
		// Rotors spin about their mesh y axis, turned onto model z (main) and x (tail).
		m.mesh("lod0", "rotor", M_PROP | M_LOCAL, axisFrame('z', 0, 0, 2.4f), PALETTE);
		m.add(box(-3.6f, -0.03f, -0.15f, 3.6f, 0.03f, 0.15f), DARK).add(box(-0.15f, -0.03f, -3.6f, 0.15f, 0.03f, 3.6f), DARK);
		m.mesh("lod0", "tail_rotor", M_PROP | M_LOCAL, axisFrame('x', 0.3f, -4.8f, 2.1f), PALETTE);
		m.add(box(-0.7f, -0.02f, -0.08f, 0.7f, 0.02f, 0.08f), DARK).add(box(-0.08f, -0.02f, -0.7f, 0.08f, 0.02f, 0.7f), DARK);
		m.mesh("parts", "rotor", P_FLY, translate(0, 0, 2.4f), PALETTE);
		m.add(box(-3.6f, -0.15f, -0.03f, 3.6f, 0.15f, 0.03f), DARK).add(box(-0.15f, -3.6f, -0.03f, 0.15f, 3.6f, 0.03f), DARK);
		m.shadow(1.5f, 3.0f);
		return m;
	}

	private static Mdl fuelTank(Palette pal) {
		Mdl m = new Mdl("fuel_tank", pal);
		piece(m, "tank", 0, PALETTE, false, P_FLY | P_BOUNCE, 0, 0, 2.2f, p -> p.add(prism('z', 0, 0, -2.2f, 2.2f, 2.6f, 10), 0xDCDCD2));
		piece(m, "band", 0, PALETTE, false, P_SINK, 0, 0, 2.3f, p -> p.add(prism('z', 0, 0, -0.3f, 0.3f, 2.7f, 10), 0xC83C28));
		piece(m, "cap", 0, PALETTE, false, P_FLY, 0, 0, 4.7f, p -> {
			p.add(prism('z', 0, 0, -0.3f, 0.3f, 1.5f, 10), 0xB4B4AA);
			p.add(box(1.3f, -0.2f, -0.3f, 2.9f, 0.2f, 0.1f), DARK);
		});
		m.shadow(3.0f, 3.0f);
		return m;
	}

	private static void writeModelTextures(File dir) throws IOException {
		BufferedImage tracks = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 16; ++y) {
			for (int x = 0; x < 16; ++x) {
				tracks.setRGB(x, y, x < 8 ? 0xFF3C3C3C : 0xFF1E1E1E);
			}
		}
		ImageIO.write(tracks, "png", new File(dir, TRACKS + ".png"));

		BufferedImage blob = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 32; ++y) {
			for (int x = 0; x < 32; ++x) {
				double d = Math.hypot(x - 15.5, y - 15.5) / 16.0;
				int a = (int)(140 * Math.max(0, 1 - d * d));
				blob.setRGB(x, y, a << 24);
			}
		}
		ImageIO.write(blob, "png", new File(dir, SHADOW + ".png"));
	}

	//---------------------------------------------------------------------------------------------
	// Sounds: audio.manifest (BaseAudioDevice.loadAudioManifest) and 16-bit mono PCM WAVs
	//---------------------------------------------------------------------------------------------

	private static final int RATE = 11025;

	private static void writeSounds(File dir) throws IOException {
		// name, start and end pitch (Hz), seconds; a loop holds whole cycles and does not fade
		String[] files = {
			sound(dir, "button_click0", 1200, 1200, 0.05f, false),
			sound(dir, "button_click1", 900, 900, 0.05f, false),
			sound(dir, "pickup", 600, 1200, 0.25f, false),
			sound(dir, "engine_loop", 60, 60, 0.4f, true),
			sound(dir, "minigun_start", 300, 500, 0.3f, false),
			sound(dir, "minigun_loop", 400, 400, 0.2f, true),
			sound(dir, "minigun_end", 500, 250, 0.3f, false),
			sound(dir, "fire_shell", 180, 120, 0.3f, false),
			sound(dir, "fire_missile", 350, 150, 0.4f, false),
			sound(dir, "fire_quickshot", 260, 200, 0.2f, false),
			sound(dir, "enemy_fire", 140, 100, 0.3f, false),
			sound(dir, "enemy_gun", 700, 650, 0.08f, false),
			sound(dir, "explode_small", 110, 60, 0.35f, false),
			sound(dir, "explode_large", 70, 35, 0.7f, false),
		};
		Out manifest = new Out();
		manifest.w.writeS32(files.length);
		for (String f : files) {
			manifest.w.writeString(f);
		}
		manifest.save(new File(dir, "audio.manifest"));
	}

	/** Writes a sine tone gliding from f0 to f1 Hz as a 16-bit mono PCM WAV; returns the file name. */
	private static String sound(File dir, String name, float f0, float f1, float seconds, boolean loop)
			throws IOException {
		String fileName = name + ".wav";
		int n = Math.round(seconds * RATE);
		byte[] data = new byte[n * 2];
		double phase = 0;
		for (int i = 0; i < n; ++i) {
			double t = (double)i / n;
			double amp = 0.5;
			if (!loop) {
				amp *= Math.min(1.0, i / (0.005 * RATE)) * (1 - t) * (1 - t);
			}
			int v = (int)Math.round(Math.sin(phase) * amp * 32767);
			data[2 * i] = (byte)v;
			data[2 * i + 1] = (byte)(v >> 8);
			phase += 2 * Math.PI * (f0 + (f1 - f0) * t) / RATE;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes("US-ASCII"));
		le32(b, 36 + data.length);
		b.write("WAVEfmt ".getBytes("US-ASCII"));
		le32(b, 16);
		le16(b, 1);				// PCM
		le16(b, 1);				// mono
		le32(b, RATE);
		le32(b, RATE * 2);		// bytes per second
		le16(b, 2);				// block align
		le16(b, 16);			// bits per sample
		b.write("data".getBytes("US-ASCII"));
		le32(b, data.length);
		b.write(data);
		OutputStream os = new FileOutputStream(new File(dir, fileName));
		try {
			b.writeTo(os);
		} finally {
			os.close();
		}
		return fileName;
	}

	private static void le16(ByteArrayOutputStream b, int v) {
		b.write(v & 255);
		b.write((v >> 8) & 255);
	}

	private static void le32(ByteArrayOutputStream b, int v) {
		le16(b, v & 0xFFFF);
		le16(b, (v >>> 16) & 0xFFFF);
	}

	//---------------------------------------------------------------------------------------------
	// entities.def (TankRecon.loadClassDefines)
	//---------------------------------------------------------------------------------------------

	/** The fields of Entity.Define, in file order; speeds in units and degrees per second. */
	private static final class Def {
		int type;
		String name;
		int flags;
		int collide;
		String model;
		String shield;
		float[] lod = LOD;
		float speed, accel, turn;
		int weight, health, shields, points, chance;
		int[] pickups = {};
		String sound;
		int particle = -1;
		String unitName, unitDesc;

		Def(int type, String name, String model) {
			this.type = type;
			this.name = name;
			this.model = model;
		}

		Def flags(int f, int c) {
			flags = f;
			collide = c;
			return this;
		}

		Def move(float s, float a, float t, int w) {
			speed = s;
			accel = a;
			turn = t;
			weight = w;
			return this;
		}

		Def life(int h, int s, int p) {
			health = h;
			shields = s;
			points = p;
			return this;
		}

		Def drops(int percent, int... list) {
			chance = percent;
			pickups = list;
			return this;
		}

		Def explode(String s, int p) {
			sound = s;
			particle = p;
			return this;
		}

		Def unit(String n, String d) {
			unitName = n;
			unitDesc = d;
			return this;
		}

		void write(BinaryWriter w) throws IOException {
			w.writeS32(type);
			w.writeString(name);
			w.writeS32(flags);
			w.writeS32(collide);
			w.writeString(model);
			w.writeString(shield);
			w.write(lod);
			w.writeFloat(speed);
			w.writeFloat(accel);
			w.writeFloat(turn);
			w.writeS32(weight);
			w.writeS32(health);
			w.writeS32(shields);
			w.writeS32(points);
			w.writeS32(chance);
			w.writeS32(pickups.length);
			for (int p : pickups) {
				w.writeS32(p);
			}
			w.writeString(sound);
			w.writeS32(particle);
			w.writeString(unitName);
			w.writeString(unitDesc);
		}
	}

	/** Enemy.Define: bullet type, muzzle offset and its random spread, pitch, fire and reload delay (s). */
	private static void enemy(BinaryWriter w, int bullet, float ox, float oy, float oz, float spread,
							  float fireDelay, float reloadDelay) throws IOException {
		w.writeS32(bullet);
		w.write(new float[] { ox, oy, oz });
		w.write(new float[] { spread, spread, spread });
		w.writeFloat(0);
		w.writeFloat(fireDelay);
		w.writeFloat(reloadDelay);
	}

	private static void writeEntities(File dir) throws IOException {
		Out out = new Out();
		BinaryWriter w = out.w;
		String[] classes = { "Bullet", "ParticleEmitter", "Pickup", "Player", "EnemyTank", "EnemyPlane",
			"EnemyHelicopter", "EnemyTower", "Building", "Obstacle", "Exploding", "Spawner", "Level",
			"Enemy", "Entity", "Object" };
		w.writeS32(classes.length);
		for (String c : classes) {
			w.writeString(c);
			if (c.equals("Bullet")) {
				bullets(w);
			} else if (c.equals("ParticleEmitter")) {
				particles(w);
			} else if (c.equals("Pickup")) {
				pickups(w);
			} else if (c.equals("Player")) {
				player(w);
			} else if (c.equals("EnemyTank")) {
				tanks(w);
			} else if (c.equals("EnemyPlane")) {
				planes(w);
			} else if (c.equals("EnemyHelicopter")) {
				helicopters(w);
			} else if (c.equals("EnemyTower")) {
				w.writeS32(0);
			} else if (c.equals("Building")) {
				w.writeS32(1);
				new Def(0, "UTILITY_02", "fuel_tank").flags(F_EXPLODE | F_SHADOW | F_SHADOW_PLANAR, 0)
					.move(0, 0, 0, 10000).life(120, 0, 0).explode("explode_large", FX_LARGE)
					.unit("Fuel Tank", null).write(w);
			} else if (c.equals("Obstacle")) {
				obstacles(w);
			} else if (c.equals("Exploding") || c.equals("Spawner")) {
				// One type each, spawned as type 0; Exploding takes its model from the entity that
				// blows up, a spawner has none.
				w.writeS32(1);
				new Def(0, c.toUpperCase(), null).write(w);
			} else if (c.equals("Level")) {
				levels(w);
			}
		}
		out.save(new File(dir, "entities.def"));
	}

	/** Bullet.Define: life (s), damage, fire sound, line colours (drawn when there is no model). */
	private static void bullet(BinaryWriter w, Def d, float life, int damage, String fireSound, int[] c0, int[] c1)
			throws IOException {
		d.write(w);
		w.writeFloat(life);
		w.writeS32(damage);
		w.writeString(fireSound);
		for (int v : c0) {
			w.writeS32(v);
		}
		for (int v : c1) {
			w.writeS32(v);
		}
	}

	private static void bullets(BinaryWriter w) throws IOException {
		int[] yellow = { 255, 230, 80, 255 }, orange = { 255, 140, 40, 0 };
		int[] red = { 255, 80, 40, 255 }, dark = { 160, 40, 20, 0 };
		int hit = F_SOUND | F_PARTICLES;
		w.writeS32(7);
		bullet(w, new Def(B_PLAYER_SHELL, "PLAYER_SHELL", "shell").flags(hit, 0x1).move(150, 0, 0, 0).life(1, 0, 0)
			.explode("explode_small", FX_SMALL), 1.5f, 25, "fire_shell", yellow, orange);
		bullet(w, new Def(B_PLAYER_MISSILE, "PLAYER_MISSILE", "missile").flags(hit | F_HOMING, 0x1).move(60, 0, 150, 0)
			.life(1, 0, 0).explode("explode_small", FX_SMALL), 4.0f, 60, "fire_missile", yellow, orange);
		bullet(w, new Def(B_PLAYER_QUICKSHOT, "PLAYER_QUICKSHOT", "shell").flags(hit, 0x1).move(180, 0, 0, 0)
			.life(1, 0, 0).explode("explode_small", FX_SMALL), 1.2f, 20, "fire_quickshot", yellow, orange);
		bullet(w, new Def(B_PLAYER_MINI_GUNNER, "PLAYER_MINI_GUNNER", null).flags(0, 0x1).move(150, 0, 0, 0)
			.life(1, 0, 0), 1.0f, 4, null, yellow, orange);
		bullet(w, new Def(B_ENEMY_SHELL, "ENEMY_SHELL", "shell_enemy").flags(hit, 0x1).move(90, 0, 0, 0)
			.life(1, 0, 0).explode("explode_small", FX_SMALL), 2.0f, 8, "enemy_fire", red, dark);
		bullet(w, new Def(B_ENEMY_HEAVY_SHELL, "ENEMY_HEAVY_SHELL", "shell_enemy").flags(hit, 0x1).move(80, 0, 0, 0)
			.life(1, 0, 0).explode("explode_small", FX_SMALL), 2.5f, 15, "enemy_fire", red, dark);
		bullet(w, new Def(B_ENEMY_GUN, "ENEMY_GUN", null).flags(0, 0x1).move(120, 0, 0, 0)
			.life(1, 0, 0), 1.2f, 3, "enemy_gun", red, dark);
	}

	/** ParticleEmitter.Define after the entity part. */
	private static void emitter(BinaryWriter w, Def d, String[] sprites, float duration, int max, float perSec,
								float minAge, float maxAge, float speed0, float speed1, float size0, float size1,
								float spread) throws IOException {
		d.write(w);
		w.writeS32(sprites.length);
		for (String s : sprites) {
			w.writeString(s);
		}
		w.writeBoolean(false);		// sprite group: each particle runs through the sprites
		w.writeBoolean(false);		// additive blend
		w.writeBoolean(false);		// ground ring
		w.writeBoolean(false);		// ground level
		w.writeBoolean(false);		// view line
		w.writeBoolean(true);		// colour fade
		w.writeFloat(duration);
		w.writeS32(max);
		w.writeFloat(perSec);
		w.writeFloat(minAge);
		w.writeFloat(maxAge);
		w.writeFloat(speed0);
		w.writeFloat(speed1);
		w.writeFloat(0);			// inclination from straight up, degrees
		w.writeFloat(75);
		w.writeFloat(0);			// azimuth
		w.writeFloat(360);
		w.writeFloat(size0);
		w.writeFloat(size1);
		w.write(new float[] { 0, 0, 0 });
		w.write(new float[] { spread, spread, spread / 2 });
		w.write(new float[] { 0, 0, 0 });
	}

	private static void particles(BinaryWriter w) throws IOException {
		w.writeS32(2);
		emitter(w, new Def(FX_LARGE, "EXPLOSION_LARGE", null), new String[] { SPR_FLASH, SPR_FIRE, SPR_FIRE, SPR_SMOKE },
			0.5f, 40, 120, 0.5f, 1.2f, 2, 8, 1.2f, 3.5f, 1.0f);
		emitter(w, new Def(FX_SMALL, "EXPLOSION_SMALL", null), new String[] { SPR_FLASH, SPR_FIRE, SPR_SMOKE },
			0.15f, 12, 120, 0.25f, 0.5f, 1, 4, 0.4f, 1.2f, 0.2f);
	}

	/** Pickup.Define: spin (deg/s), armour, shields, nitro (s), missiles, quickshot, minigunner, rapid fire. */
	private static void pickup(BinaryWriter w, int type, String name, String unit, String desc, int... bonus)
			throws IOException {
		new Def(type, name, "pickup_" + name.toLowerCase()).flags(F_HELP, 0).life(1, 0, 50).unit(unit, desc).write(w);
		w.writeFloat(90);
		for (int b : bonus) {
			w.writeS32(b);
		}
	}

	private static void pickups(BinaryWriter w) throws IOException {
		w.writeS32(6);
		pickup(w, P_SHIELDS, "SHIELDS", "Shields", "Recharges 50 points of shield energy.", 0, 50, 0, 0, 0, 0, 0);
		pickup(w, P_SPEED, "SPEED", "Speed", "Nitro fuel: ten seconds of extra speed.", 0, 0, 10, 0, 0, 0, 0);
		pickup(w, P_MINIGUNNER, "MINIGUNNER", "Mini Gunner",
			"100 rounds for the mini gun, which fires at aircraft by itself.", 0, 0, 0, 0, 0, 100, 0);
		pickup(w, P_QUICKSHOT, "QUICKSHOT", "Quick Shot",
			"10 fast shells and 5 rapid-fire reloads.", 0, 0, 0, 0, 10, 0, 5);
		pickup(w, P_MISSILES, "MISSILES", "Missiles", "Three homing missiles.", 0, 0, 0, 3, 0, 0, 0);
		pickup(w, P_REPAIR, "REPAIR", "Repair", "Repairs 40 points of armour.", 40, 0, 0, 0, 0, 0, 0);
	}

	private static void player(BinaryWriter w) throws IOException {
		w.writeS32(10);			// max missiles
		w.writeS32(20);			// max quickshot shells
		w.writeS32(200);		// max mini gun rounds
		w.writeS32(10);			// max rapid-fire shots
		w.writeFloat(12);		// regular speed
		w.writeFloat(24);		// nitro speed
		w.writeFloat(1);		// track texture scroll per unit moved
		w.writeS32(1);
		new Def(0, "PLAYER", "tank_player").flags(F_EXPLODE | F_SHADOW | F_SHADOW_PLANAR | F_ON_GROUND, GROUND_MASK)
			.move(12, 0.9f, 90, 20).life(100, 100, 0).explode("explode_large", FX_LARGE)
			.unit("Recon Tank", null).write(w);
	}

	private static void tank(BinaryWriter w, int type, String name, String model, float speed, float turn,
							 int health, int shields, int points, int[] drops, int bullet, float[] muzzle,
							 float fireDelay, int extraFlags, String unit, String desc) throws IOException {
		int flags = F_EXPLODE | F_SHADOW | F_SHADOW_PLANAR | F_ON_GROUND | F_PICKUP | F_AVOID | extraFlags;
		if (unit != null) {
			flags |= F_HELP;
		}
		Def d = new Def(type, name, model).flags(flags, GROUND_MASK).move(speed, speed * 1.5f, turn, 20)
			.life(health, shields, points).drops(30, drops).explode("explode_large", FX_LARGE).unit(unit, desc);
		d.shield = "shield";
		d.write(w);
		float mirror = (extraFlags & F_MIRROR_GUNS) != 0 ? 0.55f : 0;
		enemy(w, bullet, mirror, muzzle[0], muzzle[1], 0, fireDelay, 0.3f);
		w.writeFloat(model.startsWith("tank") ? 0 : 115);	// wheel degrees per unit moved
		w.writeFloat(1);									// track scroll per unit moved
		w.writeFloat(2);									// stand and shoot 2..4 s
		w.writeFloat(4);
	}

	private static void tanks(BinaryWriter w) throws IOException {
		w.writeS32(7);
		tank(w, T_VIPER, "TANK_VIPER", "tank_viper", 9, 60, 40, 0, 100, new int[] { P_SHIELDS, P_MISSILES, P_REPAIR, P_QUICKSHOT },
			B_ENEMY_SHELL, muzzle(1.6f, -0.2f, 1.8f, 0.95f, 0.5f), 2.5f, 0,
			"Viper", "A light, fast tank. Weak armour, but it comes in numbers.");
		tank(w, T_THUD, "TANK_THUD", "tank_thud", 7, 45, 70, 20, 200, new int[] { P_SHIELDS, P_REPAIR, P_MISSILES, P_SPEED },
			B_ENEMY_HEAVY_SHELL, muzzle(2.2f, -0.3f, 2.6f, 1.15f, 0.65f), 3.0f, 0,
			"Thud", "A medium tank with shields and a heavy gun.");
		tank(w, T_TURTLE, "TANK_TURTLE", "tank_turtle", 5, 35, 120, 40, 300, new int[] { P_SHIELDS, P_REPAIR, P_MISSILES, P_MINIGUNNER },
			B_ENEMY_HEAVY_SHELL, muzzle(2.8f, -0.4f, 2.4f, 1.35f, 0.8f), 3.5f, 0,
			"Turtle", "Slow and very heavily armoured. Keep moving and use missiles.");
		tank(w, T_JEEP, "JEEP_BUG", "jeep_bug", 14, 90, 25, 0, 150, new int[] { P_SHIELDS, P_SPEED, P_QUICKSHOT },
			B_ENEMY_GUN, new float[] { 1.3f, 0.4f }, 0.4f, 0,
			"Bug", "A quick jeep with a machine gun. Hard to hit while it circles.");
		tank(w, T_BETA, "TANK_BETA", "tank_beta", 8, 50, 100, 60, 500, new int[] { P_SHIELDS, P_REPAIR, P_MISSILES, P_MINIGUNNER, P_QUICKSHOT },
			B_ENEMY_HEAVY_SHELL, muzzle(2.4f, -0.2f, 2.8f, 1.2f, 0.7f), 2.0f, F_MIRROR_GUNS,
			"Beta", "An advanced tank with twin guns and strong shields.");
		tank(w, 5, "TRUCK_SUPPLY1", "truck_supply1", 6, 40, 50, 0, 100, new int[] { P_SHIELDS, P_REPAIR },
			B_ENEMY_GUN, new float[] { 2.8f, 0.5f }, 999, F_HEAVY_TRUCK, null, null);
		tank(w, 6, "TRUCK_SUPPLY2", "truck_supply2", 6, 40, 60, 0, 100, new int[] { P_SPEED, P_MISSILES },
			B_ENEMY_GUN, new float[] { 2.8f, 0.5f }, 999, F_HEAVY_TRUCK, null, null);
	}

	private static void pid(BinaryWriter w, float... gains) throws IOException {
		w.write(gains);
	}

	private static void planes(BinaryWriter w) throws IOException {
		w.writeS32(1);
		new Def(0, "GUNSHIP", "gunship").flags(F_EXPLODE | F_SHADOW | F_PICKUP | F_SPREAD | F_HELP, 0x1).move(45, 0, 60, 5)
			.life(60, 0, 300).drops(40, P_MINIGUNNER, P_MISSILES, P_SHIELDS).explode("explode_large", FX_LARGE)
			.unit("Gunship", "A ground attack plane. It dives in low to strafe you, then climbs away.").write(w);
		enemy(w, B_ENEMY_GUN, 0, 3.8f, 0, 0.8f, 0.15f, 0.15f);
		w.writeFloat(0.05f);		// roll per degree of turn
		w.writeFloat(30);			// max pitch rate, deg/s
		// retreat: altitude, min s, max s, avoid range, heading PID, pitch PID
		w.writeFloat(40); w.writeFloat(3); w.writeFloat(5); w.writeFloat(20);
		pid(w, 0.05f, 0, 0.1f, 0.1f, 0, 2.0f);
		// attack: altitude, min/max distance to end, avoid range, PIDs
		w.writeFloat(30); w.writeFloat(120); w.writeFloat(160); w.writeFloat(20);
		pid(w, 0.05f, 0, 0.1f, 0.1f, 0, 2.0f);
		// strafe
		w.writeFloat(6); w.writeFloat(80); w.writeFloat(100); w.writeFloat(10);
		pid(w, 0.06f, 0, 0.1f, 0.15f, 0, 2.5f);
		// firing: min/max distance to end, avoid range, PIDs, shots
		w.writeFloat(15); w.writeFloat(25); w.writeFloat(4);
		pid(w, 0.06f, 0, 0.1f, 0.15f, 0, 2.5f);
		w.writeS32(8);
	}

	/** EnemyHelicopter.Define: max lift, then DUMB, CHASE, ATTACK, CIRCLE, RETREAT. */
	private static void helicopter(BinaryWriter w, Def d, float fireDelay) throws IOException {
		d.write(w);
		enemy(w, B_ENEMY_GUN, 0, 2.0f, -0.5f, 0.8f, fireDelay, fireDelay);
		w.writeFloat(0.5f);
		// max thrust, thrust accel, altitude, avoid range, range min, range max, min s, max s, lift PID
		float[][] states = {
			{ 0, 0.001f, 20, 10, 0, 0, 0, 0 },
			{ 0.02f, 0.001f, 25, 15, 90, 0, 0, 0 },
			{ 0.01f, 0.001f, 15, 10, 30, 120, 0, 0 },
			{ 0.012f, 0.001f, 12, 10, 0, 0, 4, 7 },
			{ 0.02f, 0.001f, 30, 20, 0, 0, 2, 4 },
		};
		for (float[] s : states) {
			w.write(s);
			pid(w, 0.05f, 0.02f, 1.0f);
		}
	}

	private static void helicopters(BinaryWriter w) throws IOException {
		int flags = F_EXPLODE | F_SHADOW | F_PICKUP | F_TARGET_LEVEL | F_SPREAD;
		w.writeS32(2);
		// Type 0 is the one Survival spawns; its attack-state define must be named NAME_ATTACK.
		helicopter(w, new Def(0, "RIDDLER", "riddler").flags(flags | F_HELP, 0x1).move(15, 0, 60, 5)
			.life(80, 20, 400).drops(40, P_MINIGUNNER, P_MISSILES, P_REPAIR).explode("explode_large", FX_LARGE)
			.unit("Riddler", "An attack helicopter. It hovers out of reach of your shells; use missiles."), 1.2f);
		helicopter(w, new Def(1, "RIDDLER_ATTACK", "riddler").flags(flags, 0x1).move(15, 0, 60, 5)
			.life(80, 20, 400).drops(40, P_MINIGUNNER, P_MISSILES, P_REPAIR).explode("explode_large", FX_LARGE), 0.8f);
	}

	private static void obstacles(BinaryWriter w) throws IOException {
		w.writeS32(5);
		for (int i = 0; i < 4; ++i) {
			new Def(i, "ROCK" + (i + 1), "rock" + (i + 1)).flags(F_SOUND | F_PARTICLES | F_SHADOW | F_SHADOW_PLANAR, 0)
				.move(0, 0, 0, 10000).life(400, 0, 0).explode("explode_large", FX_LARGE).write(w);
		}
		new Def(4, "WALL1", "wall").flags(F_SOUND | F_PARTICLES | F_SHADOW | F_SHADOW_PLANAR, 0)
			.move(0, 0, 0, 10000).life(200, 0, 0).explode("explode_large", FX_LARGE).write(w);
	}

	/** Level.Define: name, mission, short name, map texture, map rectangle, briefing, objectives, bonus, next. */
	private static void level(BinaryWriter w, String name, String mission, String shortName, String map,
							  String[] briefing, int[][] objectives, int[] bonus) throws IOException {
		w.writeString(name);
		w.writeString(mission);
		w.writeString(shortName);
		w.writeString(map);
		w.writeS32(0);
		w.writeS32(0);
		w.writeS32(2048);
		w.writeS32(2048);
		w.writeS32(briefing.length);
		for (String s : briefing) {
			w.writeString(s);
		}
		w.writeS32(objectives.length);
		for (int[] o : objectives) {
			w.writeS32(o[0]);
			w.writeS32(o[1]);
		}
		for (int b : bonus) {
			w.writeS32(b);
		}
		w.writeString(null);
	}

	private static void levels(BinaryWriter w) throws IOException {
		w.writeS32(4);
		level(w, "menu", "menu", "Menu", null, new String[0], new int[0][], new int[] { 0, 0, 0 });
		level(w, "survival", "survival", "Survival", "w_map",
			new String[] {
				"Enemy forces are closing in from every side.",
				"Tanks come first, then gunships and helicopters.",
				"Destroyed enemies drop supply crates. Drive over them to collect them." },
			new int[][] { { RTTI_TANK, T_VIPER }, { RTTI_PLANE, 0 }, { RTTI_PICKUP, P_SHIELDS } },
			new int[] { 0, 0, 0 });
		level(w, "ambush", "ambush", "Ambush", "w_map",
			new String[] {
				"Your patrol has driven into an ambush.",
				"Each wave brings one more enemy tank than the last.",
				"Hold out for as long as you can." },
			new int[][] { { RTTI_TANK, T_VIPER }, { RTTI_TANK, T_THUD } },
			new int[] { 0, 0, 0 });
		level(w, "hold_fort", "hold_fort", "Hold The Fort", "w_map",
			new String[] {
				"Enemy tanks are heading for the fuel depot.",
				"Protect the six fuel tanks inside the walls.",
				"Tanks arrive from the east, more of them as time goes on.",
				"The fuel barrels beside the depot give a burst of speed." },
			new int[][] { { RTTI_BUILDING, 0 }, { RTTI_TANK, T_VIPER }, { RTTI_TANK, T_THUD }, { RTTI_PICKUP, P_SPEED } },
			new int[] { 10000, 15000, 20000 });
	}

	//---------------------------------------------------------------------------------------------
	// Levels (missions/Level.load)
	//---------------------------------------------------------------------------------------------

	/** A world mesh (tanks/graphics/Mesh): unindexed triangles of x, y, z, u, v. */
	private static final class WMesh implements Faces {
		final int type;
		final String texture;
		final Palette palette;
		final List<float[]> verts = new ArrayList<float[]>();
		float uvScale;		// > 0: u, v = x, y / uvScale (ground); else palette colour, shaded by facing

		WMesh(int type, String texture, Palette palette, float uvScale) {
			this.type = type;
			this.texture = texture;
			this.palette = palette;
			this.uvScale = uvScale;
		}

		@Override
		public void face(float[][] pts, float[] n, int rgb) {
			float u = 0, v = 0;
			if (palette != null) {
				float light = n[2] > 0.5f ? 1.0f : (n[2] < -0.5f ? 0.5f : (Math.abs(n[0]) > Math.abs(n[1]) ? 0.8f : 0.65f));
				u = palette.u(shade(rgb, light));
				v = palette.v(shade(rgb, light));
			}
			for (int i = 1; i + 1 < pts.length; ++i) {
				vertex(pts[0], u, v);
				vertex(pts[i], u, v);
				vertex(pts[i + 1], u, v);
			}
		}

		void vertex(float[] p, float u, float v) {
			if (uvScale > 0) {
				u = p[0] / uvScale;
				v = p[1] / uvScale;
			}
			verts.add(new float[] { p[0], p[1], p[2], u, v });
		}

		/** A flat ground rectangle facing up, cut into squares of at most cell units. */
		void ground(float x0, float y0, float x1, float y1, float cell) {
			for (float y = y0; y < y1; y += cell) {
				for (float x = x0; x < x1; x += cell) {
					float xe = Math.min(x + cell, x1), ye = Math.min(y + cell, y1);
					face(new float[][] { { x, y, 0 }, { xe, y, 0 }, { xe, ye, 0 }, { x, ye, 0 } }, null, 0);
				}
			}
		}

		void write(BinaryWriter w) throws IOException {
			w.writeS32(type);
			w.writeString(texture);
			w.writeS32(verts.size());
			float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
			float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			for (float[] v : verts) {
				w.write(v);
				for (int i = 0; i < 3; ++i) {
					min[i] = Math.min(min[i], v[i]);
					max[i] = Math.max(max[i], v[i]);
				}
			}
			w.write(min);
			w.write(max);
		}
	}

	private static final class Flag {
		final String name, type;
		final float[] m;
		final int[] ints = new int[4];
		final String[] texts = new String[4];

		Flag(String name, String type, float[] m) {
			this.name = name;
			this.type = type;
			this.m = m;
		}

		void write(BinaryWriter w) throws IOException {
			w.writeString(name);
			w.writeString(type);
			w.writeMatrix4x3f(m);
			for (int i : ints) {
				w.writeS32(i);
			}
			for (String s : texts) {
				w.writeString(s);
			}
		}
	}

	private static Flag flag(String name, String type, float x, float y, float z, int... ints) {
		Flag f = new Flag(name, type, translate(x, y, z));
		System.arraycopy(ints, 0, f.ints, 0, ints.length);
		return f;
	}

	/** A camera flag at eye looking at target (right, forward, up, eye), FOV 50, aspect 1.33, near 0.1, far 3800. */
	private static Flag camera(String name, float ex, float ey, float ez, float tx, float ty, float tz) {
		float fx = tx - ex, fy = ty - ey, fz = tz - ez;
		float fl = (float)Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx /= fl;
		fy /= fl;
		fz /= fl;
		// right = forward x up(0,0,1), up = right x forward
		float rx = fy, ry = -fx, rz = 0;
		float rl = (float)Math.sqrt(rx * rx + ry * ry);
		rx /= rl;
		ry /= rl;
		float ux = ry * fz - rz * fy, uy = rz * fx - rx * fz, uz = rx * fy - ry * fx;
		Flag f = new Flag(name, "camera", new float[] { rx, ry, rz, 0,  fx, fy, fz, 0,  ux, uy, uz, 0,  ex, ey, ez, 1 });
		f.ints[0] = 5000;
		f.ints[1] = 133;
		f.ints[2] = 10;
		f.ints[3] = 380000;
		return f;
	}

	/** The flags every level shares: sun direction, ambient light, and no fog (the sky box shows). */
	private static void lightFlags(List<Flag> flags) {
		flags.add(flag("light0_pos", "light", 400, -300, 850));
		flags.add(flag("scene_ambient", "scene_ambient", 0, 0, 0, 110, 110, 110, 255));
		Flag fog = flag("fog", "fog", 0, 0, 0);
		fog.texts[0] = "off";
		flags.add(fog);
	}

	/** Level textures: file, format, wrap. A texture's name is its file name up to the '.'. */
	private static final String[][] LEVEL_TEXTURES = {
		{ "w_ground.png", "RGB", "REPEAT" },
		{ "w_border.png", "RGB", "REPEAT" },
		{ "w_sky.png", "RGB", "CLAMP_TO_EDGE" },
	};

	private static void writeLevel(File file, List<Flag> flags, String[][] textures, List<WMesh> meshes)
			throws IOException {
		Out out = new Out();
		BinaryWriter w = out.w;
		w.writeS32(flags.size());
		for (Flag f : flags) {
			f.write(w);
		}
		// World grid: 32 x 32 cells of 64 units, all open
		w.writeS32(1024);
		w.write(new byte[1024]);
		w.writeS32(textures.length);
		for (String[] t : textures) {
			w.writeString(t[0]);
			w.writeString(t[1]);
			w.writeString(t[2]);
		}
		w.writeS32(meshes.size());
		for (WMesh m : meshes) {
			m.write(w);
		}
		w.writeS32(0);			// spawners
		out.save(file);
	}

	// Sky box bounds on x and y: from any point of the field the box stays inside the camera's
	// far plane (3800), even looking at a corner, so no sky is clipped away.
	private static final float SKY0 = -476, SKY1 = 2524;

	/**
	 * Ground over the 2048 x 2048 playing field in 512 tiles (the renderer culls whole meshes),
	 * a darker border out to the sky box, and the sky box: the sky is listed first so it is never
	 * among the meshes dropped past the renderer's limit of 50.
	 */
	private static List<WMesh> terrain() {
		List<WMesh> meshes = new ArrayList<WMesh>();
		WMesh sky = new WMesh(0, "w_sky", null, 0);
		solid(sky, box(SKY0, SKY0, -50, SKY1, SKY1, 1200), 0, true);
		for (float[] v : sky.verts) {
			v[3] = 0.5f;
			v[4] = v[2] > 0 ? 0.1f : 0.9f;
		}
		meshes.add(sky);
		WMesh border = new WMesh(1, "w_border", null, 64);
		border.ground(SKY0, SKY0, SKY1, 0, 512);
		border.ground(SKY0, 2048, SKY1, SKY1, 512);
		border.ground(SKY0, 0, 0, 2048, 512);
		border.ground(2048, 0, SKY1, 2048, 512);
		meshes.add(border);
		for (int ty = 0; ty < 4; ++ty) {
			for (int tx = 0; tx < 4; ++tx) {
				WMesh tile = new WMesh(1, "w_ground", null, 64);
				tile.ground(tx * 512, ty * 512, tx * 512 + 512, ty * 512 + 512, 128);
				meshes.add(tile);
			}
		}
		return meshes;
	}

	private static void writeSurvivalLevel(File dir) throws IOException {
		List<Flag> flags = new ArrayList<Flag>();
		flags.add(flag("start", null, 1024, 1024, 0));
		lightFlags(flags);
		// Spawn points around the middle (collected by Level; the missions place their units).
		for (int i = 0; i < 8; ++i) {
			double a = Math.PI * i / 4;
			flags.add(flag("spawn" + i, "spawn_point", 1024 + (float)(320 * Math.cos(a)), 1024 + (float)(320 * Math.sin(a)), 0));
		}
		String[][] textures = { LEVEL_TEXTURES[0], LEVEL_TEXTURES[1], LEVEL_TEXTURES[2], { "w_map.png", "RGB", "CLAMP_TO_EDGE" } };
		writeLevel(new File(dir, "survival.lvl"), flags, textures, terrain());

		// Pause-screen map of the field: one pixel per 16 units, a line every 16 pixels (256 units)
		BufferedImage map = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 128; ++y) {
			for (int x = 0; x < 128; ++x) {
				map.setRGB(x, y, (x % 16 == 0 || y % 16 == 0) ? 0x3C6432 : 0x5A8C46);
			}
		}
		ImageIO.write(map, "png", new File(dir, "w_map.png"));
	}

	/**
	 * The main menu and the control rooms look at the menu level through its camera flags; only
	 * world meshes are drawn there, so the scenery (a parked tank, fuel tanks, a bunker, rocks,
	 * a wall and a flag) is made of object meshes coloured from a level palette.
	 */
	private static void writeMenuLevel(File dir) throws IOException {
		List<Flag> flags = new ArrayList<Flag>();
		flags.add(camera("camera_main", 1017, 1027, 2.6f, 1024, 1040, 1.2f));
		flags.add(camera("camera_play", 1046, 986, 5, 1068, 1002, 2.5f));
		flags.add(camera("camera_options", 1000, 976, 3, 990, 1002, 2.5f));
		flags.add(camera("camera_help", 1036, 1056, 3, 1046, 1076, 1));
		flags.add(camera("camera_about", 1024, 1000, 2, 1024, 1200, 40));
		flags.add(camera("camera_highscore", 1020, 976, 2, 1031, 992, 5));
		lightFlags(flags);

		Palette pal = new Palette();
		WMesh obj = new WMesh(3, "w_lvl_palette", pal, 0);
		// Parked tank facing the main camera
		solid(obj, taper(1021.6f, 1026.4f, 1037.8f, 1042.2f, 0.3f, 1021.7f, 1026.3f, 1038.2f, 1041.9f, 1.1f), 0x46648C, false);
		solid(obj, box(1021.5f, 1037.8f, 0, 1022.2f, 1042.2f, 0.7f), DARK, false);
		solid(obj, box(1025.8f, 1037.8f, 0, 1026.5f, 1042.2f, 0.7f), DARK, false);
		solid(obj, taper(1023.1f, 1024.9f, 1039.2f, 1041.2f, 1.1f, 1023.3f, 1024.7f, 1039.4f, 1040.8f, 1.65f), 0x5A7DAA, false);
		solid(obj, box(1023.9f, 1036.4f, 1.25f, 1024.1f, 1039.4f, 1.45f), DARK, false);
		// Fuel depot
		for (int i = 0; i < 3; ++i) {
			solid(obj, prism('z', 1062 + i * 6.5f, 1004, 0, 4.4f, 2.6f, 10), 0xDCDCD2, false);
			solid(obj, prism('z', 1062 + i * 6.5f, 1004, 2.0f, 2.6f, 2.7f, 10), 0xC83C28, false);
		}
		// Bunker
		solid(obj, taper(982, 998, 998, 1010, 0, 983, 997, 999, 1009, 4), 0x968C78, false);
		solid(obj, box(987, 997.8f, 0, 993, 998.2f, 2.6f), 0x2A2A2A, false);
		// Rocks
		Random rand = new Random(5);
		float[][] rocks = { { 1044, 1074, 1.4f }, { 1049, 1079, 1.0f }, { 1041, 1080, 0.8f }, { 1006, 1046, 1.6f } };
		for (float[] r : rocks) {
			solid(obj, lump(rand, r[0], r[1], r[2] * 1.2f, r[2], r[2] * 0.8f, r[2] * 0.4f), 0x78736A, false);
		}
		// Wall and flag pole
		solid(obj, box(1036, 1020, 0, 1060, 1021.2f, 4), 0xAAA596, false);
		solid(obj, box(1030.85f, 991.85f, 0, 1031.15f, 992.15f, 7), 0xC8C8C8, false);
		solid(obj, box(1031.15f, 991.95f, 5.2f, 1033.6f, 992.05f, 6.8f), 0xDC2828, false);

		List<WMesh> meshes = terrain();
		meshes.add(1, obj);
		String[][] textures = { LEVEL_TEXTURES[0], LEVEL_TEXTURES[1], LEVEL_TEXTURES[2], { "w_lvl_palette.png", "RGB", "CLAMP_TO_EDGE" } };
		writeLevel(new File(dir, "menu.lvl"), flags, textures, meshes);
		pal.save(new File(dir, "w_lvl_palette.png"));
	}

	private static void writeLevelTextures(File dir) throws IOException {
		Random rand = new Random(3);
		BufferedImage ground = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		BufferedImage border = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; ++y) {
			for (int x = 0; x < 64; ++x) {
				float n = 0.9f + rand.nextFloat() * 0.2f;
				boolean line = x == 0 || y == 0;
				ground.setRGB(x, y, shade(line ? 0x4E7A3C : 0x5E8C46, n));
				border.setRGB(x, y, shade(0x6E6446, n));
			}
		}
		ImageIO.write(ground, "png", new File(dir, "w_ground.png"));
		ImageIO.write(border, "png", new File(dir, "w_border.png"));
		BufferedImage sky = new BufferedImage(4, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; ++y) {
			for (int x = 0; x < 4; ++x) {
				sky.setRGB(x, y, shade(0x8CB4E6, 0.8f + y / 60.0f));
			}
		}
		ImageIO.write(sky, "png", new File(dir, "w_sky.png"));
	}
}
