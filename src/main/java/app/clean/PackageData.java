package app.clean;

import android.content.pm.PackageInfo;

/*
* 用来存储包及其大小的类
* */
public class PackageData {
	/**
	 * Held with a list index and a size; no setter for size is shown, so it stays 0.
	 */
	private PackageInfo	pkgInfo;
	private int			index;
	private long		size;
	/**
	 * @return the package info
	 */
	public PackageInfo getPackageInfo() {
		return pkgInfo;
	}
	/**
	 * @param info the package info to set
	 */
	public void setPackageInfo(PackageInfo info) {
		this.pkgInfo = info;
	}
	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}
}
