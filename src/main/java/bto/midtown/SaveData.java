/*
 * Keeps the game's shared static state: phase and menu variables, fonts, grid lookup arrays for
 * RouteMap, opponent data, stage flags, best scores, car locks and per-car settings. advanceEvent
 * updates the unlock tables after a stage. loadProgress and saveProgress move the sound and
 * vibration settings, car locks, flags, scores and player name to and from record 1 of a record
 * store, in one fixed byte layout.
 */
package bto.midtown;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData
{
  public static int phase;
  public static int nextPhase;
  public static long phaseStartTime;
  public static int frameCounter;
  public static int cursor;
  public static int selected;
  public static int selectedCar;
  public static bto.sh.NameInput playerProfile;
  public static final int[] introImages = { 0, 1, 2 };

  public static Font smallFont;
  public static Font boldFont;
  public static Font largeBoldFont;
  /**
   * Indexes of the four grid cells whose nodes car 0 tests in RouteMap; a cell index is
   * cellY*gridSize+cellX.
   */
  public static final int[] visibleCells;

  /**
   * Per cell, the first node index and node count, filled by RouteMap.loadGrid.
   */
  public static int[] segmentStart;
  public static int[] segmentCount;
  public static int gridX;
  public static int gridY;
  public static int cellSize;
  public static int gridSize;
  public static Chaser[] opponents;
  public static int opponentCount;
  public static String[] driverNames;
  public static int checkpointMessageTimer;
  public static final byte[][] stageFiles;
  public static final int[][] scoreTable;
  /**
   * Four rows of four stage flags; advanceEvent raises a following entry from 0 to 1 and reads
   * entries equal to 2.
   */
  public static final byte[][] flags;
  public static final int[] carImages;
  /**
   * Only car 0 starts unlocked.
   */
  public static final boolean[] carLocked;
  public static final int[][] carStats;
  public static final int[][] carSettings;
  public static final String[] keyLabels;

  static
  {
    playerProfile = new bto.sh.NameInput(4, "NAME");

    // Font constants: face 0 is the system face, style 1 is bold, size 8 is small and size 0 is
    // medium.
    smallFont = Font.getFont(0, 0, 8);
    boldFont = Font.getFont(0, 1, 8);
    largeBoldFont = Font.getFont(0, 1, 0);

    visibleCells = new int[4];

    gridX = 0;
    gridY = 0;
    driverNames = new String[] { "Mathilda", "Jean-Michel", "Madeleine", "Am\u00e9lie" };
    checkpointMessageTimer = -1;

    stageFiles = new byte[][] { { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 } };

    // Two rows of four scores, each saved as 16 bits.
    scoreTable = new int[][] { { 18000, 18000, 18000, 18000 }, { 18000, 18000, 18000, 18000 } };

    flags = new byte[][] { { 0, 0, 0, 0 }, { 1, 1, 0, 0 }, { 0, 0, 0, 0 }, { 1, 1, 0, 0 } };

    carImages = new int[] { 4, 3, 5, 6 };

    carLocked = new boolean[] { false, true, true, true };

    carStats = new int[][] { { 4, 3, 8, 2 }, { 6, 5, 1, 4 }, { 7, 6, 4, 8 }, { 7, 7, 4, 8 } };

    carSettings = new int[][] {
      { 3000000, 196608, 210, 25, 255 },
      { 4000000, 327680, 150, 50, 128 },
      { 6000000, 393216, 170, 75, 196 },
      { 6000000, 458752, 170, 75, 212 }
    };

    keyLabels = new String[] { "4", "6", "2", "8", "*", "#" };
  }

  // Updates the unlock state after a finished stage; returns an event id (60 or 61) or -1.
  public static final int advanceEvent(int row, int column)
  {
    int i = -1;

    // Only the first matching rule in this chain fires per call; the rule for flags[3][2] changes
    // state but leaves the result at -1.
    if (flags[1][0] == 2 && flags[1][1] == 2 && carLocked[1])
    {
      carLocked[1] = false;
      flags[1][2] = 1;
      i = 60;
    }
    else
      if (flags[1][3] == 2 && flags[0][0] == 0)
      {
        flags[0][0] = 1;
        i = 61;
      }
      else
        if (flags[0][3] == 2 && carLocked[2])
        {
          carLocked[2] = false;
          i = 60;
        }
        else
          if (flags[3][0] == 2 && flags[3][1] == 2 && flags[3][2] == 0)
            flags[3][2] = 1;
          else
            if (flags[3][3] == 2 && flags[2][0] == 0)
            {
              flags[2][0] = 1;
              i = 61;
            }

    // Car 3 unlocks once column 3 of every row equals 2, and its result 60 overrides any earlier
    // one.
    if (carLocked[3])
    {
      int j = 1;

      for (int k = 0; k < 4; k++)
        if (flags[k][3] != 2) j = 0;

      if (j != 0)
        if (carLocked[3])
        {
          carLocked[3] = false;
          i = 60;        
        }
    }

    // The next column in the same row opens from columns 0 to 2 for rows 0 and 2, but only from
    // column 2 for rows 1 and 3; for example row 1, column 2 sets flags[1][3] to 1 if it was 0.
    if (column < 3 && (row == 0 || (row == 1 && column >= 2) || row == 2 || (row == 3 && column >= 2)))
    {
      if (flags[row][(column + 1)] == 0)
        flags[row][(column + 1)] = 1;
    }

    return i;
  }

  public static final void loadProgress()
  {
    RecordStore recordstore = null;

    try
    {
      // Opening without create throws a RecordStoreException subclass when no save exists; it is
      // caught, so the static defaults remain.
      if ((recordstore = RecordStore.openRecordStore("MidtownMadness3", false)) != null)
      {
        // Layout: two setting bytes, four lock bytes, sixteen flag bytes, eight two-byte scores,
        // then a length byte and the name bytes.
        byte[] record = recordstore.getRecord(1);
        int i = 0;
        bto.sh.mobiles.nokia_7250.SoundCanvas.soundEnabled = record[(i++)] == 1;
        bto.sh.mobiles.nokia_7250.SoundCanvas.vibrationEnabled = record[(i++)] == 1;

        for (int k = 0; k < 4; k++)
          carLocked[k] = (record[(i++)] == 1);

        for (int k = 0; k < flags.length; k++)
          for (int m = 0; m < flags[k].length; m++)
            flags[k][m] = record[(i++)];

        // scores are stored as two bytes, high byte first
        for (int k = 0; k < scoreTable.length; k++)
          for (int n = 0; n < scoreTable[k].length; n++)
          {
            // The masks undo sign extension: 18000 is stored as 0x46 and 0x50 and rebuilt as
            // 0x4650.
            scoreTable[k][n] = ((record[i] << 8 & 0xFF00) | record[(i + 1)] & 0xFF);
            i += 2;
          }

        int j = record[(i++)];
        // Name bytes decode with the platform's default encoding.
        String str = new String(record, i, j);
        playerProfile = new bto.sh.NameInput(4, str);
      }

    }
    catch (RecordStoreException e)
    {
    }
    finally
    {
      if (recordstore != null)
        try
        {
          recordstore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }
  }

  public static final void saveProgress()
  {
    RecordStore recordstore = null;

    try
    {
      // Creates the store if it does not exist.
      recordstore = RecordStore.openRecordStore("MidtownMadness3", true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(bto.sh.mobiles.nokia_7250.SoundCanvas.soundEnabled ? 1 : 0);
      stream.write(bto.sh.mobiles.nokia_7250.SoundCanvas.vibrationEnabled ? 1 : 0);

      for (int i = 0; i < 4; i++)
        stream.write(carLocked[i] ? 1 : 0);

      for (int i = 0; i < flags.length; i++)
        for (int j = 0; j < flags[i].length; j++)
          stream.write(flags[i][j]);

      for (int k = 0; k < scoreTable.length; k++)
        for (int m = 0; m < scoreTable[k].length; m++)
        {
          // Only the low 16 bits of each score are written.
          stream.write((scoreTable[k][m] & 0xFF00) >> 8);
          stream.write(scoreTable[k][m] & 0xFF);
        }

      String str = playerProfile.getText();
      stream.write(str.length());

      // write keeps only the low 8 bits of each char, so a name reads back unchanged only if every
      // character fits in one byte.
      for (int n = 0; n < str.length(); n++)
        stream.write(str.charAt(n));

      byte[] record = stream.toByteArray();

      // The first record added to an empty store gets id 1, the id loadProgress reads.
      if (recordstore.getNumRecords() == 0)
        recordstore.addRecord(record, 0, record.length);
      else
        recordstore.setRecord(1, record, 0, record.length);

    }
    catch (Exception e)
    {
    }
    finally
    {
      if (recordstore != null)
        try
        {
          recordstore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
  }
}
