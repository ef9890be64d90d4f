/*
 * Holds one item row as plain fields with getters and setters and no logic. The category link,
 * list link, state, order, title, notes, quantity, measurement amount and unit, and status each
 * carry a Delta and an Lmd long beside them. The class never links a value to its companions, so
 * whoever sets one must set the others.
 */
package com.solsavio.choreslistfrgoog.model;

public class ItemList {
	
	/**
	 * Boxed Long, so it stays null until setId runs; the primitives default to 0 and 0.0f, so an
	 * unset quantity reads as 0 rather than as missing.
	 */
	private Long id;
	/**
	 * String link id, unlike the numeric id; a row is tied to a category and to a list by this and
	 * myListsLinkId independently.
	 */
	private String categoryLinkId;
	private String title;
	/**
	 * state is an int kept apart from status; each has its own Delta and Lmd pair.
	 */
	private int state;
	private String createdBy;
	private int order;
	private String myListsLinkId;
	private String notes;
	/**
	 * quantity and measurementAmount are floats, so fractional amounts such as 1.5 are kept, while
	 * their Delta and Lmd stay long.
	 */
	private float quantity;
	private float measurementAmount;
	/**
	 * Free-text unit paired with measurementAmount; neither setter checks the other.
	 */
	private String measurementUnit;
	/**
	 * itemId is a String kept apart from the numeric id, and nothing here relates the two.
	 */
	private String itemId;
	/**
	 * From here on come the tracking longs, one Delta and one Lmd per tracked field, all starting
	 * at 0.
	 */
	private long categoryLinkIdDelta;
	private long categoryLinkIdLmd;
	private long myListsLinkIdDelta;
	private long myListsLinkIdLmd;
	/**
	 * One maxDelta for the whole row, independent of the per-field Deltas; nothing here recomputes
	 * it when they change.
	 */
	private long maxDelta;
	private long stateDelta;
	private long stateLmd;
	private long orderDelta;
	private long orderLmd;
	private long titleDelta;
	private long titleLmd;
	private long notesDelta;
	private long notesLmd;
	private long quantityDelta;
	private long quantityLmd;
	private long measurementAmountDelta;
	private long measurementAmountLmd;
	private long measurementUnitDelta;
	private long measurementUnitLmd;
	/**
	 * status has its own value, Delta and Lmd trio, separate from state.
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
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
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
	
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public float getQuantity() {
		return quantity;
	}
	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}
	
	public float getMeasurementAmount() {
		return measurementAmount;
	}
	public void setMeasurementAmount(float measurementAmount) {
		this.measurementAmount = measurementAmount;
	}
	
	public String getMeasurementUnit() {
		return measurementUnit;
	}
	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}
	
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public long getCategoryLinkIdDelta() {
		return categoryLinkIdDelta;
	}
	public void setCategoryLinkIdDelta(long categoryLinkIdDelta) {
		this.categoryLinkIdDelta = categoryLinkIdDelta;
	}
	
	public long getCategoryLinkIdLmd() {
		return categoryLinkIdLmd;
	}
	
	public void setCategoryLinkIdLmd(long categoryLinkIdLmd) {
		this.categoryLinkIdLmd = categoryLinkIdLmd;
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
	
	public long getStateDelta() {
		return stateDelta;
	}
	
	public void setStateDelta(long stateDelta) {
		this.stateDelta = stateDelta;
	}
	
	public long getStateLmd() {
		return stateLmd;
	}
	
	public void setStateLmd(long stateLmd) {
		this.stateLmd = stateLmd;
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
	
	public long getNotesDelta() {
		return notesDelta;
	}
	
	public void setNotesDelta(long notesDelta) {
		this.notesDelta = notesDelta;
	}
	
	public long getNotesLmd() {
		return notesLmd;
	}
	
	public void setNotesLmd(long notesLmd) {
		this.notesLmd = notesLmd;
	}
	
	public long getQuantityDelta() {
		return quantityDelta;
	}
	
	public void setQuantityDelta(long quantityDelta) {
		this.quantityDelta = quantityDelta;
	}
	
	public long getQuantityLmd() {
		return quantityLmd;
	}
	
	public void setQuantityLmd(long quantityLmd) {
		this.quantityLmd = quantityLmd;
	}
	
	public long getMeasurementAmountDelta() {
		return measurementAmountDelta;
	}
	
	public void setMeasurementAmountDelta(long measurementAmountDelta) {
		this.measurementAmountDelta = measurementAmountDelta;
	}
	
	public long getMeasurementAmountLmd() {
		return measurementAmountLmd;
	}
	
	public void setMeasurementAmountLmd(long measurementAmountLmd) {
		this.measurementAmountLmd = measurementAmountLmd;
	}
	
	public long getMeasurementUnitDelta() {
		return measurementUnitDelta;
	}
	
	public void setMeasurementUnitDelta(long measurementUnitDelta) {
		this.measurementUnitDelta = measurementUnitDelta;
	}
	
	public long getMeasurementUnitLmd() {
		return measurementUnitLmd;
	}
	
	public void setMeasurementUnitLmd(long measurementUnitLmd) {
		this.measurementUnitLmd = measurementUnitLmd;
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
	/**
	 * Like every setter here it stores the value unchecked, so zero or negative longs are kept as
	 * given.
	 */
	public void setStatusLmd(long statusLmd) {
		this.statusLmd = statusLmd;
	}
}
