/*
 * Holds fixed display names for a three-level hierarchy (top, middle, bottom), with plural,
 * singular and prefix forms. Per-view names carry an extra name-prefix column. The no-argument
 * getters read myName, and the top-level getters that take a number read myViewName.
 */
package assays.hibernate;

public final class AssayVocabulName 
{
	/**
	 * Rows are top, middle and bottom level; columns are plural, singular and prefix.
	 */
	private final static String[][] myName =
	{
		{"Studies","Study","Study."},
		{"Experiments","Experiment","Experiment."},
		{"Assays","Assay","Assay."}
	};

	/**
	 * One row per view, indexed by the num argument; a num outside 0–2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final static String[][] myViewName =
	{
		{"Studies","Study","Study.","VA/"},
		{"ViewsB","ViewB","ViewB.","VB/"},
		{"ViewsC","ViewC","ViewC.","VC/"}
	};

	/**
	 * getViewCount reports this fixed value of 1.
	 */
	private final static int viewCount = 1;

	public static int getViewCount()
	{
		return viewCount;
	}

	public final static int MAX_VIEW_COUNT = 4;

	public static String getTopPlural(int num)
	{
		return myViewName[num][0];
	}

	public static String getTopSingular(int num)
	{
		return myViewName[num][1];
	}

	public static String getTopPrefix(int num)
	{
		return myViewName[num][2];
	}

	public static String getTopNamePrefix(int num)
	{
		return myViewName[num][3];
	}

	public static String getTopPlural()
	{
		return myName[0][0];
	}

	public static String getMiddlePlural()
	{
		return myName[1][0];
	}

	public static String getMiddleSingular()
	{
		return myName[1][1];
	}

	public static String getMiddlePrefix()
	{
		return myName[1][2];
	}

	public static String getBottomPlural()
	{
		return myName[2][0];
	}

	public static String getBottomSingular()
	{
		return myName[2][1];
	}

	public static String getBottomPrefix()
	{
		return myName[2][2];
	}

}
