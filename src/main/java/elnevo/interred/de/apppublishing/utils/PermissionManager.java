package elnevo.interred.de.apppublishing.utils;

import java.util.ArrayList;
import java.util.Set;

public class PermissionManager
{
	/**
	 * A null access list means the item is open to everyone. An empty list or a null user set
	 * denies access.
	 */
	public static boolean isUserEntitled(Set<String> user_groups, ArrayList<String> access_groups)
	{
		// no access groups required
		if (access_groups == null)
			return true;

		// entitled if the user is in at least one of the access groups
		if (user_groups != null)
		{
			for (String accessGroup : access_groups)
			{
				if (user_groups.contains(accessGroup))
					return true;
			}
		}

		return false;
	}
}
