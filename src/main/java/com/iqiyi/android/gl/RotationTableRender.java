/*
 * Draws a looping sequence of textures, decoded from zip entries, on one quad that is drawn twice,
 * in the left and right halves of the surface. The textures are loaded on the GL thread in
 * onSurfaceCreated. onSurfaceChanged stores the size and resets the camera, and
 * updateCameraPosition replaces the camera. Both rebuild the single matrix that onDrawFrame
 * uploads. The shown frame advances every third draw. release() only sets a flag; the next
 * onDrawFrame deletes the textures and draws nothing from then on.
 */
package com.iqiyi.android.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.iqiyi.android.gl.stream.IZipReader;
import com.iqiyi.android.gl.stream.ZipReaderImpl;

import framework.com.tools.util.MatrixHelper;
import framework.com.tools.util.ShaderHelper;
import framework.com.tools.util.TextureHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;
import static android.opengl.Matrix.*;

@SuppressWarnings("FieldCanBeLocal")
public class RotationTableRender implements ICustomRenderer {

    private final Context context;
    /**
     * Holds projection × camera × model, the only matrix sent to the shader.
     */
    private final float[] projectionMatrix = new float[16];
    /**
     * Overwritten with camera × model by updateSceneMatrix, so every caller must reload it before
     * each rebuild.
     */
    private final float[] cameraMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private int program;
    private final FloatBuffer vertexData;

    private static final String U_MATRIX = "u_Matrix";
    private static final String A_POSITION = "a_Position";
    private static final String A_TEXTURE = "a_TextureCoordinates";
    private static final String A_TEXTURE_UNIT = "a_TextureUnit";

    private int uMatrixLocation;
    private int aPositionLocation;
    private int aColorLocation;
    private int aTextureLocation;
    private int aTextureUnit;

    private float modelAngle = 0;

    private int mWidth = 0;
    private int mHeight = 0;
    private static final int FRAME_GAP = 3;

    private int index;
    private IZipReader zipReader;
    private boolean isLoaded;
    private int[] textureIds;
    private boolean isNeedReleased;

    private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int UV_COMPONENT_COUNT = 2;
    private static final int BYTES_PER_FLOAT = 4;
    /**
     * Interleaved x, y, u, v floats: (2 + 2) × 4 = 16 bytes per vertex.
     */
    private static final int STRIDE = (POSITION_COMPONENT_COUNT + UV_COMPONENT_COUNT)
            * BYTES_PER_FLOAT;

    private int lastTextureId = -1;

    private long frame;

    public RotationTableRender(final Context context, final String fileName) {
        this.context = context;
        zipReader = new ZipReaderImpl(context, fileName);
        // Six vertices for a triangle fan: the centre (0,0) with uv (0.5,0.5), then four corners,
        // then the first corner again to close the fan; v is flipped, so y = -0.5 maps to v = 1.
        final float[] tableVerticesWithTriangles = {
                0.0f, 0.0f, 0.5f, 0.5f, -0.5f, -0.5f, 0.0f, 1.0f, 0.5f,
                -0.5f, 1.0f, 1.0f, 0.5f, 0.5f, 1.0f, 0.0f,
                -0.5f, 0.5f, 0.0f, 0.0f, -0.5f, -0.5f, 0.0f, 1.0f};

        vertexData = ByteBuffer
                .allocateDirect(tableVerticesWithTriangles.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexData.put(tableVerticesWithTriangles);
    }

    private void loadTexture() {
        long time = System.currentTimeMillis();

        List<Integer> list = new ArrayList<>();
        int i = 0;
        zipReader.open();
        ZipInputStream stream;
        while ((stream = zipReader.getNextStream()) != null) {
            // Each zip entry becomes one texture, with a 1-based counter passed alongside it.
            int id = TextureHelper.createTexture(stream, ++i);
            list.add(id);
        }
        zipReader.close();

        // With no entries, isLoaded stays false and onBindTexture never binds anything.
        if (list.size() > 0) {
            textureIds = new int[list.size()];
            for (int j = 0; j < list.size(); j++) {
                textureIds[j] = list.get(j);
            }
            isLoaded = true;
        }

        Log.i("glview", "loadTexture start = " + (System.currentTimeMillis() - time));
    }

    public boolean updateCameraPosition(float[] matrix) {
        // Copies rather than keeps the caller's array, because updateSceneMatrix multiplies into
        // cameraMatrix in place.
        System.arraycopy(matrix, 0, cameraMatrix, 0, cameraMatrix.length);
        updateSceneMatrix();
        return true;
    }

    public boolean release() {
        // Deletion has to happen on the GL thread, so this only sets a flag for onDrawFrame.
        isNeedReleased = true;
        return true;
    }

    String vs_shader = "uniform mat4 u_Matrix;\n" +
            "\n" +
            "attribute vec4 a_Position;  \n" +
            "attribute vec2 a_TextureCoordinates;\n" +
            "\n" +
            "varying vec2 v_TextureCoordinates;\n" +
            "\n" +
            "void main()                    \n" +
            "{\n" +
            "    v_TextureCoordinates = a_TextureCoordinates;\n" +
            "    gl_Position = u_Matrix * a_Position;\n" +
            "}    ";
    String fs_shader = "precision mediump float; \n" +
            "\n" +
            "uniform sampler2D u_TextureUnit;\n" +
            "varying vec2 v_TextureCoordinates;\n" +
            "  \n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(u_TextureUnit,v_TextureCoordinates);\n" +
            "}";

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        final int vertexShader = ShaderHelper.compileVertexShader(vs_shader);
        final int fragmentShader = ShaderHelper.compileFragmentShader(fs_shader);

        program = ShaderHelper.linkProgram(vertexShader, fragmentShader);

        ShaderHelper.validateProgram(program);

        glUseProgram(program);

        // Runs after glUseProgram, with the GL context current, so texture creation can use it.
        loadTexture();

        uMatrixLocation = glGetUniformLocation(program, U_MATRIX);
        aTextureUnit = GLES20.glGetUniformLocation(program, A_TEXTURE_UNIT);
        aPositionLocation = glGetAttribLocation(program, A_POSITION);
        aTextureLocation = glGetAttribLocation(program, A_TEXTURE);

        // Both attributes read the same client-side buffer; offset 0 gives x, y, and offset 2
        // floats gives u, v, with a 16-byte stride.
        vertexData.position(0);
        glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GL_FLOAT,
                false, STRIDE, vertexData);
        glEnableVertexAttribArray(aPositionLocation);


        vertexData.position(POSITION_COMPONENT_COUNT);
        glVertexAttribPointer(aTextureLocation, UV_COMPONENT_COUNT, GL_FLOAT, false,
                STRIDE, vertexData);
        glEnableVertexAttribArray(aTextureLocation);

    }

    float getX(int index) {
        if (index == 0) {
            return -0.16f * 2;
        } else {
            return 0.16f * 2;
        }
    }

    void updateSceneMatrix() {

        final float[] tmpProjectionMatrix = new float[16];
        // Each eye gets half the width, so the aspect is width / 2 / height; for example,
        // 1920×1080 gives 960 / 1080 ≈ 0.89.
        MatrixHelper.perspectiveM(tmpProjectionMatrix, 45,
                (float) mWidth / 2 / mHeight, 0.3f, 40f);

        // The model is built as scale × rotate × translate, so the -5 shift is applied before the
        // ×2 scale and puts the quad at z = -10 in camera space.
        setIdentityM(modelMatrix, 0);
        scaleM(modelMatrix, 0, 2, 2, 2);
        rotateM(modelMatrix, 0, modelAngle, 1f, 0f, 0f);
        translateM(modelMatrix, 0, 0f, 0f, -5);

        final float temp[] = new float[16];
        // Multiplying from the left by the camera makes head rotation move the view around a fixed
        // quad.
        multiplyMM(temp, 0, cameraMatrix, 0, modelMatrix, 0);
        System.arraycopy(temp, 0, cameraMatrix, 0, temp.length);
        multiplyMM(temp, 0, tmpProjectionMatrix, 0, cameraMatrix, 0);
        System.arraycopy(temp, 0, projectionMatrix, 0, temp.length);
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        glViewport(0, 0, width, height);

        mWidth = width;
        mHeight = height;

        Log.i("OnSurfaceChanged", "Width: " + width + "Height: " + height);

        // Resets the camera to identity before the rebuild, since the previous product is still
        // stored in cameraMatrix.
        Matrix.setIdentityM(cameraMatrix, 0);
        updateSceneMatrix();

        Log.d("WJF", "surface changed");

    }

    @Override
    public void onDrawFrame(GL10 glUnused) {

        Log.d("render", "onDrawFrame");
        // After release, every draw only calls deleteTextures, which returns early once the ids
        // are cleared.
        if (isNeedReleased) {
            deleteTextures();
            return;
        }
        glClear(GL_COLOR_BUFFER_BIT);

        // One matrix serves both halves, so the left and right views are identical.
        glUniformMatrix4fv(uMatrixLocation, 1, false, projectionMatrix, 0);
        onBindTexture();

        // A fan of 6 vertices draws the quad as four triangles around the centre, first in the
        // left half, then in the right.
        glViewport(0, 0, mWidth / 2, mHeight);
        glDrawArrays(GL_TRIANGLE_FAN, 0, 6);

        glViewport(mWidth / 2, 0, mWidth / 2, mHeight);
        glDrawArrays(GL_TRIANGLE_FAN, 0, 6);
    }

    protected void onBindTexture() {
        if (!isLoaded) {
            return;
        }
        // Only every third frame advances the texture; for example, with 10 textures, frames 0, 3
        // … 27 show textures 0–9 and frame 30 wraps to texture 0. In between, the last binding
        // stays.
        if (frame++ % FRAME_GAP != 0) {
            return;
        }
        int textureId = textureIds[index++ % textureIds.length];
        // With a single texture, the id repeats, so the rebind is skipped.
        if (lastTextureId == textureId) {
            return;
        }
        glActiveTexture(GLES20.GL_TEXTURE0);
        glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        glUniform1i(aTextureUnit, 0);
        lastTextureId = textureId;
    }

    private void deleteTextures() {
        if (textureIds == null) {
            return;
        }
        if (textureIds.length > 0) {
            glDeleteTextures(textureIds.length, textureIds, 0);
        }
        textureIds = null;
    }
}
