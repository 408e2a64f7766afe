/*
 * Collects Listener entries in insertion order, each built from this container, a handler, and
 * required settings or null.
 */
package belvadex.core.trust;

import java.util.ArrayList;

public class Handlers
{
	ArrayList entries = new ArrayList();
	
	public void add(Handler handler)
	{
		entries.add(new Listener(this, handler, null));
	}
	public void add(Handler handler, ArrayList requiredSettings)
	{
		entries.add(new Listener(this, handler, requiredSettings));
	}
	public ArrayList getEntries()
	{
		return entries;
	}	
}
