/*
 * Holds the game's shared settings, key state, roster tables and counters in static fields, and
 * saves the roster and options as '|'-separated text in the record store named "data". saveRoster
 * and saveOptions build strings that writeRecord stores. loadRoster and loadOptions read them back
 * through readRecord and split them with splitString, so each load needs its record saved first: a
 * missing record reads as null. Random, key-snapshot, drawing and vibration helpers share the same
 * static state.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState
{

    public static int playerSlot;
    public static int matchCount;
    public static int currentRound;

	public static int menuIndex = 0;
	public static int selectedTeamIndex;

	public static int chosenTeam = 0;

	public static byte state;
	public static boolean roundOpen = true;

	public static boolean musicOn = true;
	public static boolean effectsOn = true;

	public static byte screenMode = 0;

	public static boolean gameOver = false;
	public static int difficulty = 2;
	public static boolean vibrationOn = true;
	public static boolean soundOn = true;
	public static int bestScore;

	/**
	 * updateKeys copies this array into keysPrev, so a key that is true here but false in keysPrev
	 * went down since the last copy.
	 */
	public static boolean[] keysDown = new boolean[128];
    public static boolean[] keysPrev = new boolean[128];

	public static long frameCount;
	public static long timeLimitMs = 10 * 60 * 1000; //10 min
	public static int maxFighters = 3;
	public static long elapsedTime;

	public static boolean paused = false;

	public static String[] texts;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static long clockMillis;
	public static int frameTime;
	public static int currentTrack;
	public static int volume;
	public static int mode;
	public static int level;
	public static int matchMinutes = 3;
	public static long stateStart;
	public static boolean optionsOpen;
	public static boolean quitRequested;
	public static boolean pausedPrev;
	public static boolean refresh;
	public static boolean flag;
	public static boolean locked;
	public static int pending;

	public static String[] recordCache;

	/**
	 * Indexes into fighterNames and fighterStats for the three fighters that Team.fillRoster puts
	 * into slots 0 to 2.
	 */
	public static int[] rosterIds =
		{
			3, 6, 12
		};

	public static String[] fighterNames = {
			"bad boy", "big ladeen", "da stiller", "flip flop",
			"the prof", "joe da bullet", "peet bull", "da beast",
			"jean pierre", "zz-striker", "flipper", "fluffy",
			"el magico", "lucky luke"
		};

	public static String[] teamNames = {
			"your team", "mad dogs", "x-gangstaz", "buzu squad",
			"zip squad", "blood drinkaz", "bronx masta", "hoop guyz",
			"iks playaz", "ite rockers", "da streetaz", "east coasters",
			"big bosses", "west invaderz"
		};

	/**
	 * Row i holds the stats of fighterNames[i]; Team.setFighter stores a reference to the row, so
	 * writing through a team's row also changes this table.
	 */
	public static byte[][] fighterStats = {
            {25, 100, 50} , {55, 50, 50} , {80, 25, 25} ,//self0 , self1 , self2
            //bad boy , big ladeen , da stiller
			{25, 50, 100} , {55, 100, 5} , {80, 50, 5} ,	 //self3 , self4 , self5
            //flip flop , the prof , joe da bullet
			{25, 80, 70} , {55, 5, 100} , {80, 5, 50} ,		 //self6 , self7 , self8
            //peet bull , da beast , jean pierre
    		{25, 70, 80} , {55, 30, 70} , {80, 40, 10} ,	 //self9 , self10, self11
			//zz-striker, flipper, fluffy
            {25, 70, 50} , {55, 70, 30}						 //self12, self13
            //el magico, lucky luke
		};

	public static int bitFlags = 1;

    public static final Random random = new Random();

	/**
	 * Returns the cached records from start to end inclusive, so (2, 4) gives three entries; end =
	 * start - 1 gives an empty array, and a smaller end throws NegativeArraySizeException.
	 */
	public static final String[] sliceRecords(int start, int end)
	{
		String[] tmp = new String[end - start + 1];

		for(int i = 0; i < tmp.length; i++)
			tmp[i] = recordCache[i + start];

		return tmp;
	}

	/**
	 * Sets bit number mask and keeps the other bits. The shifts clear the low bits, bit 0 is set
	 * and moved up to position mask, and the final OR restores the old bits. With bitFlags 1 and
	 * mask 3: 1 >> 3 = 0, OR 1 gives 1, << 3 gives 8, OR 1 gives 9.
	 */
	public static final void setFlagBit(int mask)
	{
		int init = bitFlags;

		bitFlags = bitFlags >> mask;
		bitFlags |= 1;

		bitFlags = bitFlags << mask;
		bitFlags |= init;
	}

	public static final void saveRoster()
	{
		// Record 0 layout: 3 roster ids, 14 fighter names, then the team name, each followed by
		// '|'.
		String rosterString = new String();

		for(int i = 0; i < rosterIds.length; i++)
			rosterString += rosterIds[i] + "|";

		for(int i = 0; i < fighterNames.length; i++)
			rosterString += fighterNames[i] + "|";

			// The team name goes last because loadRoster reads it with lastElement; a '|' inside
			// any name would shift every later field.
			rosterString += teamNames[0] + "|";

	writeRecord(0, rosterString);
	}

	public static final void loadRoster()
	{
		// Positions 0 to 2 hold roster ids and 3 to 16 hold names; the trailing '|' adds no empty
		// element, so lastElement is the team name.
		Vector roster = splitString(readRecord(0), "|");

		for(int i = 0; i < rosterIds.length; i++)
			rosterIds[i] = Integer.parseInt((String)roster.elementAt(i));

		for(int i = 0; i < fighterNames.length; i++)
			fighterNames[i] = (String)roster.elementAt(i + 3);

			teamNames[0] = (String)roster.lastElement();
	}

	public static final void saveOptions()
	{
		String optionsString = soundOn + "|" + vibrationOn + "|" + difficulty;

		writeRecord(1, optionsString);
	}

	public static final void loadOptions()
	{
		Vector options = splitString(readRecord(1), "|");

		// Any text other than exactly "true" reads as false.
		soundOn = ((String)options.elementAt(0)).compareTo("true") == 0;
		vibrationOn = ((String)options.elementAt(1)).compareTo("true") == 0;

		difficulty = Integer.parseInt((String)options.elementAt(2));
	}

	/**
	 * Returns the pieces between separators and keeps empty ones, so "a||b" gives a, empty, b. A
	 * last piece with no closing separator is kept, a closing separator adds nothing, and text
	 * with no separator gives an empty Vector. lastIndex moves one past each match, so token is
	 * taken as one character.
	 */
	public static final Vector splitString(String s, String token)
	{
		Vector res = new Vector();

		int lastIndex = 0;
		int index = s.indexOf(token);

		while (index >= 0 && lastIndex < s.length())
		{
			res.addElement(s.substring(lastIndex, index));

			lastIndex = index + 1;

			if ((index = s.indexOf(token, lastIndex)) == -1)
				index = s.length();
		}

		return res;
	}

	public static final void appendAll(Vector receiver, Vector elements)
	{
		for(int i = 0; i < elements.size(); i++)
			receiver.addElement(elements.elementAt(i));
	}

	/**
	 * Index n lives under record id n + 1 because record ids start at 1. A missing record is
	 * appended at the next id, so records must first be written in index order for the ids to line
	 * up. A RecordStoreException drops the write.
	 */
	public static final void writeRecord(int index, String value)
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("data", true);
			int size = recordStore.getNumRecords();
			byte[] bytes = value.getBytes();

			if (index + 1 > size)
				recordStore.addRecord(bytes, 0, bytes.length);
			else
				recordStore.setRecord(index + 1, bytes, 0, bytes.length);

				recordStore.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
			return;
		}
	}

	/**
	 * Returns null when the record does not exist yet or the store fails, and "" for an empty
	 * record.
	 */
	public static final String readRecord(int index)
	{
		String value = null;
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("data", true);

			if(index + 1 <= recordStore.getNumRecords())
			{
				byte[] bytes = recordStore.getRecord(index + 1);

				if(bytes == null)
					bytes = "".getBytes();

				value = new String(bytes);
			}

				recordStore.closeRecordStore();
				return value;
		}

		catch(RecordStoreException e)
		{
			return value;
		}
	}

	public static final boolean isStoreEmpty()
	{
		int records = 0;
		try
		{
			// Opening with create set to true makes the store if it is absent, so a first run sees
			// zero records and returns true.
			RecordStore recordStore = RecordStore.openRecordStore("data", true);
			records = recordStore.getNumRecords();
			recordStore.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
			// an unreadable store counts as having no records
		}

		return records == 0;
	}

	public static final int randomUpTo(int upper)
	{
		// The remainder of nextInt by upper + 1 lies in -upper..upper, and abs maps it into
		// 0..upper; upper = -1 divides by zero.
		return Math.abs(random.nextInt() % (upper + 1));
	}

	public static final int randomRange(int lower, int upper)
	{
		// Both ends are included: (0, 10) gives 0 to 10.
		return randomUpTo(upper - lower) + lower;
	}

	public static final void updateKeys()
	{
		System.arraycopy(keysDown, 0, keysPrev, 0, keysDown.length);
	}

	public static final void addScore(int points)
	{
		bestScore += points;
	}

    public static final void drawCircleArc(Graphics g, int x, int y, int r, int sAngle, int arcAngle, boolean fill)
	{
		// Turns centre and radius into the bounding box Graphics expects: x 50, y 40, r 10 gives
		// the box 40, 30, 20 by 20.
		if(fill) g.fillArc(x - r, y - r, 2 * r, 2 * r, sAngle, arcAngle);
		else g.drawArc(x - r, y - r, 2 * r, 2 * r, sAngle, arcAngle);
    }

	public static final void drawEllipseArc(Graphics g, int x, int y, int rX, int rY, int sAngle, int arcAngle, boolean fill)
	{
		if(fill) g.fillArc(x - rX, y - rY, 2 * rX, 2 * rY, sAngle, arcAngle);
		else g.drawArc(x - rX, y - rY, 2 * rX, 2 * rY, sAngle, arcAngle);
	}

	public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color)
	{
		g.setColor(color);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static final void vibrate(int ms)
	{
		try
		{
			// Does nothing when vibration is off, and any exception from the display call is
			// ignored.
			if(vibrationOn)
				Main.display.vibrate(ms);
		}
		catch(Exception e)
		{
			return;
		}
	}
}
