/*
 * A plain record of one user's link to a list. It holds an email id and a link id, plus for each
 * of order, owner status, status and app id a value with its own delta and Lmd long. Only id
 * decides equality and hashing, while sorting uses email id. So two records can sort as equal and
 * still be unequal, or be equal and sort apart.
 */
package com.solsavio.choreslistfrgoog.model;

public class UserList implements Comparable<UserList> {
	private Long id;
	private String emailId;
	private String myListsLinkId;
	private long maxDelta;
	private int order;
	private long orderDelta;
	private long orderLmd;
	private int ownerStatus;
	private long ownerStatusDelta;
	private long ownerStatusLmd;
	private int status;
	private long statusDelta;
	private long statusLmd;
	private long appIdLmd;
	private int appId;
	private long appIdDelta;
	public UserList() {}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getEmailId() {
		return emailId;
	}
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
	public String getMyListsLinkId() {
		return myListsLinkId;
	}
	public void setMyListsLinkId(String myListsLinkId) {
		this.myListsLinkId = myListsLinkId;
	}
	public long getMaxDelta() {
		return maxDelta;
	}
	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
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
	public int getOwnerStatus() {
		return ownerStatus;
	}
	public void setOwnerStatus(int ownerStatus) {
		this.ownerStatus = ownerStatus;
	}
	public long getOwnerStatusDelta() {
		return ownerStatusDelta;
	}
	public void setOwnerStatusDelta(long ownerStatusDelta) {
		this.ownerStatusDelta = ownerStatusDelta;
	}
	public long getOwnerStatusLmd() {
		return ownerStatusLmd;
	}
	public void setOwnerStatusLmd(long ownerStatusLmd) {
		this.ownerStatusLmd = ownerStatusLmd;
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
	public long getAppIdLmd() {
		return appIdLmd;
	}
	public void setAppIdLmd(long appIdLmd) {
		this.appIdLmd = appIdLmd;
	}
	public int getAppId() {
		return appId;
	}
	public void setAppId(int appId) {
		this.appId = appId;
	}
	public long getAppIdDelta() {
		return appIdDelta;
	}
	public void setAppIdDelta(long appIdDelta) {
		this.appIdDelta = appIdDelta;
	}
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With prime 31 and a start of 1, a null id hashes to 31 and any other id to 31 plus its
		// hash. For example, id 5 gives 31 + 5 = 36.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing the classes instead of using instanceof means an instance of a subclass is
		// never equal to a plain UserList.
		if (getClass() != obj.getClass())
			return false;
		UserList other = (UserList) obj;
		// Two records whose ids are both null count as equal.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	@Override
	public int compareTo(UserList another) {
		// Sorting is by email id as a plain String comparison, so it is case-sensitive, and both
		// email ids must be non-null.
		return getEmailId().compareTo(another.getEmailId());
	}	
}
