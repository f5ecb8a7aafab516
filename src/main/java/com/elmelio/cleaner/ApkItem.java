/*
 * Holds what is shown for one archive file: display name, version text, a formatted size label and
 * the raw byte size, its path, its icon, and whether its package is installed. These are plain
 * fields, filled by setters and read back by getters.
 */
package com.elmelio.cleaner;

import android.graphics.drawable.Drawable;

public class ApkItem {
	private String name, version, sizeLabel, path;
	private long size;
	private Drawable icon;
	private boolean installed;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setIcon(Drawable newIcon) {
		icon = newIcon;
	}

	public void setName(String value) {
		name = value;
	}

	public void setInstalled(boolean yesNo) {
		installed = yesNo;
	}

	public String getName() {
		return name;
	}

	public void setVersion(String value) {
		version = value;
	}

	public String getVersion() {
		return version;
	}

	public void setSizeLabel(String value) {
		sizeLabel = value;
	}

	public String getSizeLabel() {
		return sizeLabel;
	}

	public void setPath(String value) {
		path = value;
	}

	public String getPath() {
		return path;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isInstalled() {
		return installed;
	}
}
