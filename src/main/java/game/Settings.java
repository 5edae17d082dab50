/*
 * Keeps the sound flag and the sound options in the single record of the "settings" store.
 * getInstance hands out one shared object, and GameCanvas.run calls load on it at start. load
 * copies record 1 into soundOn and GameCanvas.soundOptions, while setSoundOn and setSoundOff
 * change the flag and then rewrite that record. save writes a boolean and then an int, the same
 * order that load reads them back.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The sound setting, kept in the record store "settings" as one record: the on flag and the sound
 * options.
 */
public final class Settings
{
  private static Settings instance;

  public boolean soundOn = true;

  public static Settings getInstance()
  {
    // Created on the first call, with no locking.
    if (Settings.instance == null) Settings.instance = new Settings();
    return Settings.instance;
  }

  /**
   * Reads back what was last kept; with nothing kept, sound stays on.
   */
  public void load() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("settings", true);
    if (store.getNumRecords() > 0)
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      this.soundOn = in.readBoolean();
      // The options go into GameCanvas's shared field, not into this object.
      GameCanvas.soundOptions = in.readInt();
    }
    store.closeRecordStore();
  }

  public void setSoundOn(int options)
  {
    this.soundOn = true;
    // The given options are written to the store but not copied into GameCanvas.soundOptions, so
    // load brings them there on the next start.
    this.save(options);
  }

  public void setSoundOff()
  {
    this.soundOn = false;
    // Rewrites the options already loaded, so switching sound off keeps them.
    this.save(GameCanvas.soundOptions);
  }

  private void save(int options)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(this.soundOn);
      out.writeInt(options);
      byte[] data = bytes.toByteArray();

      RecordStore store = RecordStore.openRecordStore("settings", true);
      // In a new store the first added record gets id 1, the id that load and later saves use.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
      // Only printed, and soundOn has already changed in memory.
      ex.printStackTrace();
    }
  }
}
