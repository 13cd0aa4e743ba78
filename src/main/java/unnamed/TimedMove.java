package unnamed;

/**
 * Moves a widget by a delta over a given duration.
 *
 */
public final class TimedMove
{
	// the time delay on the movement
	public int delay;

	// duration of the movement
	public int duration;

	// start time of the movement
	public long startTime;

	// target widget
	public Widget target;
	
	// sound to play when the movement ends
	public int soundId;
	
	// starting bounds of the target widget
	public int startX;
	public int startY;

	// delta for the end of the movement
	public int deltaX;
	public int deltaY;
	
	public TimedMove( int delay, int duration, Widget target, int sound, int deltaX, int deltaY )
	{
		this.delay = delay;
		this.duration = duration;
		this.startTime = System.currentTimeMillis();
		this.target = target;
		this.soundId = sound;
		this.startX = this.target.bounds.x;
		this.startY = this.target.bounds.y;
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}

	public final void step()
	{
		int time;

		// Time is counted from construction minus the delay, so the target stays put until the
		// delay passes.
		time = (int) (System.currentTimeMillis() - startTime);
		time -= delay;

		// Past the end, the target snaps to its exact final position, plays the sound if the id is
		// positive and unregisters itself.
		if (time > duration) {
			if (soundId > 0) {
				Assets.menuScreen.playSound(soundId);
			}
			Assets.removeMove(this);
			target.bounds.x = (short) (startX + deltaX);
			target.bounds.y = (short) (startY + deltaY);
			return;
		}
		else if (time > 0)
		{
			// Linear: a delta of 100 over 500 ms is 50 at 250 ms. A zero duration never reaches
			// this division.
			target.bounds.x = (short) (startX + deltaX * time / duration);
			target.bounds.y = (short) (startY + deltaY * time / duration);
		}
	}
}
