package com.jalvolio.NPT.model;

import java.util.ArrayList;

/**
 * A script file: the commands run in order. Read from JSON by Utils.convertJSONFromFileAsObject.
 */
public class Script {
	private ArrayList<Command> commands = new ArrayList<Command>();

	public ArrayList<Command> getCommands() {
		return commands;
	}
}
