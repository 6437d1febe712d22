package com.jalvolio.NPT.ui;

/**
 * A row of the report list: either a section header or a result.
 */
public interface ResultItem {
	public boolean isSection();
}
