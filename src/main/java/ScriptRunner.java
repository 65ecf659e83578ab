/*
 * Loads trigger events from a text resource and steps through the current event's script table,
 * one row of cells at a time, with rows grouped into nested { } blocks gated by conditions.
 * loadEvents keeps only the events that qualify now; update runs rows from scriptPosition onward,
 * executeCommand dispatches on a row's first cell, and advance moves the position and folds
 * conditionResult into conditionMet. A condition command sets conditionMet for the next '{', which
 * stores a (depth, met) pair in conditionStack; rows inside a failed block are skipped. When the
 * position passes the last row, the event may be marked triggered and stopScript hands back to the
 * scene.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {

	/**
	 * Cleared by stopScript.
	 */
	public boolean eventStarted;

	/**
	 * Left null when no event qualifies.
	 */
	public GameEvent[] events;

	GameEvent currentEvent;

	public boolean eventInReach;

	GameEvent nearEvent;

	/**
	 * Win commands test for 2 and loss commands for 0.
	 */
	byte battleResult;

	/**
	 * Set by 连续执行; while positive, advance(1) keeps going instead of pausing. update lowers it by
	 * one before each row it runs.
	 */
	public short waitFrames;

	/**
	 * Copy of waitFrames, lowered by advance modes 0 and above 1; mode above 1 steps forward only
	 * when it reaches 0.
	 */
	public short lastWaitFrames;
	
	/**
	 * Result of the latest condition row, read when '{' opens a block and by 继承条件.
	 */
	boolean conditionMet;

	/**
	 * 0 none, 1 passed, 2 failed; reset by every advance. A pass sets 1 only from 0 and any fail
	 * sets 2, so conditions chained in one row act as a logical AND.
	 */
	byte conditionResult;

	public boolean scriptRunning;

	/**
	 * A row runs only while scriptPosition is above lastPosition, so repeated update calls never
	 * rerun a row that has not yet advanced.
	 */
	short scriptPosition = 0;

	short lastPosition = -1;

	private boolean inBlockComment;

	/**
	 * Flat pairs [depth, met] for open blocks, with met 1 or 0; null when none are open.
	 */
	private short[] conditionStack;

	private short blockDepth;

	/**
	 * Trimmed like conditionStack when '}' closes a block; even cells hold the depth as text.
	 */
	private String nameStack[];

	/**
	 * The flag the conditions 有标志 and 无标志 test. A paid purchase at billing point 1 (the
	 * command 短信购买) sets it.
	 */
	public static boolean flag;

	public ScriptRunner() {
	}

	/**
	 * Expects an eventAmount count and blocks eventN: ... eventNEnd numbered from 1; a missing
	 * block is skipped.
	 */
	public final void loadEvents(String fileName, int phase) {
		this.events = null;
		String string = Util.readText(fileName);
		Vector eventList = new Vector();
		short eventCount = Util.getShort(string, "eventAmount");
		for (int i = 0; string != null && i < eventCount; i++) {
			String eventString;
			if ((eventString = Util.extract(string, new StringBuffer().append("event").append(i + 1).append(":").toString(), new StringBuffer().append("event").append(i + 1).append("End").toString())) == null) {
				continue;
			}
			short id = Util.getShort(eventString, "id");
			Util.getString(eventString, "type");
			String name = Util.getString(eventString, "name");
			short[] area = Util.getShortArray(eventString, "area");
			boolean autoAdvance = Util.getBoolean(eventString, "auto");
			boolean loopable = Util.getBoolean(eventString, "loop");
			String[][] script = Util.readTable(eventString, "script:", "scriptEnd", null);
			int[] phases = Util.getIntArray(eventString, "phase");
			int[] preConditions = Util.getIntArray(eventString, "preEvent");
			// Skips events already triggered, events whose phase list lacks the given phase (no
			// list means any phase) and events with no area. Example: phase list [1,2] with phase
			// 3 drops the event.
			if (GameData.hasTriggeredEvent(id)) {
				continue;
			}
			if (phases != null && !Util.contains(phases, phase)) {
				continue;
			}
			if (area == null) {
				continue;
			}
			GameEvent gameEvent;
			(gameEvent = new GameEvent()).id = id;
			gameEvent.name = name;
			gameEvent.area = area;
			gameEvent.auto = autoAdvance;
			gameEvent.loop = loopable;
			gameEvent.script = script;
			gameEvent.requiredFlags = preConditions;
			eventList.addElement(gameEvent);
		}
		if (eventList.size() > 0) {
			this.events = new GameEvent[eventList.size()];
			eventList.copyInto(this.events);
		}
	}

	/**
	 * Also clears eventStarted, so the next event can be triggered. The scene reloads its events
	 * only when one exists.
	 */
	private void stopScript() {
		this.scriptRunning = false;
		this.currentEvent = null;
		this.eventStarted = false;
		if (GameCanvas.instance.scene != null) {
			GameCanvas.instance.scene.onScriptEnd();
		}
	}

	/**
	 * Because `continue` moves i to the next row, which equals the new scriptPosition when a row
	 * advanced, one call runs rows back to back until a row leaves the position unchanged, as a
	 * pausing 对话 does.
	 */
	public final void update() {
		if (scriptRunning) {
			for (int i = 0; currentEvent != null && currentEvent.script != null && i < currentEvent.script.length; i++) {
				if (i == this.scriptPosition && this.scriptPosition > this.lastPosition) {
					this.lastPosition = this.scriptPosition;
					if (this.waitFrames > 0)
						this.waitFrames--;
					if (this.inBlockComment) {
						if (this.currentEvent.script[i][0].startsWith("*/")) {
							this.inBlockComment = false;
						}
					} else if (this.currentEvent.script[i][0].startsWith("/*")) {
						this.inBlockComment = true;
					} else {
						executeCommand(this.currentEvent.script[i], 0);
						continue;
					}
					// comment lines are skipped without running them
					this.scriptPosition++;
				}
			}

			// Loop events and ids of 0 or below are never marked, so they can fire again.
			if (currentEvent != null && currentEvent.script != null && this.scriptPosition > this.currentEvent.script.length - 1) {
				if (this.currentEvent != null && !this.currentEvent.loop && this.currentEvent.id > 0) {
					GameData.markEventTriggered(this.currentEvent.id);
				}
				stopScript();
			}
		}
	}

	private void executeCommand(String[] script, int i) {
		if (script[i].equals("}")) {
			if (this.conditionStack != null) {
				short j = -1;
				// Scans pairs from the end; j ends at the lowest index whose depth equals
				// blockDepth, and truncating there drops that pair and all after it. Example:
				// [1,1,2,0] at depth 2 becomes [1,1].
				for (int k = this.conditionStack.length - 1; k > 0; k -= 2) {
					if (this.conditionStack[k - 1] == this.blockDepth)
						j = (short) (k - 1);
					}
				if (j > 0) {
					short[] trimmed = new short[j];
					System.arraycopy(this.conditionStack, 0, trimmed, 0, trimmed.length);
					this.conditionStack = trimmed;
				} else if (j == 0) {
					this.conditionStack = null;
				}
			}
			if (this.nameStack != null) {
				short j = -1;
				for (int k = this.nameStack.length - 1; k > 0; k -= 2) {
					if (Util.parseInt(this.nameStack[k - 1]) == this.blockDepth)
						j = (short) (k - 1);
					}
				if (j > 0) {
					String[] trimmed = new String[j];
					System.arraycopy(this.nameStack, 0, trimmed, 0, trimmed.length);
					this.nameStack = trimmed;
				} else if (j == 0)
					this.nameStack = null;
			}
			if (this.blockDepth > 0)
				this.blockDepth--;
			advance(0);
			return;
		}
		// Braces are handled before the enabled check, so depth stays correct even inside skipped
		// blocks.
		if (script[i].equals("{")) {
			this.blockDepth = (short) (this.blockDepth + 1);
			boolean met = this.conditionMet;
			if (this.conditionStack != null) {
				// Overwrites the pair for this depth if one exists; otherwise, after the last pair
				// is checked, grows the array by one pair.
				for (int j = 0; j < this.conditionStack.length; j += 2) {
					short depth = this.conditionStack[j];
					if (depth == this.blockDepth) {
						this.conditionStack[j + 1] = (short) (met ? 1 : 0);
						break;
					}
					// 新建一个
					if (j + 2 > this.conditionStack.length - 1) {
						short[] grown = new short[this.conditionStack.length + 2];
						System.arraycopy(this.conditionStack, 0, grown, 0, this.conditionStack.length);
						this.conditionStack = grown;
						this.conditionStack[this.conditionStack.length - 2] = this.blockDepth;
						this.conditionStack[this.conditionStack.length - 1] = (short) (met ? 1 : 0);
						break;
					}
				}
			} else {
				this.conditionStack = new short[2];
				this.conditionStack[0] = this.blockDepth;
				this.conditionStack[1] = (short) (met ? 1 : 0);
			}
			advance(0);
			return;
		}

		// a command runs only if no enclosing block has a failed condition
		boolean enabled = true;
		// Example: conditionStack [1,0] at blockDepth 1 disables every row until the matching '}'.
		if (this.conditionStack != null) {
			for (int k = 0; k < this.conditionStack.length - 1; k += 2) {
				if (this.conditionStack[k] <= this.blockDepth && this.conditionStack[k + 1] == 0) {
					enabled = false;
					break;
				}
			}
		}
		if (enabled) {
			if (GameConfig.debug) {
				System.out.println(new StringBuffer().append("执行事件:").append(script[i]).toString());
			}
			// These two commands pass the remaining cells to the scene. Advancing for a
			// battle is left to that screen.
			if (script[i].equals("对话")) {
				GameCanvas.instance.scene.showMessage(script, i + 1);
				advance(1);
			} else if (script[i].equals("战斗")) {
				GameCanvas.instance.scene.startBattle(script, i + 1);
			} else if (script[i].equals("增加阶段")) {
				// Plain commands change state and step to the next row at once.
				GameData.storyPhase += 1;
				advance(0);
			} else if (script[i].equals("更新阶段")) {
				GameData.storyPhase = Util.parseShort(script[i + 1]);
				advance(0);
			} else if (script[i].equals("去除事件")) {
				GameData.markEventTriggered(Util.parseInt(script[i + 1]));
				advance(0);
			} else if (script[i].equals("恢复事件")) {
				GameData.unmarkEventTriggered(Util.parseInt(script[i + 1]));
				advance(0);
			} else if (script[i].equals("提示信息")) {
				GameCanvas.instance.showMessage(script[i + 1], 10);
				advance(0);
			} else if (script[i].equals("换场景2") || script[i].equals("换场景")) {
				// A map change does not advance; moving on is left to the scene.
				GameCanvas.instance.scene.loadMap(Util.parseShort(script[i + 1]));
			} else if (script[i].equals("绘画章节")) {
				advance(1);
			} else if (script[i].equals("特写动画")) {
				advance(1);
			} else if (script[i].equals("战斗胜利") || script[i].equals("胜利动作")) {
				// On a pass, the rest of the row after the command runs as a nested command under
				// the same condition; with no rest the row just advances. Example: [已发生事件, 5,
				// 提示信息, x] shows x only if event 5 has triggered.
				if (this.battleResult == 2) {
					if (conditionResult == 0) {
						conditionResult = 1;
					}
					if (i + 1 < script.length)
						executeCommand(script, i + 1);
					else
						advance(0);
				} else {
					conditionResult = 2;
					advance(0);
				}
			} else if (script[i].equals("战斗失败") || script[i].equals("失败动作")) {
				if (this.battleResult == 0){
					if (conditionResult == 0) {
						conditionResult = 1;
					}
					if (i + 1 < script.length)
						executeCommand(script, i + 1);
					else
						advance(0);
				} else{
					conditionResult = 2;
					advance(0);
				}
			} else if (script[i].equals("已发生事件")) {
				int pos = Util.parseInt(script[i + 1]);
				// Uses i + 2 because the next cell holds the event id.
				if (Util.contains(GameData.triggeredEventIds, pos)) { 
					if (conditionResult == 0) {
						conditionResult = 1;
					}
					if (i + 2 < script.length)
						executeCommand(script, i + 2);
					else
						advance(0);
				} else {
					conditionResult = 2;
					advance(0);
				}
			} else if (script[i].equals("未发生事件")) {
				int pos = Util.parseInt(script[i + 1]);
				if (!Util.contains(GameData.triggeredEventIds, pos)) { 
					if (conditionResult == 0) {
						conditionResult = 1;
					}
					if (i + 2 < script.length)
						executeCommand(script, i + 2);
					else
						advance(0);
				} else {
					conditionResult = 2;
					advance(0);
				}
			} else if (script[i].equals("有标志")) {
				if (flag) {
					if (conditionResult == 0) {
						conditionResult = 1;
					}
					if (i + 1 < script.length)
						executeCommand(script, i + 1);
					else
						advance(0);
				} else {
					conditionResult = 2;
					advance(0);
				}
			} else if (script[i].equals("无标志")) {
				if (!flag) {
					if (conditionResult == 0) {
						conditionResult = 1;
					}
					if (i + 1 < script.length)
						executeCommand(script, i + 1);
					else
						advance(0);
				} else {
					conditionResult = 2;
					advance(0);
				}
			} else if (script[i].equals("短信购买")) {
				// Does not advance; the script stays on this row until something else moves it.
				DialogScreen.buy(1);
			} else if (script[i].equals("结束任务") || script[i].equals("结束脚本")) {
				stopScript();
			} else if (script[i].equals("游戏结局")) {
				advance(0);
			} else if (script[i].equals("连续执行")) {
				// Advances before setting waitFrames. Example: with 连续执行 2, the first following 对话
				// moves on at once and the second pauses, since update lowers waitFrames before
				// each row.
				advance(0);
				this.waitFrames = Util.parseShort(script[i + 1]);
				this.lastWaitFrames = this.waitFrames;
			} else if (script[i].equals("继承条件")) {
				// Runs the rest of the row only if the previous condition passed.
				if (this.conditionMet) {
					executeCommand(script, i + 1);
				} else
					advance(0);
			} else if (script[i].equals("主角ID")) {
				short heroId = Util.parseShort(script[i + 1]);
				if (GameData.currentRoleId == heroId) { 
					if (conditionResult == 0) {
						conditionResult = 1;
					}
					if (i + 2 < script.length)
						executeCommand(script, i + 2);
					else
						advance(0);
				} else {
					conditionResult = 2;
					advance(0);
				}
			} else {
				advance(0);
			}
		} else {
			advance(0);
		}
	}

	/**
	 * Mode 0 always steps; mode 1 steps only while waitFrames is positive; modes above 1 step once
	 * lastWaitFrames reaches 0.
	 */
	public final void advance(int mode) {
		if (mode == 0) {
			this.scriptPosition++;
			if (this.lastWaitFrames > 0)
				this.lastWaitFrames--;
		} else if (mode == 1) {
			if (this.waitFrames > 0) {
				scriptPosition++;
				if (GameConfig.debug) {
					System.out.println("脚本继续执行");
				}
			} else {
				if (GameConfig.debug) {
					System.out.println("脚本暂停");
				}
			}
		} else if (mode > 1) {
			if (this.lastWaitFrames > 0)
				this.lastWaitFrames--;
			if (this.lastWaitFrames == 0) {
				this.scriptPosition++;
			}
		}
		// Nested condition calls end in one advance, so their combined result is folded in once
		// here.
		if (conditionResult == 1) {
			conditionMet = true;
		} else if (conditionResult == 2) {
			conditionMet = false;
		}
		conditionResult = 0;
	}

	/**
	 * Outlines each loaded event's area: red if triggered, white if not.
	 */
	public final void draw(Graphics graphics) {
		for (int i = 0; this.events != null && i < events.length; i++) {
			if (Util.contains(GameData.triggeredEventIds, events[i].id)) {
				graphics.setColor(0xEE0000);
			} else {
				graphics.setColor(0xFFFFFF);
			}
			// area holds x, y, width and height in that order.
			graphics.drawRect(events[i].area[0], events[i].area[1], events[i].area[2], events[i].area[3]);
			graphics.drawString(String.valueOf(events[i].name), events[i].area[0], events[i].area[1], Graphics.TOP | Graphics.LEFT);
		}
	}
}
