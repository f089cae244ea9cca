package ru.prinoto.stickman.editor2.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands committed on the crop screen, which its drawing surface shows.
 */
public class CommandManagerImplementation {

	public static CommandManagerImplementation sInstance;

	public final List<BezierCommand> mCommands = new ArrayList<BezierCommand>();

	public void clear() {
		mCommands.clear();
	}
}
