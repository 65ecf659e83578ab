import javax.microedition.lcdui.Image;

/**
 * Holds the game's static data tables and player state, all parsed from text resources under /bin.
 * loadGameData fills the chess and equip short tables and the equip, role, skill and help string
 * tables. createRole and findAchievementIndex load their own table on first use if it is still
 * null. initPlayer builds the equipList Equips from equipListIds, reads money and position, and creates the
 * current role. recalcStats writes totals into stats slots 10–17 from base slots 2–9 plus the
 * attributes of items held in role.equipSlots. Lookups match the id in column 0 and return -1 when
 * nothing is found. An instance is one fighter: the player's current role or an enemy (createRole).
 */
public final class GameData
{
	int score;
	int gold;

	Skill[] skills;
	AnimPlayer poisonAnim;
	Image portrait;
	Equip[] equipSlots;
	short roleId;
	public int[] stats;
	public short[] skillIds;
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
	
	short[] equipSlotIds;
	AnimPlayer weakAnim;
	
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

	// The map the player is on (/map/<id>.gf, /bin/s<id>e.txt). It is saved first in the slot record, and a
	// new game starts on map 1.
	static short currentMapId = 1;
	// The story phase (ScriptRunner 增加阶段/更新阶段); events list the phases they run in. Saved per slot.
	static short storyPhase;
	static short defaultRank = 1;
	public static GameData currentRole;                      // 当前操作的角色数据
	public static byte currentRoleId = 1;            // 当前角色ID
	public static String[][] roleTable;         // 角色数据表（从roledata.bin读取）
	public static String[][] equipTable;         // 装备数据表（从equip.bin读取）
	public static String[][] skillTable;        // 技能数据表（从skill.bin读取）
	public static String[][] achievementTable;   // 成就数据表（从chengjiu.bin读取）
	public static short[][] chessTable;         // chess.bin 中 chess 段的数据
	public static short[][] equipData;          // chess.bin 中 equip 段的数据
	public static short[] equipListIds;              // 用于创建 Item 的 ID 列表
	public static Equip[] equipList;                 // 由 equipListIds 创建的 Item 数组
	public static int money;                   // 玩家金钱数量
	public static int[] triggeredEventIds;   // 已触发事件ID列表
	public static String[] helpTexts;               // 帮助文本数组
	public static short loadingIndex;
	static byte tempCounter;
	static short[] achievements = new short[0];    // 初始为空的short数组
	static short[][] stageGrades;
	static short losses;
	static short wins;
	public static short rolePosX;            // 角色X坐标
	public static short rolePosY;            // 角色Y坐标
	static short musicVolume;                       // 0-100 的等级值，0 时显示“关”
	/**
	 * The save slot in use, 0 to 2. The slot list sets it, and the in-game saves write to it.
	 */
	public static byte slotIndex;

	/**
	 * 重置游戏运行时状态（清空角色、ID 列表、Item 数组和事件数据）
	 */
	public static void clearRuntimeState() {
		currentRole = null;
		equipListIds = null;
		equipList = null;
		triggeredEventIds = null;
	}

	public static void loadGameData() {
		short[] row = null;

		// 读取 chess.bin 数据
		String text = Util.readText("/bin/chess.bin");
		// Each line of the chess section becomes one short row. Rows are appended to whatever
		// chessTable already holds, so calling this twice doubles the table.
		String[] lines = Util.readSection(text, "chess:", "chessEnd", "\t");

		for(int i = 0; lines != null && i < lines.length; ++i) {
			row = Draw.parseShortArray(lines[i], ",");
			chessTable = Util.appendRow(chessTable, row);
		}

		lines = Util.readSection(text, "equip:", "equipEnd", "\t");

		for(int j = 0; lines != null && j < lines.length; ++j) {
			row = Draw.parseShortArray(lines[j], ",");
			equipData = Util.appendRow(equipData, row);
		}

		// text is reassigned to each resource in turn. roleTable is reloaded here even if createRole
		// loaded it earlier.
		equipTable = Util.readTable(text = Util.readText("/bin/equip.bin"), "equip:", "equipEnd", null, "\t");
		roleTable = Util.readTable(text = Util.readText("/bin/roledata.bin"), "role:", "roleEnd", null, "\t");
		skillTable = Util.readTable(text = Util.readText("/bin/skill.bin"), "skill:", "skillEnd", null, "\t");
		helpTexts = Util.readSection(text = Util.readText("/bin/help.bin"), "help:", "helpEnd", "\t");
		achievementTable = Util.readTable(text = Util.readText("/bin/chengjiu.bin"), "chengj:", "chengjEnd", null, "\t");
	}

	public static void initPlayer() {
		// equipList is rebuilt only when equipListIds has been set before the call, otherwise it keeps
		// its previous value.
		if (equipListIds != null) {
			equipList = new Equip[GameData.equipListIds.length];

			for (int i = 0; i < GameData.equipListIds.length; ++i) {
				equipList[i] = new Equip(GameData.equipListIds[i]);
			}
		}

		String roleData = Util.readText("/bin/roledata.bin");
		money = Util.getInt(roleData, "money");
		rolePosX = Util.getShort(roleData, "roleposx");
		rolePosY = Util.getShort(roleData, "roleposy");
		currentRole = createRole(currentRoleId);
		// These slots are set after createRole has already run recalcStats with no items, so the
		// totals equal the base stats until recalcStats runs again.
		currentRole.equipSlotIds = new short[4];
		currentRole.equipSlots = new Equip[4]; // 初始为空的 4 个槽位
	}

	/**
	 * Starts a new game for currentRoleId: the previous run's role, bag and events are dropped, the role
	 * is built fresh with the start money and position, and the map and the story phase go back to the
	 * start (map 1, phase 0). Achievements, grades, wins and losses belong to the settings store and stay.
	 */
	public static void resetProgress() {
		clearRuntimeState();
		initPlayer();
		currentMapId = 1;
		storyPhase = 0;
	}

	/**
	 * Leaving the game for the cover: the current slot's header and game state are written, then the
	 * run is cleared so that nothing of it leaks into the next game or slot.
	 */
	public static void saveAll() {
		Prefs.save(slotIndex, false);
		clearRuntimeState();
	}

	public static GameData createRole(short roleId) {
		GameData role = new GameData();
		role.roleId = roleId;

		// 加载角色数据
		if(roleTable == null) {
			String roleData = Util.readText("/bin/roledata.bin");
			roleTable = Util.readTable(roleData, "role:", "roleEnd", null, "\t");
		}

		// If the id is not listed, only roleId is set and the role has no stats to recalculate.
		short roleIndex;
		if((roleIndex = findRoleIndex(role.roleId)) >= 0) {
			// Column 2 names the face image loaded from /face/<name>.gf. Columns 3–12 are ten base
			// stats copied into slots 0–9.
			role.portrait = ImageLoader.load((new StringBuffer()).append("/face/").append(roleTable[roleIndex][2]).append(".gf").toString());
			int[] statsTemp = null;

			int i;
			for(i = 3; i < 13; ++i) {
				statsTemp = Util.appendInt(statsTemp, Util.parseInt(roleTable[roleIndex][i]));
			}

			// 分配18个属性槽（10基础+8合计）
			role.stats = new int[18];
			System.arraycopy(statsTemp, 0, role.stats, 0, statsTemp.length);
			role.skillIds = null;
			// Column 13 is a comma-separated list of skill ids, and each id becomes one Skill in the
			// same order.
			role.skillIds = Draw.parseShortArray(roleTable[roleIndex][13], ",");
			if(role.skillIds != null) {
				role.skills = new Skill[role.skillIds.length];
				for(i = 0; i < role.skillIds.length; ++i) {
					role.skills[i] = new Skill(role.skillIds[i]);
				}
			}
		}

		// 重新计算属性加成
		if(role.stats != null) {
			recalcStats(role);
		}
		return role;
	}

	/**
	 * A null member returns the input unchanged. Otherwise a new array one longer is returned with
	 * the member last.
	 */
	public static Equip[] appendEquip(Equip[] members, Equip member) {
		if (member == null) {
			return members;
		}

		Equip[] grown;
		if (members == null) {
			members = new Equip[1];
			grown = members;
		} else {
			grown = new Equip[members.length + 1];
			System.arraycopy(members, 0, grown, 0, members.length);
			members = grown;
		}

		members[members.length - 1] = member;
		return members;
	}

	/**
	 * A null or one-element array gives null whatever the index. Otherwise later elements shift
	 * left inside the input array itself, and then a copy one shorter is returned, so [A,B,C] at
	 * index 1 gives [A,C].
	 */
	public static Equip[] removeEquip(Equip[] members, int index) {
		if (members == null || members.length == 1) {
			return null;
		}

		Equip[] shrunk;
		int i;
		for (i = index; i < members.length - 1; ++i) {
			members[i] = members[i + 1];
		}

		shrunk = new Equip[members.length - 1];
		System.arraycopy(members, 0, shrunk, 0, members.length - 1);
		members = shrunk;
		return members;
	}

	public static void recalcStats(GameData role) {
		// Total i is stats[i + 2] plus attributes[i + 1] of every non-null item. Slot 10 is capped
		// at 9999 and slots 11–17 at 99. For example, 500 plus 300 gives 800 in slot 10, while 90
		// plus 20 gives 99 in slot 11.
		for(int i = 0; i < 8; ++i) {
			int total = 0;
			total += role.stats[i + 2];

			for(int j = 0; role.equipSlots != null && j < role.equipSlots.length; ++j) {
				if(role.equipSlots[j] != null) {
					total += role.equipSlots[j].stats[i + 1];
				}
			}

			role.stats[i + 10] = total;
			if(i == 0) {
				if(role.stats[i + 10] > 9999) {
					role.stats[i + 10] = 9999;
				}
			} else if(role.stats[i + 10] > 99) {
				role.stats[i + 10] = 99;
			}
		}
	}

	public static boolean hasTriggeredEvent(int eventId) {
		return Util.containsInt(triggeredEventIds, eventId);
	}

	/**
	 * Ids of 0 or below are ignored, and an id already in the list is not added twice.
	 */
	public static void markEventTriggered(int eventId) {
		if(eventId > 0) {
			if(GameConfig.debug) {
				Skill.printIntArray(triggeredEventIds, "加入前已发生事件的ID=");
			}
			if(triggeredEventIds == null || !Util.containsInt(triggeredEventIds, eventId)) {
				triggeredEventIds = Util.appendInt(triggeredEventIds, eventId);
			}

			if(GameConfig.debug) {
				Skill.printIntArray(triggeredEventIds, "加入后已发生事件的ID=");
			}
		}
	}

	public static void unmarkEventTriggered(int eventId) {
		if(eventId > 0 && triggeredEventIds != null) {
			triggeredEventIds = Util.removeInt(triggeredEventIds, eventId);
			if(GameConfig.debug) {
				Skill.printIntArray(triggeredEventIds, "已发生事件的=");
			}
		}
	}

	/**
	 * roleTable must already be loaded. The first matching row wins, and -1 means the id was not
	 * found.
	 */
	public static short findRoleIndex(int roleId) {
		short index = -1;

		for(int i = 0; i < roleTable.length; ++i) {
			if(Util.parseInt(roleTable[i][0]) == roleId) {
				index = (short)i;
				break;
			}
		}

		return index;
	}

	public static short findEquipIndex(int equipId) {
		short index = -1;

		for(int i = 0; i < equipTable.length; ++i) {
			if(Util.parseInt(equipTable[i][0]) == equipId) {
				index = (short)i;
				break;
			}
		}

		return index;
	}

	// 获取装备的文本描述，返回一个字符串数组
	public static String[] buildEquipTooltip(short equipId, boolean flag) {
		String[] lines = Util.appendString(null, equipTable[findEquipIndex(equipId)][1]);
		String[] attributeNames = {"生命", "地", "水", "火", "风", "恢复", "剧毒", "虚弱"};
		for (int i = 0; i < 8; ++i) {
			if (Util.parseShort(equipTable[findEquipIndex(equipId)][i + 4]) > 0) {
				lines = Util.appendString(lines, new StringBuffer().append(attributeNames[i]).append("+  ").append(Util.parseShort(equipTable[findEquipIndex(equipId)][i + 4])).toString());
			}
		}

		lines = Util.appendString(lines, new StringBuffer().append("等级  ").append(Util.parseShort(equipTable[findEquipIndex(equipId)][12])).toString());
		return lines;
	}

	/**
	 * Produces the same attribute values as buildEquipTooltip, but as a single string with each
	 * attribute followed by "，" and the level at the end.
	 */
	public static String getEquipDescription(short equipId) {
		StringBuffer buffer = new StringBuffer();
		String[] attributeNames = {"生命", "地", "水", "火", "风", "恢复", "剧毒", "虚弱"};
		for (int i = 0; i < 8; ++i) {
			if (Util.parseShort(equipTable[findEquipIndex(equipId)][i + 4]) > 0) {
				buffer.append(new StringBuffer().append(attributeNames[i]).append(" +").append(Util.parseShort(equipTable[findEquipIndex(equipId)][i + 4])).append("，").toString());
			}
		}

		buffer.append(new StringBuffer().append("等级  ").append(Util.parseShort(equipTable[findEquipIndex(equipId)][12])).toString());
		return buffer.toString();
	}

	public static short findAchievementIndex(short achievementId) {
		short index = -1;
		// The achievement table is read from chengjiu.bin on the first lookup and then kept for
		// later calls.
		if(achievementTable == null) {
			String text = Util.readText("/bin/chengjiu.bin");
			achievementTable = Util.readTable(text, "chengj:", "chengjEnd", null, "\t");
		}

		for(int i = 0; i < achievementTable.length; ++i) {
			if(Util.parseInt(achievementTable[i][0]) == achievementId) {
				index = (short)i;
				break;
			}
		}

		return index;
	}
}
