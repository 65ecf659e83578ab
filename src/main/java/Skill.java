/*
 * Skill loads one skill's name, description, name frame and icon from the skill table row whose
 * column 0 equals its id. The table is shared with GameData and read from skill.bin on first use
 * if still null. Two static helpers print arrays for debugging.
 */
import javax.microedition.lcdui.Image;

public class Skill {
	
	public Skill(short skillId)
	{
		this.skillId=skillId;
		load();
	}
    private void load()
    {
    	if(GameData.skillTable==null)
    	{
    		String sp=Util.readText("/bin/skill.bin");
			GameData.skillTable=Util.readTable(sp, "skill:", "skillEnd", null, "\t");
    	}
    	int skillRow=-1;
    	for(int i=0;i<GameData.skillTable.length;i++)
		{
			int id2=Util.parseInt(GameData.skillTable[i][0]);
			if(id2==skillId)
			{
				skillRow=i;
				break;
			}
		}
    	// An id with no row leaves name, description and icon null and nameFrame 0.
    	if(skillRow>=0)
    	{
    		name=GameData.skillTable[skillRow][1];
    		description=GameData.skillTable[skillRow][3];
    		// The skill's name picture is frame nameFrame-1 of /pic/skillname.gf, whose 11 frames
    		// follow the skill ids 1 to 11.
    		nameFrame=skillId;
    		
			StringBuffer path1=new StringBuffer();
			// Column 2 names the icon file under /skill/.
			path1.append("/skill/").append(GameData.skillTable[skillRow][2]).append(".gf");
    		icon=Draw.loadImage(path1.toString());
    	}
    }

	/**
	 * Leaves every field at its default.
	 */
	public Skill()
	{
	}

	short skillId;
	Image icon;
	String name;
	String description;
	int nameFrame;
	
	/**
	 * Null prints a notice; otherwise each element gets its own line with commas on all but the
	 * last, then the length is printed.
	 */
	public static void printIntArray(int[] array,String name)
	{
		if(array==null)
		{
			System.out.println(name+" is null!");
			return;
		}
		System.out.println(name+"={");
		for(int i=0;i<array.length;i++)
		{
			if(i<array.length-1)
			{
				System.out.println(array[i]+",");
			}
			else
			{
				System.out.println(array[i]+"");
			}
		}
		System.out.println(" }");
		System.out.println("length="+array.length);
	}

	public static void printStringArray(String[] array,String name)
	{
		if(array==null)
		{
			System.out.println(name+" is null!");
			return;
		}
		System.out.println(name+"={");
		for(int i=0;i<array.length;i++)
		{
			if(i<array.length-1)
			{
				System.out.println(array[i]+",");
			}
			else
			{
				System.out.println(array[i]+"");
			}
		}
		System.out.println(" }");
		System.out.println("length="+array.length);
	}
}
