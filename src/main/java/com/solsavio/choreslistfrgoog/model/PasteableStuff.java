/*
 * Holds the state shared by a pasteable list or item: its id, its name in full and in two
 * shortened forms, the copy-or-move flag and the Android context. Subclasses read these fields to
 * build menu labels, alert text and database calls.
 */
package com.solsavio.choreslistfrgoog.model;

import android.content.Context;

import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public abstract class PasteableStuff implements IPasteable {
	protected Long id; // ListId or ItemId
	protected String name; // ListName or ItemTitle
	protected String truncatedName;
	protected String truncatedNameForAlert;
	/**
	 * Subclasses compare this value only against 1. It stays 0 until setCopyOrMove is called.
	 */
	protected int copyOrMove;
	protected Context context;
	protected PasteableStuff() {}
		
	protected String getTruncatedName() {
		return truncatedName;
	}
	protected String getTruncatedNameForAlert() {
		return truncatedNameForAlert;
	}
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
		// Both shortened forms are recomputed on every rename, so they never fall out of step with
		// the name. Writing the name field directly would leave them stale.
		this.truncatedName = GeneralUtility.getTruncatedString(name);
		this.truncatedNameForAlert = GeneralUtility.getTruncatedStringForAlert(name);
	}
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	public int getCopyOrMove() {
		return copyOrMove;
	}
	@Override
	public void setCopyOrMove(int copyOrMove) {
		this.copyOrMove = copyOrMove;
	}
	@Override
	public void setContext(Context context) {
		this.context = context;
	}
}
