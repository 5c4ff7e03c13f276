import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Shared state of the screens: numbered values, start-up flags, the screen state that
 * GameMIDlet.pickScreen reads, the menu selection and text fields, and the one record being
 * written. Values: 2 string block, 3 sound (0 on), 4 what the next game start does (2 deal,
 * 7 resume, 8 auto play, 9 hint), 5 leaderboard opens on its own menu (one-shot 1), 6 game slot
 * + 3, 7 auto moves (0 on), 8 animation (0 on), 9 unlimited FreeCell moves (1 on), 20 selected
 * row of page 21.
 */
public final class Settings {

    public static final int[] values = new int[21];

    private static final int[] flags = new int[22];

    // 0 menu, 1 game, 2 leaderboard, 3 keep the current screen, 4 exit
    private static int state;

    private static int menuTarget = 1;

    public static int selection;

    private static final String[] texts = new String[2];

    // a full redraw is due
    public static boolean dirty;

    // set by resume: the next frame repaints the background first
    public static boolean pending;

    private static String recordName;

    private static ByteArrayOutputStream recordBytes;

    public static int getValue(int index) {
        return values[index];
    }

    public static void setValue(int index, int value) {
        values[index] = value;
    }

    public static void setFlag(int index, int value) {
        flags[index] = value;
    }

    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        state = newState;
    }

    public static void setMenuTarget(int page) {
        menuTarget = page;
    }

    /**
     * The page the menu shows when a screen leaves to it; it falls back to page 1 once read.
     */
    static int takeMenuTarget() {
        int page = menuTarget;
        menuTarget = 1;
        return page;
    }

    public static String getText(int index) {
        return texts[index];
    }

    public static void setText(int index, String text) {
        texts[index] = text == null ? "" : text;
    }

    /**
     * Start-up defaults; the flags stay.
     */
    public static void reset() {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        values[4] = 2;
        values[6] = 3;
        state = 0;
        menuTarget = 1;
        selection = 0;
        texts[0] = "";
        texts[1] = "";
        dirty = true;
    }

    public static DataInputStream openRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data;
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static DataOutputStream createRecord(String name) {
        recordName = name;
        recordBytes = new ByteArrayOutputStream();
        return new DataOutputStream(recordBytes);
    }

    /**
     * Writes what was written to the stream of createRecord as record 1 of a fresh store.
     */
    public static void flush() {
        if (recordBytes == null) {
            return;
        }
        try {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {
            }
            byte[] data = recordBytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        recordBytes = null;
    }
}
