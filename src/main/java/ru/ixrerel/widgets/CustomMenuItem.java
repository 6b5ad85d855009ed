/*
 * Immutable holder pairing a menu entry's id with its title string and icon resource ids, which
 * CustomMenu reads when filling cells.
 */
package ru.ixrerel.widgets;

public class CustomMenuItem {
	
	private final int titleResourceId;
	private final int imageResourceId;
	private final int id;

	public CustomMenuItem(int titleResourceId, int imageResourceId, int id) {
		this.titleResourceId = titleResourceId;
		this.imageResourceId = imageResourceId;
		this.id = id;
	}

	public int getTitleResourceId() {
		return titleResourceId;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}

    public int getId() {
        return id;
    }
}
