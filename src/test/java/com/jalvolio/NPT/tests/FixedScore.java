package com.jalvolio.NPT.tests;

import com.google.gson.Gson;
import com.jalvolio.NPT.common.TestConstant;
import com.jalvolio.NPT.model.Command;

/**
 * A finished test of the given type and score, for checking the script's score rules.
 */
public class FixedScore extends TestCommand {
	private final int score;

	public FixedScore(TestConstant.TestType type, int score, String input) {
		super(null, new Gson().fromJson("{\"type\":" + type.ordinal() + "}", Command.class), 0);
		this.score = score;
		init();
		updateOutput(6, "Input", input);
	}

	@Override
	public int getScore() {
		return score;
	}
}
