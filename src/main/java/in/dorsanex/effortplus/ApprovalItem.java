/*
 * Serializable value holder for a Long id, an int type, a title and a subtitle. The constructor
 * sets all four, and after that they can only be read through the getters.
 */
package in.dorsanex.effortplus;

import java.io.Serializable;

public class ApprovalItem implements Serializable {
	private Long itemId;
	private int itemType;
	private String title;
	private String subtitle;

	public ApprovalItem(Long itemId, int itemType, String formName, String title, String subtitle) {
		super();
		this.itemId = itemId;
		this.itemType = itemType;
		this.title = title;
		this.subtitle = subtitle;
	}

	public Long getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getItemType() {
		return itemType;
	}

}
