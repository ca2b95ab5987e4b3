package com.prirera.android.datos;

/**
 * Phone-book contact already sent to the service: its _ID in the phone book, the HushHush id it
 * matched (or none) and its version.
 */
public class SyncContact {
	private Integer id;
	private String contactId;
	private Integer version;

	public SyncContact() { }

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
}
