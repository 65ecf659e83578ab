import javax.microedition.lcdui.Image;

public final class Equip{//装备
	/**
	 * 装备id
	 */
	short id;
	/**
	 * 装备图片
	 */
	Image image;
	/**
	 * 装备属性加成
	 */
	public int[] stats;
	short attack;
	short defense;
	short speed;
	short rarity;
	byte kind;
	/**
	 * True while the item is worn (it is then also in the role's equipment slots). Saved with the bag.
	 */
	boolean equipped;
	/**
	 * Column 2 of the equip table: the 1-based cell of the item's icon in /equip/icon_equip.gf
	 * (18x18 cells, 11 to a row).
	 */
	int iconIndex;
	
	
	public Equip(){}
	public Equip(short Id){
		id=Id;
		load();
	}
	/**
	 * 载入装备
	 */
	private void load(){
		// The table is read from /bin/equip.bin once and shared by every Equip through
		// GameData.equipTable.
		if(GameData.equipTable == null){
			String leekContent = Util.readText("/bin/equip.bin");
			GameData.equipTable = Util.readTable(leekContent, "equip:", "equipEnd", null, "\t");
        }
		short index = GameData.findEquipIndex(id);
		// An unknown id leaves image and stats null. Column 2 names the image, and columns 3 to 13
		// fill the eleven stats.
		if(index >= 0){
			image = ImageLoader.load("/equip/" + Util.parseInt(GameData.equipTable[index][2]) +".gf");
			int[] p = null;
			for(int i = 3; i < 14; i++){
				p = Util.appendInt(p, Util.parseInt(GameData.equipTable[index][i]));
			}
			stats = new int[11];
			System.arraycopy(p, 0, stats, 0, p.length);
			iconIndex = Util.parseInt(GameData.equipTable[index][2]);
		}
	}
}
