/*
 * Persists a saved game and settings in a record store as two fixed records. ID 1 holds level and
 * difficulty as two bytes, and ID 2 holds locale, sound on, volume and vibration. The constructor
 * opens the store and makes sure both records exist; if that throws, ready stays false and every
 * other method does nothing, with loadGame returning null. Failures while saving or loading are
 * logged and swallowed, which leaves the shared GameScene settings as they were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveManager
{
  private RecordStore recordStore;
  public boolean ready;

  public SaveManager()
  {
    try
    {
      // The store is created if it does not exist yet.
      recordStore = RecordStore.openRecordStore("DinoAdventure", true);
      prepareRecords();
      // Set only after prepareRecords succeeds, so a failure part-way leaves ready false.
      this.ready = true;
      GameScene.logMessage("rms: recordstore init");
    }
    catch (RecordStoreException e)
    {
    }
  }

  public final void saveGame(byte level, byte difficulty)
  {
    if (ready)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      try
      {
        data.writeByte(level);
        data.writeByte(difficulty);

        byte[] record = bytes.toByteArray();
        // setRecord replaces record 1 in place, which depends on prepareRecords having created IDs
        // 1 and 2.
        recordStore.setRecord(1, record, 0, record.length);

        GameScene.logMessage("rms: saveGame | level:" + level + ", difficulty:" + difficulty);
      }
      catch (Exception e)
      {
        GameScene.logMessage(e.getMessage());
        GameScene.logMessage("rms: saveGame - failed");
      }
    }
  }

  public final byte[] loadGame()
  {
    byte[] bs = null;
    if (ready)
    {
      try
      {
        byte[] record = recordStore.getRecord(1);
        // The empty record from prepareRecords, or any length other than 2, counts as no saved
        // game, and bs stays null.
        if ((record != null) && (record.length == 2))
        {
          ByteArrayInputStream bytes = new ByteArrayInputStream(record);
          DataInputStream data = new DataInputStream(bytes);
          bs = new byte[2];
          bs[0] = data.readByte();
          bs[1] = data.readByte();
        }
        else
        {
          GameScene.logMessage("rms: Invalid save game data");
        }
      }
      catch (Exception e)
      {
        GameScene.logMessage("rms: " + e.getMessage());
        GameScene.logMessage("rms: no saved game");
      }
    }

    // Logged even when nothing was read, so callers must check for null.
    GameScene.logMessage("rms: game loaded");
    return bs;
  }

  public final void loadSettings()
  {
    if (ready)
    {
      try
      {
        byte[] record = recordStore.getRecord(2);

        // An empty settings record makes the first read throw, so the catch leaves the GameScene
        // defaults in place. Fields read before a later failure keep their new values.
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream data = new DataInputStream(bytes);

        GameScene.savedLocale = data.readByte();
        GameScene.logMessage("rms: saved locale" + GameScene.savedLocale);

        GameScene.soundOn = data.readBoolean();
        GameScene.soundVolume = data.readByte();

        GameScene.vibrationOn = data.readBoolean();
        GameScene.logMessage("rms: settings loaded");
      }
      catch (Exception e)
      {
        GameScene.logMessage("rms: settings not loaded");
      }
    }
  }

  public final void saveSettings()
  {
    if (ready)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      try
      {
        // The field order must match loadSettings: byte, boolean, byte, boolean. currentLocale is
        // written here and read back into savedLocale.
        data.writeByte(GameScene.currentLocale);
        data.writeBoolean(GameScene.soundOn);
        data.writeByte(GameScene.soundVolume);
        data.writeBoolean(GameScene.vibrationOn);

        byte[] record = bytes.toByteArray();
        recordStore.setRecord(2, record, 0, record.length);
      }
      catch (Exception e)
      {
        GameScene.logMessage("rms: Save settings failed");
      }
    }
  }

  // makes sure the store holds exactly two records: saved game and settings
  private void prepareRecords() throws RecordStoreException
  {
    RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
    // Any count other than two wipes the store and adds two empty records. A store that already
    // holds two records is left as it is. Record IDs are never reused, so the store is made anew
    // to number the new records 1 and 2 again.
    if (recordEnum.numRecords() != 2)
    {
      while (recordEnum.hasNextElement())
      {
        recordStore.deleteRecord(recordEnum.nextRecordId());
      }
      recordStore.closeRecordStore();
      RecordStore.deleteRecordStore("DinoAdventure");
      recordStore = RecordStore.openRecordStore("DinoAdventure", true);
      // In the fresh store these two empty records receive IDs 1 and 2.
      recordStore.addRecord(new byte[0], 0, 0);
      recordStore.addRecord(new byte[0], 0, 0);
    }
  }
}
