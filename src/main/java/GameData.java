import javax.microedition.lcdui.Image;

public final class GameData
{
	int score;
	int gold;

	Skill[] skills;
	AnimPlayer bgAv;
	Image backImage;
	Equip[] enemies;
	short mapId;
	public int[] stats;
	public short[] bonuses;
	byte lives;
	byte resultFlag;
	byte pauseFlag;
	int combo;
	byte difficulty;
	
	int timer;
	
	byte slot1;
	byte slot2;
	byte slot3;
	byte slot4;
	byte slot5;
	byte slot6;	
	
	short[] delays;
	AnimPlayer effectAv;
	
	public final void resetSlots()
	{
		slot1=0;
		slot2=0;
		slot3=0;
		slot4=0;
		slot5=0;
		slot6=0;
	}

	/**
	 * Battle state of a fighter. hp is the committed HP and nextHp the HP after the damage and heals
	 * still pending; rage runs 0 to 100 and shownRage follows it on screen; x and y place the number
	 * pops. The turn counters count down the timed effects.
	 */
	int hp;
	int nextHp;
	int rage;
	int shownRage;
	int x;
	int y;
	byte poisonTurns;
	byte weakTurns;
	byte shieldTurns;
	byte hideTurns;
	byte reverseTurns;
	byte reflectTurns;
	byte boostTurns;
	byte freezeTurns;

	/**
	 * Ends every timed buff (shield, hide, reverse, reflect, boost, freeze). The player's object lives
	 * on between battles, so each battle starts with none.
	 */
	public final void clearBuffs()
	{
		shieldTurns=0;
		hideTurns=0;
		reverseTurns=0;
		reflectTurns=0;
		boostTurns=0;
		freezeTurns=0;
	}
}
