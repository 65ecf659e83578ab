import javax.microedition.lcdui.Image;

public final class GameData
{
	int score;
	int gold;

	Skill[] skills;
	AnimPlayer bgAv;
	Image backImage;
	Item[] enemies;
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
}
