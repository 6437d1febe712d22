package com.jalvolio.NPT.ui;

/**
 * Section header row of the report list.
 */
public class SectionItem implements ResultItem {
	private final int icon;
	private final String title;

	public SectionItem(int icon, String title) {
		this.icon = icon;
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
