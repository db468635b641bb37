/*
 * Simulates rippling water as a libGDX scene and draws it. A damped wave over two height buffers,
 * current and previous, steps once per frame, and the slopes of its heights shift the texture
 * coordinates of a grid mesh so the background looks bent. Touches, a timer and shakes of the
 * phone make drops that lower heights in current, with sizes and switches taken from the public
 * static fields, and renderer lets other code reach the running scene. A new background passes
 * through pendingBackground and becomes a texture on the render thread. Until resize has run the
 * buffers are null, so update, shake and touch do nothing.
 */
package com.velradex.water.ripple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * The water: a height field over a grid mesh lying in the plane z = 0, in the pixel space the
 * camera looks at, textured with the background that the wobble of the water bends.
 */
public class RippleScene extends InputAdapter implements ApplicationListener {

    /**
     * Radius in grid cells of touch and shake drops; drops from the timer use randomRippleSize
     * instead.
     */
    public static int rippleSize = 3;
    public static int randomRippleSize = 3;
    /**
     * Number of drops made by each timer or shake event.
     */
    public static int rippleCount = 2;
    public static boolean touchRippleEnabled = true;
    public static boolean randomRippleEnabled = true;
    public static boolean rippleShakingEnabled = false;
    public static boolean customImageEnabled = false;
    public static Bitmap customBitmap;
    public static String backgroundFile = "bg1.jpg";
    /** 0 landscape, 1 portrait. */
    public static int orientation;
    /**
     * While this is null render only clears the screen, though the wave still steps.
     */
    public static PerspectiveCamera camera;
    /** The scene running now. */
    public static RippleScene renderer;

    /**
     * Grid columns across the screen; resize derives the rows from the screen's shape.
     */
    static final int COLUMNS = 48;
    /**
     * Each step keeps 96% of the new height, so an undisturbed wave falls to about half its height
     * in 17 steps.
     */
    static final float DAMPING = 0.96f;
    /**
     * Depth at a drop's centre, falling off linearly to zero at the drop's radius.
     */
    static final float DROP_HEIGHT = 12f;
    /**
     * Seconds between timer drops, counted with the frame delta.
     */
    static final float DROP_INTERVAL = 1.5f;
    /**
     * Allowed gap in m/s² between the acceleration's magnitude and 9.81 before a shake makes
     * drops.
     */
    static final float SHAKE_THRESHOLD = 4f;
    /**
     * Texture shift per unit of height difference between neighbours: a difference of 25 moves the
     * sample by 0.1 of the texture.
     */
    static final float REFRACTION = 0.004f;

    /**
     * Passes texture coordinates through and projects positions with the camera's combined matrix.
     */
    private static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "  v_texCoords = a_texCoord0;\n"
            + "  gl_Position = u_projTrans * a_position;\n"
            + "}\n";
    /**
     * Samples the background unchanged; all the bending comes from the per-vertex texture
     * coordinates.
     */
    private static final String FRAGMENT_SHADER = "#ifdef GL_ES\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "varying vec2 v_texCoords;\n"
            + "uniform sampler2D u_texture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_texture, v_texCoords);\n"
            + "}\n";

    private final Context context;
    private final Random random = new Random();

    int columns;
    int rows;
    /** Heights of the grid's (columns + 1) x (rows + 1) points, row by row from the bottom. */
    float[] current;
    /**
     * Heights one step before current; step overwrites it with the next heights and then swaps the
     * two.
     */
    float[] previous;
    /**
     * reloadBackground writes this on the main thread and render takes it on the GL thread, where
     * the texture has to be made; volatile makes the new bitmap visible across the two.
     */
    volatile Bitmap pendingBackground;
    /**
     * Seconds since the last timer drop, reset by each such drop and by refreshRipples.
     */
    private float dropTimer;
    private int screenWidth;
    private int screenHeight;

    private Mesh mesh;
    private float[] vertices;
    private Texture texture;
    private ShaderProgram shader;

    public RippleScene(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        // Registers as the running scene before the first frame.
        renderer = this;
        shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // Only queues the bitmap; the texture is built in the first render.
        reloadBackground();
        // From here touches reach touchDown and touchDragged.
        Gdx.input.setInputProcessor(this);
    }

    @Override
    public void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        columns = COLUMNS;
        // Keeps cells near square, with at least one row: 480 by 800 gives round(48 * 800 / 480) =
        // 80 rows, so 49 x 81 = 3969 points.
        rows = Math.max(1, Math.round(COLUMNS * (float) height / width));
        // Both buffers are new on every resize, so the water starts flat again.
        current = new float[(columns + 1) * (rows + 1)];
        previous = new float[current.length];
    }

    @Override
    public void render() {
        if (Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer)) {
            shake(Gdx.input.getAccelerometerX(), Gdx.input.getAccelerometerY(), Gdx.input.getAccelerometerZ());
        }
        // A frame adds at most 0.1 s to the drop timer, so a long stall counts as no more than
        // that.
        update(Math.min(Gdx.graphics.getDeltaTime(), 0.1f));

        // The volatile field is read once and then cleared, so each new bitmap becomes one
        // texture, and the old texture is freed before it is replaced.
        Bitmap background = pendingBackground;
        if (background != null) {
            pendingBackground = null;
            if (texture != null) {
                texture.dispose();
            }
            texture = toTexture(background);
        }

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        if (camera == null || texture == null) {
            return;
        }
        camera.update();
        // The mesh is rebuilt only when a resize changes the number of points, and the index and
        // vertex arrays are rebuilt with it for the new grid.
        int points = current.length;
        if (mesh == null || mesh.getMaxVertices() != points) {
            if (mesh != null) {
                mesh.dispose();
            }
            mesh = new Mesh(false, points, columns * rows * 6,
                    VertexAttribute.Position(), VertexAttribute.TexCoords(0));
            mesh.setIndices(gridIndices());
            // Five floats per point: x, y and z, then the u and v texture coordinates.
            vertices = new float[points * 5];
        }
        // Positions and texture coordinates are recomputed every frame from the current heights.
        fillVertices(camera);
        mesh.setVertices(vertices);

        texture.bind();
        shader.bind();
        shader.setUniformMatrix("u_projTrans", camera.combined);
        shader.setUniformi("u_texture", 0);
        mesh.render(shader, GL20.GL_TRIANGLES);
    }

    /** Random drops, then one step of the wave. */
    void update(float delta) {
        // Before the first resize there are no buffers to change.
        if (current == null) {
            return;
        }
        if (randomRippleEnabled) {
            dropTimer += delta;
            // The timer resets to zero instead of subtracting the interval, so each frame makes at
            // most one round of timer drops.
            if (dropTimer >= DROP_INTERVAL) {
                dropTimer = 0;
                dropAtRandom(randomRippleSize);
            }
        }
        step();
    }

    /** One damped step of the wave equation: half the neighbours' heights less the point's height before. */
    void step() {
        int stride = columns + 1;
        // Only interior points change; border rows and columns are never written and stay 0, which
        // holds the water's edge still.
        for (int row = 1; row < rows; row++) {
            for (int column = 1; column < columns; column++) {
                int i = row * stride + column;
                // Half the four neighbours' sum less this point's height a step earlier: with one
                // point at -12 and everything else flat, each neighbour becomes -6 * 0.96 = -5.76
                // and the point itself returns to 0.
                float next = (current[i - 1] + current[i + 1] + current[i - stride] + current[i + stride]) / 2
                        - previous[i];
                // Writing into previous is possible because each point reads its own old value
                // there once, before overwriting it, and no other point reads it.
                previous[i] = next * DAMPING;
            }
        }
        // After the swap current holds the new heights and previous the ones shown last frame.
        float[] swap = current;
        current = previous;
        previous = swap;
    }

    /** A drop of the given size, its radius in grid cells, at a grid point. */
    void drop(int column, int row, int size) {
        // A size of 0 or less still makes a drop of radius 1.
        int radius = Math.max(1, size);
        // The loops keep to the interior, so a drop centred on or near the border changes only the
        // points inside.
        for (int r = Math.max(1, row - radius); r <= Math.min(rows - 1, row + radius); r++) {
            for (int c = Math.max(1, column - radius); c <= Math.min(columns - 1, column + radius); c++) {
                float distance = (float) Math.sqrt((c - column) * (c - column) + (r - row) * (r - row));
                if (distance < radius) {
                    // A cone added onto any existing height: with radius 3 the centre sinks by 12,
                    // points at distance 1 by 8, at distance 2 by 4, and points at 3 or more not
                    // at all.
                    current[r * (columns + 1) + c] -= DROP_HEIGHT * (1 - distance / radius);
                }
            }
        }
    }

    /** While shaking is on, drops ripples when the acceleration strays from gravity by more than the threshold. */
    void shake(float x, float y, float z) {
        // At rest the magnitude is near 9.81, so (0, 0, 9.81) makes no drop while (0, 0, 15)
        // strays by 5.19 and does; render calls this every frame, so a sustained shake makes drops
        // on every frame.
        float force = (float) Math.sqrt(x * x + y * y + z * z);
        if (rippleShakingEnabled && current != null && Math.abs(force - 9.81f) > SHAKE_THRESHOLD) {
            dropAtRandom(rippleSize);
        }
    }

    /** rippleCount drops of the given size at random grid points. */
    private void dropAtRandom(int size) {
        // Centres may fall on the border; drop clips its cone to the interior.
        for (int i = 0; i < rippleCount; i++) {
            drop(random.nextInt(columns + 1), random.nextInt(rows + 1), size);
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        touch(screenX, screenY);
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        touch(screenX, screenY);
        return true;
    }

    /** The water fills what the camera sees, so the screen maps onto the grid as it is. */
    private void touch(int screenX, int screenY) {
        if (touchRippleEnabled && current != null) {
            // Screen y grows downward while rows count up from the bottom, hence screenHeight -
            // screenY: on 480 by 800 with 48 x 80 cells, a touch at (240, 200) lands on column 24,
            // row 60.
            drop(Math.round((float) screenX * columns / screenWidth),
                    Math.round((float) (screenHeight - screenY) * rows / screenHeight), rippleSize);
        }
    }

    /** Left, bottom, right and top of the plane z = 0 that the camera, looking straight down, sees. */
    private static float[] waterBounds(PerspectiveCamera camera) {
        // Half the visible height at z = 0 is the camera's height times tan(fov / 2), using
        // fieldOfView as the vertical angle: at z = 400 with 90 degrees that is 400.
        float halfHeight = camera.position.z * (float) Math.tan(Math.toRadians(camera.fieldOfView / 2));
        // The width follows from the viewport's aspect ratio.
        float halfWidth = halfHeight * camera.viewportWidth / camera.viewportHeight;
        return new float[] {camera.position.x - halfWidth, camera.position.y - halfHeight,
                camera.position.x + halfWidth, camera.position.y + halfHeight};
    }

    private void fillVertices(PerspectiveCamera camera) {
        float[] bounds = waterBounds(camera);
        int stride = columns + 1;
        int k = 0;
        for (int row = 0; row <= rows; row++) {
            for (int column = 0; column <= columns; column++) {
                int i = row * stride + column;
                // The slope is the difference between the two neighbours; at an edge the point
                // itself takes the missing neighbour's place, so the difference there is
                // one-sided.
                float slopeX = current[i + (column < columns ? 1 : 0)] - current[i - (column > 0 ? 1 : 0)];
                float slopeY = current[i + (row < rows ? stride : 0)] - current[i - (row > 0 ? stride : 0)];
                // u runs from 0 to 1 left to right, and v is 1 on the bottom row because texture
                // rows run from the top down; a slope of 10 in x shifts u by 0.04.
                float across = (float) column / columns + slopeX * REFRACTION;
                float down = 1 - (float) row / rows - slopeY * REFRACTION;
                // Positions spread the grid evenly over what the camera sees, so the water fills
                // the screen.
                vertices[k++] = bounds[0] + (bounds[2] - bounds[0]) * column / columns;
                vertices[k++] = bounds[1] + (bounds[3] - bounds[1]) * row / rows;
                vertices[k++] = 0;
                // Backgrounds are stored landscape; portrait turns them as the selection previews do.
                vertices[k++] = orientation == 1 ? down : across;
                vertices[k++] = orientation == 1 ? across : down;
            }
        }
    }

    private short[] gridIndices() {
        short[] indices = new short[columns * rows * 6];
        int k = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Index of the cell's bottom-left point; above is the point one row higher.
                short corner = (short) (row * (columns + 1) + column);
                short above = (short) (corner + columns + 1);
                // Two triangles per cell: bottom-left, bottom-right, top-left, then bottom-right,
                // top-right, top-left.
                indices[k++] = corner;
                indices[k++] = (short) (corner + 1);
                indices[k++] = above;
                indices[k++] = (short) (corner + 1);
                indices[k++] = (short) (above + 1);
                indices[k++] = above;
            }
        }
        return indices;
    }

    /** The user's photo when it is on and set, else the bundled asset, else the default. */
    Bitmap chooseBackground() {
        if (customImageEnabled && customBitmap != null) {
            return customBitmap;
        }
        // If the asset cannot be opened or does not decode, the default bitmap is used.
        try (InputStream in = MainWallpaper.assets.open(backgroundFile)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return MainWallpaper.defaultBackground;
    }

    private static Texture toTexture(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[y * width + x];
                // Android bitmaps pack pixels as ARGB and this Pixmap takes RGBA, so each colour
                // is rotated left by one byte: 0xFF102030 becomes 0x102030FF.
                pixmap.drawPixel(x, y, (color << 8) | (color >>> 24));
            }
        }
        Texture result = new Texture(pixmap);
        // Linear filtering smooths the sampling between the shifted coordinates.
        result.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return result;
    }

    /** Called on the main thread; the new background shows from the next frame. */
    public void reloadBackground() {
        // Replaces any bitmap render has not taken yet, so only the latest one becomes a texture.
        pendingBackground = chooseBackground();
    }

    /** Calms the water. */
    public void refreshRipples() {
        if (current != null) {
            // Both buffers are cleared because a zeroed current with a non-zero previous would
            // make step build a new wave from previous.
            Arrays.fill(current, 0);
            Arrays.fill(previous, 0);
        }
        dropTimer = 0;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // The field is cleared only while it still points at this scene, so a newer scene stays
        // reachable.
        if (renderer == this) {
            renderer = null;
        }
        if (mesh != null) {
            mesh.dispose();
        }
        if (texture != null) {
            texture.dispose();
        }
        // shader is made in create, so dispose must come after create.
        shader.dispose();
    }
}
