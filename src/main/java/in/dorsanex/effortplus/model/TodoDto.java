/*
 * Holds three to-do counters (overdue, upcoming and ongoing), each reachable through two pairs of
 * accessors. The Current, Upcoming and Past methods read and write the same fields as the ongoing,
 * upcoming and overdue ones. Setting a count through either name changes what the other returns,
 * and each count is 0 until set.
 */
package in.dorsanex.effortplus.model;

public class TodoDto {
	
	private int overDueItemsCount;
	private int upcomingItemsCount;
	private int onGoingItemsCount;
	
	public int getOnGoingItemsCount() {
		return onGoingItemsCount;
	}

	public int getOverDueItemsCount() {
		return overDueItemsCount;
	}

	public int getUpcomingItemsCount() {
		return upcomingItemsCount;
	}

	public void setOnGoingItemsCount(int onGoingItemsCount) {
		this.onGoingItemsCount = onGoingItemsCount;
	}

	public void setOverDueItemsCount(int overDueItemsCount) {
		this.overDueItemsCount = overDueItemsCount;
	}

	public void setUpcomingItemsCount(int upcomingItemsCount) {
		this.upcomingItemsCount = upcomingItemsCount;
	}

	@Override
	public String toString() {
		return "TodoDto{" +
				"overDueItemsCount=" + overDueItemsCount +
				", upcomingItemsCount=" + upcomingItemsCount +
				", onGoingItemsCount=" + onGoingItemsCount +
				'}';
	}

    /**
     * Current means the ongoing count; it shares the onGoingItemsCount field.
     */
    public int getCurrentCount() {
        return onGoingItemsCount;
    }

    public void setCurrentCount(int count) {
        this.onGoingItemsCount = count;
    }

    public int getUpcomingCount() {
        return upcomingItemsCount;
    }

    public void setUpcomingCount(int count) {
        this.upcomingItemsCount = count;
    }

    /**
     * Past means the overdue count; it shares the overDueItemsCount field.
     */
    public int getPastCount() {
        return overDueItemsCount;
    }

    public void setPastCount(int count) {
        this.overDueItemsCount = count;
    }
}
