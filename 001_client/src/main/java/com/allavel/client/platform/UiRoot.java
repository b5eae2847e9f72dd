package com.allavel.client.platform;

/** A standalone interactive view owned by the core, hosted by the platform. */
public interface UiRoot {
    void init(int screenWidth, int screenHeight);

    void render(Canvas c, int mouseX, int mouseY, float partialTick);

    boolean mouseClicked(double mx, double my, int button);

    boolean mouseReleased(double mx, double my, int button);

    boolean mouseDragged(double mx, double my, int button);

    boolean mouseScrolled(double mx, double my, double amount);

    boolean keyPressed(KeyInput key);

    boolean charTyped(int codePoint);

    void tick();

    void removed();
}
