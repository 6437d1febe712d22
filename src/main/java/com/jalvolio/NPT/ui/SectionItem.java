package com.jalvolio.NPT.ui;

/**
 * Section header row of the report list.
 */
public class SectionItem implements ResultItem {
	private final String title;

	/** The list shows no icon on section rows, so the icon is not kept. */
	public SectionItem(int icon, String title) {
		this.title = title;
	}

	public String getTitleSection() {
		return title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
