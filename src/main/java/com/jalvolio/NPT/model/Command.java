package com.jalvolio.NPT.model;

import java.util.ArrayList;

/**
 * One test of a script: its type, a TestType ordinal, and its input params.
 */
public class Command {
	private int type;
	private ArrayList<Param> inputParam = new ArrayList<Param>();

	public int getType() {
		return type;
	}

	public ArrayList<Param> getInputParam() {
		return inputParam;
	}
}
