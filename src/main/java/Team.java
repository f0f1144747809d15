import java.util.Vector;

/**
 * A team of three fighter slots. Each slot has a name, an id and a row of three stat bytes. Players
 * are stored in slot order.
 */
public final class Team
{
    public int rank;

	public String[] fighterNames;
	public int[] fighterIds;

	public byte[][] fighterStats;

	public String teamName;
	public int teamId;
	public int autoFill;
	public int selectedIndex;
	public int specialIndex;

	public Vector players;

    public Team(String teamName, int autofill)
    {
		// -1 means no player is selected and no player is special.
		this.selectedIndex = -1;
		this.specialIndex = -1;
        this.teamName = teamName;
		this.autoFill = autofill;

		fighterNames = new String[3];
		fighterIds = new int[3];

		players = new Vector();
		fighterStats = new byte[3][3];

        if(autoFill == 1)
            fillRoster();
	}

	public final void setFighter(int rosterId, int fighterId)
	{
		fighterNames[fighterId] = GameState.fighterNames[rosterId];
		fighterIds[fighterId] = rosterId;
		// The row is shared with GameState.fighterStats, not copied, so writing to it changes the
		// global table.
		fighterStats[fighterId] = GameState.fighterStats[rosterId];
	}

	public final boolean hasFighter(int rosterId)
	{
		// Unset slots hold 0, so asking about roster id 0 matches any slot that was never filled.
		for(int i = 0; i < fighterIds.length; i++)
			if(rosterId == fighterIds[i])
				return true;

		return false;
	}

    public final void fillRoster()
    {
		// rosterIds must have at most three entries, one per fighter slot.
		for(int i = 0; i < GameState.rosterIds.length; i++)
			setFighter(GameState.rosterIds[i], i);
    }

    public final Unit addPlayer(String imageName, int frameWidth, int frameHeight, int kind, CourtScene court)
    {
		// The n-th player added belongs to fighter n and takes that fighter's stats, so a fourth
		// player indexes past the stat rows.
		byte ownerId = (byte)players.size();

		Unit player = new Unit(ownerId, this, imageName, frameWidth, frameHeight, kind, court);
			player.applyStats(fighterStats[ownerId][0], fighterStats[ownerId][1], fighterStats[ownerId][2]);

		players.addElement(player);

		// kind 11 marks the special player
		if(kind == 11)
			specialIndex = ownerId;

		return player;
    }

    public final Unit getSelectedPlayer()
    {
		if(selectedIndex != -1)
			return (Unit)players.elementAt(selectedIndex);
		else
			return null;
    }

	public final void selectNext()
	{
		int previousIndex = selectedIndex;

		if(selectedIndex != -1)
		{
			((Unit)players.elementAt(selectedIndex)).highlighted = false;
			selectedIndex = -1;
		}

		// game states 13 and 16 block selection
		if(GameState.state == 13 || GameState.state == 16) return;
		// Once the round is open, moving on from the last player leaves nothing selected instead of
		// wrapping to the first.
		if(previousIndex + 1 > 2 && GameState.roundOpen) return;

		// Steps to the next slot with wrap-around: -1 gives 0, 0 gives 1, 1 gives 2, 2 gives 0.
		int actualIndex = ((previousIndex + 4) % 3);
		Unit nextUnit = ((Unit)players.elementAt(actualIndex));
			nextUnit.highlighted = true;
			selectedIndex = actualIndex;

		// The special player is skipped by stepping once more.
		if(nextUnit.kind == 11)
			selectNext();
	}

	public final void selectByKey(int numKey)
	{
		if(GameState.state == 13 || GameState.state == 16) return;

		if(selectedIndex != -1)
		{
			((Unit)players.elementAt(selectedIndex)).highlighted = false;
			selectedIndex = -1;
		}

		// key 8 only clears the selection
		if(numKey == 8) return;

		// Keys 3 to 5 pick players 0 to 2. Any other key except 8 indexes outside the players.
		Unit nextUnit = ((Unit)players.elementAt(numKey - 3));
			nextUnit.highlighted = true;
			selectedIndex = numKey - 3;

		if(nextUnit.kind == 11)
			selectNext();
	}

	public final void setSpecial(int numKey)
	{
		// A key below 3 moves the special role one slot on from the current special. From -1 this
		// picks slot 0.
		int realIndex = ((numKey - 3) >= 0) ? (numKey - 3) : (specialIndex + 4) % 3;

		// The old special is set back to kind 10 first, so at most one player has kind 11.
		if(specialIndex >= 0)
			((Unit)players.elementAt(specialIndex)).kind = 10;

		((Unit)players.elementAt(realIndex)).kind = 11;
		specialIndex = realIndex;
	}

	public final void clearSpecial()
	{
		if(specialIndex != -1)
			((Unit)players.elementAt(specialIndex)).kind = 10;

			specialIndex = -1;
	}

	public static final Team createTeam(int teamId)
	{
		// Autofill 0 skips fillRoster. Names, stats and ids are all set below instead.
		Team newTeam = new Team(GameState.teamNames[teamId], 0);
			newTeam.teamId = teamId;

		GameState.chosenTeam = teamId;

		newTeam.fighterNames = new String[]{"tuffy tuff", "hop dog", "big face"};

		// Each stat is drawn from [10*teamId-10, 10*teamId] and capped at 120 to fit in a byte.
		// For example, teamId 5 gives 40..50.
		for(int i = 0; i < newTeam.fighterStats.length; i++)
			for(int j = 0; j < newTeam.fighterStats[i].length; j++)
				newTeam.fighterStats[i][j] = (byte)Math.min(GameState.randomRange(teamId * 10 - 10, teamId * 10), 120);

		// The ids are random values 0..10 and are not tied to the names set above.
		for(int i = 0; i < newTeam.fighterIds.length; i++)
			newTeam.fighterIds[i] = GameState.randomRange(0, 10);

			return newTeam;
	}

	public final String toString()
	{
		String values = "Nazwa: " + teamName + '\n';
		String tmp = "";

		for(int i = 0; i < fighterStats.length; i++)
		{
			tmp += fighterNames[i];

			for(int j = 0; j < fighterStats[i].length; j++)
				tmp += fighterStats[i][j] + " , ";

				tmp += '\n';
		}

		return values + tmp;
	}
}
