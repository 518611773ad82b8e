// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ClientResourceManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * The client: the local player and level, options and key mappings, the GUI, and the managers the
 * renderers use. One instance per process, reachable through {@link #getInstance()}. Its event
 * loop runs queued work on the client thread.
 */
public class Minecraft extends BlockableEventLoop<Runnable> {
    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final ParticleEngine particleEngine = new ParticleEngine(null);
    public final Gui gui;
    public final PlayerTabOverlay playerTabOverlay;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelExtractor;
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    private Entity cameraEntity;
    private ClientPacketListener connection;
    private final Window window;
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ModelManager modelManager = new ModelManager(atlasManager);
    private final TextureManager textureManager;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ClientResourceManager resourceManager = new ClientResourceManager(Minecraft.class.getClassLoader());
    private Component disconnectReason;
    private boolean pause;
    private long clientTicks;

    public Minecraft(int windowWidth, int windowHeight) {
        super("Client");
        instance = this;
        this.window = new Window(windowWidth, windowHeight);
        this.gui = new Gui(this);
        this.playerTabOverlay = new PlayerTabOverlay(this);
        this.textureManager = new TextureManager();
        this.entityRenderDispatcher = new EntityRenderDispatcher();
        this.gameRenderer = new GameRenderer(new Camera(), windowWidth, windowHeight);
        this.levelExtractor = new LevelRenderer(this);
        mouseHandler.grabMouse();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public DeltaTracker.Timer getTimer() {
        return deltaTracker;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ClientResourceManager getResourceManager() {
        return resourceManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /**
     * Leaves the world after the connection dropped: the level, player and connection are
     * cleared, the screen closed, and the reason kept for {@link #getDisconnectReason()}.
     */
    public void disconnect(Component reason) {
        disconnectReason = reason;
        gui.setScreen(null);
        setLevel(null);
        connection = null;
    }

    /** Why the last connection ended, or null while none has ended. */
    public Component getDisconnectReason() {
        return disconnectReason;
    }

    /** Switches to a new level (null leaves the world); particles of the old level are dropped. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particleEngine.setLevel(level);
        if (connection != null) connection.setLevel(level);
        if (level == null) {
            player = null;
            cameraEntity = null;
            hitResult = null;
        }
    }

    /** The entity the camera follows: the set one, else the local player. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    /** True while a pausing screen is open (set each tick). */
    public boolean isPaused() {
        return pause;
    }

    public boolean isWindowActive() {
        return window.isFocused();
    }

    public long clientTicks() {
        return clientTicks;
    }

    /**
     * One client tick: queued work, then movement input, the GUI, the level's clock and entities,
     * particles, sounds, and what the crosshair points at. (The server's time updates overwrite the
     * client's clock when they arrive.)
     */
    public void tick() {
        runAllTasks();
        Screen screen = gui.screen();
        pause = screen != null && screen.isPauseScreen();
        clientTicks++;
        gui.tick();
        if (player != null) {
            player.input.tick();
        }
        if (level != null && !pause) {
            level.tickTime();
            level.tickEntities();
            particleEngine.tick();
        }
        soundManager.tick();
        pick(1.0F);
        deltaTracker.setPaused(pause);
        renderFrame();
    }

    /**
     * One frame, drawn after each client tick: the camera is placed, then the game renderer draws
     * the level (with its stages) and the first-person hands. Nothing is drawn outside a world.
     */
    public void renderFrame() {
        deltaTracker.advance(1.0F);
        if (level == null || player == null) return;
        updateCamera();
        gameRenderer.render(this, deltaTracker);
    }

    /**
     * The attack key acts on what the crosshair points at: the hand swings and true is returned so
     * the attack goes on to the server (the launcher's click does the server's part).
     */
    public boolean startAttack() {
        if (player == null || hitResult == null) return false;
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        return true;
    }

    /** The server's part of a use, handed in by the launcher. */
    public Runnable useItemAction = () -> {};

    /** The use key acts with the main hand: the use goes on to the server unless an item is in use. */
    public void startUseItem() {
        if (player != null && !player.isUsingItem()) useItemAction.run();
    }

    /** How far the local player reaches for blocks and entities. */
    public static final double PICK_RANGE = 4.5;

    /**
     * Updates {@link #hitResult}: the nearest pickable entity along the camera entity's view
     * within reach, if it is nearer than the block the view ray hits, else that block (or a miss).
     */
    public void pick(float partialTick) {
        Entity viewer = getCameraEntity();
        if (viewer == null || level == null) {
            hitResult = null;
            return;
        }
        Vec3 eye = viewer.getEyePosition(partialTick);
        Vec3 end = eye.add(viewer.getViewVector(partialTick).scale(PICK_RANGE));
        HitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        double reach = block.getType() == HitResult.Type.MISS ? PICK_RANGE * PICK_RANGE : block.getLocation().distanceToSqr(eye);
        Entity nearest = null;
        Vec3 nearestAt = null;
        AABB sweep = viewer.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        for (Entity entity : level.getEntities(viewer, sweep, e -> !e.isSpectator() && e.isPickable())) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            Vec3 at = box.contains(eye) ? eye : box.clip(eye, end).orElse(null);
            if (at == null) continue;
            double distance = at.distanceToSqr(eye);
            if (distance < reach) {
                reach = distance;
                nearest = entity;
                nearestAt = at;
            }
        }
        hitResult = nearest != null ? new EntityHitResult(nearest, nearestAt) : block;
    }

    /**
     * Places the main camera for the frame (at the camera entity, in the chosen perspective) and
     * fills the camera's render state.
     */
    public void updateCamera() {
        Camera camera = gameRenderer.mainCamera();
        CameraType type = options.getCameraType();
        camera.setProjection(options.fov().get(), (float) window.getWidth() / window.getHeight());
        camera.setup(getCameraEntity(), !type.isFirstPerson(), type.isMirrored(), deltaTracker.getGameTimeDeltaPartialTick(true));
        camera.extractRenderState(gameRenderer.cameraRenderState(), deltaTracker);
    }

    /** Draws the GUI for one frame at the given cursor position and returns what was drawn. */
    public GuiGraphicsExtractor extractGui(int mouseX, int mouseY) {
        deltaTracker.advance(1.0F);
        return gui.extractRenderState(deltaTracker, mouseX, mouseY);
    }

    /**
     * A key event with its GLFW code and action. An open screen takes presses first; otherwise
     * the key mappings bound to the key go down (and count a click) or up.
     */
    public void keyPress(int key, int action, int modifiers) {
        InputConstants.Key input = InputConstants.Type.KEYBOARD.getOrCreate(key);
        Screen screen = gui.screen();
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(input, false);
            return;
        }
        if (screen != null) {
            screen.keyPressed(key, 0, modifiers);
            return;
        }
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(input);
        KeyMapping.set(input, true);
        if (key == GLFW.GLFW_KEY_F5 && action == GLFW.GLFW_PRESS) options.setCameraType(options.getCameraType().cycle());
    }

    /** A typed character, for the focused text field of the open screen. */
    public void charTyped(char c, int modifiers) {
        Screen screen = gui.screen();
        if (screen != null) screen.charTyped(c, modifiers);
    }

    /** A mouse button event: clicks the open screen, or drives the button's key mappings in game. */
    public void mouseButton(int button, int action, double x, double y) {
        Screen screen = gui.screen();
        mouseHandler.setPosition(x, y);
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS) screen.mouseClicked(x, y, button);
            else if (action == GLFW.GLFW_RELEASE) screen.mouseReleased(x, y, button);
            return;
        }
        InputConstants.Key input = InputConstants.Type.MOUSE.getOrCreate(button);
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(input);
        KeyMapping.set(input, action != GLFW.GLFW_RELEASE);
    }

    public void mouseScroll(double x, double y, double scrollX, double scrollY) {
        mouseHandler.setPosition(x, y);
        mouseHandler.onScroll(scrollX, scrollY);
    }
}
