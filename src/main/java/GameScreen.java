/**
 * Lifecycle, per-tick update, key events and sprite-sheet drawing a screen implements.
 */
public interface GameScreen {
    void start();

    void stop();

    void pause();

    void tick();

    void onKeyPressed(int key);

    void onKeyReleased(int key);

    void draw(SpriteSheet sheet);
}
