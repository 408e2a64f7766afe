package belvadex.core.trust;

import java.util.ArrayList;

// A handler as Handlers stores it, with the settings it requires (null: none)
public class Listener
{
	Handlers owner;
	public Handler handler;
	ArrayList requiredSettings;

	public Listener(Handlers owner, Handler handler, ArrayList requiredSettings)
	{
		this.owner = owner;
		this.handler = handler;
		this.requiredSettings = requiredSettings;
	}
}
