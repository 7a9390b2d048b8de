package com.minonia.mct.sdk.transfer;

/**
 * Usage statistics for storage manager account.
 *
 */
public class UsageInfo 
{
    /**
     * Bytes available. 
     */
    private long available;

    /**
     * Bytes total. 
     */
    private long total;

    /**
     * Constructor.
     */
    public UsageInfo () { }

    /**
     * Get the bytes total. 
     * @return The total bytes.
     */
    public final long getTotal() 
    {
		return total;
	}

	/**
	 * Set the bytes total. 
	 * @param total The bytes total value.
     */
	public final void setTotal(final long total) 
	{
		// Values are byte counts and are stored as given, with no range check.
		this.total = total;
	}

	/**
	 * Set the bytes available. 
	 * @param available The bytes available.
     */
	public final void setAvailable(final long available) 
	{
		this.available = available;
	}

	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() 
    {
        // The Object default toString output comes first, followed by both byte counts. For
        // example, Total=100, Available=40.
        return String.format("%s: Total=%d, Available=%d", super.toString(), this.total, this.available);
    }
}
