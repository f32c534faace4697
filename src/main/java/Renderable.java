/** Marker interface of the game canvas. */
public interface Renderable {
}
