/*
 * Saves and restores game progress in MIDP record stores. Each store holds one record that is
 * rebuilt whole on every save. There are three kinds of store: one header store listing the three
 * slots with a role, a level and a save time for each; one store per slot holding the full game
 * state; and one settings store. Each writer packs fields with DataOutputStream in a fixed order,
 * and its matching reader uses DataInputStream to read them back in that same order. Any change to
 * one side must be made to the other. Shared state lives in the static slot arrays here and in the
 * static fields of GameData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Prefs 
{ 
    /**
     * defaultStoreName names the header store, the three slot names are indexed by slot 0, 1 and
     * 2, and saveGameState always rewrites the settings under foreverStoreName.
     */
    public static String defaultStoreName = "wztxsave";
    public static String slot1StoreName = "moonic_wztx1";
    public static String slot2StoreName = "moonic_wztx2";
    public static String slot3StoreName = "moonic_wztx3";
    public static String foreverStoreName = "wztx_forever";
    
    
    /**
     * Header values for the three slots, kept as parallel arrays indexed 0 to 2. A slot's other
     * entries are only written to storage while its slotUsed entry is 1.
     */
    public static byte[] slotUsed = new byte[]{0, 0, 0};
    public static short[] slotRole = new short[]{0, 0, 0};
    public static short[] slotLevel = new short[]{1, 1, 1};
    public static short[] slotYear = new short[]{1, 1, 1};
    public static byte[] slotMonth = new byte[]{1, 1, 1};
    public static byte[] slotDay = new byte[]{1, 1, 1};
    public static byte[] slotHour = new byte[]{1, 1, 1};
    public static byte[] slotMinute = new byte[]{1, 1, 1};
    /**
     * Unlike the other header fields this one is private, but it is saved and loaded in the same
     * way.
     */
    private static byte[] slotSecond = new byte[]{1, 1, 1};
    
    /**
     * Stored after the grades in the settings record, followed by role3Unlocked and the volume.
     */
    static boolean soundEnabled = true; 
    static boolean vibrationEnabled = false; 
    /**
     * True once the third role has been bought. It lives in the settings store, so the unlock holds
     * for every slot and survives a restart.
     */
    public static boolean role3Unlocked = false;
    
    
    /**
     * Rebuilds GameData.currentRole from a slot store, then derives the object arrays that aren't
     * saved: equipSlots from equipSlotIds and skills from skillIds. After that it fills in the portrait
     * and recalculates stats.
     */
    public static void loadSlot(byte slot)
    {
    	// A fresh role is made first because loadGameState writes into GameData.currentRole and
    	// would hit a null role without it.
    	GameData.currentRole = new GameData();
    	
    	// A slot value outside 0 to 2 keeps this default, so it loads the first slot store.
    	String fileName = slot1StoreName;
    	if(slot == 0)
    	{
    		fileName = slot1StoreName;
    	}else if(slot == 1)
    	{
    		fileName = slot2StoreName;
    	}else if(slot == 2)
    	{
    		fileName = slot3StoreName;
    	}
    	
    	// The result is not checked. If the store is missing or empty, no fields are read and the
    	// role keeps whatever a new GameData starts with.
    	loadGameState(fileName);
    	
		// With no saved equipSlotIds the role gets four zeroed ids and four null equipSlots, so later
		// code can index both arrays with the same length.
		if (GameData.currentRole.equipSlotIds == null) {
			GameData.currentRole.equipSlotIds = new short[4]; 
			GameData.currentRole.equipSlots = new Equip[4];
		} else {
			// equipSlots stays parallel to equipSlotIds. A positive id becomes an Equip built from that
			// value, while zero or negative leaves the entry null. For example, equipSlotIds {5, 0, 7}
			// give equipSlots {Equip(5), null, Equip(7)}.
			GameData.currentRole.equipSlots = new Equip[GameData.currentRole.equipSlotIds.length];
			for (int i = 0; i < GameData.currentRole.equipSlotIds.length; ++i) {
				if (GameData.currentRole.equipSlotIds[i] > 0) {
					GameData.currentRole.equipSlots[i] = new Equip(
							GameData.currentRole.equipSlotIds[i]);
				}
			}
		}
    	// When skillIds is null, skills is left as the new GameData had it.
    	if(GameData.currentRole.skillIds != null)
    	{
    		GameData.currentRole.skills = new Skill[GameData.currentRole.skillIds.length];
    		for (int i = 0; i < GameData.currentRole.skillIds.length; ++i) {
    			GameData.currentRole.skills[i] = new Skill(
    					GameData.currentRole.skillIds[i]);
    		}
    	}
    	
		// The image path comes from the loaded roleId. For example, roleId 12 gives "/face/12.gf".
		if (GameData.currentRole.portrait == null) {
			GameData.currentRole.portrait = ImageLoader
					.load("/face/" + GameData.currentRole.roleId + ".gf");
		}

    	
    	// Runs last so it sees the loaded stats and the rebuilt arrays.
    	GameData.recalcStats(GameData.currentRole);
    }
    /**
     * Loads what the slot list shows and what holds across slots: the slot headers, then the settings
     * (achievements, grades, wins and losses, the role 3 unlock and the volume). The result is the
     * header load's.
     */
    public static boolean loadAll()
    {
    	boolean headers = loadSlotHeaders();
    	loadSettings(foreverStoreName);
    	return headers;
    }

    /**
     * The full save of a slot: its header (role, level and time, see saveSlot) and its game state
     * (see saveGameState). A following loadSlot gives back the game as it stands now.
     */
    public static boolean save(byte slot, boolean isKeep)
    {
    	boolean header = saveSlot(slot, isKeep);
    	return saveGameState(slot) && header;
    }

    /**
     * Called when the purchase of the third role succeeds: the unlock is set and the settings store
     * is written at once.
     */
    public static void unlockRole3()
    {
    	role3Unlocked = true;
    	saveSettings(foreverStoreName);
    }
    //**********************************************************************
    //载入存档信息
    public static boolean loadSlotHeaders()
    {
    	// Reads the header record into the slot arrays. It returns false when the store is missing
    	// or empty, or when reading the record fails.
    	RecordStore rs = null;
        RecordEnumeration re;
        byte[] data = null;
    	
        try
        {
            // Opening without create makes a missing store throw RecordStoreNotFoundException.
            // That leaves data null, so the method returns false.
            rs = RecordStore.openRecordStore(defaultStoreName,false);
            re = rs.enumerateRecords(null, null, false);
            
            // Saves always leave exactly one record, so only the first one enumerated is read.
            if (re.hasNextElement())
            {
                int id = re.nextRecordId();
            	data = rs.getRecord(id);
            }
        }
        catch (RecordStoreFullException e)
        {
        	e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
        }
        
        if (data != null)
        {
        	ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            
            
            try
            {
                // Each slot takes one flag byte, plus 11 more bytes when used. Used, empty, used
                // gives 12 + 1 + 12 = 25 bytes. For an unused slot only slotUsed changes, and its
                // other entries keep their earlier values.
                for (int i = 0; i < 3; ++i)
                {
                	slotUsed[i] = dis.readByte();
                	if(slotUsed[i] == 1)
                	{
                		slotRole[i] = dis.readShort();
                        slotLevel[i] = dis.readShort();
                        slotYear[i] = dis.readShort();
                        slotMonth[i] = dis.readByte();
                        slotDay[i] = dis.readByte();
                        slotHour[i] = dis.readByte();
                        slotMinute[i] = dis.readByte();
                        slotSecond[i] = dis.readByte(); 
                	}
                }
            	rs.closeRecordStore();
            }
            catch (IOException e)
            {
            	close(rs);
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreNotOpenException e)
            {
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreFullException e)
            {
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreException e)
            {
            	e.printStackTrace();
                return false;
            }
        }else
        {
        	close(rs);
        	return false;
        }
        
    	return true;
    }
    //**********************************************************************
    //写入存档信息，如果写入存档对象为新对象，则把其他单元保持原有信息
    public static boolean saveSlot(byte slot, boolean isKeep) {
		// When isKeep is true the slot arrays are written as they stand, with no change to this
		// slot. This is used to rewrite headers already loaded.
		if (!isKeep) {
			slotUsed[slot] = 1;
			// The 1-based id of the chosen role is stored. The level is taken from stats[0],
			// or 1 when there is no current role.
			slotRole[slot] = (short) GameData.currentRoleId;
			if (GameData.currentRole != null) {
				slotLevel[slot] = (short) GameData.currentRole.stats[0];
			} else {
				slotLevel[slot] = 1;
			}

			// The time is read in a fixed GMT+8 zone, whatever the device's own zone is.
			Calendar c = Calendar
					.getInstance(TimeZone.getTimeZone("GMT+8"));
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);
			slotYear[slot] = (short) year;
			// Calendar.MONTH is zero-based, so 1 is added. For example, MONTH 0 is stored as 1.
			// The other fields fit a byte: day 1 to 31, hour 0 to 23, minute and second 0 to 59.
			slotMonth[slot] = (byte) (month + 1);
			slotDay[slot] = (byte) day;
			slotHour[slot] = (byte) hour;
			slotMinute[slot] = (byte) minute;
			slotSecond[slot] = (byte) second;
		}
    	
    	RecordStore rs = null;
        try
        {
            // Opening with create before the delete ensures the store exists, so the first save
            // doesn't fail on delete. The store is then reopened empty, so addRecord leaves it
            // with a single record.
            rs = RecordStore.openRecordStore(defaultStoreName, true);
            rs.closeRecordStore();
        	RecordStore.deleteRecordStore(defaultStoreName);
        	
        	rs = RecordStore.openRecordStore(defaultStoreName, true);
        }
        catch (RecordStoreFullException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreNotFoundException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
            return false;
        }
    	
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try
        {
            // The byte layout must match the reader in loadSlotHeaders exactly. All three slots
            // are written every time.
            for (int i = 0; i < 3; ++i)
            {
            	dos.writeByte(slotUsed[i]);
            	if(slotUsed[i] == 1)
            	{
            		dos.writeShort(slotRole[i]);
                    dos.writeShort(slotLevel[i]);
                    dos.writeShort(slotYear[i]);
                    dos.writeByte(slotMonth[i]);
                    dos.writeByte(slotDay[i]);
                    dos.writeByte(slotHour[i]);
                    dos.writeByte(slotMinute[i]);
                    dos.writeByte(slotSecond[i]);
            	}
            }
        	byte[] newData = baos.toByteArray();
            rs.addRecord(newData, 0, newData.length);
        	rs.closeRecordStore();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreNotOpenException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreFullException e)
        {
        	close(rs);
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
            return false;
        }
        return true;
    }
    //**********************************************************************
    //保存配置文件
    public static boolean saveSettings(String fileName)
    {
    	RecordStore rs = null;
        try
        {
            // Same clear-and-recreate sequence as the other savers, so the store ends up with only
            // the record added below.
            rs = RecordStore.openRecordStore(fileName, true);
            rs.closeRecordStore();
        	RecordStore.deleteRecordStore(fileName);
        	
        	rs = RecordStore.openRecordStore(fileName, true);
        }
        catch (RecordStoreFullException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreNotFoundException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
            return false;
        }
    	
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try
        {
        	// Layout: two shorts, then an int count with that many shorts, then an int count with
        	// that many pairs of shorts, then three flag bytes and the volume short. Three achievements
        	// and two stageGrades rows give 2+2+4+6+4+8+1+1+1+2 = 31 bytes.
        	dos.writeShort(GameData.wins);
        	dos.writeShort(GameData.losses);
        	// A null array is written as count 0, which the reader turns back into null.
        	int emptyShortsSize = (GameData.achievements != null)? GameData.achievements.length : 0;
        	dos.writeInt(emptyShortsSize);
        	if(emptyShortsSize > 0)
        	{
        		for(int i=0; i < emptyShortsSize; ++i)
        		{
        			dos.writeShort(GameData.achievements[i]);
        		}
        		
        	}
        	int stageGradeCount = (GameData.stageGrades != null)? GameData.stageGrades.length : 0;
        	dos.writeInt(stageGradeCount);
        	
        	if(stageGradeCount > 0)
        	{
        		for(int i=0; i < stageGradeCount; ++i)
        		{
        			// Only columns 0 and 1 of each stageGrades row are stored.
        			dos.writeShort(GameData.stageGrades[i][0]);
        			dos.writeShort(GameData.stageGrades[i][1]);
        		}
        		
        	}
        	// Booleans are stored as 1 or 0.
        	dos.writeByte((soundEnabled)?1:0);
        	dos.writeByte((vibrationEnabled)?1:0);
        	dos.writeByte((role3Unlocked)?1:0);
        	// The music volume, GameData.musicVolume (0 to 100).
        	dos.writeShort(GameData.musicVolume);
        	
        	
        	
            byte[] newData = baos.toByteArray();
            rs.addRecord(newData, 0, newData.length);
        	rs.closeRecordStore();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreNotOpenException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreFullException e)
        {
        	close(rs);
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
            return false;
        }
        return true;
    }
    //**********************************************************************
    //载入配置文件
    public static boolean loadSettings(String fileName)
    {
        RecordStore rs = null;
        RecordEnumeration re;
        byte[] data = null;
        try
        {
            // Unlike the other loaders this opens with create, so a missing store is made empty
            // and the call returns false without reading anything.
            rs = RecordStore.openRecordStore(fileName, true);
            re = rs.enumerateRecords(null, null, false);
            
            if (re.hasNextElement())
            {
                int id = re.nextRecordId();
            	data = rs.getRecord(id);
            }
        }
        catch (RecordStoreFullException e)
        {
        	e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
        }
        
        if (data != null)
        {
        	ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            
            try
            {
            	GameData.wins = dis.readShort();
            	GameData.losses = dis.readShort();
            	// A count of zero or less sets the array to null rather than to an empty array.
            	int emptyShortsSize = dis.readInt();
            	if(emptyShortsSize > 0)
            	{
            		GameData.achievements = new short[emptyShortsSize];
            		for(int i=0; i < emptyShortsSize; ++i)
            		{
            			GameData.achievements[i] = dis.readShort();
            		}
            		
            	}else
            	{
            		GameData.achievements = null;
            	}
            	
            	int stageGradeCount = dis.readInt();
            	if(stageGradeCount > 0)
            	{
            		GameData.stageGrades = new short[stageGradeCount][2];
            		for(int i=0; i < stageGradeCount; ++i)
            		{
            			GameData.stageGrades[i][0] = dis.readShort();
            			GameData.stageGrades[i][1] = dis.readShort();
            		}
            		
            	}else
            	{
            		GameData.stageGrades = null;
            	}
            	
            	// Any byte other than 1 reads as false.
            	soundEnabled = (dis.readByte()==1)?true:false;
            	vibrationEnabled = (dis.readByte()==1)?true:false;
            	role3Unlocked = (dis.readByte()==1)?true:false;
            	GameData.musicVolume = dis.readShort();
            	
            	rs.closeRecordStore();
            }
            catch (IOException e)
            {
            	close(rs);
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreNotOpenException e)
            {
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreFullException e)
            {
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreException e)
            {
            	e.printStackTrace();
                return false;
            }
        }else
        {
        	close(rs);
        	return false;
        }
        return true;
    }
    
    
    /**
     * Writes the full game state for slot 0, 1 or 2, after first rewriting the settings store.
     * loadGameState reads the fields back in the same order.
     */
    public static boolean saveGameState(byte slot)
    {
    	// The settings are saved on every slot save. That result is ignored, and only the slot
    	// store's outcome is returned.
    	saveSettings(foreverStoreName);
    	
    	String fileName = slot1StoreName;
    	// Slot values outside 0 to 2 fall back to the first slot store, the same mapping loadSlot
    	// uses.
    	if(slot == 0)
    	{
    		fileName = slot1StoreName;
    	}else if(slot == 1)
    	{
    		fileName = slot2StoreName;
    	}else if(slot == 2)
    	{
    		fileName = slot3StoreName;
    	}
    	
    	
    	RecordStore rs = null;
        try
        {
            // Same clear-and-recreate sequence, so loadGameState finds exactly one record.
            rs = RecordStore.openRecordStore(fileName, true);
            rs.closeRecordStore();
        	RecordStore.deleteRecordStore(fileName);
        	
        	rs = RecordStore.openRecordStore(fileName, true);
        }
        catch (RecordStoreFullException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreNotFoundException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
            return false;
        }
    	
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try
        {
        	//起始关卡
        	dos.writeShort(GameData.currentMapId);
        	// Layout: short, short, int event count with ints, short equipList count with a short and a
        	// flag byte for each item, short roleId, byte stat count with ints, short equipSlotIds count
        	// with shorts, short skillIds count with shorts, int money, then two shorts for position.
        	dos.writeShort(GameData.storyPhase);
        	//已触发的事件
        	int eventLen = (GameData.triggeredEventIds != null)? GameData.triggeredEventIds.length : 0;
        	dos.writeInt(eventLen);
        	if(eventLen > 0)
        	{
        		for(int i=0; i<eventLen; ++i)
            	{
        			dos.writeInt(GameData.triggeredEventIds[i]);
            	}
        	}
        	//队员存储
        	int roleLen = (GameData.equipListIds != null)? GameData.equipListIds.length : 0;
        	// The equipList count is a short, while the event count above is an int. The reader must
        	// use the same widths.
        	dos.writeShort(roleLen);
        	if(roleLen > 0)
        	{
        		for(int i=0; i<roleLen; ++i)
            	{
        			dos.writeShort(GameData.equipListIds[i]);
        			// equipList must have at least as many entries as equipListIds, since both are
        			// read at the same index.
        			dos.writeByte(GameData.equipList[i].equipped?1:0);
            	}
        	}
        	//角色数据
        	dos.writeShort(GameData.currentRole.roleId);
        	int statLen = GameData.currentRole.stats.length;
        	// The stat count is kept in a single byte.
        	dos.writeByte(statLen);
        	for(int i=0; i<statLen; ++i)
        	{
        		dos.writeInt(GameData.currentRole.stats[i]);
        	}
        	int delayLen = (GameData.currentRole.equipSlotIds != null)? GameData.currentRole.equipSlotIds.length : 0;
        	dos.writeShort(delayLen);
        	if(delayLen > 0)
        	{
        		for(int i=0; i<delayLen; ++i)
            	{
        			dos.writeShort(GameData.currentRole.equipSlotIds[i]);
            	}
        	}
        	int bonusLen = (GameData.currentRole.skillIds != null)? GameData.currentRole.skillIds.length : 0;
        	dos.writeShort(bonusLen);
        	if(bonusLen > 0)
        	{
        		for(int i=0; i<bonusLen; ++i)
            	{
        			dos.writeShort(GameData.currentRole.skillIds[i]);
            	}
        	}
        	// The money and position fields are written last, and the reader reads them last.
        	dos.writeInt(GameData.money);
        	dos.writeShort(GameData.rolePosX);
        	dos.writeShort(GameData.rolePosY);
        	
            byte[] newData = baos.toByteArray();
            rs.addRecord(newData, 0, newData.length);
        	rs.closeRecordStore();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreNotOpenException e)
        {
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreFullException e)
        {
        	close(rs);
        	e.printStackTrace();
            return false;
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
            return false;
        }
        return true;
    }
    
    
    /**
     * Fills GameData and the current role's fields from a slot store, reading in the order
     * saveGameState wrote them. GameData.currentRole must already exist.
     */
    private static boolean loadGameState(String fileName)
    {
        RecordStore rs = null;
        RecordEnumeration re;
        byte[] data = null;
        try
        {
            // Without create, a missing slot store throws RecordStoreNotFoundException. That is
            // caught, and the read below is skipped.
            rs = RecordStore.openRecordStore(fileName,false);
            re = rs.enumerateRecords(null, null, false);
            
            if (re.hasNextElement())
            {
            	int id = re.nextRecordId();
                data = rs.getRecord(id);
            }
        }
        catch (RecordStoreFullException e)
        {
        	e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
        	e.printStackTrace();
        }
        
        if (data != null)
        {
        	ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            
            try
            {
            	// Every read must keep the writer's types and order. A single mismatch would shift
            	// all fields after it.
            	GameData.currentMapId = dis.readShort();
            	GameData.storyPhase = dis.readShort();
            	int eventLen = dis.readInt();
            	if(eventLen > 0)
            	{
            		GameData.triggeredEventIds = new int[eventLen];
                	for(int i=0; i<eventLen; ++i)
                	{
                		GameData.triggeredEventIds[i] = dis.readInt();
                	}
            	}else
            	{
            		GameData.triggeredEventIds = null;
            	}
            	
            	
            	// With no members equipListIds and equipList both become null.
            	int roleLen = dis.readShort();
            	if(roleLen > 0)
            	{
            		GameData.equipListIds = new short[roleLen];
                    GameData.equipList = new Equip[roleLen];
                	for(int i=0; i<roleLen; ++i)
                	{
                		GameData.equipListIds[i] = dis.readShort();
                		// Each Equip is rebuilt from its stored id, then its equipped flag
                		// is restored from the following byte.
                		GameData.equipList[i] = new Equip(GameData.equipListIds[i]);
                		GameData.equipList[i].equipped = ((dis.readByte() == 1)?true:false) ;
                	}
            	}else
            	{
            		GameData.equipListIds = null;
            		GameData.equipList = null;
            	}
            	
            	GameData.currentRole.roleId = dis.readShort();
            	
            	// The stat count comes from a single byte, and stats is always reallocated to that
            	// length.
            	int statLen = dis.readByte();
            	GameData.currentRole.stats = new int[statLen];
            	for(int i=0; i<statLen; ++i)
            	{
                    GameData.currentRole.stats[i] = dis.readInt();
            	}

            	// An equipSlotIds or skillIds count of zero leaves that array null. loadSlot then gives
            	// equipSlotIds a default four entries and leaves skills untouched.
            	int delayLen = dis.readShort();
            	if(delayLen > 0)
            	{
            		GameData.currentRole.equipSlotIds = new short[delayLen];
            		for(int i=0; i<delayLen; ++i)
                	{
            			GameData.currentRole.equipSlotIds[i] = dis.readShort();
                	}
            	}else
            	{
            		GameData.currentRole.equipSlotIds = null;
            	}
            	
            	int bonusLen = dis.readShort();
            	if(bonusLen > 0)
            	{
            		GameData.currentRole.skillIds = new short[bonusLen];
                	for(int i=0; i<bonusLen; ++i)
                	{
                		GameData.currentRole.skillIds[i] = dis.readShort();
                	}
            	}else
            	{
            		GameData.currentRole.skillIds = null;
            	}
            	
            	// The final fields are read in the same order they were written.
            	GameData.money = dis.readInt();
            	GameData.rolePosX = dis.readShort();
            	GameData.rolePosY = dis.readShort();
            	
            	rs.closeRecordStore();
            }
            catch (IOException e)
            {
            	close(rs);
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreNotOpenException e)
            {
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreFullException e)
            {
            	e.printStackTrace();
                return false;
            }
            catch (RecordStoreException e)
            {
            	e.printStackTrace();
                return false;
            }
        }
        
        // This is reached both after a full read and when no record was found. Only a read or
        // close error returns false.
        return true;
    }

    /** Closes a store that a failed read or write leaves open; a store that is not open is left as it is. */
    private static void close(RecordStore rs)
    {
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
        }
    }
}
