/*
 * Holds a status option with a label, a code and a selected flag. getStatusName, setStatusName,
 * setStatusId, isChecked and setChecked are second names for these same three fields, so both sets
 * of accessors read and write shared state.
 */
package in.dorsanex.effortplus.model;

public class StatusInfo {
	
	private String label;
	private String code;
	private boolean selected;
	
	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void onEvent(String eventName) {
   	}
	
	public void setCode(String code) {
		this.code = code;
	}

	public void setLabel(String label) {
		this.label = label;
	}

    public String getStatusName() {
        return label;
    }

    public void setStatusName(String statusName) {
        this.label = statusName;
    }

    public void setStatusId(String statusId) {
        this.code = statusId;
    }

    public boolean isChecked() {
        return selected;
    }

    public void setChecked(boolean checked) {
        this.selected = checked;
    }
}
