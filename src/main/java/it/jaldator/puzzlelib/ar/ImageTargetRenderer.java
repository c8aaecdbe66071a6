/*
 * Renders the AR scene on the GL thread. Each frame draws the camera image, then, for every
 * tracked numbered target, a background quad and that target's characters, all as one textured
 * unit quad placed through the target's pose. Textures are uploaded on first use and forgotten
 * when a new GL context is made. renderFrame also keeps the last target it drew, which onTouch and
 * onPinch use to cast the finger's ray onto the target plane and to move or scale the character
 * under it. The first frame drawn signals the fragment's loadingHandler.
 */
package it.jaldator.puzzlelib.ar;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.qualcomm.vuforia.ImageTarget;
import com.qualcomm.vuforia.Matrix44F;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tool;
import com.qualcomm.vuforia.TrackableResult;
import com.qualcomm.vuforia.Vec2F;
import com.qualcomm.vuforia.Vec2I;
import com.qualcomm.vuforia.Vec3F;
import com.qualcomm.vuforia.VideoBackgroundConfig;
import com.qualcomm.vuforia.Vuforia;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import it.jaldator.puzzlelib.graphics.ArTexture;
import it.jaldator.puzzlelib.graphics.BufferProvider;
import it.jaldator.puzzlelib.graphics.TextureSet;
import it.jaldator.puzzlelib.graphics.VectorMath;

/**
 * Draws each camera frame and, on every tracked target "Target<n>", a background over the whole
 * target (Target<n> itself, or TargetPuzzle<k> once background k is picked) and the characters
 * whose resource id is n. Apart from the constructor, every call comes on the GL thread.
 *
 * Characters lie on the target: a character's origin is its top-left corner, measured from the
 * target's top-left corner in the target's units (x to the right, y down); its height is its
 * scale in the same units and its width follows its texture. Each is drawn as its Back texture
 * with its Front texture over it, the Mask texture giving the Front its alpha.
 */
public class ImageTargetRenderer implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 vertexPosition;\n"
            + "attribute vec2 vertexTexCoord;\n"
            + "varying vec2 texCoord;\n"
            + "uniform mat4 modelViewProjectionMatrix;\n"
            + "void main() {\n"
            + "  gl_Position = modelViewProjectionMatrix * vertexPosition;\n"
            + "  texCoord = vertexTexCoord;\n"
            + "}\n";

    /**
     * useMask chooses the alpha: at 0, mix returns 1.0 and the mask is ignored; at 1, the mask's
     * red channel scales the colour's alpha, so a red of 0.25 over an opaque texel gives an alpha
     * of 0.25.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 texCoord;\n"
            + "uniform sampler2D texSampler2D;\n"
            + "uniform sampler2D maskSampler2D;\n"
            + "uniform float useMask;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(texSampler2D, texCoord);\n"
            + "  float mask = mix(1.0, texture2D(maskSampler2D, texCoord).r, useMask);\n"
            + "  gl_FragColor = vec4(color.rgb, color.a * mask);\n"
            + "}\n";

    /** Set by ArglFragment once the session is up; no frame is drawn before. */
    public volatile boolean ready = false;

    private final ArglFragment fragment;
    private final GlViewHelper session;
    /**
     * Surface size in pixels, used to centre the viewport and to cast touch rays; the
     * constructor's values hold until onSurfaceChanged.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    Vector<ArTexture> defaultTextures;
    Vector<ArTexture> puzzleTextures;
    Vector<TextureSet> characters;
    // 0: each target shows itself; 1 to 4: the background picked
    volatile int selectedIndex = 0;

    // Back, front and mask texture names of each character uploaded (none when its images are
    // missing)
    private final Map<TextureSet, int[]> characterTextures = new HashMap<TextureSet, int[]>();
    private final Quad quad = new Quad();

    /**
     * The program and its locations are looked up again in each onSurfaceCreated; the program is 0
     * when a shader failed to compile or link.
     */
    private int program;
    private int vertexHandle;
    private int texCoordHandle;
    private int mvpMatrixHandle;
    private int texSamplerHandle;
    private int maskSamplerHandle;
    private int useMaskHandle;

    // The target of the last frame drawn, which touches act on; null when none was tracked
    private Matrix44F targetModelView;
    /**
     * The tracked target's number and size in target units, kept together with targetModelView.
     */
    private int targetNumber;
    private float targetWidth;
    private float targetHeight;

    /**
     * The character the finger holds and the finger's offset from its origin, so the character
     * does not jump to put its corner under the finger.
     */
    private TextureSet dragged;
    private float grabX;
    private float grabY;
    private TextureSet pinched;
    private float pinchStartScale;

    private boolean loadingHidden = false;

    public ImageTargetRenderer(ArglFragment fragment, GlViewHelper session, int width, int height) {
        this.fragment = fragment;
        this.session = session;
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public void setDefaultTextures(Vector<ArTexture> textures) {
        defaultTextures = textures;
    }

    public void setPuzzleTextures(Vector<ArTexture> textures) {
        puzzleTextures = textures;
    }

    public void setPuzzlePieces(Vector<TextureSet> models) {
        characters = models;
        // The previous characters' textures are dropped so the new ones upload on first draw, and
        // no drag or pinch keeps hold of a character from the old list.
        characterTextures.clear();
        dragged = null;
        pinched = null;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        session.onSurfaceCreated();

        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        vertexHandle = GLES20.glGetAttribLocation(program, "vertexPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "vertexTexCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "modelViewProjectionMatrix");
        texSamplerHandle = GLES20.glGetUniformLocation(program, "texSampler2D");
        maskSamplerHandle = GLES20.glGetUniformLocation(program, "maskSampler2D");
        useMaskHandle = GLES20.glGetUniformLocation(program, "useMask");

        // When the SDK needs a transparent surface the clear colour's alpha is 0, so cleared
        // pixels stay see-through; otherwise they are opaque black.
        GLES20.glClearColor(0f, 0f, 0f, Vuforia.requiresAlpha() ? 0f : 1f);

        // A new context holds none of the textures uploaded before
        forgetTextures(defaultTextures);
        // Resetting the ids to 0 makes uploaded() upload each background again; clearing the map
        // does the same for the characters.
        forgetTextures(puzzleTextures);
        characterTextures.clear();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        session.onSurfaceChanged(width, height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Until ready nothing is drawn, not even the camera image, and the loading indicator stays
        // up.
        if (!ready)
            return;

        renderFrame();

        // The first frame drawn ends the loading indicator of the camera overlay
        if (!loadingHidden) {
            loadingHidden = true;
            fragment.loadingHandler.sendEmptyMessage(0);
        }
    }

    private void renderFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        State state = Renderer.getInstance().begin();
        // The camera image is drawn first and depth testing is off below, so every quad lands on
        // top of it.
        Renderer.getInstance().drawVideoBackground();

        Matrix44F projection = session.getProjectionMatrix();
        // Cleared every frame, so a touch acts only on a target seen in the latest frame.
        targetModelView = null;
        if (projection == null) {
            // Before the camera has started there is no projection, so only the camera image is
            // drawn; end() still pairs the begin() above.
            Renderer.getInstance().end();
            return;
        }

        // The viewport is the camera image's area, centred on the view, as the projection maps
        // to it
        VideoBackgroundConfig config = Renderer.getInstance().getVideoBackgroundConfig();
        Vec2I size = config.getSize();
        Vec2I position = config.getPosition();
        // Example: a 2560 x 1920 camera image at position (0, 0) on a 1080 x 1920 surface gives a
        // viewport starting at x = (1080 - 2560) / 2 = -740, so it overlaps both sides equally,
        // and at y = 0.
        GLES20.glViewport((surfaceWidth - size.getData()[0]) / 2 + position.getData()[0],
                (surfaceHeight - size.getData()[1]) / 2 + position.getData()[1],
                size.getData()[0], size.getData()[1]);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);
        GLES20.glEnableVertexAttribArray(vertexHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        for (int i = 0; i < state.getNumTrackableResults(); i++) {
            TrackableResult result = state.getTrackableResult(i);
            int number = targetNumber(result.getTrackable().getName());
            // targetNumber rules out names that are not "Target" followed by a positive number;
            // getSize below needs an ImageTarget.
            if (number < 1 || !(result.getTrackable() instanceof ImageTarget))
                continue;

            Vec2F targetSize = ((ImageTarget) result.getTrackable()).getSize();
            float width = targetSize.getData()[0];
            float height = targetSize.getData()[1];
            // In this pose's frame the target's centre is the origin and y points up, so the
            // target's top-left corner is (-width / 2, height / 2).
            Matrix44F modelView = Tool.convertPose2GLMatrix(result.getPose());

            ArTexture background = backgroundTexture(number);
            if (background != null && uploaded(background))
                drawQuad(projection, modelView, -width / 2, height / 2, width, height, background.textureId[0], 0);

            if (characters != null) {
                for (TextureSet character : characters) {
                    if (character.getResourceId() != number)
                        continue;
                    int[] textures = characterTextures(character);
                    if (textures.length == 0)
                        continue;
                    // Origins are measured from the top-left with y down, hence the sign flip: on
                    // a 200 x 100 target an origin of (20, 30) gives left = -100 + 20 = -80 and
                    // top = 50 - 30 = 20.
                    float left = -width / 2 + character.getOrigin().x;
                    float top = height / 2 - character.getOrigin().y;
                    // Two passes over the same rectangle: the back without a mask, then the front
                    // with its mask as alpha.
                    drawQuad(projection, modelView, left, top, characterWidth(character), character.getScale(), textures[0], 0);
                    drawQuad(projection, modelView, left, top, characterWidth(character), character.getScale(), textures[1], textures[2]);
                }
            }

            // With several targets tracked, the last one in the state's order is the one touches
            // act on.
            targetModelView = modelView;
            targetNumber = number;
            targetWidth = width;
            targetHeight = height;
        }

        GLES20.glDisableVertexAttribArray(vertexHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisable(GLES20.GL_BLEND);

        Renderer.getInstance().end();
    }

    /** "Target3" gives 3; any other name gives 0. */
    private static int targetNumber(String name) {
        if (name == null || !name.startsWith("Target"))
            return 0;
        try {
            // "Target12" gives 12. "Target" alone, "TargetPuzzle2" or any other suffix that is not
            // a number fails to parse and gives 0, while "Target-1" gives -1; renderFrame skips
            // every value below 1.
            return Integer.parseInt(name.substring("Target".length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private ArTexture backgroundTexture(int number) {
        // Read once, so the list and the index below agree even if another thread changes
        // selectedIndex in between.
        int picked = selectedIndex;
        Vector<ArTexture> textures = picked > 0 ? puzzleTextures : defaultTextures;
        // Target 3 with nothing picked takes defaultTextures[2]; with background 2 picked, every
        // target takes puzzleTextures[1].
        int index = picked > 0 ? picked - 1 : number - 1;
        // The index is never negative for a number from renderFrame, and a missing or too short
        // list gives no background rather than an exception.
        if (textures == null || index >= textures.size())
            return null;
        return textures.get(index);
    }

    private static float characterWidth(TextureSet character) {
        // The height is the scale and the width keeps the back image's ratio: a scale of 30 with a
        // 256 x 128 back gives a width of 60.
        return character.getScale() * character.getBackWidth() / character.getBackHeight();
    }

    /**
     * Touches drag the character under the finger over the target's plane: down picks it, each
     * move puts it under the finger again, anything else lets it go.
     */
    public void onTouch(int action, PointF point) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Cleared first, so a touch that misses the target or every character drags nothing.
            dragged = null;
            PointF hit = hitTarget(point);
            if (hit == null)
                return;
            dragged = characterAt(hit);
            if (dragged != null) {
                // Example: touching (50, 40) on a character at (30, 20) keeps a grab of (20, 20);
                // moving the finger to (70, 60) then sets the origin to (50, 40).
                grabX = hit.x - dragged.getOrigin().x;
                grabY = hit.y - dragged.getOrigin().y;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (dragged == null)
                return;
            PointF hit = hitTarget(point);
            if (hit != null)
                dragged.setOrigin(new PointF(hit.x - grabX, hit.y - grabY));
        } else {
            dragged = null;
        }
    }

    /**
     * Pinches scale the character under their focus (or the one the first finger holds): scale is
     * the pinch's factor since the second finger went down.
     */
    public void onPinch(int action, PointF focus, float scale) {
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            PointF hit = hitTarget(focus);
            pinched = hit == null ? null : characterAt(hit);
            // A pinch whose focus is on no character scales the one being dragged, if there is
            // one.
            if (pinched == null)
                pinched = dragged;
            if (pinched != null)
                pinchStartScale = pinched.getScale();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pinched != null)
                pinched.setScale(pinchStartScale * scale);
        } else {
            pinched = null;
        }
    }

    /** Where a screen point falls on the last target drawn, from its top-left corner, or null. */
    private PointF hitTarget(PointF point) {
        Matrix44F modelView = targetModelView;
        Matrix44F projection = session.getProjectionMatrix();
        if (modelView == null || projection == null)
            return null;

        // VectorMath takes the projection and the model view as the SDK gives them.
        Vec3F hit = VectorMath.screenRayHit(projection, modelView,
                surfaceWidth, surfaceHeight, new Vec2F(point.x, point.y), new Vec3F(0, 0, 0), new Vec3F(0, 0, 1));
        if (hit == null)
            return null;
        // The ray is intersected with the plane z = 0 of the pose, the target's own plane, and the
        // hit is moved to top-left coordinates with y down: on a 200 x 100 target, a hit at (-80,
        // 20) becomes (20, 30).
        return new PointF(hit.getData()[0] + targetWidth / 2, targetHeight / 2 - hit.getData()[1]);
    }

    /** The last drawn (topmost) character of the target at that point, or null. */
    private TextureSet characterAt(PointF point) {
        if (characters == null)
            return null;
        // Walks backwards because later characters are drawn over earlier ones, so the one on top
        // is found first.
        for (int i = characters.size() - 1; i >= 0; i--) {
            TextureSet character = characters.get(i);
            if (character.getResourceId() != targetNumber || !character.initialized)
                continue;
            PointF origin = character.getOrigin();
            if (point.x >= origin.x && point.x <= origin.x + characterWidth(character)
                    && point.y >= origin.y && point.y <= origin.y + character.getScale())
                return character;
        }
        return null;
    }

    private void drawQuad(Matrix44F projection, Matrix44F modelView, float left, float top, float width,
                          float height, int texture, int mask) {
        // Works on a copy, so this quad's translate and scale do not carry into the next quad
        // drawn with the same modelView.
        float[] modelViewMatrix = modelView.getData().clone();
        Matrix.translateM(modelViewMatrix, 0, left, top, 0f);
        // Translating then scaling maps the unit quad (0, 0)-(1, -1) to (left, top)-(left + width,
        // top - height): left -80, top 20, width 60 and height 30 give corners (-80, 20) and (-20,
        // -10).
        Matrix.scaleM(modelViewMatrix, 0, width, height, 1f);
        float[] mvpMatrix = new float[16];
        Matrix.multiplyMM(mvpMatrix, 0, projection.getData(), 0, modelViewMatrix, 0);

        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, quad.getVertexBuffer());
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, quad.getTexCoordBuffer());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(texSamplerHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Unit 0 holds the image and unit 1 the mask; a mask of 0 binds no texture and sets
        // useMask to 0, so the shader ignores it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask);
        GLES20.glUniform1i(maskSamplerHandle, 1);
        GLES20.glUniform1f(useMaskHandle, mask != 0 ? 1f : 0f);

        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, quad.getIndexBuffer());
    }

    private static void forgetTextures(Vector<ArTexture> textures) {
        if (textures == null)
            return;
        for (ArTexture texture : textures)
            texture.textureId[0] = 0;
    }

    /** Uploads the texture the first time; false when its image could not be read. */
    private static boolean uploaded(ArTexture texture) {
        if (texture.textureId[0] != 0)
            return true;
        if (texture.image == null)
            return false;
        // glGenTextures writes the new name into textureId, so later frames find it non-zero and
        // skip the upload.
        GLES20.glGenTextures(1, texture.textureId, 0);
        upload(texture.textureId[0], texture.image.width, texture.image.height, texture.image.data);
        return true;
    }

    /**
     * Reads and uploads a character's three images the first time, then frees their bytes. An
     * empty array when any of them is missing.
     */
    private int[] characterTextures(TextureSet character) {
        int[] textures = characterTextures.get(character);
        if (textures != null)
            return textures;

        if (character.loadBackTexture() && character.loadFrontTexture() && character.loadMaskTexture()) {
            textures = new int[3];
            GLES20.glGenTextures(3, textures, 0);
            upload(textures[0], character.getBackWidth(), character.getBackHeight(), character.getBackBuffer());
            upload(textures[1], character.getFrontWidth(), character.getFrontHeight(), character.getFrontBuffer());
            upload(textures[2], character.getMaskWidth(), character.getMaskHeight(), character.getMaskBuffer());
            // The bytes are freed once they are on the GPU, so after a new context the load calls
            // above read the images again.
            character.releaseBackBuffer();
            character.releaseFrontBuffer();
            character.releaseMaskBuffer();
            character.initialized = true;
        } else {
            Log.e("ImageTargetRenderer", "Missing textures of " + character.baseName);
            // The empty array is cached too, so a character with missing images is not loaded or
            // logged again on every frame.
            textures = new int[0];
        }
        characterTextures.put(character, textures);
        return textures;
    }

    private static void upload(int texture, int width, int height, ByteBuffer data) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Linear filtering without mipmaps, together with clamped edges, is what OpenGL ES 2.0
        // requires for textures whose sides are not powers of two.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The data must hold 4 bytes per pixel in RGBA order, width * height * 4 bytes in all; its
        // first row maps to texture coordinate t = 0.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, data);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0)
            return 0;

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e("ImageTargetRenderer", "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("ImageTargetRenderer", "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** A unit square from (0, 0) to (1, -1): its top-left corner at the origin, the texture upright. */
    private static class Quad extends BufferProvider {
        /**
         * The corners in order are top-left (0, 0), top-right (1, 0), bottom-right (1, -1) and
         * bottom-left (0, -1), all at z = 0.
         */
        private final Buffer vertices = toFloatBuffer(new double[] {0, 0, 0, 1, 0, 0, 1, -1, 0, 0, -1, 0});
        /**
         * Each corner's texture coordinate, in the same order, so the image's first row lies along
         * the quad's top edge.
         */
        private final Buffer texCoords = toFloatBuffer(new double[] {0, 0, 1, 0, 1, 1, 0, 1});
        private final Buffer indices = toShortBuffer(new short[] {0, 1, 2, 0, 2, 3});

        @Override
        public Buffer getBuffer(BufferType bufferType) {
            switch (bufferType) {
                case BUFFER_TYPE_VERTEX:
                    return vertices;
                case BUFFER_TYPE_TEXTURE_COORD:
                    return texCoords;
                case BUFFER_TYPE_INDICES:
                    return indices;
                default:
                    return null;
            }
        }
    }
}
