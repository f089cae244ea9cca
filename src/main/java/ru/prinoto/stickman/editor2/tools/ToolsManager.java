package ru.prinoto.stickman.editor2.tools;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;

public class ToolsManager {

	public enum TOOL {
		BEZIER
	}

	private static BezierTool sCurrent;

	public static void setTool(TOOL tool) {
		// BEZIER is the only tool
		sCurrent = new BezierTool();
	}

	public static BezierTool getCurrentTool() {
		return sCurrent;
	}

	public static class BezierTool {

		/**
		 * The command being made. Once committed it stays here, and the points laid go into it.
		 */
		public BezierCommand mCommand;

		public void createNewCommand() {
			mCommand = new BezierCommand();
		}

		public void commitNewCommand() {
			CommandManagerImplementation.sInstance.mCommands.add(mCommand);
		}
	}
}
