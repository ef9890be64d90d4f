/*
 * Holds one category row as plain fields with getters and setters and no logic of its own. Besides
 * the id, link ids, title, order, creator and status, each of myListsLinkId, order, title and
 * status has its own Delta and Lmd long beside it. These are stored and read independently, so a
 * caller that updates a value must update its companions itself.
 */
package com.solsavio.choreslistfrgoog.model;

public class Category {
	
	/**
	 * Boxed Long, so it stays null until setId is called, unlike the primitive fields, which start
	 * at zero.
	 */
	private Long id;
	private String categoryLinkId;
	/**
	 * Read by PasteableCategory, which truncates it into its paste-into-category confirmation
	 * message.
	 */
	private String title;
	private int order;
	private String createdBy;
	private String myListsLinkId;
	private long myListsLinkIdDelta;
	private long myListsLinkIdLmd;
	/**
	 * maxDelta is a single value for the whole row, apart from the per-field Delta values; nothing
	 * here keeps it in step with them.
	 */
	private long maxDelta;
	private long orderDelta;
	private long orderLmd;
	private long titleDelta;
	private long titleLmd;
	/**
	 * status has the same value, Delta and Lmd trio as title and order.
	 */
	private int status;
	private long statusDelta;
	private long statusLmd;
	
	

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getCategoryLinkId() {
		return categoryLinkId;
	}
	public void setCategoryLinkId(String categoryLinkId) {
		this.categoryLinkId = categoryLinkId;
	}
	
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	
	public String getMyListsLinkId() {
		return myListsLinkId;
	}
	public void setMyListsLinkId(String myListsLinkId) {
		this.myListsLinkId = myListsLinkId;
	}
	
	public long getMyListsLinkIdDelta() {
		return myListsLinkIdDelta;
	}
	public void setMyListsLinkIdDelta(long myListsLinkIdDelta) {
		this.myListsLinkIdDelta = myListsLinkIdDelta;
	}
	
	public long getMyListsLinkIdLmd() {
		return myListsLinkIdLmd;
	}
	public void setMyListsLinkIdLmd(long myListsLinkIdLmd) {
		this.myListsLinkIdLmd = myListsLinkIdLmd;
	}
	
	public long getMaxDelta() {
		return maxDelta;
	}
	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
	}
	
	public long getOrderDelta() {
		return orderDelta;
	}
	
	public void setOrderDelta(long orderDelta) {
		this.orderDelta = orderDelta;
	}
	
	public long getOrderLmd() {
		return orderLmd;
	}
	
	public void setOrderLmd(long orderLmd) {
		this.orderLmd = orderLmd;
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
