package unnamed;

/**
 * Implementations receive the Scene for updates, and the Scene together with a MenuItem for
 * events.
 */
public interface Handler {

	void onUpdate(ScreenOwner scene);

	void onEvent(ScreenOwner scene, ClipView item);
}
