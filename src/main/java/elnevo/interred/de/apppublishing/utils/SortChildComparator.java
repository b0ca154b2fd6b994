package elnevo.interred.de.apppublishing.utils;

import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;

/**
 * Orders nodes by a meta field read by reflection. The prioType values "date", "alphabet" and
 * "numeric" are compared; any other value leaves the nodes equal.
 */
public class SortChildComparator implements Comparator<DataObjectRefactored>
{
	private String prioType;
	private String prioSource;
	private String sortDesc;

	public SortChildComparator(String prioSource, String prioType, String sortDesc)
	{
		this.prioSource = prioSource;
		this.prioType = prioType;
		this.sortDesc = sortDesc;
	}

	/**
	 * With sortDesc "1" the natural order is kept, so 3 comes before 7. Any other value reverses
	 * it, and a null sortDesc throws.
	 */
	@Override
	public int compare(DataObjectRefactored o1, DataObjectRefactored o2)
	{
		int result = 0;

		// get data fields
		String o1S = getDataObjectFieldByName(o1, prioSource);
		String o2S = getDataObjectFieldByName(o2, prioSource);

		// proceed with values
		if (o1S != null && o2S != null)
		{
			switch (prioType)
			{
				case "date":
					// transform string data into GregorianCalendar
					GregorianCalendar date01 = transformStringToDate(o1S);
					GregorianCalendar date02 = transformStringToDate(o2S);

					result = date01.compareTo(date02);
					break;
				case "alphabet":
					result = o1S.compareTo(o2S);
					break;
				case "numeric":
					// Both values must parse as int, otherwise NumberFormatException propagates to
					// the sort.
					result = Integer.parseInt(o1S) - Integer.parseInt(o2S);
					break;
			}
		}

		// invert the result unless sortDesc is "1"
		if (!sortDesc.equals("1"))
			result *= -1;

		// return result
		return result;
	}

	/**
	 * Expects "year-month-day" with a 1-based month. For example, "2-3-4" means day 4 of the third
	 * month. Only the date fields are set, and the time fields are cleared to midnight.
	 */
	private GregorianCalendar transformStringToDate(String string)
	{
		String[] split;
		GregorianCalendar greg;

		split = string.split("-");
		greg = new GregorianCalendar();
		greg.clear();
		greg.set(Calendar.YEAR, Integer.parseInt(split[0]));
		greg.set(Calendar.MONTH, Integer.parseInt(split[1]) - 1);
		greg.set(Calendar.DAY_OF_MONTH, Integer.parseInt(split[2]));

		return greg;
	}

	/**
	 * Returns "" when no field has this name, or null when the field holds null. A value that is
	 * not a String throws ClassCastException.
	 */
	private String getDataObjectFieldByName(DataObjectRefactored object, String name)
	{
		String s = "";
		Object result;

		// the meta fields are declared in the superclass of DataObjectMetaRefactored
		Field[] fields = DataObjectMetaRefactored.class.getSuperclass().getDeclaredFields();

		for (Field field : fields)
		{
			// if field name equals the requested name
			if (field.getName().equals(name))
			{
				// backup setting
				boolean accessable = field.isAccessible();
				field.setAccessible(true);

				// get value
				try
				{
					result = field.get(object.getMeta());

					// transform result into String
					s = (String) result;
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}

				// reset accessable
				field.setAccessible(accessable);
			}
		}

		return s;
	}
}
