package elnevo.interred.de.apppublishing.utils;

import android.content.pm.ResolveInfo;

/**
 * Wrapper class for comparing ResolveInfo objects by their priority, because ResolveInfo itself is not comparable.
 */
public class ResolveInfoWrapper implements Comparable<ResolveInfoWrapper>
{
	private ResolveInfo info;

	/**
	 * Constructor with parameter.
	 * @param info the wrapped ResolveInfo
	 */
	public ResolveInfoWrapper(ResolveInfo info)
	{
		this.info = info;
	}

	@Override
	public int compareTo(ResolveInfoWrapper info)
	{
		// Lower priority sorts first. Comparing 5 with 10 gives -5.
		return this.info.priority - info.getInfo().priority;
	}

	public ResolveInfo getInfo()
	{
		return info;
	}
}
