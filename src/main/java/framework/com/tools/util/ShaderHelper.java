/*
 * Turns GLES 2.0 shader source into a program in up to three steps: compile each stage, link the
 * two shader ids, then optionally validate. A 0 return marks failure, and every failure is logged
 * only while LoggerConfig.ON is set. All calls need a current GL context on the calling thread, as
 * any GLES20 call does.
 */
package framework.com.tools.util;

import android.util.Log;

import static android.opengl.GLES20.*;

/**
 * Compiles, links and validates GLES 2.0 shaders and programs; 0 stands for a failure.
 */
public class ShaderHelper {
    private static final String TAG = "ShaderHelper";

    public static int compileVertexShader(String shaderCode) {
        return compileShader(GL_VERTEX_SHADER, shaderCode);
    }

    public static int compileFragmentShader(String shaderCode) {
        return compileShader(GL_FRAGMENT_SHADER, shaderCode);
    }

    /**
     * Shared by both compile entry points. A failed compile deletes the shader object before
     * returning 0, so a caller never receives the id of a broken shader.
     */
    private static int compileShader(int type, String shaderCode) {
        final int shaderObjectId = glCreateShader(type);
        if (shaderObjectId == 0) {
            if (LoggerConfig.ON) {
                Log.w(TAG, "Could not create new shader.");
            }
            return 0;
        }
        glShaderSource(shaderObjectId, shaderCode);
        glCompileShader(shaderObjectId);

        final int[] compileStatus = new int[1];
        glGetShaderiv(shaderObjectId, GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            if (LoggerConfig.ON) {
                Log.w(TAG, "Compilation of shader failed:\n" + glGetShaderInfoLog(shaderObjectId));
            }
            glDeleteShader(shaderObjectId);
            return 0;
        }
        return shaderObjectId;
    }

    /**
     * The shader ids are attached as given, without checks. A failed link deletes only the program
     * and returns 0; the two shaders stay alive either way.
     */
    public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
        final int programObjectId = glCreateProgram();
        if (programObjectId == 0) {
            if (LoggerConfig.ON) {
                Log.w(TAG, "Could not create new program");
            }
            return 0;
        }
        glAttachShader(programObjectId, vertexShaderId);
        glAttachShader(programObjectId, fragmentShaderId);
        glLinkProgram(programObjectId);

        final int[] linkStatus = new int[1];
        glGetProgramiv(programObjectId, GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            if (LoggerConfig.ON) {
                Log.w(TAG, "Linking of program failed:\n" + glGetProgramInfoLog(programObjectId));
            }
            glDeleteProgram(programObjectId);
            return 0;
        }
        return programObjectId;
    }

    /**
     * Asks GL whether the program can run in the current GL state and returns that verdict. The
     * info log is fetched only for the verbose log line.
     */
    public static boolean validateProgram(int programObjectId) {
        glValidateProgram(programObjectId);

        final int[] validateStatus = new int[1];
        glGetProgramiv(programObjectId, GL_VALIDATE_STATUS, validateStatus, 0);
        if (LoggerConfig.ON) {
            Log.v(TAG, "Results of validating program: " + validateStatus[0]
                    + "\nLog:" + glGetProgramInfoLog(programObjectId));
        }
        return validateStatus[0] != 0;
    }
}
