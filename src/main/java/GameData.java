/*
 * Static helpers that load game resources and settings and draw text. Settings move between
 * GameState fields and a single record in the "pINK" record store, written and read in the same
 * field order. Localized strings come from one per-language resource. A bitmap font is built from
 * a glyph table plus a sprite sheet, and the character lookups in drawChar and getTextWidth index
 * that table. All state is static and shared, including the loop counter index, so loadFont must
 * run before any bitmap text call, and these methods assume one caller at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameData {
    /**
     * Shared loop counter used by several methods; a method looping over it must not call another
     * that does, or the outer count is overwritten.
     */
    private static int index;

    /**
     * Opened lazily by loadSettings or saveSettings and kept open for later calls.
     */
    private static RecordStore recordStore = null;

    protected static DataInputStream resourceStream;

    protected static String[] strings;

    protected static short stringCount = 0;

    /**
     * -1 means no language has been chosen yet, and loadStrings turns it into 0; values 0 to 4
     * each pick a string resource.
     */
    protected static byte selectedLanguage = -1;

    protected static boolean languageOverride = false;

    private static Image fontImage;

    protected static boolean fontLoaded = false;

    /**
     * Source x of each glyph on the font sheet; glyphY and glyphWidth share this index, which is
     * the character's position in the lookup string.
     */
    private static short[] glyphX;

    private static short[] glyphY;

    private static byte[] glyphWidth;

    protected static byte glyphHeight;

    /**
     * Gap added after each bitmap glyph; getTextWidth counts one pixel per character, which
     * matches the value loadFont sets.
     */
    protected static byte spacing;

    /**
     * Returns null when the resource can't be read, so callers must check before drawing.
     */
    protected static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
            System.gc();
        } catch (IOException e) {
        }
        return image;
    }

    // The image bytes are stored in two resources: the second one is inserted into the first at the split offset.
    protected static final Image loadSplitImage(String primaryPath, String secondaryPath) {
        Image image = null;
        try {
            // The primary resource starts with two ints, its payload length and then the offset
            // where the secondary bytes are inserted.
            DataInputStream stream = new DataInputStream(Class.forName("PP").getResourceAsStream(primaryPath));
            byte[] primaryData = new byte[stream.readInt()];
            int splitOffset = stream.readInt();
            stream.readFully(primaryData);
            stream.close();
            stream = null;
            System.gc();

            DataInputStream secondaryStream = new DataInputStream(Class.forName("PP").getResourceAsStream(secondaryPath));
            // The secondary resource holds only a length followed by its payload.
            byte[] secondaryData = new byte[secondaryStream.readInt()];
            secondaryStream.readFully(secondaryData);
            secondaryStream.close();
            secondaryStream = null;
            System.gc();

            // With a primary of 100 bytes, split 40 and secondary 30, the result is 130 bytes:
            // primary 0..39, secondary at 40..69, then primary 40..99 at 70..129.
            byte[] combinedData = new byte[primaryData.length + secondaryData.length];
            System.arraycopy(primaryData, 0, combinedData, 0, splitOffset);
            System.arraycopy(secondaryData, 0, combinedData, splitOffset, secondaryData.length);
            System.arraycopy(primaryData, splitOffset, combinedData, splitOffset + secondaryData.length, primaryData.length - splitOffset);

            primaryData = null;
            secondaryData = null;
            System.gc();

            // Any failure, such as a missing resource or an offset outside the data, is caught and
            // leaves image null.
            image = Image.createImage(combinedData, 0, combinedData.length);
            combinedData = null;
            System.gc();
        } catch (Throwable e) {
        }
        return image;
    }

    /**
     * Returns false on a first run, because opening with false does not create the store and the
     * exception lands in the catch.
     */
    protected static final boolean loadSettings() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("pINK", false);
            }
            if (recordStore != null) {
                // Settings always live in record 1, the first id in a new store. The reads below
                // must mirror the writes in saveSettings field for field; changing one side alone
                // shifts every later value.
                byte[] data = recordStore.getRecord(1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                selectedLanguage = stream.readByte();
                GameState.tutorialOn = stream.readBoolean();
                GameState.musicOn = stream.readBoolean();
                GameState.soundOn = stream.readBoolean();
                GameState.hintsOn = stream.readBoolean();
                GameState.saveLevel = stream.readByte();
                GameState.racerChoiceUnlocked = stream.readBoolean();
                GameState.levelsReached = stream.readByte();
                GameState.savedScore = stream.readInt();
                GameState.savedPlayAsPink = stream.readBoolean();
                // One name and score pair per slot; the slot count comes from GameState's array
                // length, so changing that length makes existing records read out of step.
                for (index = 0; index < GameState.highScoreNames.length; ++index) {
                    GameState.highScoreNames[index] = stream.readUTF();
                    GameState.highScores[index] = stream.readInt();
                }
                languageOverride = stream.readBoolean();
                stream.close();
                stream = null;
                System.gc();
                return true;
            }
            return false;
        } catch (Exception e) {
            System.gc();
            return false;
        }
    }

    protected static final void saveSettings() {
        try {
            if (recordStore == null) {
                // Unlike loadSettings, this creates the store when it is missing.
                recordStore = RecordStore.openRecordStore("pINK", true);
            }
            if (recordStore != null) {
                ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(arrayStream);
                stream.writeByte(selectedLanguage);
                stream.writeBoolean(GameState.tutorialOn);
                stream.writeBoolean(GameState.musicOn);
                stream.writeBoolean(GameState.soundOn);
                stream.writeBoolean(GameState.hintsOn);
                stream.writeByte(GameState.saveLevel);
                stream.writeBoolean(GameState.racerChoiceUnlocked);
                stream.writeByte(GameState.levelsReached);
                stream.writeInt(GameState.savedScore);
                stream.writeBoolean(GameState.savedPlayAsPink);
                for (index = 0; index < GameState.highScoreNames.length; ++index) {
                    stream.writeUTF(GameState.highScoreNames[index]);
                    stream.writeInt(GameState.highScores[index]);
                }
                stream.writeBoolean(languageOverride);
                stream.flush();
                byte[] data = arrayStream.toByteArray();
                stream.close();
                stream = null;
                // An empty store gets its first record, which becomes id 1; after that, record 1
                // is overwritten in place.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                data = null;
                System.gc();
            }
        } catch (Exception e) {
            System.gc();
        }
    }

    /**
     * Fills strings from a per-language resource laid out as a short count followed by that many
     * UTF strings.
     */
    protected static final void loadStrings() {
        String resourceName = null;
        // With no saved choice, resource 0 is used and the choice is kept in selectedLanguage.
        if (selectedLanguage == -1) {
            selectedLanguage = 0;
        }
        switch (selectedLanguage) {
            case 0:
                resourceName = "/EN.bin";
                break;
            case 1:
                resourceName = "/FR.bin";
                break;
            case 2:
                resourceName = "/IT.bin";
                break;
            case 3:
                resourceName = "/DE.bin";
                break;
            case 4:
                resourceName = "/ES.bin";
        }
        try {
            resourceStream = new DataInputStream(Class.forName("PP").getResourceAsStream(resourceName));
            stringCount = resourceStream.readShort();
            strings = new String[stringCount];
            for (index = 0; index < stringCount; ++index) {
                strings[index] = resourceStream.readUTF();
            }
        } catch (Throwable e) {
            // On a read error, strings keeps whatever was assigned before the failure, possibly a
            // partly filled array.
            try {
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } catch (Throwable closeError) {
            }
            return;
        }
        try {
            resourceStream.close();
            resourceStream = null;
            System.gc();
        } catch (Throwable e) {
        }
    }

    /**
     * Drops the table so it can be collected; loadStrings must run again before strings are read.
     */
    protected static final void unloadStrings() {
        strings = null;
        stringCount = 0;
        System.gc();
    }

    /**
     * The data resource holds a byte glyph count and a byte height, then for each glyph a short x,
     * a short y and a byte width. fontLoaded becomes true only after the whole table is read.
     */
    static final void loadFont() {
        try {
            try {
                resourceStream = new DataInputStream(Class.forName("PP").getResourceAsStream("/font.dat"));
                fontImage = loadImage("/font.png");
                byte glyphCount = resourceStream.readByte();
                glyphX = new short[glyphCount];
                glyphY = new short[glyphCount];
                glyphWidth = new byte[glyphCount];
                glyphHeight = resourceStream.readByte();
                for (index = 0; index < glyphCount; ++index) {
                    glyphX[index] = resourceStream.readShort();
                    glyphY[index] = resourceStream.readShort();
                    glyphWidth[index] = resourceStream.readByte();
                }
                spacing = 1;
                fontLoaded = true;
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } catch (Exception e) {
            }
        } catch (Throwable e) {
        }
        System.gc();
    }

    // Characters missing from the font table are drawn with the last glyph.
    protected static final int drawChar(Graphics graphics, char character, int x, int y) {
        // The character's position in this string is its glyph index.
        int glyphIndex = "0123456789',()-\\/?@.:!\u00bf\u00a1&ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00ca\u00c2\u00db\u00d4\u00ce\u00c9\u00c1\u00da\u00d3\u00cd\u00c8\u00c0\u00d9\u00d2\u00cc\u00cb\u00c4\u00dc\u00d6\u00cf\u00d1 ;*\u00dfabcdefghijklmnopqrstuvwxyz\u00ea\u00e2\u00fb\u00ee\u00e7\u00e9\u00e1\u00fa\u00f3\u00ed\u00e8\u00e0\u00f9\u00ec\u00e4\u00fc\u00f6\u00f1".indexOf(character);
        if (glyphIndex == -1) {
            glyphIndex = glyphWidth.length - 1;
        }
        // The clip exposes only one glyph cell, and the whole sheet is shifted so that cell lands
        // at x, y.
        graphics.setClip(x, y, glyphWidth[glyphIndex], glyphHeight);
        // For a glyph stored at sheet x 20 and drawn at x 50, the sheet is drawn at 30, so sheet
        // pixel 20 lands on 50.
        graphics.drawImage(fontImage, x - glyphX[glyphIndex], y - glyphY[glyphIndex], Graphics.TOP | Graphics.LEFT);
        // Returned so drawText can advance the pen.
        return glyphWidth[glyphIndex];
    }

    /**
     * fontMode 1 draws with the device font in argb; any other mode uses the bitmap font, which
     * needs loadFont to have run.
     */
    protected static final void drawText(Graphics graphics, int fontMode, String text, int x, int y, int argb) {
        if (fontMode == 1) {
            graphics.setColor(argb);
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // drawChar replaces the clip for every glyph, so the caller's clip is saved here and
            // restored after the loop.
            int oldX = graphics.getClipX();
            int oldY = graphics.getClipY();
            int oldWidth = graphics.getClipWidth();
            int oldHeight = graphics.getClipHeight();
            int posX = x;
            for (index = 0; index < text.length(); ++index) {
                // The pen advances by glyph width plus spacing: widths 5 and 6 put the second
                // glyph at x+6 and leave the pen at x+13.
                posX += drawChar(graphics, text.charAt(index), posX, y) + spacing;
            }
            graphics.setClip(oldX, oldY, oldWidth, oldHeight);
        }
    }

    protected static final void drawRightText(Graphics graphics, int fontMode, String text, int x, int y, int argb) {
        if (fontMode == 1) {
            graphics.setColor(argb);
            // The bitmap path shifts left by the measured width instead.
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            // Starting at x minus the measured width makes the text end at x.
            drawText(graphics, fontMode, text, x - getTextWidth(text), y, -1007408);
        }
    }

    protected static final void drawCenteredText(Graphics graphics, int fontMode, String text, int x, int y, int argb) {
        if (fontMode == 1) {
            graphics.setColor(argb);
            // The bitmap path shifts left by half the width.
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            // A width of 41 shifts the start left by 20.
            drawText(graphics, fontMode, text, x - (getTextWidth(text) >> 1), y, -1007408);
        }
    }

    // Starts from the text length to account for one pixel of spacing per character.
    protected static final int getTextWidth(String text) {
        int width = text.length();
        // For "AB" with widths 5 and 6, the result is 2 + 5 + 6 = 13, the same distance drawText
        // advances.
        for (int i = text.length(); i-- > 0; ) {
            int glyphIndex = "0123456789',()-\\/?@.:!\u00bf\u00a1&ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00ca\u00c2\u00db\u00d4\u00ce\u00c9\u00c1\u00da\u00d3\u00cd\u00c8\u00c0\u00d9\u00d2\u00cc\u00cb\u00c4\u00dc\u00d6\u00cf\u00d1 ;*\u00dfabcdefghijklmnopqrstuvwxyz\u00ea\u00e2\u00fb\u00ee\u00e7\u00e9\u00e1\u00fa\u00f3\u00ed\u00e8\u00e0\u00f9\u00ec\u00e4\u00fc\u00f6\u00f1".indexOf(text.charAt(i));
            if (glyphIndex == -1) {
                glyphIndex = glyphWidth.length - 1;
            }
            width += glyphWidth[glyphIndex];
        }
        return width;
    }

    /**
     * Breaks text into lines that fit maxWidth in bitmap-font pixels, splitting on newlines first
     * and then on spaces. Returns null for null text and a single empty line for blank text.
     */
    protected static final String[] wrapText(String text, int maxWidth) {
        if (text == null) {
            return null;
        }
        Vector vector = new Vector();
        if (text.trim().length() == 0) {
            vector.addElement("");
            String[] emptyResult = new String[vector.size()];
            vector.copyInto(emptyResult);
            vector.setSize(0);
            vector = null;
            System.gc();
            return emptyResult;
        }
        Vector paragraphs = splitString(text, '\n');
        for (int i = 0; i < paragraphs.size(); ++i) {
            // An empty paragraph, from two newlines in a row, becomes a blank line.
            if (((String) paragraphs.elementAt(i)).length() != 0) {
                Vector words = splitString((String) paragraphs.elementAt(i), ' ');
                StringBuffer buffer = new StringBuffer();
                buffer.append((String) words.elementAt(0));
                for (short j = 1; j < words.size(); ++j) {
                    String word = (String) words.elementAt(j);
                    // Measures the line with the word added. If that is too wide, the current line
                    // is emitted and the word starts a new one. Words are never broken, so a word
                    // wider than maxWidth still gets a line of its own.
                    if (getTextWidth(new StringBuffer().append(buffer.toString()).append(" ").append(word).toString()) > maxWidth) {
                        vector.addElement(buffer.toString());
                        buffer.setLength(0);
                    } else {
                        buffer.append(" ");
                    }
                    buffer.append(word);
                }
                vector.addElement(buffer.toString());
                buffer.setLength(0);
                words.setSize(0);
            } else {
                vector.addElement("");
            }
            vector.trimToSize();
        }
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        vector.setSize(0);
        vector = null;
        paragraphs = null;
        System.gc();
        return result;
    }

    /**
     * Returns the pieces between delimiters after trimming the text; empty text gives an empty
     * vector, and adjacent delimiters give empty pieces.
     */
    private static final Vector splitString(String text, char delimiter) {
        Vector parts = new Vector();
        if (text == null || text.length() == 0) {
            return parts;
        }
        String current = text.trim();
        // A trailing delimiter lets the loop emit the last piece like any other: "a b" becomes "a
        // b " and yields "a" and "b".
        if (!current.endsWith(String.valueOf(delimiter))) {
            current = new StringBuffer().append(current).append(delimiter).toString();
        }
        short start = 0;
        for (short end = (short) current.indexOf(delimiter, start); end >= 0; end = (short) current.indexOf(delimiter, start)) {
            parts.addElement(current.substring(start, end));
            start = (short) (end + 1);
        }
        return parts;
    }
}
