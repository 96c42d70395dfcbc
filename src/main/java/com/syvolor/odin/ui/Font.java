/*
 * Holds a 256-entry glyph table, vertical metrics and a texture for drawing text, and wraps and
 * measures strings against a pixel width. load fills a font from a BinaryReader, and the scaling
 * constructor derives a resized copy from a font that is already filled. measure walks text line
 * by line, using lineEnd to find where each line stops, length to add up its advances and
 * lineStart to skip the spaces and newlines before the next line.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.math.Vector2i;

import java.io.IOException;

public class Font {

    public static class Glyph {
        public short left;
        public short top;
        public short advance;
        public short width;
        public short height;
        public float[] uv0 = new float[2];
        public float[] uv1 = new float[2];
    }

    /**
     * Glyphs are indexed straight by char code, so only codes 0 to 255 have their own entry.
     */
    private final static int NUMBER_GLYPHS = 256;

    private String m_Name;
    private float m_fScale;
    private int m_Ascender;
    private int m_Descender;
    private Glyph[] m_Glyphs;
    private Texture2D m_Texture;

    public Font() {
        m_Glyphs = new Glyph[NUMBER_GLYPHS];
        m_fScale = 1.0f;
    }

    /**
     * Needs a source whose 256 glyphs are all set, since each one is read. Metrics are scaled and
     * truncated toward zero, so an advance of 7 at scale 1.5 gives 10; the texture reference and
     * the UV coordinates are taken over unchanged.
     */
    public Font(Font src_font,float fScale) {
        m_Name = src_font.getName();
        m_fScale = fScale;
        m_Ascender = (int)((float)src_font.getAscender() * m_fScale);
        m_Descender = (int)((float)src_font.getDescender() * m_fScale);

        m_Glyphs = new Glyph[NUMBER_GLYPHS];

        m_Texture = src_font.getTexture();

        for(int g=0;g < m_Glyphs.length;++g) {
            Glyph src_glyph = src_font.getGlyph(g);

            Glyph glyph = new Glyph();
            glyph.advance = (short)((float)src_glyph.advance * m_fScale);
            glyph.left = (short)((float)src_glyph.left * m_fScale);
            glyph.top = (short)((float)src_glyph.top * m_fScale);
            glyph.width = (short)((float)src_glyph.width * m_fScale);
            glyph.height = (short)((float)src_glyph.height * m_fScale);
            glyph.uv0[0] = src_glyph.uv0[0];
            glyph.uv0[1] = src_glyph.uv0[1];
            glyph.uv1[0] = src_glyph.uv1[0];
            glyph.uv1[1] = src_glyph.uv1[1];

            m_Glyphs[g] = glyph;
        }
    }

    public String getName() {

        return m_Name;
    }

    public int getAscender() {

        return m_Ascender;
    }

    public int getDescender() {

        return m_Descender;
    }

    /**
     * Adds the two values, so the descender counts toward the height as a positive amount.
     */
    public int getHeight() {

        return m_Ascender + m_Descender;
    }

    public Glyph getGlyph(int ch) {

        // Codes outside the table, such as the euro sign at 8364, are drawn and measured as a
        // space.
        if(ch < 0 || ch >= NUMBER_GLYPHS)
            ch = ' ';   //Use a blank character

        return m_Glyphs[ch];
    }

    public Texture2D getTexture() {
        return m_Texture;
    }

    /**
     * Sums advances from firstChar up to but not including lastChar; the loop stops only on
     * equality, so lastChar must not be below firstChar.
     */
    public int length(String text, int firstChar, int lastChar) {

        int length = 0;

        for(int i = firstChar;i != lastChar;++i) {

            char c = text.charAt(i);

            length += getGlyph(c).advance;
        }

        return length;
    }

    /**
     * Returns the exclusive end of the line that starts at firstChar, and a newline ends the line
     * inside it. Once width is reached, the line breaks at the last space after visible text, or
     * else before the character that reached width. If the first character alone reaches width,
     * the line still takes that one character, so every line moves on.
     */
    public int lineEnd(String text, int firstChar, int width) {

        int numberChars = text.length();
        int lastChar = firstChar;
        int lastSpace = -1;
        int visibleCharCount = 0;
        int x = 0;

        while(lastChar < numberChars) {

            char c = text.charAt(lastChar);

            if(c == '\n') {
                lastChar++;
                break;
            }
            else if(c == ' ') {
                if(visibleCharCount > 0) {//Ignore spaces at the start of the line...
                    lastSpace = lastChar;
                }
            }
            else {
                visibleCharCount++;
            }

            x += getGlyph(c).advance;
            if(x >= width) {
                // Breaking at the remembered space leaves that space out of the line; lineStart
                // then skips it when the next line begins.
                lastChar = lastSpace != -1 ? lastSpace : lastChar;
                if(lastChar == firstChar) {
                    lastChar++;     //Always take at least one character per line
                }
                break;
            }

            lastChar++;
        }

        return lastChar;
    }

    /**
     * Skips every space and newline in a row, so blank lines collapse: measure counts "a\n\nb" as
     * two lines.
     */
    public int lineStart(String text, int firstChar) {

        int numberChars = text.length();
        int startChar = firstChar;

        while(startChar < numberChars) {

            char c = text.charAt(startChar);
            if(c != ' ' && c != '\n') {
                break;
            }

            startChar++;
        }

        return startChar;
    }

    /**
     * Returns the line count and writes the widest line and the total height into size. With null
     * text it returns 0 and leaves size unchanged. For a height of 20, spacing 4 and three lines,
     * size.y is 20 * 3 + 2 * 4 = 68.
     */
    public int measure(String text,int maxWidth,int spacing,Vector2i size) {

        int numberLines = 0;

        if(text != null) {

            int numberChars = text.length();
            int firstChar = 0;
            int maxLength = 0;

            while(firstChar < numberChars) {

                int lastChar = lineEnd(text, firstChar, maxWidth);
                int length = length(text, firstChar, lastChar);

                maxLength = Math.max(maxLength, length);

                firstChar = lineStart(text, lastChar);

                numberLines++;
            }

            size.x = maxLength;
            size.y = getHeight() * numberLines + (numberLines - 1) * spacing;
        }

        return numberLines;
    }

    /**
     * Reads the name, both metrics, then 256 glyphs of five 16-bit values and four floats each,
     * then the texture; the stream must follow this order exactly.
     */
    public void load(BinaryReader reader) throws IOException {

        m_Name = reader.readString();
        m_Ascender = reader.readS32();
        m_Descender = reader.readS32();

        for(int i=0;i < NUMBER_GLYPHS;++i) {

            Glyph g = new Glyph();
            g.left = reader.readS16();
            g.top = reader.readS16();
            g.advance = reader.readS16();
            g.width = reader.readS16();
            g.height = reader.readS16();
            g.uv0[0] = reader.readFloat();
            g.uv0[1] = reader.readFloat();
            g.uv1[0] = reader.readFloat();
            g.uv1[1] = reader.readFloat();

            m_Glyphs[i] = g;
        }

        m_Texture = new Texture2D();
        m_Texture.load(reader);
    }
}
