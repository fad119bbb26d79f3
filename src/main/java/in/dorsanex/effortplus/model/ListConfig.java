package in.dorsanex.effortplus.model;

/**
 * Plain holder for a list's name, minimum and maximum counts, sort order, parent id and enabled
 * flag, with no check between them such as minCount not exceeding maxCount.
 */
public class ListConfig {
    private String name;
    private int maxCount;
    private int minCount;
    private int sortOrder;
    /**
     * Boxed, so it can be null, while the int fields default to 0.
     */
    private Long parentId;
    /**
     * Defaults to false until setEnabled is called.
     */
    private boolean enabled;


    public String getName() {
        return name;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMinCount() {
        return minCount;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
