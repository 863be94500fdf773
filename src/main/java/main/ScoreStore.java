/*
 * Saves and restores the 20 stage-cleared flags in Assets.clearedStages as record 1 of the
 * Score.btb record store. The store handle is static, so only the first instance opens it, and it
 * falls back to creating the store when opening an existing one fails. Version 0 is treated as
 * nothing saved yet: loading is skipped, and saving adds the first record instead of overwriting
 * record 1.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {
    private static RecordStore recordStore = null;

    public ScoreStore() {
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore("Score.btb", false);
            } catch (Exception e) {
                try {
                    recordStore = RecordStore.openRecordStore("Score.btb", true);
                } catch (Exception e1) {
                    System.out.println("RecordStore ERROR");
                }
            }
        }
        try {
            if (recordStore.getVersion() != 0)
                loadFlags(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the flags back with readBoolean in index order, then calls
     * GameCanvas.pickUnlockedSlots. An exception partway leaves the flags read before it already
     * updated.
     */
    private static void loadFlags(int id) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            byte[] data = recordStore.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            for (int i = 0; i < 20; i++)
                Assets.clearedStages[i] = dis.readBoolean();
            GameCanvas.pickUnlockedSlots();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bais.close();
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * writeBoolean stores each flag as one byte, so the record is 20 bytes long. The finally block
     * closes the streams and then the record store.
     */
    public static final void saveFlags(int id) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (int i = 0; i < 20; i++)
                dos.writeBoolean(Assets.clearedStages[i]);
            byte[] data = baos.toByteArray();
            if (recordStore.getVersion() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
                dos.close();
                recordStore.closeRecordStore();
                System.out.println("------------>save information");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
