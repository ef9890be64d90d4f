/*
 * Holds one list row as plain fields with getters and setters and no logic. Alongside id, title,
 * link id and order it keeps four list-wide delta counters and a Delta and Lmd pair for each of
 * title and status. None of the setters compare or order these values.
 */
package com.solsavio.choreslistfrgoog.model;

public class MyList {
	
	/**
	 * Boxed, so it stays null until setId; the long counters start at 0.
	 */
	private Long id;
	/**
	 * Read by PasteableCategory, which truncates it into the paste-into-list confirmation text.
	 */
	private String title;
	private String myListsLinkId;
	private int order;
	/**
	 * These four counters cover the whole list, separate from the per-field Deltas; nothing here
	 * enforces any order among them, such as the sent value not exceeding the current one.
	 */
	private long currentLatestClientDelta;
	private long clientDeltaSentToServer;
	private long clientDeltaSyncedWithServer;
	private long serverDeltaAlreadySyncedWithClient;
	private long titleDelta;
	private long titleLmd;
	private long maxDelta;
	private int status;
	private long statusDelta;
	private long statusLmd;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getMyListsLinkId() {
		return myListsLinkId;
	}
	/**
	 * Stores the parameter as myListsLinkId despite its different name.
	 */
	public void setMyListsLinkId(String strLinkId) {
		this.myListsLinkId = strLinkId;
	}
	
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	
	public long getCurrentLatestClientDelta() {
		return currentLatestClientDelta;
	}
	public void setCurrentLatestClientDelta(long currentLatestClientDelta) {
		this.currentLatestClientDelta = currentLatestClientDelta;
	}
	
	public long getClientDeltaSentToServer() {
		return clientDeltaSentToServer;
	}
	public void setClientDeltaSentToServer(long clientDeltaSentToServer) {
		this.clientDeltaSentToServer = clientDeltaSentToServer;
	}
	
	public long getClientDeltaSyncedWithServer() {
		return clientDeltaSyncedWithServer;
	}
	
	public void setClientDeltaSyncedWithServer(long clientDeltaSyncedWithServer) {
		this.clientDeltaSyncedWithServer = clientDeltaSyncedWithServer;
	}
	
	public long getServerDeltaAlreadySyncedWithClient() {
		return serverDeltaAlreadySyncedWithClient;
	}
	
	public void setServerDeltaAlreadySyncedWithClient(
			long serverDeltaAlreadySyncedWithClient) {
		this.serverDeltaAlreadySyncedWithClient = serverDeltaAlreadySyncedWithClient;
	}
	
	public long getTitleDelta() {
		return titleDelta;
	}
	
	public void setTitleDelta(long titleDelta) {
		this.titleDelta = titleDelta;
	}
	
	public long getTitleLmd() {
		return titleLmd;
	}
	
	public void setTitleLmd(long titleLmd) {
		this.titleLmd = titleLmd;
	}
	
	public long getMaxDelta() {
		return maxDelta;
	}
	
	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public long getStatusDelta() {
		return statusDelta;
	}
	public void setStatusDelta(long statusDelta) {
		this.statusDelta = statusDelta;
	}
	public long getStatusLmd() {
		return statusLmd;
	}
	public void setStatusLmd(long statusLmd) {
		this.statusLmd = statusLmd;
	}
}
