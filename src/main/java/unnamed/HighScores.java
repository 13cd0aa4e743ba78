/*
 * Keeps four tables of five named scores ordered highest first and writes or reads them as a
 * stream in one fixed order. insertScore overwrites the fifth entry and re-sorts, and the rank
 * queries rely on index 4 being the lowest; the static modified flag is raised by every change and
 * by reset, and cleared only by a load that completes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class HighScores 
{
	public static boolean modified = false;
	
	private Vector[] tables = new Vector[4];
	
	private static final class Entry
	{
		public Entry(int score)
		{
			this.score = score;
		}

		
		/**
		 * Positive when the other entry scores higher, e.g. this 100, other 300 gives 200.
		 */
		public final int compare(Object other)
		{
			Entry that = (Entry)other;
			return that.score - score; // sort descending
		}
		
		public int score;
		public String name;
	}

	/**
	 * Gaps halve from size/2 down to 1, e.g. 2 then 1 for five entries; the final gap-1 pass is a
	 * plain insertion sort that fully orders the table.
	 */
	private static void shellSort(Vector array)
	{
		int gap = array.size() / 2;

		while (gap > 0) 
		{
			for (int i = 0; i < gap; i++) 
			{
				gapInsertionSort(array, gap, i);
			}
			gap /= 2;
		}
	}

	private static void gapInsertionSort(Vector array, int gap, int startPos)
	{
		for (int i = startPos + gap; i < array.size(); i += gap) 
		{
			int j = i;
			// Moves an entry left while its score is at least its neighbour's, so equal scores
			// also swap and an inserted score passes existing ties.
			while ((j >= gap) && (((Entry)array.elementAt(j)).compare(array.elementAt(j - gap)) <= 0)) 
			{
				swap(array, j, j - gap);
				j -= gap;
			}
		}
	}

	private static void swap(Vector array, int a, int b)
	{
		Object temp = array.elementAt(a);
		array.setElementAt(array.elementAt(b), a);
		array.setElementAt(temp, b);
	}
		
	public HighScores()
	{
		reset();
	}

	private static final String[] rankNames = 
	{ 
		"CHAMPION", 
		"HUSTLER", 
		"COMPETENT", 
		"AMATEUR", 
		"BEGINNER" 
	};
	
	public final void reset()
	{
		// Table 1 defaults to 1250, 800, 450, 200, 50, table 2 to 2250, 1440, 810, 360, 90, and
		// tables 0 and 3 to zeros.
		for (int m = 0; m < 4; m++)
		{
			tables[m] = new Vector();

			for (int i = 0; i < 5; i++)
			{
				int score = 0;

				if (m == 1)
				{
					score = 50 * (5 - i) * (5 - i);
				}
				else if (m == 2)
				{
					score = 90 * (5 - i) * (5 - i);
				}

				Entry entry = new Entry(score);
				entry.name = rankNames[i];
				tables[m].addElement(entry);
			}
		}
		
		modified = true;
	}
	
	public final int getScore(int mode, int rank)
	{
		return ((Entry)tables[mode].elementAt(rank)).score;
	}
	
	public final void setScore(int mode, int rank, int score)
	{
		((Entry)tables[mode].elementAt(rank)).score = score;
		modified = true;
	}

	public final String getName(int mode, int rank)
	{
		return ((Entry)tables[mode].elementAt(rank)).name;
	}

	public final void setName(int mode, int rank, String name)
	{
		((Entry)tables[mode].elementAt(rank)).name = name;
		modified = true;
	}

	/**
	 * A tie with the fifth score does not qualify.
	 */
	public final boolean qualifies(int mode, int score)
	{
		if (score > getScore(mode, 4))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the insert position, e.g. 500 against table 1's defaults beats 450 at index 2; -1
	 * when it beats none.
	 */
	public final int findRank(int mode, int score)
	{
		for (int i = 0; i < 5; i++)
		{
			if (score > getScore(mode, i))
			{
				return i;
			}
		}
		
		return -1;
	}

	public final int getMinScore(int mode)
	{
		int min = 999999999;
		
		for (int i = 0; i < 5; i++)
		{
			if (min > getScore(mode, i))
			{
				min = getScore(mode, i);
			}
		}
		
		return min;
	}
	
	public final int findMinIndex(int mode)
	{
		int min = 999999999;
		int index = -1;
		
		for (int i = 0; i < 5; i++)
		{
			if (min > getScore(mode, i))
			{
				index = i;
				min = getScore(mode, i);
			}
		}
		
		return index;
	}
	
	public final void insertScore(int mode, int score, String name)
	{
		// replace the last entry, then re-sort the table
		Entry entry = (Entry)tables[mode].elementAt(4);
		entry.score = score;
		entry.name = name;
		
		shellSort(tables[mode]);
		modified = true;
	}
	
	/**
	 * Writes 20 int and UTF pairs, table by table; a failure is printed and leaves the stream
	 * partly written.
	 */
	public final void save(DataOutputStream output)
	{
		try
		{
			for (int t = 0; t < 4; t++)
			{
				for (int c = 0; c < 5; c++)
				{
					Entry e = (Entry)tables[t].elementAt(c);
					output.writeInt(e.score);
					output.writeUTF(e.name);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Any failure while reading restores the defaults, which also marks the tables modified.
	 */
	public final void load(DataInputStream input) throws IOException
	{
		try
		{
			for (int t = 0; t < 4; t++)
			{
				for (int c = 0; c < 5; c++)
				{
					Entry e = (Entry)tables[t].elementAt(c);
					e.score = input.readInt();
					e.name = input.readUTF();
				}
			}
			
			modified = false;
		}
		catch (Exception e)
		{
			reset();
			e.printStackTrace();
		}
	}
}
