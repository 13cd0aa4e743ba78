package unnamed;

/**
 * Implementations receive the ScreenOwner for updates, and the ScreenOwner together with a
 * ClipView for events.
 */
public interface Handler {

	void onUpdate(ScreenOwner scene);

	void onEvent(ScreenOwner scene, ClipView item);
}
