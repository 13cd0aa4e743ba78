/*
 * Holds one profile read from a data stream: a name, item names with counts, named level data
 * arrays and packed conditions. create preallocates fixed-size arrays, createEmpty leaves them
 * null, resetCounters zeroes the counts without touching arrays, and clear drops the arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class SaveData {
	public boolean valid = false;
	public String name = null;

	public int itemCount = 0;
	public String[] itemNames;
	public short[] itemCounts;

	public int levelCount = 0;
	public String[] levelNames;
	public int[][] levelData;

	public int conditionCount = 0;
	public int[] conditions;

	private SaveData() {
	}

	public static final SaveData create() {
		SaveData profile = new SaveData();

		profile.conditions = new int[3];

		profile.levelData = new int[5][1];

		profile.itemNames = new String[6];
		profile.itemCounts = new short[6];

		profile.levelNames = new String[5];

		return profile;
	}
	
	public static final SaveData createEmpty()
	{
		return new SaveData();
	}

	public final void resetCounters() {
		conditionCount = 0;
		levelCount = 0;
		itemCount = 0;
	}

	public final void clear() {
		valid = false;

		conditions = null;

		levelData = null;

		itemNames = null;
		itemCounts = null;

		levelNames = null;
	}

	public final int checkConditions(int result, int time, int balls) {
		for (int i = 0; i < conditionCount; i++) {
			int condition = conditions[i];

			int param = (condition & 0x00FF0000) >> 16;
			int value = (condition & 0x0000FFFF);
			// Packed as type in the top byte, param in the next and value in the low 16 bits, e.g.
			// 0x0A030000 is type 10, param 3, so balls 3 fails it and returns 10.
			int type = (condition & 0xFF000000) >> 24;

			// returns the type of the first condition that is not met
			switch (type) {
			case 17:
				if (LocationScreen.currentLevel >= param) {
					return 17;
				}
				break;

			case 11:
				if (LocationScreen.currentLevel < param) {
					return 11;
				}
				break;

			case 6:
				if ((result & (1 << param)) == 0) {
					return 6;
				}
				break;

			case 10:
				if (balls >= param) {
					return 10;
				}
				break;

			case 9:
				if (balls < param) {
					return 9;
				}
				break;

			// Time conditions compare against the 16-bit value; every other type uses param.
			case 8:
				if (time >= value) {
					return 8;
				}
				break;

			case 7:
				if (time < value) {
					return 7;
				}
				break;
			}
		}

		// Also -1 when conditionCount is 0.
		return -1;
	}

	/**
	 * Reads in order: name, item count then name and short pairs, level count then each level's
	 * name, length and ints, then condition count and ints.
	 */
	public final void read(DataInputStream input) {
		try {
			name = input.readUTF();

			if (name.equals("EMPTY")) {
				name = null;
			}

			itemCount = input.readInt();
			itemNames = new String[itemCount];
			itemCounts = new short[itemCount];

			for (int i = 0; i < itemCount; i++) {
				itemNames[i] = input.readUTF();
				itemCounts[i] = input.readShort();
			}

			levelCount = input.readInt();
			
			levelNames = new String[levelCount];
			levelData = new int[levelCount][];

			for (int i = 0; i < levelCount; i++) {
				levelNames[i] = input.readUTF();

				int length = input.readInt();

				// A length of zero or less leaves that level's data null.
				if (length > 0) {
					levelData[i] = new int[length];

					for (int sub = 0; sub < length; sub++) {
						levelData[i][sub] = input.readInt();
					}
				}
			}

			conditionCount = input.readInt();
			conditions = new int[conditionCount];

			for (int i = 0; i < conditionCount; i++) {
				conditions[i] = input.readInt();
			}
		} catch (Exception e) {
			// incomplete data is ignored
		}
	}

	static {

		String[] name = { "RegularGame", "Practice", "TimeChallenge",
				"TrickShot", "Talent", "Replay" };
		Vector aVector = new Vector();
	}
}
